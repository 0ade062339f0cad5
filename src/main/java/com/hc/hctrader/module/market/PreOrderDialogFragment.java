/*
 * Shows a dialog where the user fills in a conditional order for one instrument and turns the
 * inputs into a TradeSetting on confirm. onCreate reads the instrument code and an Order from the
 * fragment arguments, and onCreateView builds every widget through initViews. onClick then routes
 * each tap to a sub-dialog, a step button, the instrument search popup or submitOrder. The
 * sub-dialogs write their results back into text views, and submitOrder later reads those texts
 * and the spinner positions, so the numeric codes it sets depend on the order of the spinner
 * items. Choosing an instrument in the popup replaces instrumentCode, rebuilds the action choices
 * and notifies an optional InstrumentSelectListener.
 */
package com.hc.hctrader.module.market;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.SearchUnit;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.NameUtils;
import com.hc.hctrader.module.general.DefaultNumberInputDialogFragment;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.module.general.NumberInputDialogFragment;
import com.hc.hctrader.module.general.SecondTimePickerDialogFragment;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.TradeSetting;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 预埋单对话框
 */
public class PreOrderDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Settings singleton fetched in onCreate; used here to show messages, read the display scale
     * and toggle favorites.
     */
    private AppSettings app;
    //合约相关
    private PopupWindow instrumentPopup;
    /**
     * Search box inside the popup. It stays null until showInstrumentSearch first runs, and a row
     * tap clears it.
     */
    private EditText searchEdit;

    private TextView instrumentView;
    private TextView volumeView;
    private TextView priceView;
    /**
     * Holds either a price (price type 1) or a gear number (types 2 and 3). The price type
     * listener writes placeholder text into it, and submitOrder refuses that text until the user
     * enters a value.
     */
    private TextView limitPriceView;
    private Spinner conditionSpinner;
    private Spinner priceConditionSpinner;
    private TextView conditionTimeView;
    private Spinner actionSpinner;
    private Spinner directionSpinner;
    private Spinner priceTypeSpinner;
    private ArrayList<SearchUnit> searchResults;
    private InstrumentSearchAdapter instrumentAdapter;
    private NumberInputDialogFragment priceInputDialog;
    private DefaultNumberInputDialogFragment gearInputDialog;
    private DigitInputDialogFragment volumeInputDialog;
    /**
     * Code of the instrument the order is for. It comes from the "instrument" argument and is
     * replaced when a search row is tapped; it also selects the price precision and the divide
     * rate.
     */
    private String instrumentCode;
    private TradeGear tradeGear;
    private LinearLayout container;
    /**
     * Order taken from the "market" argument and handed to the price input dialog each time that
     * dialog is shown.
     */
    private Order market;
    /**
     * Time of day for the time condition. It starts at the moment the views are built and is
     * replaced by the time picker; only its hour, minute and second reach the order.
     */
    private Calendar conditionTime;
    /**
     * Tells the shared price dialog callback which view to fill. onClick sets it to priceView or
     * limitPriceView just before showing the dialog.
     */
    private TextView pendingPriceView;
    private InstrumentSelectListener instrumentSelectListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = AppSettings.getInstance();
        // The arguments must be present and carry "instrument", since initViews calls toUpperCase
        // on this code.
        instrumentCode = getArguments().getString("instrument");
        market = (Order) getArguments().getSerializable("market");
        // The trade gear is read from the session that checkSession returns, under this attribute
        // key.
        tradeGear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Called before the content is attached so that the dialog shows no title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = inflater.inflate(R.layout.fragment_dialog_pre_order, container, false);
        initViews(dialogView);


        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Stretches the dialog to the full display width, with height following the content. This
        // runs in onStart because the dialog window exists by then.
        getDialog().getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        // All clickable views registered in initViews and in the condition time view share this
        // listener, told apart by view id.
        switch (v.getId()) {
            case R.id.btn_confirm:
                submitOrder();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.tv_instrument:
                showInstrumentSearch();
                break;
            case R.id.amount_increase:
                adjustValue(1, volumeView);
                break;
            case R.id.amount_decrease:
                adjustValue(-1, volumeView);
                break;
            case R.id.btn_increase:
                adjustValue(1, limitPriceView);
                break;
            case R.id.btn_decrease:
                adjustValue(-1, limitPriceView);
                break;
            case R.id.tv_volume:
                // Rapid repeated taps are filtered so that the volume dialog is not shown twice.
                if (!ClickThrottle.isDoubleTap()) {
                    volumeInputDialog.show(getActivity().getSupportFragmentManager(), null);
                }
                break;
            case R.id.tv_limit_price:
                // Position 1 of the price type spinner means an explicit price, entered through
                // the shared price dialog. Any other position arriving here (2 or 3, since the row
                // is hidden at 0) asks for a gear number instead.
                switch (priceTypeSpinner.getSelectedItemPosition()) {
                    case 1: {
                        pendingPriceView = limitPriceView;
                        priceInputDialog.setPriceData(market);
                        priceInputDialog.show(getFragmentManager(), "");
                        break;
                    }
                    default: {
                        gearInputDialog.setHint("请输入档位");
                        gearInputDialog.show(getFragmentManager(), "");
                        break;
                    }
                }
                break;
            case R.id.tv_condition_time:
                final SecondTimePickerDialogFragment dialogFragment = new SecondTimePickerDialogFragment();
                Bundle arguments = new Bundle();
                // The current condition time is passed so the picker opens on it. The listener set
                // after show() stores the picked time and displays it formatted.
                arguments.putSerializable("original_time", conditionTime);
                dialogFragment.setArguments(arguments);
                dialogFragment.show(getFragmentManager(), "");
                dialogFragment.setListener(new SecondTimePickerDialogFragment.OnTimePickedListener() {
                    @Override
                    public void onTimePicked(Calendar time) {
                        conditionTime = time;
                        final SimpleDateFormat timeFormat = TradeTextFormat.timeFormat();
                        conditionTimeView.setText(timeFormat.format(time.getTime()));
                    }
                });
                break;
            case R.id.tv_price:
                // Marks priceView as the target before the shared dialog opens, so the callback
                // writes the market condition price there.
                pendingPriceView = priceView;
                priceInputDialog.setPriceData(market);
                priceInputDialog.show(getFragmentManager(), "");
                break;
        }
    }

    /**
     * Reads the view texts and spinner positions into a TradeSetting and dismisses the dialog. It
     * stops with a message and keeps the dialog open on a zero volume, an unparsable price or
     * gear, or an empty condition price.
     */
    private void submitOrder() {
        TradeSetting order = new TradeSetting();
        // The instrument code is stored in the setting's account id field.
        order.setAccountId(instrumentCode);

        // volumeView only receives integers from adjustValue and the digit dialog, starting at 1.
        // A zero reached with the minus button is refused here.
        int mode = Integer.valueOf(volumeView.getText().toString());
        if (mode == 0) {
            app.showMessage("预埋单数量不能为0");
            return;
        } else {
            order.setMode(mode);
        }

        // Instruments on a general exchange have no action spinner (updateActionSpinner hides it),
        // so they always get step 1 and offset flag 2.
        if (InstrumentCache.isGeneralExchangeCode(instrumentCode)) {
            order.setStep((short) 1);
            order.setOffsetFlag(2);
        } else {
            // Action position 0 gives step 1 and flag 2, position 1 gives step 2 and flag 2, and
            // position 2 gives step 2 and flag 1. Any other position leaves both unset.
            switch (actionSpinner.getSelectedItemPosition()) {
                case 0:
                    order.setStep((short) 1);
                    order.setOffsetFlag(2);
                    break;
                case 1:
                    order.setStep((short) 2);
                    order.setOffsetFlag(2);
                    break;
                case 2:
                    order.setStep((short) 2);
                    order.setOffsetFlag(1);
                    break;
            }

        }

        // Direction position 0 is sent as 1 and position 1 as 0.
        switch (directionSpinner.getSelectedItemPosition()) {
            case 0:
                order.setDirection(1);
                break;
            case 1:
                order.setDirection(0);
                break;
        }

        // The price type position is stored as is: 0 carries a limit of 0, 1 a scaled price, and 2
        // or 3 a gear number.
        order.setThreshold(priceTypeSpinner.getSelectedItemPosition());
        int limit;
        switch (priceTypeSpinner.getSelectedItemPosition()) {
            case 1: {
                double price;
                try {
                    // If the view still shows the placeholder written when type 1 was chosen,
                    // parsing fails and the user is asked for a price.
                    price = Double.valueOf(limitPriceView.getText().toString());
                } catch (Exception e) {
                    app.showMessage("请输入价格");
                    return;
                }
                Instrument instrument = InstrumentCache.getInstrumentByCode(instrumentCode);
                // Prices are sent as integers scaled by the divide rate. For example, 3520.5 at
                // rate 100 gives 352050. The product is rounded to the nearest whole number.
                limit = (int) Math.round(price * instrument.getDivideRate());
                break;
            }
            case 2:
            case 3:
                try {
                    // Gear text is parsed as a double and truncated, so "-3" gives -3. The gear
                    // placeholder fails to parse and the user is asked for a gear.
                    double d = Double.valueOf(limitPriceView.getText().toString());
                    limit = (int) d;
                } catch (Exception e) {
                    app.showMessage("请输入档位");
                    return;
                }
                break;
            default:
                limit = 0;
                break;
        }
        order.setLimit(limit);

        order.setMode(mode);
        // The condition position is stored as the offset: 0 for a time condition and 1 for a
        // market price condition.
        order.setOffset(conditionSpinner.getSelectedItemPosition());

        if (conditionSpinner.getSelectedItemPosition() == 0) {
            // Seconds since midnight; for example, 09:30:15 gives 9*3600 + 30*60 + 15 = 34215. The
            // date part of conditionTime is ignored.
            int seconds = conditionTime.get(Calendar.HOUR_OF_DAY) * 3600 + conditionTime.get(Calendar.MINUTE) * 60 +
                    conditionTime.get(Calendar.SECOND);
            order.setCount(seconds);
        } else if (conditionSpinner.getSelectedItemPosition() == 1) {
            // Enabled is true for ">=" (position 0) and false for "<=" (position 1), following the
            // item order built in initViews.
            if (priceConditionSpinner.getSelectedItemPosition() == 0) {
                order.setEnabled(true);
            } else {
                order.setEnabled(false);
            }
            if (priceView.getText().toString().equals("")) {
                app.showMessage("行情条件的价格不能为空");
                return;
            }

            Instrument ins = InstrumentCache.getInstrumentByCode(instrumentCode);
            // The price uses the same scaling as the limit: the divide rate times the price,
            // rounded. Only empty text is rejected above; the text is written by
            // priceInputDialog as a formatted number.
            int depth = (int) Math.round(ins.getDivideRate() * Double.valueOf(priceView.getText().toString()));
            order.setDepth(depth);
        }
        dismiss();
    }

    /**
     * Steps an integer shown in a text view. Unparsable text, such as a placeholder or a decimal
     * price, counts as 0, so the first plus on a gear placeholder gives 1.
     */
    private void adjustValue(int increment, TextView view) {
        int value = 0;
        try {
            value = Integer.parseInt(view.getText().toString());
        } catch (NumberFormatException e) {

        }
        int newValue = value + increment;

        // Gear values stay within -10 to 10. Other views (the volume) may not be decreased below 0
        // but have no upper bound, and a refused step leaves the text unchanged.
        if (view == limitPriceView) {
            if (newValue < -10 || newValue > 10) {
                return;
            }
        } else {
            if ((increment < 0) && (newValue < 0)) {
                return;
            }
        }

        view.setText(String.valueOf(newValue));
    }

    /**
     * True when the code is in the list stored under "FAVLIST", matched exactly as given.
     */
    private boolean isFavorite(String instrument) {
        AppSettings app = AppSettings.getInstance();
        final List<String> favoriteList =
                app.getExchangeList("FAVLIST");
        return favoriteList.contains(instrument);
    }

    /**
     * 点击合约名称构造搜索弹窗
     */
    private void showInstrumentSearch() {
        // The popup is built on the first tap and then reused, so its candidate units are the ones
        // loaded that first time.
        if (instrumentPopup == null) {
            View popupContentView = View.inflate(getActivity(), R.layout.popupwindow_instrument_search_preorder, null);
            instrumentPopup = new PopupWindow();
            // The product is truncated to int. For example, a scale of 2.75 gives a 55 px margin
            // and a 440 px height.
            int width = container.getWidth() - (int) (app.getScale() * 20);
            instrumentPopup.setWidth(width);
            int height = (int) (app.getScale() * 160);
            instrumentPopup.setHeight(height);

            instrumentPopup.setContentView(popupContentView);
            instrumentPopup.setFocusable(true);
            instrumentPopup.setTouchable(true);
            instrumentPopup.setAnimationStyle(-1);
            //空的背景图是控制popup是否可以dismiss的关键
            instrumentPopup.setBackgroundDrawable(new ColorDrawable(0xffffff));

            searchEdit = (EditText) popupContentView.findViewById(R.id.instrument_search_edit);
            ListView resultListView = (ListView) popupContentView.findViewById(R.id.instrument_search_list);
            // units is the fixed candidate set the watcher filters. searchResults backs the
            // adapter and starts out holding all of them.
            final List<SearchUnit> units = loadSearchUnits();
            searchResults = new ArrayList<>();
            instrumentAdapter = new InstrumentSearchAdapter(getActivity(), R.layout.item_instrument_search,
                    searchResults);
            final Resources resources = getResources();
            searchEdit.setHint(resources.getString(R.string.search_request_instrument_code));
            searchResults.addAll(units);
            instrumentAdapter.notifyDataSetChanged();
            resultListView.setAdapter(instrumentAdapter);

            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The query is lowercased, while codes are compared as stored and names
                    // through their initials from NameUtils. An empty query matches every unit,
                    // because contains("") is true.
                    String query = s.toString().toLowerCase();
                    List<SearchUnit> results = new ArrayList<>();
                    for (SearchUnit unit : units) {
                        final String unitCode = unit.getCode();
                        final String unitName = unit.getName();

                        if (unitCode.contains(query) || NameUtils.toInitials(unitName).contains(query)) {
                            results.add(unit);
                        }
                    }
                    // Replacing the adapter contents refreshes the visible list in place.
                    instrumentAdapter.clear();
                    instrumentAdapter.addAll(results);
                    instrumentAdapter.notifyDataSetChanged();
                }
            });

        }
        // The popup drops down beneath the instrument name on every tap, including after the first
        // build.
        instrumentPopup.showAsDropDown(instrumentView);
    }

    /**
     * 获取可选搜索结果
     */
    private List<SearchUnit> loadSearchUnits() {
        // Codes with no cached instrument are skipped. The instrument code fills both the id and
        // the code of each unit, and scName supplies the display name.
        List<SearchUnit> result = new ArrayList<>();
        List<String> codes = AppSettings.getInstance().getInstrumentCodeList();
        for (String code : codes) {
            Instrument instrument = InstrumentCache.getInstrumentByCode(code);
            if (instrument != null) {
                SearchUnit unit = new SearchUnit();
                unit.setName(instrument.getScName());
                unit.setInstrumentId(instrument.getCode());
                unit.setCode(instrument.getCode());
                result.add(unit);
            }
        }
        return result;
    }

    private void initViews(View view) {
        container = (LinearLayout) view.findViewById(R.id.instrument_container);

        // One price dialog serves both priceView and limitPriceView. Its callback formats the
        // value with the instrument's precision and writes it to whichever view pendingPriceView
        // names.
        priceInputDialog = new NumberInputDialogFragment();
        priceInputDialog.setCallback(new NumberInputDialogFragment.InputCallback() {
            @Override
            public void onPriceSelected(double price) {
                NumberFormat format = TradeTextFormat.getPrecisionFormat(instrumentCode);
                if (pendingPriceView == priceView) {
                    priceView.setText(format.format(price));
                } else if (pendingPriceView == limitPriceView) {
                    limitPriceView.setText(format.format(price));
                }
            }

            @Override
            public void onInputEntered(String input) {
                app.showMessage(getResources().getString(R.string.trade_data_format_incorrect) + input);
            }
        });

        // Position 0 (time) and position 1 (market price) decide which fields submitOrder reads
        // and whether the time view or the price layout is visible.
        conditionSpinner = (Spinner) view.findViewById(R.id.spinner_condition_control);
        final List<String> conditionList = new ArrayList<>();
        conditionList.add("时间");
        conditionList.add("行情");
        ArrayAdapter<String> conditionAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, conditionList);
        conditionAdapter.setDropDownViewResource(R.layout.item_general_list);
        conditionSpinner.setAdapter(conditionAdapter);

        conditionTimeView = (TextView) view.findViewById(R.id.tv_condition_time);
        SimpleDateFormat dtFormat = TradeTextFormat.timeFormat();
        // The time condition defaults to the current moment, shown in the shared time format.
        conditionTime = Calendar.getInstance();
        String timeStr = dtFormat.format(conditionTime.getTime());
        conditionTimeView.setText(timeStr);
        conditionTimeView.setOnClickListener(this);

        final LinearLayout conditionPriceLayout = (LinearLayout) view.findViewById(R.id.layout_condition_price);
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {
                        conditionTimeView.setVisibility(View.VISIBLE);
                        conditionPriceLayout.setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        conditionTimeView.setVisibility(View.GONE);
                        conditionPriceLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final List<String> priceTypeList = new ArrayList<>();
        priceTypeList.add("最新价");
        ArrayAdapter<String> conditionTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, priceTypeList);
        conditionTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
        final Spinner conditionTypeSpinner = (Spinner) view.findViewById(R.id.spinner_condition_price_type);
        conditionTypeSpinner.setAdapter(conditionTypeAdapter);

        final List<String> priceConditionList = new ArrayList<>();
        // The order ">=" then "<=" is what submitOrder maps to enabled true and false.
        priceConditionList.add(">=");
        priceConditionList.add("<=");
        ArrayAdapter<String> priceConditionAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_trade, R.id.spinner_item_label, priceConditionList);
        priceConditionAdapter.setDropDownViewResource(R.layout.item_general_list);
        priceConditionSpinner = (Spinner) view.findViewById(R.id.spinner_price_condition);
        priceConditionSpinner.setAdapter(priceConditionAdapter);

        priceView = (TextView) view.findViewById(R.id.tv_price);
        priceView.setOnClickListener(this);

        // Entered gears are truncated to int, and values above 10 become 10 with a message. For
        // example, 12.7 gives 10 and 3.9 gives 3.
        gearInputDialog = new DefaultNumberInputDialogFragment();
        gearInputDialog.setListener(new DefaultNumberInputDialogFragment.NumberInputListener() {
            @Override
            public void onNumberEntered(double input) {
                int gear = (int) input;
                if (input > 10) {
                    gear = 10;
                    AppSettings.getInstance().showMessage("档位不能大于10");
                }
                limitPriceView.setText(String.valueOf(gear));
            }

            @Override
            public void onInputInvalid(String input) {
                app.showMessage("价格格式输入有误：" + input);
            }
        });

        instrumentView = (TextView) view.findViewById(R.id.tv_instrument);
        instrumentView.setOnClickListener(this);
        instrumentView.setText(instrumentCode.toUpperCase());
        actionSpinner = (Spinner) view.findViewById(R.id.spinner_action);
        // Must come after actionSpinner is looked up, because updateActionSpinner sets its
        // visibility and adapter.
        updateActionSpinner(instrumentCode);

        ArrayAdapter<String> priceDirectionAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade,
                R.id.spinner_item_label, getResources().getStringArray(R.array.trade_action_direction));
        priceDirectionAdapter.setDropDownViewResource(R.layout.item_general_list);
        directionSpinner = (Spinner) view.findViewById(R.id.spinner_direction);
        directionSpinner.setAdapter(priceDirectionAdapter);

        volumeView = (TextView) view.findViewById(R.id.tv_volume);
        // The volume starts at 1, so an untouched order passes the zero check in submitOrder.
        volumeView.setText("1");
        volumeView.setOnClickListener(this);

        volumeInputDialog = new DigitInputDialogFragment();
        volumeInputDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
            @Override
            public void onAmountConfirmed(int amount) {
                volumeView.setText(String.valueOf(amount));
            }
        });

        view.findViewById(R.id.amount_decrease).setOnClickListener(this);
        view.findViewById(R.id.amount_increase).setOnClickListener(this);

        // The positions of the pricing_types array are the codes submitOrder stores as the
        // threshold and uses to choose how the limit is read.
        ArrayAdapter<String> priceTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade,
                R.id.spinner_item_label, getResources().getStringArray(R.array.pricing_types));
        priceTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
        priceTypeSpinner = (Spinner) view.findViewById(R.id.spinner_price_type);
        priceTypeSpinner.setAdapter(priceTypeAdapter);

        final LinearLayout layout_pricetype_container = (LinearLayout) view.findViewById(R.id.layout_pricetype_container);
        final Button btn_decrease = (Button) view.findViewById(R.id.btn_decrease);
        btn_decrease.setOnClickListener(this);

        final Button btn_increase = (Button) view.findViewById(R.id.btn_increase);
        btn_increase.setOnClickListener(this);
        limitPriceView = (TextView) view.findViewById(R.id.tv_limit_price);
        limitPriceView.setOnClickListener(this);

        // Position 0 hides the limit row, and position 1 shows it without step buttons and with a
        // price placeholder. Positions 2 and 3 show the buttons with a gear placeholder; every
        // change overwrites any value entered before.
        priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        layout_pricetype_container.setVisibility(View.GONE);
                        break;
                    case 1:
                        layout_pricetype_container.setVisibility(View.VISIBLE);
                        btn_decrease.setVisibility(View.GONE);
                        btn_increase.setVisibility(View.GONE);
                        limitPriceView.setText("价格");
                        break;
                    case 2:
                        layout_pricetype_container.setVisibility(View.VISIBLE);
                        btn_decrease.setVisibility(View.VISIBLE);
                        btn_increase.setVisibility(View.VISIBLE);
                        limitPriceView.setText("档位");
                        break;
                    case 3:
                        layout_pricetype_container.setVisibility(View.VISIBLE);
                        btn_decrease.setVisibility(View.VISIBLE);
                        btn_increase.setVisibility(View.VISIBLE);
                        limitPriceView.setText("档位");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    /**
     * 根据合约的交易所种类更新下单动作选择列表
     */
    private void updateActionSpinner(String instrument) {
        // Codes on a general exchange hide the action choice. Otherwise SHFE instruments get the
        // proposal_types array and all others get trade_action, and the selected position is
        // mapped to step and offset flag in submitOrder.
        if (InstrumentCache.isGeneralExchangeCode(instrument)) {
            actionSpinner.setVisibility(View.GONE);
        } else {
            actionSpinner.setVisibility(View.VISIBLE);
            String exchange = InstrumentCache.getInstrumentByCode(instrument).getExchangeId();
            ArrayAdapter<String> actionAdapter;
            if (exchange.equals("SHFE")) {
                actionAdapter = new ArrayAdapter<>(getActivity(),
                        R.layout.spinner_trade, R.id.spinner_item_label, getResources().getStringArray(R.array.proposal_types));
            } else {
                actionAdapter = new ArrayAdapter<>(getActivity(),
                        R.layout.spinner_trade, R.id.spinner_item_label, getResources().getStringArray(R.array.trade_action));
            }
            actionAdapter.setDropDownViewResource(R.layout.item_general_list);
            actionSpinner.setAdapter(actionAdapter);
        }
    }

    /**
     * Renders search units with a favorite toggle and handles row taps that switch the dialog to
     * another instrument.
     */
    private class InstrumentSearchAdapter extends ArrayAdapter<SearchUnit> {
        private int layoutRes;
        private LayoutInflater inflater;
        private Drawable subtractIcon;
        private Drawable addIcon;

        private class ViewHolder {
            TextView nameText;
            TextView codeText;
            ImageView favoriteIcon;
        }

        public InstrumentSearchAdapter(Context context, int layoutRes, List<SearchUnit> units) {
            super(context, layoutRes, units);
            this.layoutRes = layoutRes;
            this.inflater = LayoutInflater.from(context);

            // Both icons are loaded once per adapter and shared by every row.
            subtractIcon = context.getResources().getDrawable(R.drawable
                    .button_market_subtract_choose);
            addIcon = context.getResources().getDrawable(R.drawable.button_market_add_choose);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SearchUnit unit = getItem(position);

            ViewHolder viewHolder;

            // A new row view is inflated only when none is recycled; its child views are cached in
            // a ViewHolder tag for later binds.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(layoutRes, parent, false);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id
                        .instrument_search_instrument_name);
                viewHolder.codeText = (TextView) convertView.findViewById(R.id
                        .instrument_search_instrument_code);
                viewHolder.favoriteIcon = (ImageView) convertView.findViewById(R.id
                        .instrument_search_image_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.nameText.setText(unit.getName());
            viewHolder.codeText.setText(unit.getCode().toUpperCase());
            // Listeners are set again on each bind because a recycled row still carries the
            // listeners of the unit it showed before.
            viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imagePlusView = (ImageView) v;

                    String imageFitCode = unit.getCode();

                    // The icon is switched to the opposite of the current favorite state before
                    // app.toggleFavorite is called for the code.
                    if (isFavorite(imageFitCode)) {
                        imagePlusView.setImageDrawable(addIcon);
                    } else {
                        imagePlusView.setImageDrawable(subtractIcon);
                    }

                    app.toggleFavorite(imageFitCode);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the search text fires the watcher, so the list holds every unit
                    // again the next time the popup opens.
                    searchEdit.setText("");
                    instrumentCode = unit.getCode();
                    instrumentView.setText(unit.getCode().toUpperCase(Locale.US));

                    // Rebuilds the action choices, since the new instrument may belong to a
                    // different exchange.
                    updateActionSpinner(unit.getCode());
                    instrumentPopup.dismiss();
                    if (instrumentSelectListener != null) {
                        instrumentSelectListener.onInstrumentSelected(unit.getCode());
                    }
                }
            });

            // The subtract icon marks a favorite and the add icon marks a non-favorite, matching
            // the toggle above.
            if (isFavorite(unit.getCode())) {
                viewHolder.favoriteIcon.setImageDrawable(subtractIcon);
            } else {
                viewHolder.favoriteIcon.setImageDrawable(addIcon);
            }
            return convertView;
        }
    }

    //======================================================================================================================
    //                                          回调接口
    //======================================================================================================================
    public interface InstrumentSelectListener {
        /**
         * Receives the code of the instrument chosen from a search row, after the dialog has
         * switched to it.
         */
        void onInstrumentSelected(String instrument);
    }
}
