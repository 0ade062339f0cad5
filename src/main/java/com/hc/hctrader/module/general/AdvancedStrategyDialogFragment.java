/*
 * Lets the user choose a strategy type and a pricing type from two spinners, enter or step limit,
 * threshold and price values, and on confirm checks them and builds a TradeStrategy. onCreateView
 * reads the tick size, number format, order and optional existing strategies from the arguments
 * bundle, wires the views, and pre-fills the form. In edit mode it fills from the argument
 * strategies; otherwise it uses strategies stored in AppSettings. Tapping a text field opens one
 * shared number-pad dialog, and its result goes to whichever view activeInput points to, either
 * rounded up to the tick or clamped as a level. confirm parses every field, stops at the first
 * out-of-range value with a message, saves the strategy per symbol unless editing, and passes it
 * to the StrategyCallback; every dismissal then calls the Refreshable. Throughout, a strategy-type
 * spinner position plus 3 gives the strategy type, and that mapping has to stay the same
 * everywhere it is used.
 */
package com.hc.hctrader.module.general;

import android.content.DialogInterface;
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
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Order;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * The instance is the click listener for its own views, so onClick dispatches on view id; callers
 * must supply the arguments bundle before show, and the two listener references set through the
 * setters are not stored in any bundle.
 */
public class AdvancedStrategyDialogFragment extends DialogFragment implements View.OnClickListener,View.OnLongClickListener {

    private TextView profitView;
    private TextView lossView;
    private TextView thresholdView;
    /**
     * View that the next number-pad result is written to; it is set in onClick or onLongClick just
     * before the pad opens, and read by the pad listener and by setRoundedPrice.
     */
    private TextView activeInput;
    /**
     * Holds either a close price or an integer level count, depending on the pricing type; confirm
     * parses it as a float in both cases.
     */
    private TextView priceView;
    /**
     * One pad instance is shared by every field; its listener picks the formatting from
     * activeInput and the spinner positions at the moment a number arrives.
     */
    private DefaultNumberInputDialogFragment numberInputDialog;
    private NumberFormat priceFormat;
    private NumberFormat percentFormat;
    /**
     * Minimum price step from the arguments; it is the plus/minus step for non-percentage types
     * and the rounding unit in setRoundedPrice, which divides by it, so it must be nonzero.
     */
    private double priceTick;
    private StrategyCallback listener;
    /**
     * Order from the arguments; its symbol keys the stored strategies, and its margin and fee
     * values serve as the upper and lower bounds in confirm.
     */
    private Order lastMarket;
    private AppSettings tradeManager;
    /**
     * When true, the form starts from the argument strategies and confirm writes nothing to
     * AppSettings; the callback still receives the result.
     */
    private boolean isEdit;

    /**
     * Called from onDismiss, so it runs after confirm, after cancel and after a back-press close
     * alike.
     */
    private Refreshable dismissListener;

    private Spinner strategyTypeSpinner;
    private Spinner pricingTypeSpinner;

    /**
     * Raw strategies from the arguments, read only in edit mode; the local variable of the same
     * name in onCreateView is what actually fills the form.
     */
    private TradeStrategy profitStrategy;
    private TradeStrategy lossStrategy;


    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    public void setListener(StrategyCallback listener) {
        this.listener = listener;
    }

    public void setDismissListener(Refreshable dismissListener) {
        this.dismissListener = dismissListener;
    }

    public AdvancedStrategyDialogFragment() {
        // Being cancelable lets the back key close the dialog without going through cancel(), so
        // onStrategyDismissed is not called then, while onDismiss still runs.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Must run before the inflated layout is attached to the dialog, because window features
        // cannot be requested after content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_strategy_settings,null);

        // getArguments() is used without a null check, so the bundle is required; a missing tick
        // reads as 0.0, and the object casts yield null for missing keys.
        priceTick=getArguments().getDouble("com.hc.hctrader.strategy_dialog_price_tick");
        priceFormat=(NumberFormat) getArguments().get("com.hc.hctrader.strategy_dialog_number_format");

        lastMarket=(Order)getArguments().get("com.hc.hctrader.strategy_dialog_last_market");
        profitStrategy=(TradeStrategy)getArguments().get("com.hc.hctrader.strategy_profit_limit");
        lossStrategy=(TradeStrategy)getArguments().get("com.hc.hctrader.strategy_loss_limit");
        // A missing edit flag reads as false, which selects the branch that loads stored
        // strategies.
        isEdit=getArguments().getBoolean("com.hc.hctrader_strategy_edit");



        // Used for every value shown while the strategy type is 2, both when a value is entered
        // and when it is stepped.
        percentFormat= TradeTextFormat.getPriceFormat();
        // Shared singleton, used here for user messages and for reading, saving and removing
        // stored strategies.
        tradeManager=AppSettings.getInstance();

        numberInputDialog = new DefaultNumberInputDialogFragment();
        numberInputDialog.setListener(new DefaultNumberInputDialogFragment.NumberInputListener() {
            @Override
            public void onInputInvalid(String input) {
                // Appends the rejected raw text to the format-error message; the target field
                // keeps its old value.
                tradeManager.showMessage(getResources().getString(R.string.trade_data_format_incorrect) + input);
            }

            @Override
            public void onNumberEntered(double result) {

                // Results that arrive before any field has been tapped are dropped.
                if (activeInput != null) {
                    // A Button target is formatted like the limit fields; afterwards the current
                    // strategy type is stored as both the profit and the loss strategy with an
                    // empty string.
                    if (activeInput instanceof Button) {
                        if ((strategyTypeSpinner.getSelectedItemPosition()+3) == 2) {
                            activeInput.setText(percentFormat.format(result));
                        } else {
                            setRoundedPrice(result);
                        }

                         tradeManager.saveProfitStrategy(strategyTypeSpinner.getSelectedItemPosition()+3,"");
                         tradeManager.saveLossStrategy(strategyTypeSpinner.getSelectedItemPosition()+3,"");
                    } else {
                        if (activeInput == priceView) {
                            // pricing types 2 and 3 take a price level, capped at 10
                            if (pricingTypeSpinner.getSelectedItemPosition() == 2
                                    || pricingTypeSpinner.getSelectedItemPosition() == 3) {
                                // Example: 12 becomes 10 with a warning, and 3.7 becomes 3 because
                                // the int cast truncates.
                                if(result>10.0){
                                    tradeManager.showMessage("档位最大值为10");
                                    activeInput.setText(String.valueOf(10));

                                }else {
                                    activeInput.setText(String.valueOf((int) result));
                                }
                            } else {
                                // Pricing types 0 and 1 treat the entry as a concrete price, so it
                                // is rounded up to a tick multiple.
                                setRoundedPrice(result);
                            }
                        } else {
                            // Limit and threshold fields: under type 2 the percentage is shown as
                            // entered, and under any other type it is rounded up to the tick.
                            if ((strategyTypeSpinner.getSelectedItemPosition()+3) == 2) {
                                activeInput.setText(percentFormat.format(result));
                            } else {
                                setRoundedPrice(result);
                            }
                        }

                    }

                }

            }
        });


        // Kept as fields because the pad listener, stepValue and confirm all read their positions
        // later.
        strategyTypeSpinner=(Spinner)rootView.findViewById(R.id.strategy_type);
        pricingTypeSpinner=(Spinner)rootView.findViewById(R.id.pricing_type);




        Spinner thresholdTypeSpinner=(Spinner)rootView.findViewById(R.id.threshold_type);


        priceView=(TextView)rootView.findViewById(R.id.strategy_price);

        TextView  profitrulabel=(TextView)rootView.findViewById(R.id.profit_limit_label);
        TextView  lossrulabel=(TextView)rootView.findViewById(R.id.loss_limit_label);
        TextView  thresholdrulabel=(TextView)rootView.findViewById(R.id.strategy_threshold_label);
        // Declared final so the anonymous spinner listener can toggle their visibility.
        final LinearLayout profitContainer=(LinearLayout)rootView.findViewById(R.id.profit_limit_container);

        final LinearLayout thresholdContainer=(LinearLayout)rootView.findViewById(R.id.strategy_threshold_container);

        final Button profitIncreaseBtn=(Button)rootView.findViewById(R.id.profit_limit_increase);
        final Button profitDecreaseBtn=(Button)rootView.findViewById(R.id.profit_limit_decrease);

        final Button lossIncreaseBtn=(Button)rootView.findViewById(R.id.loss_limit_increase);
        final Button lossDecreaseBtn=(Button)rootView.findViewById(R.id.loss_limit_decrease);

        final Button thresholdIncreaseBtn=(Button)rootView.findViewById(R.id.strategy_threshold_increase);
        final Button thresholdDecreaseBtn=(Button)rootView.findViewById(R.id.strategy_threshold_decrease);

        Button confirmBtn = (Button) rootView.findViewById(R.id.strategy_confirm);
        Button cancelBtn = (Button) rootView.findViewById(R.id.strategy_cancel);

        profitView = (TextView) rootView.findViewById(R.id.profit_limit);
        lossView = (TextView) rootView.findViewById(R.id.loss_limit);
        thresholdView = (TextView) rootView.findViewById(R.id.strategy_threshold);

        final LinearLayout pricetypeContainer = (LinearLayout) rootView.findViewById(R.id.strategy_pricetype_container);
        final Button priceLevelDecrease=(Button)rootView.findViewById(R.id.strategy_price_level_decrease);
        final Button priceLevelIncrease=(Button)rootView.findViewById(R.id.strategy_price_level_increase);

        // The threshold step buttons show the amount one press adds or removes; the strategy-type
        // listener relabels the profit and loss step buttons per type.
        thresholdIncreaseBtn.setText(priceFormat.format(priceTick));
        thresholdDecreaseBtn.setText(priceFormat.format(priceTick));

        // All taps go to onClick, which dispatches on the view id.
        profitView.setOnClickListener(this);
        lossView.setOnClickListener(this);
        thresholdView.setOnClickListener(this);
        priceView.setOnClickListener(this);
        profitIncreaseBtn.setOnClickListener(this);
        profitDecreaseBtn.setOnClickListener(this);

        lossIncreaseBtn.setOnClickListener(this);
        lossDecreaseBtn.setOnClickListener(this);

        thresholdIncreaseBtn.setOnClickListener(this);
        thresholdDecreaseBtn.setOnClickListener(this);
        priceLevelIncrease.setOnClickListener(this);
        priceLevelDecrease.setOnClickListener(this);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);



        // Position i stands for strategy type i + 3, so the order of advanced_strategy_types must
        // match that mapping.
        ArrayAdapter strategyTypeAdapter=new ArrayAdapter<String>(
                getActivity(),R.layout.spinner_trade,R.id.spinner_item_label,getResources().getStringArray(R.array.advanced_strategy_types));
        strategyTypeAdapter.setDropDownViewResource(R.layout.item_general_list_left);
        strategyTypeSpinner.setAdapter(strategyTypeAdapter);

        // Pricing positions are stored directly as the pricing type in confirm and restored the
        // same way when pre-filling.
        ArrayAdapter pricingTypeAdapter=new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_trade,R.id.spinner_item_label,getResources().getStringArray(R.array.pricing_types));
        pricingTypeAdapter.setDropDownViewResource(R.layout.item_general_list_left);
        pricingTypeSpinner.setAdapter(pricingTypeAdapter);

        ArrayAdapter thresholdTypeAdapter=new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_trade,R.id.spinner_item_label,getResources().getStringArray(R.array.trigger_price_types));

        thresholdTypeAdapter.setDropDownViewResource(R.layout.item_general_list_left);
        thresholdTypeSpinner.setAdapter(thresholdTypeAdapter);


        pricingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        priceView.setVisibility(View.GONE);
                        pricetypeContainer.setVisibility(View.GONE);
                        priceLevelDecrease.setVisibility(View.GONE);
                        priceLevelIncrease.setVisibility(View.GONE);
                        break;
                    case 1:
                        priceView.setVisibility(View.VISIBLE);
                        pricetypeContainer.setVisibility(View.VISIBLE);
                        priceLevelDecrease.setVisibility(View.GONE);
                        priceLevelIncrease.setVisibility(View.GONE);
                        priceView.setHint(getResources().getString(R.string.trade_close_position_price));
                        break;
                    case 2:
                        priceView.setVisibility(View.VISIBLE);
                        pricetypeContainer.setVisibility(View.VISIBLE);
                        priceLevelDecrease.setVisibility(View.VISIBLE);
                        priceLevelIncrease.setVisibility(View.VISIBLE);
                        priceView.setHint(getResources().getString(R.string.gears));
                        break;
                    case 3:
                        priceView.setVisibility(View.VISIBLE);
                        pricetypeContainer.setVisibility(View.VISIBLE);
                        priceLevelDecrease.setVisibility(View.VISIBLE);
                        priceLevelIncrease.setVisibility(View.VISIBLE);
                        priceView.setHint(getResources().getString(R.string.gears));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        strategyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // spinner positions are offset by 3 from the strategy type values
                switch (position+3){
                    case 0:
                        profitContainer.setVisibility(View.VISIBLE);
                        profitrulabel.setVisibility(View.VISIBLE);

                        thresholdContainer.setVisibility(View.GONE);
                        thresholdrulabel.setVisibility(View.GONE);

                        profitrulabel.setText(getResources().getString(R.string.trade_stop_by_profit));
                        lossrulabel.setText(getResources().getString(R.string.trade_stop_by_loss));

                        profitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossView.setHint(getResources().getString(R.string.trade_strategy_hint));

                        profitIncreaseBtn.setText(priceFormat.format(priceTick));
                        profitDecreaseBtn.setText(priceFormat.format(priceTick));

                        lossIncreaseBtn.setText(priceFormat.format(priceTick));
                        lossDecreaseBtn.setText(priceFormat.format(priceTick));
                        // With no order, type 0 returns here rather than breaking, which has the
                        // same effect because nothing follows the switch.
                        if (lastMarket == null) {
                            return;
                        }

                        break;
                    case 1:
                        profitContainer.setVisibility(View.VISIBLE);
                        profitrulabel.setVisibility(View.VISIBLE);

                        thresholdContainer.setVisibility(View.GONE);
                        thresholdrulabel.setVisibility(View.GONE);

                        profitrulabel.setText(getResources().getString(R.string.trade_stop_by_profit));
                        lossrulabel.setText(getResources().getString(R.string.trade_stop_by_loss));

                        profitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossView.setHint(getResources().getString(R.string.trade_strategy_hint));

                        profitIncreaseBtn.setText(priceFormat.format(priceTick));
                        profitDecreaseBtn.setText(priceFormat.format(priceTick));

                        lossIncreaseBtn.setText(priceFormat.format(priceTick));
                        lossDecreaseBtn.setText(priceFormat.format(priceTick));
                        tradeManager.getProfitStrategy(1);
                        break;
                    case 2://按比例计算
                        profitContainer.setVisibility(View.VISIBLE);
                        profitrulabel.setVisibility(View.VISIBLE);

                        thresholdContainer.setVisibility(View.GONE);
                        thresholdrulabel.setVisibility(View.GONE);

                        // Percentage wording, and 0.01 step captions to match the percentage step
                        // in stepValue.
                        profitrulabel.setText(getResources().getString(R.string.trade_stop_by_profit_percent));
                        lossrulabel.setText(getResources().getString(R.string.trade_stop_by_loss_percent));
                        profitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossView.setHint(getResources().getString(R.string.trade_strategy_hint));

                        profitIncreaseBtn.setText("0.01");
                        profitDecreaseBtn.setText("0.01");

                        lossIncreaseBtn.setText("0.01");
                        lossDecreaseBtn.setText("0.01");
                        tradeManager.getProfitStrategy(2);
                        tradeManager.getLossStrategy(2);
                        break;
                    case 3:

                        profitContainer.setVisibility(View.VISIBLE);
                        profitrulabel.setVisibility(View.VISIBLE);

                        // Type 3 is the only type that shows the threshold row; the profit row is
                        // relabelled as the retracement value, matching confirm's rule that it be
                        // nonzero and not above the threshold.
                        thresholdContainer.setVisibility(View.VISIBLE);
                        thresholdrulabel.setVisibility(View.VISIBLE);

                        profitrulabel.setText(getResources().getString(R.string.trade_retracement));
                        lossrulabel.setText(getResources().getString(R.string.trade_stop_by_loss));

                        profitView.setHint(getResources().getString(R.string.trade_bigger_than_zero));
                        lossView.setHint(getResources().getString(R.string.trade_strategy_hint));

                        profitIncreaseBtn.setText(priceFormat.format(priceTick));
                        profitDecreaseBtn.setText(priceFormat.format(priceTick));

                        lossIncreaseBtn.setText(priceFormat.format(priceTick));
                        lossDecreaseBtn.setText(priceFormat.format(priceTick));
                        break;
                    case 4:
                        // Type 4 hides the profit row entirely and reuses the loss row for the
                        // retracement value, which confirm requires to be nonzero.
                        profitContainer.setVisibility(View.GONE);
                        profitrulabel.setVisibility(View.GONE);

                        thresholdContainer.setVisibility(View.GONE);
                        thresholdrulabel.setVisibility(View.GONE);

                        lossrulabel.setText(getResources().getString(R.string.trade_retracement));
                        lossView.setHint(getResources().getString(R.string.trade_bigger_than_zero));

                        profitIncreaseBtn.setText(priceFormat.format(priceTick));
                        profitDecreaseBtn.setText(priceFormat.format(priceTick));

                        lossIncreaseBtn.setText(priceFormat.format(priceTick));
                        lossDecreaseBtn.setText(priceFormat.format(priceTick));

                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Shadows the field: this local holds the strategy that fills the form, while the field
        // keeps the raw argument so the edit branch can tell whether one was passed.
        TradeStrategy profitStrategy=null;
        if (!isEdit) {
            // only retracement strategies (types 3 and 4) are restored here
            if(tradeManager.getPreStrategyConfirm()){
                // The product code is looked up through InstrumentCache from the order symbol, so
                // lastMarket must be non-null on this path.
                TradeStrategy tradeStrategy=tradeManager.getPreStrategy(InstrumentCache.getInstrumentByCode(lastMarket.getSymbol()).getProductCode());
                if(tradeStrategy!=null){
                    if(tradeStrategy.getStrategyType()==3
                            ||tradeStrategy.getStrategyType()==4){
                        profitStrategy=tradeManager.getPreStrategy(InstrumentCache.getInstrumentByCode(lastMarket.getSymbol()).getProductCode());
                    }else {
                        // A pre-strategy of any other type falls back to the strategy stored for
                        // the symbol rather than leaving the form empty.
                        TradeStrategy tradeStrategy1=tradeManager.getTradeStrategy(lastMarket.getSymbol());
                        if(tradeStrategy1!=null&&(tradeStrategy1.getStrategyType()==3
                                ||tradeStrategy1.getStrategyType()==4)){
                            profitStrategy=tradeStrategy1;
                        }
                    }

                }else {
                    TradeStrategy tradeStrategy1=tradeManager.getTradeStrategy(lastMarket.getSymbol());
                    if(tradeStrategy1!=null&&(tradeStrategy1.getStrategyType()==3
                            ||tradeStrategy1.getStrategyType()==4)){
                        profitStrategy=tradeStrategy1;
                    }
                }
            }else {
                TradeStrategy tradeStrategy1=tradeManager.getTradeStrategy(lastMarket.getSymbol());
                if(tradeStrategy1!=null&&(tradeStrategy1.getStrategyType()==3
                        ||tradeStrategy1.getStrategyType()==4)){
                    profitStrategy=tradeStrategy1;
                }
            }
        } else {
            if(this.profitStrategy!=null){
                profitStrategy=this.profitStrategy;
            }else {
                // With no profit argument, a type 3 strategy with a zero profit limit is built, so
                // edit mode always has something to fill the form with.
                profitStrategy=new TradeStrategy();
                profitStrategy.setStrategyType(3);
                profitStrategy.setProfitLimit(0f);
            }

            // The loss limit always comes from the loss argument, or is 0 when there is none.
            if(lossStrategy!=null){
                profitStrategy.setLossLimit(lossStrategy.getLossLimit());
                // With no profit argument, type, pricing type and price are taken from the loss
                // argument instead of the default type 3.
                if(this.profitStrategy==null){
                    profitStrategy.setStrategyType(lossStrategy.getStrategyType());
                    profitStrategy.setPricingType(lossStrategy.getPricingType());
                    profitStrategy.setPrice(lossStrategy.getPrice());
                }
            }else {
                profitStrategy.setLossLimit(0f);
            }
        }

        if (profitStrategy != null) {//策略不为空的话
                    // Maps the type back to a spinner position; for example, type 4 selects
                    // position 1.
                    strategyTypeSpinner.setSelection(profitStrategy.getStrategyType()-3);

                    // The percentage type leaves the threshold field untouched; other types show
                    // profit, loss and threshold in price format.
                    if ((strategyTypeSpinner.getSelectedItemPosition()+3) == 2) {
                        profitView.setText(percentFormat.format(profitStrategy.getProfitLimit()));
                        lossView.setText(percentFormat.format(profitStrategy.getLossLimit()));
                    }else {
                        profitView.setText(priceFormat.format(profitStrategy.getProfitLimit()));
                        lossView.setText(priceFormat.format(profitStrategy.getLossLimit()));
                        thresholdView.setText(priceFormat.format(profitStrategy.getStrategyThreshold()));
                    }

                    pricingTypeSpinner.setSelection(profitStrategy.getPricingType());

                    // Pricing type 1 shows a formatted price, and 2 and 3 show an integer level,
                    // so a stored 3.0 displays as 3.
                    switch (pricingTypeSpinner.getSelectedItemPosition()){
                        case 1:
                            priceView.setText(priceFormat.format(profitStrategy.getPrice()));
                            break;
                        case 2:
                        case 3:
                            priceView.setText(String.valueOf((int)profitStrategy.getPrice()));
                            break;
                        default:
                            break;
                    }

        }else {
                // With nothing to restore, the form opens on the first entry, which is type 3.
                strategyTypeSpinner.setSelection(0);
            }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizes the dialog to the full display width, with its height following the content.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width=metrics.widthPixels;

        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.strategy_confirm:
                confirm();

                break;

            case R.id.strategy_cancel:
                cancel();
                break;

            case R.id.profit_limit:
            case R.id.loss_limit:
            case R.id.strategy_threshold:
            case R.id.strategy_price:
                // When ClickThrottle.isRepeatedTap returns true, the tap is ignored and no second
                // pad is opened.
                if (ClickThrottle.isRepeatedTap()) return;
                activeInput = (TextView) view;
                // For the price field the hint follows the pricing type: price for 1, level for 2
                // and 3, and under type 0 the previous hint stays. Every other field asks for a
                // price.
                if(activeInput==priceView){

                    switch (pricingTypeSpinner.getSelectedItemPosition()){
                        case 1:
                            numberInputDialog.setHint("请输入价格");
                            break;
                        case 2:
                            numberInputDialog.setHint("请输入档位");
                            break;
                        case 3:
                            numberInputDialog.setHint("请输入档位");
                            break;
                        default:
                            break;
                    }

                }else {
                    numberInputDialog.setHint("请输入价格");
                }

                // The entered number comes back through onNumberEntered in the listener set in
                // onCreateView.
                numberInputDialog.show(getActivity().getSupportFragmentManager(), null);
                break;

            case R.id.profit_limit_increase:
                // Each step button moves its field by one unit; see stepValue for the unit and the
                // floor.
                stepValue(profitView, 1);
                break;


            case R.id.loss_limit_increase:
                stepValue(lossView, 1);
                break;

            case R.id.profit_limit_decrease:
                stepValue(profitView, -1);
                break;

            case R.id.loss_limit_decrease:
                stepValue(lossView, -1);
                break;

            case R.id.strategy_threshold_decrease:
                stepValue(thresholdView, -1);
                break;

            case R.id.strategy_threshold_increase:
                stepValue(thresholdView, 1);
                break;


            case R.id.strategy_price_level_decrease:
                // Level buttons move by whole levels within ±10; see stepLevel.
                stepLevel(priceView,-1);
                break;
            case R.id.strategy_price_level_increase:
                stepLevel(priceView,1);
                break;
            default:
                break;
        }
    }

    // rounds the value up to a whole multiple of the price tick
    private void setRoundedPrice(double price) {
        // The check compares decimal values exactly, so an exact multiple passes untouched and shows
        // no message. Example with tick 0.2: 1.3 leaves 0.1, so (int)(1.3 / 0.2) + 1 = 7
        // ticks, shown as 1.4.
        if (BigDecimal.valueOf(price).remainder(BigDecimal.valueOf(priceTick)).signum() != 0) {
            // Computed in doubles, so priceFormat is what hides float error: 7 * 0.2 is
            // 1.4000000000000001 as a double.
            price = (Integer) ((int) (price / priceTick) + 1) * priceTick;
            tradeManager.showMessage("必须输入该合约最小变动价位的整数倍，已向上取整");
        }
        // Always writes to activeInput, so it must be set before the call; the pad listener is the
        // only caller.
        activeInput.setText(priceFormat.format(price));
    }

    /**
     * Adds one step to the field's number, or subtracts one, reading empty or unparsable text as
     * 0. Type 2 steps by 0.01, any other type by the tick. Only decreases are floored at 0: with
     * tick 0.2 and value 0.1, minus gives -0.1, which is set to 0.
     */
    private void stepValue(TextView target, int direction) {
        double val=0;
        try {
            val = Double.parseDouble(target.getText().toString());
        } catch (NumberFormatException e) {
        }
        if ((strategyTypeSpinner.getSelectedItemPosition()+3) == 2) {
            val += 0.01 * direction;
            if (direction < 0 && val < 0) val = 0;
            target.setText(percentFormat.format(val));
        } else {
            val += priceTick * direction;
            if (direction < 0 && val < 0) val = 0;
            target.setText(priceFormat.format(val));
        }
    }

    /**
     * Moves a level by one and pins results beyond ±10 to 10 in the direction of travel: 10 plus 1
     * gives 11, stored as 10; -10 minus 1 gives -10. Text that is not an integer, such as 1.5,
     * restarts from 0, so the first press yields 1 or -1.
     */
    private void stepLevel(TextView target,int direction) {
        int val = 0;
        try {
            val = Integer.parseInt(target.getText().toString());
        } catch (Exception e) {
        }
        val += direction*1;
        if (Math.abs(val) > 10) {
            val = direction*10;
        }
        target.setText(String.valueOf(val));
    }

    /**
     * Calls onStrategyDismissed(false) only when both the profit and loss fields read as 0, with
     * empty or unparsable text counting as 0; any nonzero value closes silently. The dialog closes
     * either way, which triggers onDismiss.
     */
    private void cancel() {
        if (listener != null) {
            float profitValue=0;
            try {
                profitValue=Float.parseFloat(profitView.getText().toString());
            }catch (NumberFormatException e){}
            float lossValue=0;
            try {
                lossValue=Float.parseFloat(lossView.getText().toString());
            }catch (NumberFormatException e){

            }
            if(profitValue==0&&lossValue==0){
                listener.onStrategyDismissed(false);
            }
        }
        dismiss();
    }

    /**
     * Parses every field, counting empty or unparsable text as 0, then checks by strategy type and
     * by pricing type. The first failed check shows a message and returns with the dialog still
     * open.
     */
    private void confirm() {

        float profitLimit = 0f;
        try {
            profitLimit = Float.parseFloat(profitView.getText().toString());
        } catch (NumberFormatException e) {
        }

        float lossLimit = 0f;
        try {
            lossLimit = Float.parseFloat(lossView.getText().toString());
        } catch (NumberFormatException e) {
        }

        float strategyThreshold=0f;
        try {
            strategyThreshold=Float.parseFloat(thresholdView.getText().toString());
        }catch (NumberFormatException e){

        }

        float price = 0f;
        try {
            price = Float.parseFloat(priceView.getText().toString());
        } catch (NumberFormatException e) {
        }

        switch (strategyTypeSpinner.getSelectedItemPosition()+3){
            case 0:
                // Type 0 checks are skipped when there is no order or either bound is 0. Otherwise
                // a nonzero limit must lie between fee and margin: with fee 2 and margin 50, 10
                // passes while 60 and 1 fail.
                if (lastMarket == null||lastMarket.getMargin()==0||lastMarket.getFee()==0) break;

                if (profitLimit != 0) {
                    if (profitLimit > lastMarket.getMargin()) {
                        tradeManager.showError(getResources().getString(R.string.trade_input_below_rise_limit)+
                                lastMarket.getMargin()+getResources().getString(R.string.trade_profit_value_limit), (Exception) null);
                        return;
                    }
                    if (profitLimit < lastMarket.getFee()) {
                        tradeManager.showError(getResources().getString(R.string.trade_input_above_drop_limit)+
                                lastMarket.getFee()+getResources().getString(R.string.trade_loss_value_limit), (Exception) null);
                        return;
                    }
                }

                if (lossLimit != 0) {
                    if (lossLimit > lastMarket.getMargin()) {
                        tradeManager.showError(getResources().getString(R.string.trade_input_below_rise_limit)+
                                lastMarket.getMargin()+getResources().getString(R.string.trade_loss_value_limit), (Exception) null);
                        return;
                    }
                    if (lossLimit < lastMarket.getFee()) {
                        tradeManager.showError(getResources().getString(R.string.trade_input_above_drop_limit)+
                                lastMarket.getFee()+getResources().getString(R.string.trade_loss_value_limit), (Exception) null);
                        return;
                    }
                }
                break;
            case 2:
                // Both limits must be percentages from 0 to 100 inclusive.
                if (profitLimit > 100 || profitLimit < 0) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_profit_precent_value));
                    return;
                }
                if (lossLimit > 100 || lossLimit < 0) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_loss_precent_value));
                    return;
                }
                break;
            case 3:
                if (profitLimit == 0) {//为零的情况是错误的
                    tradeManager.showMessage(getResources().getString(R.string.trade_bigger_than_zero_retracement_value));
                    profitView.requestFocus();
                    return;
                }
                // The threshold must be at least the retracement value: retracement 5 with
                // threshold 3 fails, and equal values pass.
                if (strategyThreshold < profitLimit) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_bigger_than_retracement_value));
                    return;
                }
                break;
            case 4:
                // Type 4 needs a nonzero retracement value in the loss field.
                if (lossLimit == 0) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_bigger_than_zero_positive_value));
                    return;
                }
                break;

            default:
                break;
        }

        switch (pricingTypeSpinner.getSelectedItemPosition()){
            case 1:
                if(lastMarket==null)break;
                // Each bound applies only when it is positive: with fee 2 and margin 50, prices 60
                // and 1 are rejected and 10 passes; with margin 0 there is no upper check.
                if((price>lastMarket.getMargin())&(lastMarket.getMargin()>0)) {
                    tradeManager.showError(getResources().getString(R.string.trade_execute_type) + lastMarket.getFee() +
                            getResources().getString(R.string.trade_and) + lastMarket.getMargin() +
                            getResources().getString(R.string.trade_between_close_price), (Exception) null);
                    return;
                }else if(price<lastMarket.getFee()&&lastMarket.getFee()>0){
                    tradeManager.showError(getResources().getString(R.string.trade_execute_type_input) + lastMarket.getFee() +
                            getResources().getString(R.string.trade_and) + lastMarket.getMargin()+
                            getResources().getString(R.string.trade_between_close_price), (Exception) null);
                    return;
                }
                break;
            case 2:
                // Levels must be whole numbers within ±10: 2.5 and 11 fail, while -3 passes.
                if(price%1!=0||Math.abs(price)>10){
                    tradeManager.showError(getResources().getString(R.string.trade_execute_type_input_warning), (Exception) null);

                    return;
                }
                break;
            case 3:

                if(price%1!=0||Math.abs(price)>10){
                    tradeManager.showError(getResources().getString(R.string.trade_execute_type_input_warning), (Exception) null);

                    return;
                }
                break;
            default:
                break;
        }

        //成功的化就保存设置的信息
        TradeStrategy strategy = new TradeStrategy();
        // Type and pricing type are rebuilt from the spinner positions using the same +3 and
        // direct mappings as the pre-fill.
        strategy.setStrategyType(strategyTypeSpinner.getSelectedItemPosition()+3);
        strategy.setProfitLimit(profitLimit);
        strategy.setLossLimit(lossLimit);
        strategy.setStrategyThreshold(strategyThreshold);
        strategy.setPrice(price);
        strategy.setPricingType(pricingTypeSpinner.getSelectedItemPosition());

        // All-zero limits still reach the callback and close the dialog, but the stored strategy
        // for the symbol is removed instead of saved, in edit mode too.
        if (strategy.getProfitLimit() == 0f && strategy.getLossLimit() == 0f) {
            tradeManager.showMessage(getResources().getString(R.string.trade_not_set_strategy_all_zero));
            tradeManager.removeTradeStrategy(lastMarket.getSymbol());
        } else {
            // The one-sided warnings are only informational; the strategy is still saved and
            // passed on.
            if(strategy.getProfitLimit() == 0){
                //只设了止损策略，没有止盈策略
                tradeManager.showMessage(getResources().getString(R.string.trade_loss_strategy_profit_zero));
            }else if(strategy.getLossLimit() == 0){
                //只设了止盈策略，没有止损策略
                tradeManager.showMessage(getResources().getString(R.string.trade_profit_strategy_loss_zero));
            }

            // In edit mode nothing is written to AppSettings; only the callback receives the
            // strategy.
            if(!isEdit){
                tradeManager.saveTradeStrategy(lastMarket.getSymbol(), strategy);
            }
        }

        // Runs before dismiss, so the callback has the strategy before onDismiss calls refresh.
        if (listener != null) {
            listener.onStrategySet(strategy);
        }

        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close path, including confirm, cancel and the back key.
        if(dismissListener!=null){
            dismissListener.refresh();
        }

    }

    @Override
    public boolean onLongClick(View view) {

        // Opens the pad for the long-pressed view without the tap throttle or hint used in
        // onClick; returning true consumes the long press.
        activeInput=(TextView) view;
        numberInputDialog.show(getFragmentManager(),null);


        return true;
    }

    /**
     * onStrategySet receives each strategy that passes confirm's checks, including an all-zero
     * one. onStrategyDismissed is called only from cancel, always with false.
     */
    public interface StrategyCallback {
        public void onStrategySet(TradeStrategy strategy);

        public void onStrategyDismissed(boolean confirm);

    }
}
