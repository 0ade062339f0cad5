/*
 * Presents a full-width dialog for editing a trade strategy's profit limit, loss limit, threshold
 * and pricing, then checks the entries and passes a TradeStrategy to the subclass and a listener.
 * onCreateView pulls the order, instrument, price tick, number formats and any existing strategy
 * from the subclass's StrategyDialogParams, builds the views, and then fills them from that
 * strategy. The strategy-type spinner position (0 to 4) decides which rows show, the step size,
 * and whether the profit and loss scrollbars drive the limit fields. The pricing-type spinner
 * position (0 to 3) decides how the price field is shown and read. Taps on a number field open one
 * shared numeric input dialog, whose result goes to whichever view editingView holds at that
 * moment.
 */
package com.hc.hctrader.module.trade.strategy;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.module.custom.CustomTakeValueArticle;
import com.hc.hctrader.module.general.DefaultNumberInputDialogFragment;
import com.hc.hctrader.module.general.Refreshable;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;

/**
 * Subclasses supply the data through createStrategyProvider and decide what saving and applying a
 * strategy mean. The dialog handles its own clicks and long clicks, and shares the field values,
 * the spinners and editingView between the input callback, the step buttons and the scrollbars.
 */
public abstract class AbsStrategyDialogFragment extends DialogFragment implements View.OnClickListener,View.OnLongClickListener {
    /**
     * Source of the order, formats, price tick, instrument and existing strategy, created once in
     * loadStrategyData. hideViews and the type listener also ask it whether this is a
     * pre-strategy.
     */
    private StrategyDialogParams strategyProvider;
    protected AppSettings messenger;
    private Spinner strategyTypeSpinner,pricingTypeSpinner ;
    private TextView profitLimitView,lossLimitView,thresholdView,strategyPriceView ;
    /**
     * Minimum price step taken from the provider. It is the increment for non-percentage steps,
     * the unit for tick counts in strategy type 1, and the grid to which typed type-0 prices are
     * rounded up.
     */
    private double priceTick;
    /**
     * priceFormat comes from the provider and renders prices. integerFormat comes from
     * TradeTextFormat and renders the type 2 percentage values.
     */
    private NumberFormat priceFormat,integerFormat ;
    /**
     * Order from the provider, possibly null. When it is null the strategy's instrument code comes
     * from instrumentInfo, and the type listener skips refreshScrollbars for type 0.
     */
    private Order contract ;
    /**
     * Strategy being edited, or null for a new one. refreshScrollbars restores its limits only
     * when its stored type equals the selected type.
     */
    private TradeStrategy existingStrategy;
    private DefaultNumberInputDialogFragment numberInputDialog ;
    private CustomTakeValueArticle profitScrollbar ,lossScrollbar ;
    private Instrument instrumentInfo;
    private TextView editingView ;//当前正在编辑的数字显示控件
    private Refreshable dismissCallback ;
    private StrategyListener listener ;

    /**
     * Callback for the host. onStrategyConfirmed receives the built strategy after every confirm
     * that passes the checks. onStrategyCancelled(false) is sent on cancel only when both limit
     * fields read as zero.
     */
    public interface StrategyListener{
        void onStrategyConfirmed(TradeStrategy confirmedStrategy) ;
        void onStrategyCancelled(boolean back) ;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

    }

    public void setListener(StrategyListener listener) {
        this.listener = listener;
    }

    public AbsStrategyDialogFragment() {
        super();
        setCancelable(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used in this class only to show messages and errors.
        messenger=AppSettings.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature has to be requested before content is added to the dialog. The order
        // of the next three calls matters: loadStrategyData sets priceFormat and priceTick, which
        // initViews uses for button labels, and fillForm needs the spinner adapters that initViews
        // installs.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View res=inflater.inflate(R.layout.dialog_strategy_settings,null);
        loadStrategyData();
        initViews(res);
        fillForm(existingStrategy);

        return res;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the dialog to the full screen width and lets the height follow the content.
        // This is done in onStart, once the dialog window exists.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().getWindow().setLayout(metrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    private void initViews(View dialog){
        // One input dialog serves every editable field. Its number is applied to whatever view
        // editingView holds when the number arrives, so that field must be set before the dialog
        // is shown.
        numberInputDialog = new DefaultNumberInputDialogFragment();
        numberInputDialog.setListener(new DefaultNumberInputDialogFragment.NumberInputListener() {


            @Override
            public void onNumberEntered(double number) {
                // No field is being edited, so the number has nowhere to go.
                if (editingView==null) return;
                // When the edited view is a Button, its label receives the number:
                // integer-formatted for strategy type 2, otherwise rounded up to a tick through
                // applyPriceValue.
                if (editingView instanceof Button){//选中<>按钮
                    if (strategyTypeSpinner.getSelectedItemPosition()==2) editingView.setText(integerFormat.format(number));
                    else applyPriceValue(number);
                }else {//选中数字显示框
                    // For pricing types 2 and 3 the price field holds a level count. Anything
                    // above 10 is replaced by 10 with a message, and smaller values lose their
                    // fraction, so 3.7 shows as 3. Pricing types 0 and 1 treat the number as a
                    // price rounded to the tick.
                    if(strategyPriceView==editingView) {
                        //输入的是交易档位或点差百分比

                        if (pricingTypeSpinner.getSelectedItemPosition()==2||pricingTypeSpinner.getSelectedItemPosition()==3)
                            if (number>10) {
                                messenger.showMessage("档位最大值为10");
                                editingView.setText(String.valueOf(10));
                            }
                            else editingView.setText(String.valueOf((int) number));
                        else applyPriceValue(number);
                    }else if (strategyTypeSpinner.getSelectedItemPosition()==2) {
                        // The percentage is written before the checks below. A negative entry
                        // therefore stays in the field, but the scrollbar is left alone.
                        editingView.setText(integerFormat.format(number));

                        //数据验证
                        if (number < 0) return;
                        // The bar of the edited field moves only when the number is below the
                        // maximum of at least one bar. For example, with both ranges 0 to 100,
                        // entering 150 changes the text but leaves both bars where they were.
                        if (number < profitScrollbar.getMaxValue()||number<lossScrollbar.getMaxValue()) {
                            if(editingView==profitLimitView) {
                                profitScrollbar.invalidate();
                                profitScrollbar.setXValue(number);
                            }
                            if(editingView==lossLimitView) {
                                lossScrollbar.invalidate();
                                lossScrollbar.setXValue(number);
                            }
                        }
                    }else applyPriceValue(number) ;
                }

            }

            @Override
            public void onInputInvalid(String input) {
                // Shows the rejected input after the format-error text.
                messenger.showMessage(getResources().getString(R.string.trade_data_format_incorrect) + input);
            }
        });

        strategyTypeSpinner=(Spinner)dialog.findViewById(R.id.strategy_type);

        pricingTypeSpinner=(Spinner)dialog.findViewById(R.id.pricing_type);

        Spinner thresholdType =(Spinner)dialog.findViewById(R.id.threshold_type) ;

        strategyPriceView =(TextView)dialog.findViewById(R.id.strategy_price);

        final TextView profitLabel=(TextView)dialog.findViewById(R.id.profit_limit_label);

        final TextView lossLabel=(TextView)dialog.findViewById(R.id.loss_limit_label);

        final TextView thresholdLabel=(TextView)dialog.findViewById(R.id.strategy_threshold_label);

        final LinearLayout profitContainer=(LinearLayout)dialog.findViewById(R.id.profit_limit_container);

        final LinearLayout lossContainer=(LinearLayout)dialog.findViewById(R.id.loss_limit_container);

        final LinearLayout thresholdContainer=(LinearLayout)dialog.findViewById(R.id.strategy_threshold_container);

        profitScrollbar=(CustomTakeValueArticle)dialog.findViewById(R.id.profit_limit_scrollbar);

        lossScrollbar=(CustomTakeValueArticle)dialog.findViewById(R.id.loss_limit_scrollbar) ;

        final Button profitIncrease=(Button)dialog.findViewById(R.id.profit_limit_increase);

        final Button profitDecrease=(Button)dialog.findViewById(R.id.profit_limit_decrease) ;

        final Button lossIncrease=(Button)dialog.findViewById(R.id.loss_limit_increase);

        final Button lossDecrease=(Button)dialog.findViewById(R.id.loss_limit_decrease) ;

        Button thresholdIncrease=(Button)dialog.findViewById(R.id.strategy_threshold_increase) ;
        Button thresholdDecrease=(Button)dialog.findViewById(R.id.strategy_threshold_decrease) ;

        Button confirm=(Button)dialog.findViewById(R.id.strategy_confirm);

        Button cancel=(Button)dialog.findViewById(R.id.strategy_cancel);

        profitLimitView =(TextView)dialog.findViewById(R.id.profit_limit);

        lossLimitView =(TextView)dialog.findViewById(R.id.loss_limit);

        thresholdView=(TextView)dialog.findViewById(R.id.strategy_threshold) ;

        final LinearLayout priceTypeContainer= (LinearLayout) dialog.findViewById(R.id.strategy_pricetype_container);
        final Button  priceIncrease=(Button) dialog.findViewById(R.id.strategy_price_level_increase) ;
        final Button priceDecrease=(Button) dialog.findViewById(R.id.strategy_price_level_decrease) ;


        // These labels are set once here to one price tick, which matches the step stepValue uses
        // for the threshold outside type 2.
        thresholdIncrease.setText(priceFormat.format(priceTick));
        thresholdDecrease.setText(priceFormat.format(priceTick));

        // Every number field and every step, confirm and cancel button goes through onClick, which
        // dispatches on the view id.
        profitLimitView.setOnClickListener(this);
        lossLimitView.setOnClickListener(this);
        thresholdView.setOnClickListener(this);
        strategyPriceView.setOnClickListener(this);
        profitIncrease.setOnClickListener(this);
        profitDecrease.setOnClickListener(this);
        lossIncrease.setOnClickListener(this);
        lossDecrease.setOnClickListener(this);
        thresholdIncrease.setOnClickListener(this);
        thresholdDecrease.setOnClickListener(this);
        priceIncrease.setOnClickListener(this);
        priceDecrease.setOnClickListener(this);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);


        //scrollbar:Begin
        setupScrollbars();
        //scrollbar:End

        //spinner:Begin
        String strategyTypes[]=getResources().getStringArray(R.array.strategy_types);

        // All three spinners share one item layout and one drop-down layout. Their array order
        // fixes the positions tested throughout this class, so reordering an array changes which
        // branch each entry takes.
        ArrayAdapter<String> strategyAdapter=new ArrayAdapter<String>(getActivity(),R.layout.spinner_trade,R.id.spinner_item_label,strategyTypes);

        strategyAdapter.setDropDownViewResource(R.layout.item_general_list_left);

        strategyTypeSpinner.setAdapter(strategyAdapter);

        String pricings[]=getResources().getStringArray(R.array.pricing_types);

        ArrayAdapter<String> pricingAdapter=new ArrayAdapter<String>(getActivity(),R.layout.spinner_trade,R.id.spinner_item_label,pricings);

        pricingAdapter.setDropDownViewResource(R.layout.item_general_list_left);

        pricingTypeSpinner.setAdapter(pricingAdapter);

        String thresholdTypes[]=getResources().getStringArray(R.array.trigger_price_types);

        ArrayAdapter<String> thresholdTypeAdapter=new ArrayAdapter<String>(getActivity(),R.layout.spinner_trade,R.id.spinner_item_label,thresholdTypes);

        thresholdTypeAdapter.setDropDownViewResource(R.layout.item_general_list_left) ;

        // This trigger-type spinner is a local variable with no listener, and its selection is not
        // read when the strategy is built.
        thresholdType.setAdapter(thresholdTypeAdapter);

        pricingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the price field and its level buttons. Position 1 shows the
                // field for a typed price without step buttons. Positions 2 and 3 show it as a
                // level count with increase and decrease buttons, which stepIntegerValue drives.
                switch (position){
                    case 0:{

                        //选择触发价
                        strategyPriceView.setVisibility(View.GONE) ;
                        priceTypeContainer.setVisibility(View.GONE);
                        priceDecrease.setVisibility(View.GONE);
                        priceIncrease.setVisibility(View.GONE);
                        break;
                    }
                    case 1:{
                        strategyPriceView.setVisibility(View.VISIBLE);
                        priceTypeContainer.setVisibility(View.VISIBLE);
                        priceDecrease.setVisibility(View.GONE);
                        priceIncrease.setVisibility(View.GONE);
                        strategyPriceView.setHint(getResources().getString(R.string.trade_close_position_price));
                        break;
                    }
                    case 2:{
                        strategyPriceView.setVisibility(View.VISIBLE);
                        priceTypeContainer.setVisibility(View.VISIBLE);
                        priceDecrease.setVisibility(View.VISIBLE);
                        priceIncrease.setVisibility(View.VISIBLE);

                        strategyPriceView.setHint(getResources().getString(R.string.gears));
                        break;
                    }
                    case 3:{
                        //选择点差百分比
                        strategyPriceView.setVisibility(View.VISIBLE) ;
                        priceTypeContainer.setVisibility(View.VISIBLE);
                        priceDecrease.setVisibility(View.VISIBLE);
                        priceIncrease.setVisibility(View.VISIBLE);

                        strategyPriceView.setHint(getResources().getString(R.string.gears));

                        break ;
                    }
                    default:break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        strategyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position rearranges the form. Positions 0, 1 and 2 use the scrollbars and
                // refresh them for price levels, tick counts or percentages. Position 3 shows the
                // threshold row and relabels the profit field as retracement. Position 4 keeps
                // only the loss field, used as the retracement.
                switch (position){
                    case 0:{
                        //固定价
                        hideViews(profitScrollbar,lossScrollbar,profitContainer,profitLabel,lossContainer, lossLabel);
                        if(!strategyProvider.isPreStrategy()) {
                            profitContainer.setVisibility(View.VISIBLE);
                            profitLabel.setVisibility(View.VISIBLE);
                            lossContainer.setVisibility(View.VISIBLE);
                            lossLabel.setVisibility(View.VISIBLE);
                        }
                        thresholdContainer.setVisibility(View.GONE);
                        thresholdLabel.setVisibility(View.GONE);
                        profitLabel.setText(getResources().getString(R.string.trade_stop_by_profit));
                        lossLabel.setText(getResources().getString(R.string.trade_stop_by_loss));
                        profitLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        profitIncrease.setText(priceFormat.format(priceTick));
                        profitDecrease.setText(priceFormat.format(priceTick));
                        lossIncrease.setText(priceFormat.format(priceTick));
                        lossDecrease.setText(priceFormat.format(priceTick));
                        // refreshScrollbars for type 0 reaches resetScrollbars, which reads the
                        // order's price, so it is called only when an order exists.
                        if (contract!=null)
                        refreshScrollbars();
                        break;
                    }
                    case 1:{
                        //按跳数
                        profitScrollbar.setVisibility(View.VISIBLE);
                        lossScrollbar.setVisibility(View.VISIBLE);
                        profitContainer.setVisibility(View.VISIBLE);
                        profitLabel.setVisibility(View.VISIBLE);
                        lossContainer.setVisibility(View.VISIBLE);
                        lossLabel.setVisibility(View.VISIBLE);
                        thresholdContainer.setVisibility(View.GONE);
                        thresholdLabel.setVisibility(View.GONE);
                        profitLabel.setText(getResources().getString(R.string.trade_stop_by_profit));
                        lossLabel.setText(getResources().getString(R.string.trade_stop_by_loss));
                        profitLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        profitIncrease.setText(priceFormat.format(priceTick));
                        profitDecrease.setText(priceFormat.format(priceTick));
                        lossIncrease.setText(priceFormat.format(priceTick));
                        lossDecrease.setText(priceFormat.format(priceTick));
                        refreshScrollbars();

                        break;
                    }
                    case 2:{
                        //按点差百分比
                        profitScrollbar.setVisibility(View.VISIBLE);
                        lossScrollbar.setVisibility(View.VISIBLE);
                        profitContainer.setVisibility(View.VISIBLE);
                        profitLabel.setVisibility(View.VISIBLE);
                        lossContainer.setVisibility(View.VISIBLE);
                        lossLabel.setVisibility(View.VISIBLE);
                        thresholdContainer.setVisibility(View.GONE);
                        thresholdLabel.setVisibility(View.GONE);
                        profitLabel.setText(getResources().getString(R.string.trade_stop_by_profit_percent));
                        lossLabel.setText(getResources().getString(R.string.trade_stop_by_loss_percent));
                        profitLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        // Percentage steps are labelled 0.01, matching the fixed increment
                        // stepValue uses for type 2.
                        profitIncrease.setText("0.01");
                        profitDecrease.setText("0.01");
                        lossIncrease.setText("0.01");
                        lossDecrease.setText("0.01");
                        refreshScrollbars();

                        break;
                    }
                    case 3:{
                        //回撤
                        profitScrollbar.setVisibility(View.GONE);
                        lossScrollbar.setVisibility(View.GONE);
                        profitContainer.setVisibility(View.VISIBLE);
                        profitLabel.setVisibility(View.VISIBLE);
                        lossContainer.setVisibility(View.VISIBLE);
                        thresholdContainer.setVisibility(View.VISIBLE);
                        thresholdLabel.setVisibility(View.VISIBLE);
                        profitLabel.setText(getResources().getString(R.string.trade_retracement));
                        lossLabel.setText(getResources().getString(R.string.trade_stop_by_loss));

                        profitLimitView.setHint(getResources().getString(R.string.trade_bigger_than_zero));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        profitIncrease.setText(priceFormat.format(priceTick));
                        profitDecrease.setText(priceFormat.format(priceTick));
                        lossIncrease.setText(priceFormat.format(priceTick));
                        lossDecrease.setText(priceFormat.format(priceTick));
                        break;
                    }
                    case 4:{
                        //回撤止损
                        profitScrollbar.setVisibility(View.GONE);
                        lossScrollbar.setVisibility(View.GONE);
                        // Only the loss field remains, relabelled as the retracement amount;
                        // handleConfirm then requires it to be nonzero.
                        profitContainer.setVisibility(View.GONE);
                        profitLabel.setVisibility(View.GONE);
                        lossContainer.setVisibility(View.VISIBLE);
                        lossLabel.setVisibility(View.VISIBLE);
                        thresholdContainer.setVisibility(View.GONE);
                        thresholdLabel.setVisibility(View.GONE);
                        lossLabel.setText(getResources().getString(R.string.trade_retracement));
                        lossLimitView.setHint(getResources().getString(R.string.trade_bigger_than_zero));
                        profitIncrease.setText(priceFormat.format(priceTick));
                        profitDecrease.setText(priceFormat.format(priceTick));
                        lossIncrease.setText(priceFormat.format(priceTick));
                        lossDecrease.setText(priceFormat.format(priceTick));
                        break;
                    }
                    default:break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //spinner:End
    }

    private void loadStrategyData(){
        // Runs on each view creation and must come before initViews. Every value here comes from
        // the subclass's provider except integerFormat.
        strategyProvider =createStrategyProvider();
        contract= strategyProvider.getMarket();
        priceFormat= strategyProvider.getNumberFormat();
        this.priceTick= strategyProvider.getPriceStep() ;
        integerFormat=TradeTextFormat.getPriceFormat();
        instrumentInfo= strategyProvider.getInstrument();
        existingStrategy = strategyProvider.getStrategy();
    }

    private void fillForm(TradeStrategy strategy){
        if(strategy!=null){
            // The stored strategy type and pricing type are used directly as spinner positions.
            // setSelection also drives the type listener, whose refreshScrollbars call for types 0
            // to 2 sets the limit fields again from this strategy or clears them.
            strategyTypeSpinner.setSelection(strategy.getStrategyType());
            if (strategyTypeSpinner.getSelectedItemPosition() == 2){
                profitLimitView.setText(integerFormat.format(strategy.getProfitLimit())) ;
                lossLimitView.setText(integerFormat.format(strategy.getLossLimit())) ;
            }else {
                // The threshold is restored only for the non-percentage types.
                profitLimitView.setText(priceFormat.format(strategy.getProfitLimit()));
                lossLimitView.setText(priceFormat.format(strategy.getLossLimit()));
                thresholdView.setText(priceFormat.format(strategy.getStrategyThreshold()));
            }

            pricingTypeSpinner.setSelection(strategy.getPricingType());

            switch (pricingTypeSpinner.getSelectedItemPosition()){
                case 1:{
                    strategyPriceView.setText(priceFormat.format(strategy.getPrice()));
                    break;
                }
                case 2:
                case 3:{
                    // Level counts are stored in the price and shown truncated to an int, so 3.0
                    // appears as 3.
                    strategyPriceView.setText(String.valueOf((int)strategy.getPrice()));
                    break;
                }
                default:break;
            }

        }else {
            // With no strategy, the form starts in tick-count mode (position 1), which puts both
            // bars at 0 on a 0 to 50 range.
            strategyTypeSpinner.setSelection(1);
        }
    }

    private void hideViews(View... views){

        // Does nothing unless the provider marks this as a pre-strategy.
        if (strategyProvider.isPreStrategy()){
            for (View v:views) {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onClick(View v) {
    // Step buttons change the field beside them. The four number fields open the shared input
    // dialog after recording which one is being edited.
    switch (v.getId()){
        case R.id.profit_limit_increase:{
            stepValue(profitLimitView ,1) ;
            break ;
        }
        case R.id.profit_limit_decrease:{
            stepValue(profitLimitView ,-1);
            break ;
        }
        case R.id.loss_limit_increase:{
            stepValue(lossLimitView ,1) ;
            break ;
        }
        case R.id.loss_limit_decrease:{
            stepValue(lossLimitView,-1);
            break ;
        }
        case R.id.strategy_threshold_increase:{
            stepValue(thresholdView,1);
            break ;
        }
        case R.id.strategy_threshold_decrease:{
            stepValue(thresholdView,-1);
            break ;
        }
        case R.id.strategy_confirm:{
            handleConfirm() ;
            break ;
        }
        case R.id.strategy_cancel:{
            handleCancel() ;
            break ;
        }
        case R.id.strategy_price_level_increase:{
            stepIntegerValue(strategyPriceView,1);
            break ;
        }
        case R.id.strategy_price_level_decrease:{
            stepIntegerValue(strategyPriceView,-1);
            break ;
        }
        case R.id.profit_limit:
        case R.id.loss_limit:
        case R.id.strategy_threshold:
        case R.id.strategy_price:{
            // A tap that ClickThrottle reports as repeated is ignored, so the input dialog is not
            // opened twice.
            if (ClickThrottle.isRepeatedTap())
                return ;

            editingView=(TextView)v ;

            // The hint follows what the price field holds: a price for pricing type 1 and a level
            // for types 2 and 3. Type 0 sets no hint, and that type hides the field.
            if (editingView==strategyPriceView){
                switch (pricingTypeSpinner.getSelectedItemPosition()){
                    case 1 :{
                        numberInputDialog.setHint("请输入价格");
                        break ;
                    }case 2:
                    case 3 :{
                        numberInputDialog.setHint("请输入档位");
                        //按档位
                        break ;
                    }default:break;
                }
            }else numberInputDialog.setHint("请输入价格");

            numberInputDialog.show(getActivity().getSupportFragmentManager(),null) ;
            break ;
        }
    }
    }

    private void applyPriceValue(double number){
        // The value is divided by the tick before the test, allowing 0.001 of a tick for
        // floating-point error. A value that is not a whole
        // multiple of the tick is raised to the next multiple above. For example, with tick 0.2,
        // 1.3 gives (int)6.5 + 1 = 7 ticks, which is 1.4. A value already on a multiple passes
        // unchanged and shows no message.
        if(Math.abs(number/priceTick - Math.round(number/priceTick)) > 0.001){
            int times=  (int)(number/priceTick) + 1;
            number=times*priceTick;
            messenger.showMessage("必须输入该合约最小变动价位的整数倍，已向上取整");
        }
        // Limit fields in strategy types 0 and 1 go through updateScrollbarValue, which writes the
        // text and moves the bar together. Every other target is only formatted as a price.
        if (editingView==profitLimitView||editingView==lossLimitView)
            if(strategyTypeSpinner.getSelectedItemPosition()==0||strategyTypeSpinner.getSelectedItemPosition()==1) {
                updateScrollbarValue(number, editingView);
            }else editingView.setText(priceFormat.format(number));
        else editingView.setText(priceFormat.format(number));
    }

    private void stepValue(TextView textView, int positive){
        // Text that does not parse, including an empty field, counts as 0. Type 2 steps by 0.01
        // and the other types by one price tick, and a decrease never goes below 0. For example,
        // in type 1 with tick 0.2, a field reading 1.0 stepped up becomes 1.2, which
        // updateScrollbarValue places on the bar as 6 ticks.
        double newValue = 0 ;
        double oldValue = 0;
        try {
            oldValue = Double.parseDouble(textView.getText().toString()) ;
        }catch (NumberFormatException e){

        }
        if (strategyTypeSpinner.getSelectedItemPosition() == 2){
            //点差百分比，不用优先价格档的tick
            newValue = oldValue + positive * 0.01 ;
            if (positive < 0 ){
                if (newValue < 0 )
                    newValue = 0 ;
            }
        }else {
            newValue = oldValue + positive*priceTick ;
            if (positive < 0 ){
                if (newValue < 0 ){
                    newValue = 0 ;
                }
            }
        }
        // Limit fields in types 0 to 2 are written through updateScrollbarValue so the text and
        // the bar stay in step. Threshold and retracement values are only formatted.
        if(textView==profitLimitView||textView==lossLimitView)
            if(strategyTypeSpinner.getSelectedItemPosition()==0 || strategyTypeSpinner.getSelectedItemPosition()==1 || strategyTypeSpinner.getSelectedItemPosition()==2) {
                updateScrollbarValue(newValue, textView);//更新进度条
                return;

            }
        textView.setText(priceFormat.format(newValue)) ;
    }
    /**
     * Steps a level count by one. A result beyond plus or minus 10 is replaced by 10 in the
     * direction of the step. From 10, an increase gives 11 and shows 10; from -10, a decrease
     * shows -10; an unparseable field starts at 0.
     */
    private void stepIntegerValue(TextView textView,int positive){
        int newValue = 0;
        int oldValue = 0;
        try {
             oldValue = Integer.parseInt(textView.getText().toString()) ;
        }catch (Exception e){

        }
         newValue = oldValue + positive*1 ;
         textView.setText(String.valueOf(Math.abs(newValue)>10?positive*10:newValue));
    }

    private void handleCancel(){
        // The host hears of the cancel only when both limit fields read as zero or fail to parse,
        // that is, when no limit was entered. The dialog is dismissed in either case.
        if (listener != null){
            float price = 0 ;
            try{
                price = Float.parseFloat(profitLimitView.getText().toString()) ;
            }catch (NumberFormatException e){}

            float price2 = 0 ;
            try{
                price2 = Float.parseFloat(lossLimitView.getText().toString()) ;
            }catch (NumberFormatException e){}

            if (price == 0 && price2 == 0 ){
                listener.onStrategyCancelled(false);
            }
        }
        dismiss();
    }

    private void handleConfirm(){
        // Each field that fails to parse, including an empty one, becomes 0, and 0 later means
        // that side is not set.
        float price=0;
        try{
            price =Float.parseFloat(profitLimitView.getText().toString()) ;
        }catch (NumberFormatException e){}

        float price2=0;
        try{
            price2 =Float.parseFloat(lossLimitView.getText().toString()) ;
        }catch (NumberFormatException e){}

        float threshold=0;
        try{
            threshold =Float.parseFloat(thresholdView.getText().toString()) ;
        }catch (NumberFormatException e){}

        float triggerPrice=0;
        try{
            triggerPrice =Float.parseFloat(strategyPriceView.getText().toString()) ;
        }catch (NumberFormatException e){}

        switch (strategyTypeSpinner.getSelectedItemPosition()){
            case 0:{
                // For type 0, the bounds apply only when the order reports a nonzero getMargin and
                // a nonzero getFee. A nonzero limit above getMargin or below getFee shows an error
                // and returns, which keeps the dialog open. A zero limit skips its check, so one
                // side can be left unset.
                if (contract != null
                        && contract.getMargin() != 0
                        && contract.getFee() != 0 ){
                    if (price != 0){
                    if (price > contract.getMargin()){
                        messenger.showError(getResources().getString(R.string.trade_input_below_rise_limit) + contract.getMargin() + getResources().getString(R.string.trade_profit_value_limit),null);
                        return ;
                    }else if(price < contract.getFee()){
                        messenger.showError(getResources().getString(R.string.trade_input_above_drop_limit) + contract.getFee() + getResources().getString(R.string.trade_profit_value_limit),null);
                        return ;
                    }}
                    if (price2 != 0){
                        if (price2 > contract.getMargin()){
                            messenger.showError(getResources().getString(R.string.trade_input_below_rise_limit) + contract.getMargin() + getResources().getString(R.string.trade_loss_value_limit),null);
                            return ;
                        }else if(price2 < contract.getFee()){
                            messenger.showError(getResources().getString(R.string.trade_input_above_drop_limit) + contract.getFee() + getResources().getString(R.string.trade_loss_value_limit),null);
                            return ;
                        }
                    }
                }
                break ;
            }
            case 2 :{
                // Both percentages must lie between 0 and 100 inclusive; otherwise a message is
                // shown and the dialog stays open.
                if (price > 100 || price < 0) {
                    messenger.showMessage(getResources().getString(R.string.trade_profit_precent_value));
                    return;
                }
                if (price2 > 100 || price2 < 0) {
                    messenger.showMessage(getResources().getString(R.string.trade_loss_precent_value));
                    return;
                }
                break ;
            }
            case 3 :{
                // In retracement mode the profit field holds the retracement, which must be
                // nonzero, and the threshold must be at least that value. For example, a
                // retracement of 2 with a threshold of 1.5 is refused.
                if (price == 0){
                    messenger.showMessage(getResources().getString(R.string.trade_bigger_than_zero_retracement_value));
                    profitLimitView.requestFocus();
                    return ;
                }
                if (threshold < price){
                    messenger.showMessage(getResources().getString(R.string.trade_bigger_than_retracement_value));
                    return ;
                }
                break ;
            }
            case 4 ://回撤止损
                if (price2 == 0){
                    messenger.showMessage(getResources().getString(R.string.trade_bigger_than_zero_positive_value));
                    return ;
                }
                break;
        }

        // Pricing type 1 checks the typed price against the same getFee to getMargin span, and
        // each bound applies only when it is positive. Types 2 and 3 need a whole number from -10
        // to 10.
        switch (pricingTypeSpinner.getSelectedItemPosition()){
            case 1 :{
                if (contract!=null) {
                    if (triggerPrice > contract.getMargin() && contract.getMargin()>0) {
                        messenger.showError(getResources().getString(R.string.trade_execute_type) + contract.getFee() + getResources().getString(R.string.trade_and) + contract.getMargin() + getResources().getString(R.string.trade_between_close_price), null);
                        return;
                    } else if (triggerPrice < contract.getFee() && contract.getFee()>0) {
                        messenger.showError(getResources().getString(R.string.trade_execute_type_input) + contract.getFee() + getResources().getString(R.string.trade_and) + contract.getMargin() + getResources().getString(R.string.trade_between_close_price), null);
                        return;
                    }
                }
                break ;
            }
            case 2 :{
                // triggerPrice % 1 is nonzero for any fraction, so 2.5 is refused while 3 passes.
                if (triggerPrice % 1 !=0 || Math.abs(triggerPrice)>10) {
                    messenger.showError(getResources().getString(R.string.trade_execute_type_input_warning), null);
                    return;
                }
                break ;
            }
            case 3 :{
                if (triggerPrice % 1 !=0 || Math.abs(triggerPrice)>10) {
                    messenger.showError(getResources().getString(R.string.trade_execute_type_input_warning), null);//点差百分比
                    return;
                }
                break ;
            }
            default:break;
        }
        TradeStrategy strategy = new TradeStrategy() ;
        // The instrument code comes from the order when there is one, and otherwise from the
        // provider's instrument.
        strategy.setInstrument(contract == null ? this.instrumentInfo.getCode() : contract.getSymbol());
        strategy.setStrategyType(strategyTypeSpinner.getSelectedItemPosition());
        strategy.setProfitLimit(price);
        strategy.setLossLimit(price2);
        strategy.setStrategyThreshold(threshold);
        strategy.setPrice(triggerPrice);
        strategy.setPricingType(pricingTypeSpinner.getSelectedItemPosition());

        // Both limits at zero means no strategy, and the strategy goes to saveStrategy. Any
        // nonzero limit sends it to applyStrategy, with a notice when one side is zero. The
        // listener is then told in each of these cases before the dialog closes.
        if (strategy.getProfitLimit()== 0 && strategy.getLossLimit() == 0){
            //止盈止损都为0，表示是不设置策略
            messenger.showMessage(getResources().getString(R.string.trade_not_set_strategy_all_zero));
            saveStrategy(strategy);
        }else if (strategy.getProfitLimit()== 0){
            messenger.showMessage(getResources().getString(R.string.trade_loss_strategy_profit_zero));
            applyStrategy(strategy);
        }else if (strategy.getLossLimit()== 0){
            messenger.showMessage(getResources().getString(R.string.trade_profit_strategy_loss_zero));
            applyStrategy(strategy);
        }else {
            applyStrategy(strategy);
        }

        if (listener != null )
            listener.onStrategyConfirmed(strategy);

        dismiss();
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs the refresh callback, when one is set, after each dismissal of this dialog.
        if (dismissCallback!=null)
        dismissCallback.refresh();
    }

    @Override
    public boolean onLongClick(View v) {
        // Stores the long-pressed view as the edit target and opens the same input dialog with a
        // spread hint. Returning true consumes the long press.
        editingView=(TextView)v ;
        numberInputDialog.setHint("请输入点差");
        numberInputDialog.show(getFragmentManager(), null) ;
        return true ;
    }

    //scrollbar:Begin
    private void setupScrollbars(){
        // The profit bar uses the red images and the loss bar the blue ones. Each bar's scroll and
        // click listeners round the picked value with roundToTick, show it in the matching limit
        // field through updateValueView, and return the rounded value as the text the bar
        // displays.
        profitScrollbar.setCursorBmp(BitmapFactory.decodeResource(this.getResources(), R.drawable.red_cursor));
        profitScrollbar.setTrunkBmp(BitmapFactory.decodeResource(this.getResources(),R.drawable.cursor_line_red));
        profitScrollbar.setTrunkBmpDeep(BitmapFactory.decodeResource(this.getResources(),R.drawable.cursor_line_red_deep));
        profitScrollbar.setIsProfit(true);
        profitScrollbar.setOnScrollListener(new CustomTakeValueArticle.ScrollListener(){
            @Override
            public String onScroll(double ni) {
                ni = roundToTick(ni);
                updateValueView(ni,profitLimitView);

                return String.valueOf(ni);
            }
        });

        profitScrollbar.setOnClickListener(new CustomTakeValueArticle.ClickListener() {
            @Override
            public String onClick(double ni) {
                ni = roundToTick(ni);
                updateValueView(ni,profitLimitView) ;
                return String.valueOf(ni);
            }
        });

        lossScrollbar.setCursorBmp(BitmapFactory.decodeResource(this.getResources(), R.drawable.blue_cursor));
        lossScrollbar.setTrunkBmp(BitmapFactory.decodeResource(this.getResources(),R.drawable.cursor_line_blue));
        lossScrollbar.setTrunkBmpDeep(BitmapFactory.decodeResource(this.getResources(),R.drawable.cursor_line_blue_deep));
        lossScrollbar.setIsProfit(false);
        lossScrollbar.setOnScrollListener(new CustomTakeValueArticle.ScrollListener(){
            @Override
            public String onScroll(double ni) {
                ni = roundToTick(ni);
                updateValueView(ni,lossLimitView) ;

                return String.valueOf(ni);
            }

        });

        lossScrollbar.setOnClickListener(new CustomTakeValueArticle.ClickListener() {
            @Override
            public String onClick(double ni) {
                ni = roundToTick(ni);
                updateValueView(ni,lossLimitView) ;

                return String.valueOf(ni);
            }
        });
    }

    /**
     * Writes a bar value into a limit field according to the strategy type. Type 0 shows the
     * price. Type 1 treats the value as a tick count and shows count times tick, so 7.6 with tick
     * 0.2 shows 1.4. Type 2 shows the percentage. Other types leave the field unchanged.
     */
    private void updateValueView(double value,TextView target){
        //价格档
        if (strategyTypeSpinner.getSelectedItemPosition() == 0)
            target.setText(priceFormat.format(value));
        //跳数
        if (strategyTypeSpinner.getSelectedItemPosition() == 1)
            target.setText(priceFormat.format((int)value * priceTick));
        //点差百分比
        if (strategyTypeSpinner.getSelectedItemPosition() == 2)
            target.setText(integerFormat.format(value));
    }

    private void refreshScrollbars(){
        // Looks the instrument up again in InstrumentCache by the order's symbol, so the type 0
        // precision comes from the cached instrument. The type 0 branch dereferences
        // instrumentInfo.
        if (contract!=null)
            instrumentInfo= InstrumentCache.getInstrumentByCode(contract.getSymbol());
        profitScrollbar.invalidate();
        lossScrollbar.invalidate();
        // The bars are told the type before their values are set. Each type then restores the
        // existing strategy only if it was saved with that same type; otherwise resetScrollbars
        // starts fresh.
        profitScrollbar.setStrategyType(strategyTypeSpinner.getSelectedItemPosition());
        lossScrollbar.setStrategyType(strategyTypeSpinner.getSelectedItemPosition());

        switch (strategyTypeSpinner.getSelectedItemPosition()){
            case 0:{
                //价格档
                profitScrollbar.setPrecision(instrumentInfo.getDivideRate());
                lossScrollbar.setPrecision(instrumentInfo.getDivideRate());

                // Both limits must be nonzero to be restored. Each range then spans 100 ticks
                // either side of its limit, floored at 0. With tick 0.2 and a profit limit of 10,
                // the bar spans 0 to 30.
                if(existingStrategy !=null && existingStrategy.getStrategyType() == 0){
                    if (existingStrategy.getLossLimit() != 0 && existingStrategy.getProfitLimit() !=0){
                        profitScrollbar.setXValue(existingStrategy.getProfitLimit());
                        profitLimitView.setText(priceFormat.format(existingStrategy.getProfitLimit()));
                        lossScrollbar.setXValue(existingStrategy.getLossLimit());
                        lossLimitView.setText(priceFormat.format(existingStrategy.getLossLimit()));
                        profitScrollbar.setRange(existingStrategy.getProfitLimit() - priceTick*100 < 0?0:existingStrategy.getProfitLimit() - priceTick*100,existingStrategy.getProfitLimit() + priceTick*100);
                        lossScrollbar.setRange(existingStrategy.getLossLimit() - priceTick*100 < 0?0:existingStrategy.getLossLimit() - priceTick*100,existingStrategy.getLossLimit() + priceTick*100);
                        break;
                    }else{
                        resetScrollbars();
                        break;
                    }
                }else {
                    resetScrollbars();
                    break;
                }
            }
            case 1:
                //跳数
                if (existingStrategy !=null && existingStrategy.getStrategyType() == 1){
                    // Bar values here are tick counts, and 0.001 guards the division against float
                    // error before truncation. With tick 0.5, a limit of 30 gives 60 ticks and a
                    // range of 0 to 110; limits up to 50 ticks keep the range at 0 to 50.
                    profitScrollbar.setXValue(existingStrategy.getProfitLimit() / priceTick + 0.001);
                    profitLimitView.setText(priceFormat.format(existingStrategy.getProfitLimit()));
                    lossScrollbar.setXValue(existingStrategy.getLossLimit() / priceTick + 0.001);
                    lossLimitView.setText(priceFormat.format(existingStrategy.getLossLimit()));
                    profitScrollbar.setRange(0,existingStrategy.getProfitLimit() / priceTick + 0.001 <= 50?50:(int) (existingStrategy.getProfitLimit() / priceTick + 0.001) + 50);
                    lossScrollbar.setRange(0,existingStrategy.getLossLimit() / priceTick + 0.001 <= 50?50:(int) (existingStrategy.getLossLimit() / priceTick + 0.001) + 50);
                    break ;
                }else {
                    resetScrollbars();
                    break ;
                }
            case 2:
                //点差百分比
                if (existingStrategy !=null && existingStrategy.getStrategyType() == 2){
                    profitScrollbar.setXValue(existingStrategy.getProfitLimit());
                    profitLimitView.setText(integerFormat.format(existingStrategy.getProfitLimit()));
                    lossScrollbar.setXValue(existingStrategy.getLossLimit());
                    lossLimitView.setText(integerFormat.format(existingStrategy.getLossLimit()));
                    // Percentages keep a fixed 0 to 100 range.
                    profitScrollbar.setRange(0,100);
                    lossScrollbar.setRange(0,100);
                    break ;
                }else {
                    resetScrollbars();
                    break ;
                }

        }
    }

    private void resetScrollbars(){
        // Clears both fields first. Type 0 then centres the bars and fields on the order's current
        // price, so an order must exist for it. Types 1 and 2 put the bars at 0 and leave the
        // fields empty, and any other type only clears the fields.
        profitLimitView.setText("");
        lossLimitView.setText("");

        switch (strategyTypeSpinner.getSelectedItemPosition()){
            case 0:
                //价格档点差
                profitScrollbar.setPrecision(instrumentInfo.getDivideRate());
                lossScrollbar.setPrecision(instrumentInfo.getDivideRate());
                profitScrollbar.setXValue(contract.getPrice());
                lossScrollbar.setXValue(contract.getPrice());
                profitLimitView.setText(priceFormat.format(contract.getPrice()));
                lossLimitView.setText(priceFormat.format(contract.getPrice()));
                // The range covers 100 ticks either side of the price, floored at 0; a price of 5
                // with tick 0.1 spans 0 to 15.
                profitScrollbar.setRange(contract.getPrice() - priceTick*100 < 0?0:contract.getPrice() - priceTick*100,contract.getPrice() + priceTick*100);
                lossScrollbar.setRange(contract.getPrice() - priceTick*100 < 0?0:contract.getPrice() - priceTick*100,contract.getPrice() + priceTick*100);
                break ;
            case 1:
                //跳数
                profitScrollbar.setXValue(0);
                lossScrollbar.setXValue(0);
                profitScrollbar.setRange(0,50);
                lossScrollbar.setRange(0,50);
                break ;
            case 2:
                //点差百分比
                profitScrollbar.setXValue(0);
                lossScrollbar.setXValue(0);
                profitScrollbar.setRange(0,100);
                lossScrollbar.setRange(0,100);
                break ;
        }
    }

    /**
     * Callers pass only the profit or the loss field, so one of the two bars is always chosen. The
     * method moves that bar, widening its range when the value falls outside it, and writes the
     * formatted text.
     */
    private void updateScrollbarValue(double value,TextView textView){
        CustomTakeValueArticle scrollbar = null;
        if (textView == profitLimitView) scrollbar = profitScrollbar;
        if (textView == lossLimitView) scrollbar = lossScrollbar;
        scrollbar.invalidate();
        switch (strategyTypeSpinner.getSelectedItemPosition()){
            case 0:
                // Outside the current range, type 0 sets a new range of 100 price units either
                // side of the value, floored at 0; for example, 250 gives 150 to 350.
                if (value > scrollbar.getMaxValue() || value < scrollbar.getMinValue()){
                    scrollbar.setRange(value - 100<0?0:value - 100,value + 100);//价格档

                    scrollbar.setXValue(value);
                }else{
                    scrollbar.setXValue(value);
                }
                textView.setText(priceFormat.format(value));
                break ;
            case 1:
                // Type 1 converts the price to a whole tick count before placing it; with tick
                // 0.2, 1.4 becomes 7. When the count is outside the range, the range becomes 0 to
                // count plus 50.
                int float_value=(int)(value/priceTick + 0.001);
                if (float_value > scrollbar.getMaxValue() || float_value < scrollbar.getMinValue()){
                    scrollbar.setRange(0,float_value+50);//跳数
                    scrollbar.setXValue(float_value);
                }else scrollbar.setXValue(float_value);

                textView.setText(priceFormat.format(value));
                break ;
            case 2:
                // The percentage is placed directly, with no change to the 0 to 100 range.
                scrollbar.setXValue(value);//点差百分比

                textView.setText(integerFormat.format(value));
                break ;
        }
    }

    /**
     * Only type 0 rounds, always upward to the next tick multiple, as applyPriceValue does but
     * without a message. With tick 0.5, 2.3 becomes 2.5. Other types pass the value through
     * unchanged.
     */
    private double roundToTick(double ni){
        if (strategyTypeSpinner.getSelectedItemPosition() == 0){
            if(Math.abs(ni/priceTick - Math.round(ni/priceTick)) > 0.001){
                int times=  (int)(ni/priceTick) + 1;
                ni=times*priceTick;
            }
        }
        return ni ;
    }
    //scrollbar:End
    public abstract StrategyDialogParams createStrategyProvider() ;
    /**
     * Called by handleConfirm when both limits are zero, meaning no strategy was set.
     */
    public abstract void saveStrategy(TradeStrategy strategy) ;
    /**
     * Called by handleConfirm when at least one limit is nonzero.
     */
    public abstract void applyStrategy(TradeStrategy strategy) ;
}
