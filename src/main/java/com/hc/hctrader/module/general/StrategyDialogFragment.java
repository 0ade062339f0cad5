/*
 * Shows a full-width dialog where the user picks one of five strategy types and one of four
 * pricing types for closing a position, enters profit, loss, threshold and price values, and then
 * validates them and saves or reports a TradeStrategy. onCreateView reads the quote, tick size,
 * formats and any existing strategies from the fragment arguments. It also wires every field and
 * button to onClick and fills the form from a stored or merged strategy. A value reaches a text
 * field in one of three ways: typed into a shared DefaultNumberInputDialogFragment, changed by
 * tick or 0.01 step buttons, or set by dragging the two CustomTakeValueArticle bars;
 * applyScrollValue, setValueText and updateScrollbars keep each bar and its text in step, with the
 * bar scale set by the selected strategy type. confirmStrategy validates the values for the
 * selected type, persists the result through AppSettings, notifies the StrategyListener and
 * dismisses, after which the dismiss listener is refreshed.
 */
package com.hc.hctrader.module.general;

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
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;

/**
 * 设置盈损策略弹框
 *
 */
public class StrategyDialogFragment extends DialogFragment
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * True when the strategy is kept with getPreStrategy/savePreStrategy under the instrument's
     * product code rather than per symbol; it decides where the Instrument, tick size and price
     * format come from and where a confirmed result is stored.
     */
    private boolean preMode;
    /**
     * In edit mode the form is filled by merging the profit and loss strategies passed in, and
     * confirming with any nonzero limit stores nothing; the result only goes to strategyListener.
     */
    private boolean editMode;
    /**
     * Strategy shown when the form opens; updateScrollbars restores bar positions from it only
     * when its type matches the selected type, and otherwise resets the bars. It may stay null, in
     * which case type 1 is preselected.
     */
    private TradeStrategy currentStrategy;
    /**
     * Market data passed in the arguments. Its symbol keys stored strategies, its price centres
     * the type-0 bars, and its getMargin/getFee values bound type-0 limits and fixed prices in
     * confirmStrategy. A null value is tolerated only where it is checked.
     */
    private Order quote;
    //有行情时从最后一个行情的合约代码获取合约信息
    private Instrument instrument;
    /**
     * Minimum price step: the step buttons move by it, typed prices are rounded up to a multiple
     * of it, and in strategy type 1 the bars count in units of it.
     */
    private double tickSize;
    private StrategyListener strategyListener;
    private Spinner strategyTypeSpinner;
    private TextView profitLimitView;
    private TextView lossLimitView;
    private CustomTakeValueArticle profitScrollbar;
    private CustomTakeValueArticle lossScrollbar;
    private TextView thresholdView;
    private TextView priceView;
    /**
     * One input dialog reused for every field; editingView tells its listener which field the
     * entered number belongs to.
     */
    private DefaultNumberInputDialogFragment numberInputDialog;
    /**
     * Field that receives the next entered number, set by onClick or onLongClick just before the
     * input dialog is shown.
     */
    private TextView editingView;
    private AppSettings tradeManager;
    /**
     * Formats the percent values of strategy type 2; priceFormat formats prices and amounts
     * everywhere else.
     */
    private NumberFormat percentFormat;
    private NumberFormat priceFormat;
    private Spinner pricingTypeSpinner;
    /**
     * Refreshed from onDismiss, however the dialog closes.
     */
    private Refreshable dismissListener;

    public StrategyDialogFragment() {
        currentStrategy = null;
        // Cancelable, so a back press closes the dialog without going through cancelStrategy;
        // strategyListener then hears nothing, while onDismiss still refreshes dismissListener.
        setCancelable(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Callers must have set the arguments first, because onCreateView reads every input from
        // getArguments().
        super.show(manager, tag);
    }

    public void setDismissListener(Refreshable quoteObservable) {
        this.dismissListener = quoteObservable;
    }

    /**
     * Optional; without a listener, confirm still stores the result and cancel only dismisses.
     */
    public void setStrategyListener(StrategyListener listener) {
        this.strategyListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before the dialog receives its content view, which is attached only after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_strategy_settings, null);

        // The arguments bundle is required. The quote is dereferenced when neither editMode nor
        // preMode is set, and the instrument argument must be present in preMode.
        quote = (Order) getArguments().get("com.hc.hctrader.strategy_dialog_last_market");
        TradeStrategy profitLimitStrategy = (TradeStrategy) getArguments().get("com.hc.hctrader.strategy_profit_limit");
        TradeStrategy lossLimitStrategy = (TradeStrategy) getArguments().get("com.hc.hctrader.strategy_loss_limit");
        editMode = getArguments().getBoolean("com.hc.hctrader_strategy_edit");

        preMode = getArguments().getBoolean("com.hc.hctrader_strategy_pre");
        instrument = (Instrument) getArguments().getSerializable("com.hc.hctrader_strategy_instrument");
        // In preMode the tick and decimal format come from the passed Instrument; otherwise the
        // caller supplies both directly.
        if (preMode) {
            priceFormat = TradeTextFormat.getPrecisionFormat(instrument.getCode());
            tickSize = instrument.getPriceTick();
        } else {
            tickSize = getArguments().getDouble("com.hc.hctrader.strategy_dialog_price_tick");
            priceFormat = (NumberFormat) getArguments().get("com.hc.hctrader.strategy_dialog_number_format");
        }

        // Percent texts use this fixed format regardless of the instrument's precision.
        percentFormat = TradeTextFormat.getPriceFormat();
        tradeManager = AppSettings.getInstance();

        // The listener routes each entered number by which view is being edited and by the
        // selected strategy or pricing type.
        numberInputDialog = new DefaultNumberInputDialogFragment();
        numberInputDialog.setListener(new DefaultNumberInputDialogFragment.NumberInputListener() {
            @Override
            public void onNumberEntered(double number) {
                if (editingView == null) return;
                // Button branch: in percent mode the number is shown as entered, otherwise it goes
                // through tick rounding in applyInputValue.
                if (editingView instanceof Button) {
                    if (strategyTypeSpinner.getSelectedItemPosition() == 2) {
                        editingView.setText(percentFormat.format(number));
                    } else {
                        applyInputValue(number);
                    }
                } else {
                    if (priceView == editingView) {
                        // Pricing types 2 and 3 take a level count, not a price. Values above 10
                        // become 10 with a message, and others are truncated, so 3.7 shows 3.
                        if (pricingTypeSpinner.getSelectedItemPosition() == 2 ||
                                pricingTypeSpinner.getSelectedItemPosition() == 3) {
                            if (number > 10) {
                                tradeManager.showMessage("档位最大值为10");
                                editingView.setText(String.valueOf(10));
                            } else {
                                editingView.setText(String.valueOf((int) number));
                            }
                        } else {
                            applyInputValue(number);
                        }
                    } else {
                        // Limit and threshold fields in percent mode: the text is set directly,
                        // and the edited field's bar moves only when the number is at least 0 and
                        // below the maximum of either bar. For example, 40 with both maxima at 100
                        // moves the bar, while 150 only changes the text.
                        if (strategyTypeSpinner.getSelectedItemPosition() == 2) {
                            editingView.setText(percentFormat.format(number));
                            if (number >= 0 &&
                                    (number < profitScrollbar.getMaxValue() || number < lossScrollbar.getMaxValue())) {
                                if (editingView == profitLimitView) {
                                    profitScrollbar.invalidate();
                                    profitScrollbar.setXValue(number);
                                }
                                if (editingView == lossLimitView) {
                                    lossScrollbar.invalidate();
                                    lossScrollbar.setXValue(number);
                                }
                            }
                        } else {
                            applyInputValue(number);
                        }
                    }
                }
            }

            @Override
            public void onInputInvalid(String reason) {
                // Shows the fixed format-error text followed by the reason supplied by the input
                // dialog.
                tradeManager.showMessage(getResources().getString(R.string.trade_data_format_incorrect)
                        + reason);
            }
        });

        strategyTypeSpinner = (Spinner) rootView.findViewById(R.id.strategy_type);
        pricingTypeSpinner = (Spinner) rootView.findViewById(R.id.pricing_type);
        Spinner triggerSpinner = (Spinner) rootView.findViewById(R.id.threshold_type);
        priceView = (TextView) rootView.findViewById(R.id.strategy_price);

        final TextView profit_limit_text = (TextView) rootView.findViewById(R.id.profit_limit_label);
        final TextView loss_limit_text = (TextView) rootView.findViewById(R.id.loss_limit_label);
        final TextView threshold_text = (TextView) rootView.findViewById(R.id.strategy_threshold_label);

        final LinearLayout profit_limit = (LinearLayout) rootView.findViewById(R.id.profit_limit_container);
        final LinearLayout loss_limit = (LinearLayout) rootView.findViewById(R.id.loss_limit_container);
        final LinearLayout threshold = (LinearLayout) rootView.findViewById(R.id.strategy_threshold_container);
        profitScrollbar = (CustomTakeValueArticle) rootView.findViewById(R.id.profit_limit_scrollbar);
        lossScrollbar = (CustomTakeValueArticle) rootView.findViewById(R.id.loss_limit_scrollbar);

        Button profit_limit_increase = (Button) rootView.findViewById(R.id.profit_limit_increase);
        Button profit_limit_decrease = (Button) rootView.findViewById(R.id.profit_limit_decrease);
        Button loss_limit_increase = (Button) rootView.findViewById(R.id.loss_limit_increase);
        Button loss_limit_decrease = (Button) rootView.findViewById(R.id.loss_limit_decrease);
        Button threshold_increase = (Button) rootView.findViewById(R.id.strategy_threshold_increase);
        Button threshold_decrease = (Button) rootView.findViewById(R.id.strategy_threshold_decrease);
        Button strategy_confirm = (Button) rootView.findViewById(R.id.strategy_confirm);
        Button strategy_cancel = (Button) rootView.findViewById(R.id.strategy_cancel);
        profitLimitView = (TextView) rootView.findViewById(R.id.profit_limit);
        lossLimitView = (TextView) rootView.findViewById(R.id.loss_limit);
        thresholdView = (TextView) rootView.findViewById(R.id.strategy_threshold);

        final LinearLayout pricing_type = (LinearLayout) rootView.findViewById(R.id.strategy_pricetype_container);
        Button price_lever_decrease = (Button) rootView.findViewById(R.id.strategy_price_level_decrease);
        Button price_lever_increase = (Button) rootView.findViewById(R.id.strategy_price_level_increase);

        // The threshold step buttons display the step they apply, one tick.
        threshold_increase.setText(priceFormat.format(tickSize));
        threshold_decrease.setText(priceFormat.format(tickSize));

        // The four value fields open the input dialog, and all buttons go through the same onClick
        // switch.
        profitLimitView.setOnClickListener(this);
        lossLimitView.setOnClickListener(this);
        thresholdView.setOnClickListener(this);
        priceView.setOnClickListener(this);

        profit_limit_increase.setOnClickListener(this);
        profit_limit_decrease.setOnClickListener(this);
        loss_limit_increase.setOnClickListener(this);
        loss_limit_decrease.setOnClickListener(this);
        threshold_increase.setOnClickListener(this);
        threshold_decrease.setOnClickListener(this);
        price_lever_increase.setOnClickListener(this);
        price_lever_decrease.setOnClickListener(this);
        strategy_confirm.setOnClickListener(this);
        strategy_cancel.setOnClickListener(this);

        // Bar bitmaps and listeners must be set before the spinner listeners below can call
        // updateScrollbars.
        initScrollbars();

        // The adapters fill the spinners from string arrays. Every decision in this class uses
        // spinner positions, not strings, so the array order must match the case numbers used
        // here.
        ArrayAdapter<String> strategyTypes = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
                getResources().getStringArray(R.array.strategy_types));
        strategyTypes.setDropDownViewResource(R.layout.item_general_list_left);
        strategyTypeSpinner.setAdapter(strategyTypes);

        ArrayAdapter<String> pricingTypes = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
                getResources().getStringArray(R.array.pricing_types));
        pricingTypes.setDropDownViewResource(R.layout.item_general_list_left);
        pricingTypeSpinner.setAdapter(pricingTypes);

        ArrayAdapter<String> triggerTypes = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
                getResources().getStringArray(R.array.trigger_price_types));
        triggerTypes.setDropDownViewResource(R.layout.item_general_list_left);
        triggerSpinner.setAdapter(triggerTypes);

        // Pricing type 0 hides the price row, 1 shows a price field, and 2 and 3 show a level
        // field with one-level step buttons.
        pricingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        priceView.setVisibility(View.GONE);
                        pricing_type.setVisibility(View.GONE);
                        price_lever_decrease.setVisibility(View.GONE);
                        price_lever_increase.setVisibility(View.GONE);
                        break;
                    case 1:
                        priceView.setVisibility(View.VISIBLE);
                        pricing_type.setVisibility(View.VISIBLE);
                        price_lever_decrease.setVisibility(View.GONE);
                        price_lever_increase.setVisibility(View.GONE);
                        priceView.setHint(getResources().getString(R.string.trade_close_position_price));
                        break;
                    case 2:
                        priceView.setVisibility(View.VISIBLE);
                        pricing_type.setVisibility(View.VISIBLE);
                        price_lever_decrease.setVisibility(View.VISIBLE);
                        price_lever_increase.setVisibility(View.VISIBLE);
                        priceView.setHint(getResources().getString(R.string.gears));
                        break;
                    case 3:
                        priceView.setVisibility(View.VISIBLE);
                        pricing_type.setVisibility(View.VISIBLE);
                        price_lever_decrease.setVisibility(View.VISIBLE);
                        price_lever_increase.setVisibility(View.VISIBLE);
                        priceView.setHint(getResources().getString(R.string.gears));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Each strategy type sets the visible rows, labels, hints and step-button captions. Types
        // 0 to 2 also reset or restore the bars through updateScrollbars, while types 3 and 4 hide
        // the bars and keep the current texts.
        strategyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // In preMode, type 0 hides both limit rows and bars, leaving only the
                        // pricing rows.
                        profitScrollbar.setVisibility(preMode ? View.GONE : View.VISIBLE);
                        lossScrollbar.setVisibility(preMode ? View.GONE : View.VISIBLE);
                        AppLog.error(preMode + "");
                        profit_limit.setVisibility(preMode ? View.GONE : View.VISIBLE);
                        profit_limit_text.setVisibility(preMode ? View.GONE : View.VISIBLE);
                        loss_limit.setVisibility(preMode ? View.GONE : View.VISIBLE);
                        loss_limit_text.setVisibility(preMode ? View.GONE : View.VISIBLE);
                        threshold.setVisibility(View.GONE);
                        threshold_text.setVisibility(View.GONE);
                        profit_limit_text.setText(getResources().getString(R.string.trade_stop_by_profit));
                        loss_limit_text.setText(getResources().getString(R.string.trade_stop_by_loss));
                        profitLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        profit_limit_increase.setText(priceFormat.format(tickSize));
                        profit_limit_decrease.setText(priceFormat.format(tickSize));
                        loss_limit_increase.setText(priceFormat.format(tickSize));
                        loss_limit_decrease.setText(priceFormat.format(tickSize));
                        // With no matching stored strategy, type 0 centres the bars on
                        // quote.getPrice(), so the update is skipped without a quote; types 1 and
                        // 2 do not need one.
                        if (quote != null)
                            updateScrollbars();
                        break;
                    case 1:
                        profitScrollbar.setVisibility(View.VISIBLE);
                        lossScrollbar.setVisibility(View.VISIBLE);
                        profit_limit.setVisibility(View.VISIBLE);
                        profit_limit_text.setVisibility(View.VISIBLE);
                        loss_limit.setVisibility(View.VISIBLE);
                        loss_limit_text.setVisibility(View.VISIBLE);
                        threshold.setVisibility(View.GONE);
                        threshold_text.setVisibility(View.GONE);
                        profit_limit_text.setText(getResources().getString(R.string.trade_stop_by_profit));
                        loss_limit_text.setText(getResources().getString(R.string.trade_stop_by_loss));
                        profitLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        profit_limit_increase.setText(priceFormat.format(tickSize));
                        profit_limit_decrease.setText(priceFormat.format(tickSize));
                        loss_limit_increase.setText(priceFormat.format(tickSize));
                        loss_limit_decrease.setText(priceFormat.format(tickSize));
                        updateScrollbars();
                        break;
                    case 2:
                        profitScrollbar.setVisibility(View.VISIBLE);
                        lossScrollbar.setVisibility(View.VISIBLE);
                        profit_limit.setVisibility(View.VISIBLE);
                        profit_limit_text.setVisibility(View.VISIBLE);
                        loss_limit.setVisibility(View.VISIBLE);
                        loss_limit_text.setVisibility(View.VISIBLE);
                        threshold.setVisibility(View.GONE);
                        threshold_text.setVisibility(View.GONE);
                        profit_limit_text.setText(getResources().getString(R.string.trade_stop_by_profit_percent));
                        loss_limit_text.setText(getResources().getString(R.string.trade_stop_by_loss_percent));
                        profitLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        // Percent mode steps by 0.01, matching stepValue.
                        profit_limit_increase.setText("0.01");
                        profit_limit_decrease.setText("0.01");
                        loss_limit_increase.setText("0.01");
                        loss_limit_decrease.setText("0.01");
                        updateScrollbars();
                        break;
                    case 3:
                        profitScrollbar.setVisibility(View.GONE);
                        lossScrollbar.setVisibility(View.GONE);
                        profit_limit.setVisibility(View.VISIBLE);
                        profit_limit_text.setVisibility(View.VISIBLE);
                        loss_limit.setVisibility(View.VISIBLE);
                        loss_limit_text.setVisibility(View.VISIBLE);
                        // Type 3 adds the threshold row; confirmStrategy requires the threshold to
                        // be at least the retracement entered in the profit field.
                        threshold.setVisibility(View.VISIBLE);
                        threshold_text.setVisibility(View.VISIBLE);
                        profit_limit_text.setText(getResources().getString(R.string.trade_retracement));
                        loss_limit_text.setText(getResources().getString(R.string.trade_stop_by_loss));
                        profitLimitView.setHint(getResources().getString(R.string.trade_bigger_than_zero));
                        lossLimitView.setHint(getResources().getString(R.string.trade_strategy_hint));
                        profit_limit_increase.setText(priceFormat.format(tickSize));
                        profit_limit_decrease.setText(priceFormat.format(tickSize));
                        loss_limit_increase.setText(priceFormat.format(tickSize));
                        loss_limit_decrease.setText(priceFormat.format(tickSize));
                        break;
                    case 4:
                        profitScrollbar.setVisibility(View.GONE);
                        lossScrollbar.setVisibility(View.GONE);
                        // Type 4 uses only the loss row, relabelled as retracement, and
                        // confirmStrategy requires that value to be nonzero.
                        profit_limit.setVisibility(View.GONE);
                        profit_limit_text.setVisibility(View.GONE);
                        loss_limit.setVisibility(View.VISIBLE);
                        loss_limit_text.setVisibility(View.VISIBLE);
                        threshold.setVisibility(View.GONE);
                        threshold_text.setVisibility(View.GONE);
                        loss_limit_text.setText(getResources().getString(R.string.trade_retracement));
                        lossLimitView.setHint(getResources().getString(R.string.trade_bigger_than_zero));
                        profit_limit_increase.setText(priceFormat.format(tickSize));
                        profit_limit_decrease.setText(priceFormat.format(tickSize));
                        loss_limit_increase.setText(priceFormat.format(tickSize));
                        loss_limit_decrease.setText(priceFormat.format(tickSize));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Outside edit mode the stored strategy is loaded. For a quote, the product-level strategy
        // is used when getPreStrategyConfirm() is set, falling back to the symbol's own; in
        // preMode, the strategy saved for the instrument's product code is used.
        if (!editMode) {
            if (!preMode) {
                if (tradeManager.getPreStrategyConfirm()) {
                    currentStrategy = tradeManager.getPreStrategy(
                            InstrumentCache.getInstrumentByCode(quote.getSymbol()).getProductCode());
                    if (currentStrategy == null) {
                        currentStrategy = tradeManager.getTradeStrategy(quote.getSymbol());
                    }
                } else {
                    currentStrategy = tradeManager.getTradeStrategy(quote.getSymbol());
                }

            } else {
                currentStrategy = tradeManager.getPreStrategy(instrument.getProductCode());
            }
        } else {
            // Edit mode merges two strategies into one form, with the profit strategy as the base
            // and its loss limit replaced by the loss strategy's. When only a loss strategy
            // exists, its type, pricing type and price go onto a default type-1 base with profit
            // 0. When neither exists, the form shows type 1 with both limits at 0.
            if (profitLimitStrategy != null) {
                currentStrategy = profitLimitStrategy;
            } else {
                currentStrategy = new TradeStrategy();
                currentStrategy.setStrategyType(1);
                currentStrategy.setProfitLimit(0);
            }
            if (lossLimitStrategy != null) {
                currentStrategy.setLossLimit(lossLimitStrategy.getLossLimit());
                if (profitLimitStrategy == null) {
                    currentStrategy.setStrategyType(lossLimitStrategy.getStrategyType());
                    currentStrategy.setPricingType(lossLimitStrategy.getPricingType());
                    currentStrategy.setPrice(lossLimitStrategy.getPrice());
                }
            } else {
                currentStrategy.setLossLimit(0);
            }
        }

        if (currentStrategy != null) {
            // The position is read back from the spinner after setSelection so the same value
            // picks the text format; type 2 shows percents and leaves the threshold text empty.
            strategyTypeSpinner.setSelection(currentStrategy.getStrategyType());

            if (strategyTypeSpinner.getSelectedItemPosition() == 2) {
                profitLimitView.setText(percentFormat.format(currentStrategy.getProfitLimit()));
                lossLimitView.setText(percentFormat.format(currentStrategy.getLossLimit()));
            } else {
                profitLimitView.setText(priceFormat.format(currentStrategy.getProfitLimit()));
                lossLimitView.setText(priceFormat.format(currentStrategy.getLossLimit()));
                thresholdView.setText(priceFormat.format(currentStrategy.getStrategyThreshold()));
            }

            // Only pricing type 1 shows a formatted price; types 2 and 3 show the level as a whole
            // number, and type 0 leaves the price empty.
            pricingTypeSpinner.setSelection(currentStrategy.getPricingType());
            switch (pricingTypeSpinner.getSelectedItemPosition()) {
                case 1:
                    priceView.setText(priceFormat.format(currentStrategy.getPrice()));
                    break;
                case 2:
                case 3:
                    priceView.setText(String.valueOf((int) currentStrategy.getPrice()));
                    break;
            }
        } else {
            // With nothing stored, the form starts on type 1 with empty fields.
            strategyTypeSpinner.setSelection(1);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart so the dialog window exists; the width becomes the full display
        // width and the height wraps the content.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().getWindow().setLayout(metrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing of its own, so after recreation onCreateView rebuilds the form from the
        // arguments, and listeners given through the setters are not restored.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Tapping a value field opens the shared input dialog, unless
        // ClickThrottle.isRepeatedTap() reports a repeated tap; step buttons, confirm and cancel
        // are handled directly.
        switch (v.getId()) {
            case R.id.profit_limit:
            case R.id.loss_limit:
            case R.id.strategy_threshold:
            case R.id.strategy_price:
                if (ClickThrottle.isRepeatedTap())
                    break;
                editingView = ((TextView) v);
                // The hint depends on whether the price field holds a price (pricing type 1) or a
                // level count (types 2 and 3). With pricing type 0 the field is hidden, and the
                // dialog keeps whatever hint it was last given.
                if (editingView == priceView) {
                    switch (pricingTypeSpinner.getSelectedItemPosition()) {
                        case 1:
                            numberInputDialog.setHint("请输入价格");
                            break;
                        case 2:
                        case 3:
                            numberInputDialog.setHint("请输入档位");
                            break;
                    }
                } else {
                    numberInputDialog.setHint("请输入价格");
                }

                // Shown with the activity's support FragmentManager.
                numberInputDialog.show(getActivity().getSupportFragmentManager(), null);
                break;

            case R.id.profit_limit_increase:
                stepValue(profitLimitView, 1);
                break;

            case R.id.profit_limit_decrease:
                stepValue(profitLimitView, -1);
                break;

            case R.id.loss_limit_increase:
                stepValue(lossLimitView, 1);
                break;

            case R.id.loss_limit_decrease:
                stepValue(lossLimitView, -1);
                break;

            case R.id.strategy_threshold_increase:
                stepValue(thresholdView, 1);
                break;

            case R.id.strategy_threshold_decrease:
                stepValue(thresholdView, -1);
                break;

            case R.id.strategy_price_level_increase:
                stepPriceLevel(priceView, 1);
                break;

            case R.id.strategy_price_level_decrease:
                stepPriceLevel(priceView, -1);
                break;

            case R.id.strategy_confirm:
                confirmStrategy();
                break;

            case R.id.strategy_cancel:
                cancelStrategy();
                break;
        }
    }

    private void applyInputValue(double value) {
        // The value is valid only when it is a whole multiple of tickSize, allowing 0.001 of a
        // tick for rounding. Otherwise it is rounded up to the next multiple: with tickSize 0.5,
        // 3.2 gives (int)(6.4) + 1 = 7 and 7 * 0.5 = 3.5.
        if (Math.abs(value / tickSize - Math.round(value / tickSize)) > 0.001) {
            value = Double.valueOf((int) (value / tickSize) + 1) * tickSize;
            tradeManager.showMessage("必须输入该合约最小变动价位的整数倍，已向上取整");
        }
        // Limits in types 0 and 1 go through applyScrollValue so the bar follows the text; the
        // threshold, the price and limits of other types are only formatted.
        if ((editingView == profitLimitView || editingView == lossLimitView)
                && (strategyTypeSpinner.getSelectedItemPosition() == 0 || strategyTypeSpinner.getSelectedItemPosition() == 1)) {
            applyScrollValue(value, editingView);
        } else {
            editingView.setText(priceFormat.format(value));
        }
    }

    private void stepValue(TextView textView, int stepSize) {
        // Text that is empty or does not parse as a double counts as 0, so stepping an empty field
        // starts from 0.
        double value = 0;

        try {
            value = Double.parseDouble(textView.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        // Percent mode steps by 0.01 and the other types by one tick. Only a decrement is clamped
        // at 0: for example, 0.3 minus a tick of 0.5 gives 0.
        if (strategyTypeSpinner.getSelectedItemPosition() == 2) {
            value += stepSize * 0.01;
            value = (stepSize < 0) && (value < 0) ? 0 : value;
        } else {
            value += stepSize * tickSize;
            value = (stepSize < 0) && (value < 0) ? 0 : value;
        }

        // Limit fields of types 0 to 2 keep their bar in step, and other fields or types only get
        // formatted text.
        if ((textView == profitLimitView || textView == lossLimitView) &&
                (strategyTypeSpinner.getSelectedItemPosition() == 0 || strategyTypeSpinner.getSelectedItemPosition() == 1
                        || strategyTypeSpinner.getSelectedItemPosition() == 2)) {
            applyScrollValue(value, textView);
        } else {
            textView.setText(priceFormat.format(value));
        }
    }

    private void stepPriceLevel(TextView textView, int stepSize) {
        // Text that is not a plain integer counts as 0.
        int value = 0;
        try {
            value = Integer.parseInt(textView.getText().toString());
        } catch (Exception e) {
        }
        value += stepSize * 1;
        // The level changes by one and stays within −10..10. For example, 10 plus one gives 11,
        // which is replaced by 10, and −10 minus one gives −10.
        value = Math.abs(value) > 10 ? stepSize * 10 : value;
        textView.setText(String.valueOf(value));
    }

    /**
     * Cancel reports the strategy as closed only when both limit fields read as 0, empty or
     * unparseable; with any nonzero limit it just dismisses.
     */
    private void cancelStrategy() {
        if (strategyListener != null) {
            float profit = 0;
            try {
                profit = Float.parseFloat(profitLimitView.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            float loss = 0;
            try {
                loss = Float.parseFloat(lossLimitView.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            if (profit == 0 && loss == 0)
                strategyListener.onStrategyClosed(false);
        }
        dismiss();
    }

    /**
     * Reads all four fields, treating empty or unparseable text as 0. It then validates them
     * against the selected strategy type and then the pricing type, returning early with a message
     * on the first failure so the dialog stays open.
     */
    private void confirmStrategy() {
        float profitLimit = 0;
        try {
            profitLimit = Float.parseFloat(profitLimitView.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        float lossLimit = 0;
        try {
            lossLimit = Float.parseFloat(lossLimitView.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        float strategyThreshold = 0;
        try {
            strategyThreshold = Float.parseFloat(thresholdView.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        float price = 0;
        try {
            price = Float.parseFloat(priceView.getText().toString());
        } catch (NumberFormatException ignored) {
        }


        switch (strategyTypeSpinner.getSelectedItemPosition()) {
            case 0:
                // Type 0 limits are checked only when the quote carries nonzero getMargin() and
                // getFee(). Each nonzero limit must lie between getFee() and getMargin(): with
                // 3400 and 3600, a limit of 3650 fails the upper check. Zero limits skip the
                // check.
                if (quote != null && quote.getMargin() != 0 && quote.getFee() != 0) {

                    if (profitLimit != 0) {
                        if (profitLimit > quote.getMargin()) {
                            tradeManager.showError(getResources().getString(R.string.trade_input_below_rise_limit)
                                            + quote.getMargin() +
                                            getResources().getString(R.string.trade_profit_value_limit),
                                    null);
                            return;
                        } else if (profitLimit < quote.getFee()) {
                            tradeManager.showError(getResources().getString(R.string.trade_input_above_drop_limit)
                                            + quote.getFee() +
                                            getResources().getString(R.string.trade_loss_value_limit),
                                    null);
                            return;
                        }
                    }

                    if (lossLimit != 0) {
                        if (lossLimit > quote.getMargin()) {
                            tradeManager.showError(getResources().getString(R.string.trade_input_below_rise_limit)
                                            + quote.getMargin() +
                                            getResources().getString(R.string.trade_loss_value_limit),
                                    null);
                            return;
                        } else if (lossLimit < quote.getFee()) {
                            tradeManager.showError(getResources().getString(R.string.trade_input_above_drop_limit)
                                            + quote.getFee() +
                                            getResources().getString(R.string.trade_loss_value_limit),
                                    null);
                            return;
                        }
                    }
                }
                break;
            // Type 1 has no extra checks.
            case 1:
                break;
            // Percent limits must lie within 0..100 inclusive.
            case 2:
                if (profitLimit > 100 || profitLimit < 0) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_profit_precent_value));
                    return;
                }
                if (lossLimit > 100 || lossLimit < 0) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_loss_precent_value));
                    return;
                }
                break;
            // Type 3 needs a nonzero retracement in the profit field that is no larger than the
            // threshold, so retracement 5 with threshold 3 is refused.
            case 3:
                if (profitLimit == 0) {
                    tradeManager.showMessage(
                            getResources().getString(R.string.trade_bigger_than_zero_retracement_value));
                    profitLimitView.requestFocus();
                    return;
                } else if (strategyThreshold < profitLimit) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_bigger_than_retracement_value));
                    return;
                }
                break;
            // Type 4 keeps its retracement in the loss field, which must be nonzero.
            case 4:
                if (lossLimit == 0) {
                    tradeManager.showMessage(
                            getResources().getString(R.string.trade_bigger_than_zero_positive_value));
                    return;
                }
                break;
        }
        // A fixed price (pricing type 1) must lie between the quote's getFee() and getMargin(),
        // each bound checked only when positive. Level pricing needs a whole number of at most 10
        // in magnitude, so 2.5 or 11 is refused.
        switch (pricingTypeSpinner.getSelectedItemPosition()) {
            case 1:
                if (quote != null) {
                    if (price > quote.getMargin() && quote.getMargin() > 0) {
                        tradeManager.showError(
                                getResources().getString(R.string.trade_execute_type)
                                        + quote.getFee() +
                                        getResources().getString(R.string.trade_and)
                                        + quote.getMargin() +
                                        getResources().getString(R.string.trade_between_close_price),
                                null
                        );
                        return;
                    } else if (price < quote.getFee() && quote.getFee() > 0) {
                        tradeManager.showError(
                                getResources().getString(R.string.trade_execute_type_input)
                                        + quote.getFee() +
                                        getResources().getString(R.string.trade_and)
                                        + quote.getMargin() +
                                        getResources().getString(R.string.trade_between_close_price),
                                null);
                        return;
                    }
                }
                break;
            case 2:
            case 3:
                if (price % 1 != 0 || Math.abs(price) > 10) {
                    tradeManager.showError(
                            getResources().getString(R.string.trade_execute_type_input_warning),
                            null
                    );
                    return;
                }
                break;
        }


        // The result carries the spinner positions as its strategy and pricing types, and carries
        // the symbol only when a quote exists.
        TradeStrategy strategy = new TradeStrategy();
        if (quote != null) {
            strategy.setInstrument(quote.getSymbol());
        }
        strategy.setStrategyType(strategyTypeSpinner.getSelectedItemPosition());
        strategy.setProfitLimit(profitLimit);
        strategy.setLossLimit(lossLimit);
        strategy.setStrategyThreshold(strategyThreshold);
        strategy.setPrice(price);
        strategy.setPricingType(pricingTypeSpinner.getSelectedItemPosition());

        // All-zero limits clear the symbol's stored strategy, or in preMode save the zero strategy
        // under the product code. This happens in edit mode too, and the listener is still
        // notified below.
        if (strategy.getProfitLimit() == 0 && strategy.getLossLimit() == 0) {
            tradeManager.showMessage(getResources().getString(R.string.trade_not_set_strategy_all_zero));
            if (!preMode) {
                tradeManager.removeTradeStrategy(quote.getSymbol());
            } else {
                strategy.setInstrument(instrument.getCode());
                tradeManager.savePreStrategy(instrument.getProductCode(), strategy);
            }
        } else {
            // A single zero limit only triggers a notice before storing.
            if (strategy.getProfitLimit() == 0) {
                tradeManager.showMessage(getResources().getString(R.string.trade_loss_strategy_profit_zero));
            } else if (strategy.getLossLimit() == 0) {
                tradeManager.showMessage(getResources().getString(R.string.trade_profit_strategy_loss_zero));
            }
            // Outside edit mode the result is stored per symbol as a clone whose limits are zeroed
            // for type 0, so only the other settings persist while the listener still gets the
            // full limits. In preMode it is stored under the product code with the instrument code
            // set.
            if (!editMode) {
                if (!preMode) {
                    TradeStrategy clone = strategy.clone();
                    if (strategy.getStrategyType() == 0) {
                        clone.setProfitLimit(0);
                        clone.setLossLimit(0);
                    }
                    tradeManager.saveTradeStrategy(quote.getSymbol(), clone);
                } else {
                    strategy.setInstrument(instrument.getCode());
                    tradeManager.savePreStrategy(instrument.getProductCode(), strategy);
                }
            }
        }

        // The listener receives the strategy with its full limits on every path that reaches here;
        // dismiss then triggers onDismiss.
        if (strategyListener != null)
            strategyListener.onStrategyConfirmed(strategy);
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after any close, including confirm, cancel and a back press.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.refresh();
    }

    @Override
    public boolean onLongClick(View v) {
        // Opens the same input dialog as a tap, but with a different hint and the fragment's own
        // FragmentManager.
        editingView = ((TextView) v);
        numberInputDialog.setHint("请输入点差");
        numberInputDialog.show(getFragmentManager(), null);
        return true;
    }

    /**
     * The profit bar uses the red bitmaps and the loss bar the blue ones. Dragging or tapping
     * either bar snaps the value in type 0, writes it to the matching field through setValueText
     * and returns it as text to the bar.
     */
    private void initScrollbars() {
        profitScrollbar.setCursorBmp(BitmapFactory.decodeResource(getResources(), R.drawable.red_cursor));
        profitScrollbar.setTrunkBmp(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_red));
        profitScrollbar.setTrunkBmpDeep(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_red_deep));
        profitScrollbar.setIsProfit(true);
        profitScrollbar.setOnScrollListener(new CustomTakeValueArticle.ScrollListener() {
            @Override
            public String onScroll(double value) {
                double v = snapToTick(value);
                setValueText(v, profitLimitView);
                return String.valueOf(v);
            }
        });
        profitScrollbar.setOnClickListener(new CustomTakeValueArticle.ClickListener() {
            @Override
            public String onClick(double value) {
                double v = snapToTick(value);
                setValueText(v, profitLimitView);
                return String.valueOf(v);
            }
        });

        lossScrollbar.setCursorBmp(BitmapFactory.decodeResource(getResources(), R.drawable.blue_cursor));
        lossScrollbar.setTrunkBmp(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_blue));
        lossScrollbar.setTrunkBmpDeep(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_blue_deep));
        lossScrollbar.setIsProfit(false);
        lossScrollbar.setOnScrollListener(new CustomTakeValueArticle.ScrollListener() {
            @Override
            public String onScroll(double value) {
                double v = snapToTick(value);
                setValueText(v, lossLimitView);
                return String.valueOf(v);
            }
        });
        lossScrollbar.setOnClickListener(new CustomTakeValueArticle.ClickListener() {
            @Override
            public String onClick(double value) {
                double v = snapToTick(value);
                setValueText(v, lossLimitView);
                return String.valueOf(v);
            }
        });
    }

    /**
     * Writes a bar value into the given field according to the type. Type 0 shows the price
     * itself. Type 1 treats the value as a tick count, truncates it and multiplies by tickSize, so
     * 12.7 with tick 0.2 shows 2.4. Type 2 shows a percent, and other types leave the text
     * unchanged. The parameter shadows the field and also receives the loss field.
     */
    private void setValueText(double value, TextView profitLimitView) {
        if (strategyTypeSpinner.getSelectedItemPosition() == 0) {
            profitLimitView.setText(priceFormat.format(value));
        }
        if (strategyTypeSpinner.getSelectedItemPosition() == 1) {
            profitLimitView.setText(priceFormat.format(((int) value) * tickSize));
        }
        if (strategyTypeSpinner.getSelectedItemPosition() == 2) {
            profitLimitView.setText(percentFormat.format(value));
        }
    }

    /**
     * Refreshes the Instrument from the cache for the quote's symbol and tells both bars the type.
     * It then restores the bars from currentStrategy when its type matches the selection, and
     * otherwise falls back to resetScrollbars.
     */
    private void updateScrollbars() {
        if (quote != null) {
            instrument = InstrumentCache.getInstrumentByCode(quote.getSymbol());
        }
        profitScrollbar.invalidate();
        lossScrollbar.invalidate();
        profitScrollbar.setStrategyType(strategyTypeSpinner.getSelectedItemPosition());
        lossScrollbar.setStrategyType(strategyTypeSpinner.getSelectedItemPosition());
        switch (strategyTypeSpinner.getSelectedItemPosition()) {
            case 0:
                profitScrollbar.setPrecision(instrument.getDecInPrice());
                lossScrollbar.setPrecision(instrument.getDecInPrice());
                // Type 0 restores only a type-0 strategy with both limits nonzero, and each bar
                // spans 100 ticks either side of its limit, clamped at 0. For example, limit 3500
                // with tick 1 gives 3400..3600, and limit 50 gives 0..150.
                if (currentStrategy == null || currentStrategy.getStrategyType() != 0 ||
                        currentStrategy.getLossLimit() == 0 || currentStrategy.getProfitLimit() == 0) {
                    resetScrollbars();
                } else {
                    profitScrollbar.setXValue(currentStrategy.getProfitLimit());
                    profitLimitView.setText(priceFormat.format(currentStrategy.getProfitLimit()));
                    lossScrollbar.setXValue(currentStrategy.getLossLimit());
                    lossLimitView.setText(priceFormat.format(currentStrategy.getLossLimit()));
                    profitScrollbar.setRange(
                            currentStrategy.getProfitLimit() - 100 * tickSize < 0 ? 0 :
                                    currentStrategy.getProfitLimit() - 100 * tickSize,
                            currentStrategy.getProfitLimit() + 100 * tickSize);
                    lossScrollbar.setRange(
                            currentStrategy.getLossLimit() - 100 * tickSize < 0 ? 0 :
                                    currentStrategy.getLossLimit() - 100 * tickSize,
                            currentStrategy.getLossLimit() + 100 * tickSize);
                }
                break;
            case 1:
                if (currentStrategy == null || currentStrategy.getStrategyType() != 1) {
                    resetScrollbars();
                } else {
                    // Adding 1E-3 keeps a quotient just under a whole tick count, such as 0.3 /
                    // 0.1 = 2.9999999999999996, from landing a tick low when it is later
                    // truncated.
                    profitScrollbar.setXValue(currentStrategy.getProfitLimit() / tickSize + 1E-3);
                    profitLimitView.setText(priceFormat.format(currentStrategy.getProfitLimit()));
                    lossScrollbar.setXValue(currentStrategy.getLossLimit() / tickSize + 1E-3);
                    lossLimitView.setText(priceFormat.format(currentStrategy.getLossLimit()));
                    // Scrollbar values are counted in ticks
                    profitScrollbar.setRange(0, (currentStrategy.getProfitLimit() / tickSize + 1E-3) <= 50 ? 50 : ((int) (currentStrategy.getProfitLimit() / tickSize + 50)));
                    // Both bars span 0..50 ticks, or the limit's tick count plus 50 when that
                    // count is above 50; a limit of 8 with tick 0.1 gives 0..130.
                    lossScrollbar.setRange(0, (currentStrategy.getLossLimit() / tickSize + 1E-3) <= 50 ? 50 : ((int) (currentStrategy.getLossLimit() / tickSize + 50)));
                }
                break;
            case 2:
                if (currentStrategy == null || currentStrategy.getStrategyType() != 2) {
                    resetScrollbars();
                } else {
                    profitScrollbar.setXValue(currentStrategy.getProfitLimit());
                    profitLimitView.setText(percentFormat.format(currentStrategy.getProfitLimit()));
                    lossScrollbar.setXValue(currentStrategy.getLossLimit());
                    lossLimitView.setText(percentFormat.format(currentStrategy.getLossLimit()));
                    // Percent bars always span 0..100.
                    profitScrollbar.setRange(0, 100);
                    lossScrollbar.setRange(0, 100);
                }
                break;
        }
    }

    /**
     * Clears both fields, then positions the bars for the selected type. Type 0 puts both bars on
     * the current quote price with 100 ticks either side, clamped at 0, and writes that price into
     * both fields. Types 1 and 2 set both bars to 0 with ranges 0..50 ticks and 0..100, leaving
     * the fields empty. Type 0 needs a non-null quote and instrument.
     */
    private void resetScrollbars() {
        profitLimitView.setText("");
        lossLimitView.setText("");

        switch (strategyTypeSpinner.getSelectedItemPosition()) {
            case 0:
                profitScrollbar.setPrecision(instrument.getDecInPrice());
                lossScrollbar.setPrecision(instrument.getDecInPrice());
                profitScrollbar.setXValue(quote.getPrice());
                lossScrollbar.setXValue(quote.getPrice());
                profitLimitView.setText(priceFormat.format(quote.getPrice()));
                lossLimitView.setText(priceFormat.format(quote.getPrice()));
                profitScrollbar.setRange(
                        quote.getPrice() - 100 * tickSize < 0 ? 0 : quote.getPrice() - 100 * tickSize,
                        quote.getPrice() + 100 * tickSize);
                lossScrollbar.setRange(
                        quote.getPrice() - 100 * tickSize < 0 ? 0 : quote.getPrice() - 100 * tickSize,
                        quote.getPrice() + 100 * tickSize);

                break;
            case 1:
                profitScrollbar.setXValue(0);
                lossScrollbar.setXValue(0);
                profitScrollbar.setRange(0, 50);
                lossScrollbar.setRange(0, 50);
                break;
            case 2:
                profitScrollbar.setXValue(0);
                lossScrollbar.setXValue(0);
                profitScrollbar.setRange(0, 100);
                lossScrollbar.setRange(0, 100);
                break;
        }
    }

    /**
     * Moves the bar that belongs to the given field to the value and rewrites the field. The field
     * must be one of the two limit fields, since any other leaves the bar null.
     */
    private void applyScrollValue(double value, TextView textView) {
        CustomTakeValueArticle takeValueScrollbar = null;

        if (textView == profitLimitView) {
            takeValueScrollbar = profitScrollbar;
        }

        if (textView == lossLimitView) {
            takeValueScrollbar = lossScrollbar;
        }

        takeValueScrollbar.invalidate();
        switch (strategyTypeSpinner.getSelectedItemPosition()) {
            // Type 0 recentres the range when the value falls outside it, to value ± 100 in price
            // units clamped at 0, so 3700 gives 3600..3800.
            case 0:
                if (value > takeValueScrollbar.getMaxValue() || value < takeValueScrollbar.getMinValue()) {
                    takeValueScrollbar.setRange(value - 100 < 0 ? 0 : value - 100, value + 100);
                    takeValueScrollbar.setXValue(value);
                } else {
                    takeValueScrollbar.setXValue(value);
                }
                textView.setText(priceFormat.format(value));
                break;
            case 1:
                // Type 1 converts the price to ticks, with 1E-3 against float error, so 2.5 with
                // tick 0.5 gives 5. Outside the current range the bar is rescaled to 0..ticks+50.
                int scaleValue = (int) (value / tickSize + 1E-3);
                if (scaleValue > takeValueScrollbar.getMaxValue() || scaleValue < takeValueScrollbar.getMinValue()) {
                    takeValueScrollbar.setRange(0, scaleValue + 50);
                    takeValueScrollbar.setXValue(scaleValue);
                } else {
                    takeValueScrollbar.setXValue(scaleValue);
                }
                textView.setText(priceFormat.format(value));
                break;
            // Percent values move the bar without any range check.
            case 2:
                takeValueScrollbar.setXValue(value);
                textView.setText(percentFormat.format(value));
                break;
        }
    }

    /**
     * Only type 0 is snapped. With tick 0.2, 3.45 gives 17.25, truncated to 17 plus one, which is
     * 3.6; values within 0.001 tick of a multiple are returned unchanged.
     */
    private double snapToTick(double value) {
        //Round value up so that it's a multiple of tickSize.
        if (strategyTypeSpinner.getSelectedItemPosition() == 0 && Math.abs(value / tickSize - Math.round(value / tickSize)) > 0.001) {
            return Double.valueOf((int) (value / tickSize) + 1).doubleValue() * tickSize;
        } else {
            return value;
        }
    }

    /**
     * Receives the dialog's result: onStrategyConfirmed gets the validated strategy, and
     * onStrategyClosed(false) is called when cancel is pressed with both limits at zero.
     */
    public interface StrategyListener {
        void onStrategyConfirmed(TradeStrategy strategy);

        void onStrategyClosed(boolean show);
    }
}
