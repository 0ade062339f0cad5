/*
 * Shows a dialog where the user picks a date range and one of four record kinds (trades, orders,
 * daily settlements, capital changes), sends the matching query and lists the results with totals.
 * A radio group sets the shared type field, which picks both the visible result page and, in
 * search, which SessionManager request is made inside a runnable handed to AppSettings.execute.
 * Each kind has a list that its adapter wraps; the callbacks clear and refill that list in place,
 * notify the adapter and fill that page's totals. initViews must run from onCreateView before
 * onResume or search, since both use the radio group, lists and adapters it builds.
 */
package com.hc.hctrader.module.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.handler.SettlementQueryTask;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.module.query.DatePickerListener;
import com.hc.hctrader.module.query.SettlementResultActivity;
import com.hc.hctrader.module.query.model.AccountSummary;
import com.hc.hctrader.module.query.model.SettlementData;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeRecord;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.IdComparator;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.OrderComparator;
import com.lk.base.quote.util.RankComparator;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dialog fragment that is also the click listener for its search button; onClick acts only on that
 * button's id.
 */
public class QueryDialogFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Spinner shown while a query is in flight; every success and error path of the four queries
     * hides it again.
     */
    private MaterialProgressImageView progressImg;
    /**
     * One date format both fills the date fields and parses them back in search, so the text
     * written and the text read always use the same pattern.
     */
    private SimpleDateFormat sdf;

    private TextView start_date;
    private TextView end_date;

    private RadioGroup category;

    /**
     * Selected page index: 0 trades, 1 orders, 2 settlements, 3 capital changes. The radio
     * listener writes it; onResume, search and the query runnable read it. It also indexes the
     * views list in showPage, so the page order added there must match these numbers.
     */
    private int type;
    /**
     * Backing list of tradeAdapter; callbacks change it in place rather than replacing it, so the
     * adapter keeps seeing the same list object.
     */
    private List<MarketQuote> trades;
    private TradeAdapter tradeAdapter;
    private TextView query_total_profitloss;
    private TextView query_total_commission;
    private TextView query_total_volume;

    private TextView query_trade_empty;

    private List<OrderRequest> orders;
    private OrderAdapter orderAdapter;
    private TextView query_total_traded;
    private TextView query_total_untraded;

    private TextView query_order_empty;

    /**
     * Currency mode passed unchanged to the settlement request; set in initSettlementList before
     * any query can run.
     */
    private String currencyMode;
    /**
     * Settlement details kept beside settlements; a click on list row i opens entry i of this
     * list, so both lists are cleared and refilled together.
     */
    private List<SettlementData> settlementDetail;
    private List<AccountSummary> settlements;
    private SettlementAdapter settlementAdapter;
    private TextView query_settlement_empty;

    private List<TradeRecord> capitalChanges;
    private CapitalChangeAdapter capitalAdapter;
    private TextView query_capital_empty;
    private LinearLayout query_capital_total_container;
    private TextView query_capital_total_in;
    private TextView query_capital_total_out;
    private ImageView currency;

    /**
     * Shared app helper used for session lookup, messages, error display, background execution and
     * display scale.
     */
    private AppSettings instance;
    /**
     * Read from the session in onCreate; its exchange-rate map, keyed by the record's exchange,
     * converts trade profit and commission in both TradeQueryCallback and TradeAdapter.
     */
    private TradeGear tradeGear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = AppSettings.getInstance();
        // Done in onCreate, which runs before onCreateView, so tradeGear is set before any trade
        // row can be bound.
        tradeGear = (TradeGear) instance.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_dialog_query,container,false);
        // The title bar is removed so the inflated layout takes the whole dialog window.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        initViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Width is the full screen; height is the screen minus 200 scaled pixels. With scale 3.0
        // on a 1920-pixel screen this gives 1920 - 600 = 1320 pixels.
        getDialog().getWindow().setLayout(mDisplayMetrics.widthPixels,mDisplayMetrics.heightPixels - (int)(instance.getScale() * 200));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-selects the button for the remembered type; checking a button fires the listener set
        // in initViews, which shows the page. Any value outside 0 to 3 falls back to the trade
        // page.
        switch(type) {
            case 0:
                category.check(R.id.radiobtn_query_trade);
                break;
            case 1:
                category.check(R.id.radiobtn_query_order);
                break;
            case 2:
                category.check(R.id.radiobtn_query_settlement);
                break;
            case 3:
                category.check(R.id.radiobtn_query_capital_change);
                break;
            default:
                category.check(R.id.radiobtn_query_trade);
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Only the search button is registered with this listener, so other ids fall through
        // without action.
        switch(v.getId()) {
            case R.id.search:
                search();
                break;
        }

    }


    private void initViews(View view) {
        progressImg = (MaterialProgressImageView)view.findViewById(R.id.img_progress);
        // Hidden until search starts a query.
        progressImg.setVisibility(View.GONE);

        // Done first so start_date and end_date exist before the user can press search.
        initDatePickers(view);

        category = (RadioGroup) view.findViewById(R.id.radiogroup_category);
        RelativeLayout search = (RelativeLayout) view.findViewById(R.id.search);
        search.setOnClickListener(this);

        FrameLayout queryResult = (FrameLayout) view.findViewById(R.id.layout_query_result);

        // Each result page is inflated on its own and stacked in one FrameLayout; showPage then
        // leaves exactly one visible.
        final View orderView = View.inflate(getActivity(), R.layout.item_dialog_query_order_result_list, null);
        final View tradeView = View.inflate(getActivity(), R.layout.item_dialog_query_trade_result_list, null);
        final View settlementView = View.inflate(getActivity(), R.layout.item_dialog_query_settlement_result_list, null);
        final View capitalView = View.inflate(getActivity(), R.layout.item_dialog_query_capital_result_list, null);
        final List<View> views = new ArrayList<>();

        // The add order sets the page index: trade 0, order 1, settlement 2, capital 3, matching
        // the type values used everywhere else.
        views.add(tradeView);
        views.add(orderView);
        views.add(settlementView);
        views.add(capitalView);

        for (View view1 : views) {
            queryResult.addView(view1);
        }

        // Each init call finds widgets only inside its own page and sets only its own fields, so
        // their order among themselves does not matter.
        initOrderList(orderView);
        initTradeList(tradeView);
        initSettlementList(settlementView);
        initCapitalList(capitalView);


        // Maps the checked button to type and shows that page. An unknown id leaves type
        // unchanged, so showPage just shows the current page again.
        category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radiobtn_query_trade:
                        type = 0;
                        break;
                    case R.id.radiobtn_query_order:
                        type = 1;
                        break;
                    case R.id.radiobtn_query_settlement:
                        type = 2;
                        break;
                    case R.id.radiobtn_query_capital_change:
                        type = 3;
                        break;
                    default:
                        break;
                }

                showPage(views,type);


            }
        });

    }

    /**
     * Builds the order page: an empty-state text, the list adapter over orders and the traded and
     * untraded total fields.
     */
    private void initOrderList(View orderDetail) {
        ListView orderList = (ListView) orderDetail.findViewById(R.id.query_list);

        query_order_empty = new TextView(getActivity());
        query_order_empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        query_order_empty.setTextColor(getResources().getColor(R.color.text));
        ((ViewGroup) orderList.getParent()).addView(query_order_empty, 1);
        query_order_empty.setGravity(Gravity.CENTER);
        query_order_empty.setVisibility(View.GONE);
        // Initial prompt; OrderQueryCallback replaces this text after a query, so the same view
        // then reports an empty result.
        query_order_empty.setText("请查询");
        orderList.setEmptyView(query_order_empty);


        orders = new ArrayList<>();
        orderAdapter = new OrderAdapter(getActivity(),R.layout.item_dialog_query_order_list,orders);
        orderList.setAdapter(orderAdapter);

        query_total_traded = (TextView)orderDetail.findViewById(R.id.tv_total_traded_volume);
        query_total_untraded = (TextView)orderDetail.findViewById(R.id.tv_total_untraded_volume);

    }

    /**
     * Builds the trade page the same way as the order page, plus the profit, commission and volume
     * total fields.
     */
    private void initTradeList(View tradeDetail) {
        ListView tradeList = (ListView) tradeDetail.findViewById(R.id.query_list);

        query_trade_empty = new TextView(getActivity());
        query_trade_empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        query_trade_empty.setTextColor(getResources().getColor(R.color.text));
        ((ViewGroup) tradeList.getParent()).addView(query_trade_empty, 1);
        query_trade_empty.setGravity(Gravity.CENTER);
        query_trade_empty.setText(getResources().getString(R.string.query_hint));
        tradeList.setEmptyView(query_trade_empty);

        trades = new ArrayList<>();
        tradeAdapter = new TradeAdapter(getActivity(),R.layout.item_dialog_query_trade_list,trades);
        tradeList.setAdapter(tradeAdapter);

        query_total_profitloss = (TextView)tradeDetail.findViewById(R.id.tv_total_profitloss);
        query_total_commission = (TextView)tradeDetail.findViewById(R.id.tv_total_commission);
        query_total_volume = (TextView)tradeDetail.findViewById(R.id.tv_total_volume);

    }

    private void initSettlementList(View settlementDetail) {
        // The settlement request always sends this mode, as nothing else in the class changes it.
        currencyMode = "BASE";

        ListView settlementLv = (ListView) settlementDetail.findViewById(R.id.query_list);
        query_settlement_empty = new TextView(getActivity());
        query_settlement_empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        query_settlement_empty.setTextColor(getResources().getColor(R.color.text));
        ((ViewGroup)settlementLv.getParent()).addView(query_settlement_empty,1);
        query_settlement_empty.setGravity(Gravity.CENTER);
        query_settlement_empty.setText("请查询");
        settlementLv.setEmptyView(query_settlement_empty);

        settlements = new ArrayList<>();
        // Written with this. because the parameter of the same name shadows the field.
        this.settlementDetail = new ArrayList<>();
        settlementAdapter = new SettlementAdapter(getActivity(),R.layout.item_dialog_query_settlement_list,settlements);
        settlementLv.setAdapter(settlementAdapter);

        // Opens SettlementResultActivity for the clicked row, passing that row's SettlementData as
        // a Parcelable extra named data.
        settlementLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent openSettlementDetail = new Intent(getActivity(), SettlementResultActivity.class);
                openSettlementDetail.putExtra("data",(Parcelable) QueryDialogFragment.this.settlementDetail.get(i));
                startActivity(openSettlementDetail);
            }
        });

    }

    /**
     * Builds the capital page. Unlike the other pages its empty view is appended at the end of the
     * parent, and the totals container starts hidden until a query returns rows.
     */
    private void initCapitalList(View tradeChangeDetail) {
        ListView capitalList = (ListView)tradeChangeDetail.findViewById(R.id.query_expandablelist);
        query_capital_empty = new TextView(getActivity());
        query_capital_empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        query_capital_empty.setTextColor(getResources().getColor(R.color.text));
        ((ViewGroup)capitalList.getParent()).addView(query_capital_empty);
        query_capital_empty.setText(getResources().getString(R.string.query_hint));
        query_capital_empty.setGravity(Gravity.CENTER);
        capitalList.setEmptyView(query_capital_empty);

        capitalChanges = new ArrayList<>();
        capitalAdapter = new CapitalChangeAdapter(getActivity(),R.layout.item_dialog_query_capital_change_list,capitalChanges);
        capitalList.setAdapter(capitalAdapter);

        query_capital_total_container = (LinearLayout) tradeChangeDetail.findViewById(R.id.capital_total_container);
        query_capital_total_container.setVisibility(View.GONE);
        query_capital_total_in = (TextView)tradeChangeDetail.findViewById(R.id.tv_total_capital_in);
        query_capital_total_out = (TextView)tradeChangeDetail.findViewById(R.id.tv_total_capital_out);
        currency = (ImageView) tradeChangeDetail.findViewById(R.id.img_currency);

    }


    /**
     * Both fields start with today's date; each DatePickerListener writes the picked date back
     * into its own field.
     */
    private void initDatePickers(View searchHeader) {
        start_date = (TextView) searchHeader.findViewById(R.id.edit_text_start_date);
        end_date = (TextView) searchHeader.findViewById(R.id.edit_text_end_date);

        sdf = TradeTextFormat.slashDateFormat();

        start_date.setText(sdf.format(new Date()));
        end_date.setText(sdf.format(new Date()));

        start_date.setOnClickListener(new DatePickerListener(getActivity(), start_date));
        end_date.setOnClickListener(new DatePickerListener(getActivity(), end_date));
    }


    /**
     * Makes page i visible and hides the rest. For i = 2 only the settlement page shows; an index
     * outside 0 to 3 hides all four.
     */
    private void showPage(List<View> views, int i) {
        for (int j = 0; j < views.size(); j++) {
            if (j == i) {
                views.get(j).setVisibility(View.VISIBLE);
            } else {
                views.get(j).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads both date fields and checks the range, then clears the current page and starts the
     * request for that page in the background. Any parse or range failure shows a message and
     * sends no request.
     */
    private void search() {

        final String start = start_date.getText().toString();
        final String end =  end_date.getText().toString();

        // These dashed copies serve only the settlement request and its string check; the Date
        // values below are parsed from the original slash text.
        String startDate = start.replace("/","-");
        String endDate = end.replace("/","-");

        switch (type) {
            //每日结算
            case 2:
                // Plain string comparison, so dates are ordered by their characters. On failure it
                // breaks out before clearing the lists or sending anything.
                if (endDate.compareTo(startDate) < 0) {
                    instance.showMessage(getResources().getString(R.string.query_date_end_before_start));
                    break;
                }
                // Settlement rows are cleared before the fall-through, so the old rows are gone
                // even if parsing then fails.
                clearSettlementLists();
                // falls through to the shared date check and query
            default:
                // Shared by all types: parses both dates and, if the range is valid, starts the
                // query.
                Date startTime = null, endTime = null;
                Calendar cal = Calendar.getInstance();
                //校验查询起始日期
                try {
                    cal.setTime(sdf.parse(start));
                    // Sets the start to 00:00:00 of the chosen day so the whole first day is
                    // included.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    startTime = cal.getTime();
                } catch (ParseException e) {
                    instance.showError(getResources().getString(R.string.query_date_start), e);
                    // Breaking here leaves the switch with no query sent and the spinner still
                    // hidden.
                    break;
                }
                //校验查询结束日期
                try {
                    cal.setTime(sdf.parse(end));
                    // Sets the end to 23:59:59 of its day, so picking the same start and end day
                    // still covers that full day.
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    endTime = cal.getTime();
                } catch (ParseException e) {
                    instance.showError(getResources().getString(R.string.query_date_end), e);
                    break;
                }

                final Date finalStartTime1 = startTime;
                final Date finalEndTime = endTime;

                // This Date check is the only range check for trades, orders and capital changes,
                // which skip the string check above.
                if (finalStartTime1.after(finalEndTime)) {
                    instance.showMessage(getResources().getString(R.string.query_date_end_before_start));
                } else {
                    // Only trades and orders are cleared here; settlements were cleared earlier
                    // and the capital callback replaces its own list on success.
                    if (type == 0) {
                        trades.clear();
                        tradeAdapter.notifyDataSetChanged();
                    } else if (type == 1) {
                        orders.clear();
                        orderAdapter.notifyDataSetChanged();
                    }
                    // Shown now and hidden by the matching callback, by its error path, or by the
                    // catch below.
                    progressImg.setVisibility(View.VISIBLE);
                    // The request runs inside AppSettings.execute; the switch reads the type field
                    // when the runnable runs.
                    instance.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switch (type) {
                                    //交易记录
                                    case 0:
                                        // TradeQueryCallback collects the records and fills the
                                        // trade list and totals.
                                        SessionManager.getInstance().requestQuoteHistoryLatest(new TradeQueryCallback(), finalStartTime1, finalEndTime);
                                        break;
                                    //委托记录
                                    case 1:
                                        // OrderQueryCallback collects the orders and fills the
                                        // order list and counts.
                                        SessionManager.getInstance().requestQuoteByDate(new OrderQueryCallback(),finalStartTime1,finalEndTime);
                                        break;
                                    //每日结算
                                    case 2:
                                        // The settlement task gets the currency mode and the
                                        // dashed date strings, not the Date values used by the
                                        // other requests.
                                        SessionManager.getInstance().requestQuoteByCode(new SettlementQueryTask(new SettlementQueryTask.SettlementCallback() {
                                            @Override
                                            public void onLoaded(List<SettlementData> details, List<AccountSummary> accounts) {
                                                // Appends, relying on clearSettlementLists having
                                                // emptied both lists before the query; an empty
                                                // result changes the prompt text.
                                                settlementDetail.addAll(details);
                                                settlements.addAll(accounts);
                                                progressImg.setVisibility(View.GONE);
                                                if (settlements.size() == 0) {
                                                    query_settlement_empty.setText("查询结果为空");
                                                }
                                                settlementAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onError(String message) {
                                                progressImg.setVisibility(View.GONE);
                                                instance.showMessage(message);
                                            }
                                        }),currencyMode,startDate,endDate);
                                        break;
                                    //资金变动
                                    case 3:
                                        // CapitalChangeCallback replaces the capital list and
                                        // fills the inflow and outflow totals.
                                        SessionManager.getInstance().requestTradeHistoryLatest(new CapitalChangeCallback(), finalStartTime1, finalEndTime);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                // Catches exceptions thrown while sending a request of any type;
                                // it hides the spinner and shows the query_order error text in
                                // every case.
                                progressImg.setVisibility(View.GONE);
                                instance.showError(getResources().getString(R.string.query_order), e);
                            }
                        }
                    });
                }
                break;

        }

    }

    /**
     * Empties both settlement lists together so row positions and detail entries stay aligned,
     * then refreshes the list.
     */
    private void clearSettlementLists() {
        settlements.clear();
        settlementDetail.clear();
        settlementAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the market-price label for code 6; otherwise it formats getQuantity with the
     * precision format for the order's symbol.
     */
    private String formatOrderPrice(OrderRequest model) {
        String result = null;
        // 6 marks a market-price order
        if (model.getSeqNo() == 6) {
            result = "市价";
        } else {
            NumberFormat nf = TradeTextFormat.getPrecisionFormat(model.getSymbol2());
            result = nf.format(model.getQuantity());
        }
        return result;
    }


    /**
     * Collects trade records across response bodies, then shows them sorted along with converted
     * totals.
     */
    private class TradeQueryCallback extends AbstractConditionalCallback {

        /**
         * Filled by processBody and then copied into trades by processSpecial; each search makes a
         * new callback, so results from earlier searches never mix in.
         */
        private List<MarketQuote> results = new ArrayList<>();

        public TradeQueryCallback() {
            super(QueryDialogFragment.this.getResources().getString(R.string.query_trade));
        }

        @Override
        public void processSpecial(Response response) throws JSONException {
            // Replaces the prompt text, so an empty result now shows the result message instead of
            // the query hint.
            query_trade_empty.setText(getResources().getString(R.string.query_trade_result));
            progressImg.setVisibility(View.GONE);
            // Sorted with OrderComparator before it is copied into the shown list, so rows show in
            // that order.
            Collections.sort(results, new OrderComparator());
            trades.clear();
            trades.addAll(results);
            tradeAdapter.notifyDataSetChanged();

            double totalProfit = 0.0;
            double totalCommission = 0.0;
            int totalVolume = 0;
            // Profit sums getBidPrice times the exchange rate, and commission sums getLowPrice
            // times the rate. Two records with bid 10 and -4 at rate 7 give (10 - 4) x 7 = 42.
            for (MarketQuote model : results) {
                double ratio = ((double) tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(model.getExchange()));
                totalProfit += model.getBidPrice()*ratio;
                totalCommission += model.getLowPrice()*ratio;
                // Volume sums getTradingStatus without any rate applied.
                totalVolume += model.getTradingStatus();
            }
            query_total_profitloss.setText(TradeTextFormat.colorizeBySignText(totalProfit,TradeTextFormat.getPriceFormat().format(totalProfit)));
            query_total_commission.setText(TradeTextFormat.getPriceFormat().format(totalCommission));
            query_total_volume.setText(String.valueOf(totalVolume));

        }

        @Override
        public void processBody(Response response) throws JSONException {
            // The records sit at index 1 of the array at index 2 of the top-level JSON array in
            // the response content.
            JSONArray array = new JSONArray(response.getContent());
            JSONArray dataArray = (JSONArray) array.get(2);
            JSONArray trades = (JSONArray) dataArray.get(1);
            List<MarketQuote> tempList = ResponseParser.parseTradeRecords(trades);
            results.addAll(tempList);
        }

        @Override
        public void onError(String message, Exception exception) {
            instance.showError(message, exception);
            QueryDialogFragment.this.progressImg.setVisibility(View.GONE);
        }
    }

    /**
     * Collects orders across response bodies, then shows them sorted with traded and untraded
     * counts.
     */
    private class OrderQueryCallback extends AbstractConditionalCallback {

        private List<OrderRequest> results = new ArrayList<>();

        public OrderQueryCallback() {
            super(QueryDialogFragment.this.getResources().getString(R.string.query_order));
        }

        @Override
        public void processSpecial(Response response) throws JSONException {
            query_order_empty.setText(getResources().getString(R.string.query_order_result));
            progressImg.setVisibility(View.GONE);
            // Sorted with IdComparator before it replaces the shown orders.
            Collections.sort(results, new IdComparator());
            orders.clear();
            orders.addAll(results);
            orderAdapter.notifyDataSetChanged();

            // Counts orders, not volumes: statuses 5, 5 and 2 give 2 traded and 1 untraded.
            int totalTraded = 0;
            int totalUntraded = 0;
            for (OrderRequest model : results) {
                // status 5 counts as traded
                if (model.getOrderStatus() == 5) {
                    totalTraded++;
                } else {
                    totalUntraded++;
                }


            }
            query_total_traded.setText(String.valueOf(totalTraded));
            query_total_untraded.setText(String.valueOf(totalUntraded));
        }

        @Override
        public void processBody(Response response) throws JSONException {
            // Each body's content is parsed into orders and appended, so several bodies add up
            // into one result list.
            List<OrderRequest> tempList = ResponseParser.parseOrderList((response.getContent()));
            results.addAll(tempList);
        }

        @Override
        public void onError(String message, Exception exception) {
            instance.showError(message, exception);
            QueryDialogFragment.this.progressImg.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the capital change reply in one processData step: parse, sort, show, then total the
     * inflows and outflows.
     */
    private class CapitalChangeCallback extends AbstractProcessingCallback {

        public CapitalChangeCallback() {
            super(QueryDialogFragment.this.getResources().getString(R.string.query_capital_change_error));
        }

        @Override
        public void processData(Response response) throws JSONException {
            List<TradeRecord> results = ResponseParser.parseCapitalDeltas(response.getContent());
            query_capital_empty.setText(getResources().getString(R.string.query_capital_change_result));
            // Sorted with RankComparator before it replaces the shown list.
            Collections.sort(results,new RankComparator());
            capitalChanges.clear();
            capitalChanges.addAll(results);
            progressImg.setVisibility(View.GONE);
            capitalAdapter.notifyDataSetChanged();

            // getPrice is the signed amount: zero or more counts as inflow and less than zero as
            // outflow. Amounts 100, -40 and 25 give an inflow of 125 and an outflow of -40.
            double totalIn = 0.0;
            double totalOut = 0.0;
            for(TradeRecord detail : results) {
                if (detail.getPrice() >= 0) {
                    totalIn += detail.getPrice();
                } else {
                    totalOut += detail.getPrice();
                }

            }

            // Shown only when rows came back; the shown code never hides it again after this.
            if (results.size() > 0) {
                query_capital_total_container.setVisibility(View.VISIBLE);
            }

            // Both totals are shown as absolute values with an explicit sign, so an outflow of -40
            // shows as "-" followed by 40 in the price format.
            query_capital_total_in.setText(TradeTextFormat.colorizeBySignText(totalIn,"+" + TradeTextFormat.getPriceFormat().format(Math.abs(totalIn))));
            query_capital_total_out.setText(TradeTextFormat.colorizeBySignText(totalOut,"-" + TradeTextFormat.getPriceFormat().format(Math.abs(totalOut))));

            // Reads trade_gear again, this time from the ConnectionManager session rather than the
            // field set in onCreate.
            TradeGear tradeGear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");

            // Looks up the flag image for the base currency; a null anywhere in this chain is
            // caught and reported as a message instead of ending the callback.
            try {
                currency.setImageResource(instance.getRepeater().getFlagMap().get(tradeGear.getCurrencyInfo().getBaseCurrency()));
            } catch (NullPointerException e) {
                instance.showMessage("货币信息获取异常，请检查你的应用是否已经升级到最新版本！");
            }
        }


        @Override
        public void onError(String message, Exception exception) {
            instance.showError(message, exception);
            QueryDialogFragment.this.progressImg.setVisibility(View.GONE);
        }
    }

    /**
     * Binds each order row, reusing inflated rows through a ViewHolder kept in the view tag.
     */
    private class OrderAdapter extends ArrayAdapter<OrderRequest> {

        private int layoutId;
        private List<OrderRequest> items;
        private LayoutInflater inflater;

        public OrderAdapter(Context context, int textViewResourceId, List<OrderRequest> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.layoutId = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Widgets are looked up only when a row is first inflated; recycled rows take the
            // holder from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.instrument = (TextView) convertView.findViewById(R.id.query_order_instrument);
                viewHolder.direction = (TextView) convertView.findViewById(R.id.query_direction);
                viewHolder.volume = (TextView) convertView.findViewById(R.id.query_order_volume);
                viewHolder.status = (TextView) convertView.findViewById(R.id.query_order_status);
                viewHolder.price = (TextView) convertView.findViewById(R.id.query_order_price);
                viewHolder.time = (TextView) convertView.findViewById(R.id.query_order_time);
                viewHolder.traded = (TextView) convertView.findViewById(R.id.query_order_traded);
                viewHolder.capital = (TextView) convertView.findViewById(R.id.query_order_capital);
                convertView.setTag(viewHolder);
            }

            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            final OrderRequest model = items.get(position);

            // The instrument text is set only when the symbol is non-null.
            if (model.getSymbol2() != null) {
                viewHolder.instrument.setText((model.getSymbol2().toUpperCase(Locale.US)));
            }

            CharSequence info = null;
            // General exchange codes show the direction alone; other symbols add " / " and the
            // operation text for the order's side.
            if (InstrumentCache.isGeneralExchangeCode(model.getSymbol2())) {
                info = TradeTextFormat.colorizeBuyOrSell(model.getDirection(), "");
            } else {
                if (model.getSide() == 1) {
                    info = TradeTextFormat.colorizeBuyOrSell(model.getDirection(), " / " + TradeTextFormat.operationText(model.getSide()));
                } else {
                    // For any side other than 1, the low bit of the direction is flipped before
                    // coloring: 0 becomes 1 and 1 becomes 0.
                    info = TradeTextFormat.colorizeBuyOrSell(model.getDirection() ^ 1, " / " + TradeTextFormat.operationText(model.getSide()));
                }
            }

            viewHolder.direction.setText(info);

            viewHolder.volume.setText(String.valueOf(model.getTimeInForce()));
            viewHolder.status.setText(TradeTextFormat.orderStatusText(model.getOrderStatus()));
            viewHolder.price.setText(QueryDialogFragment.this.formatOrderPrice(model));
            // The create time is converted to milliseconds by TimeUtils and shown with the dotted
            // date-time format.
            viewHolder.time.setText(TradeTextFormat.dotDateTimeFormat().format(new Date(TimeUtils.toMillis(model.getCreateTime()))));
            viewHolder.traded.setText(String.valueOf(model.getHedgeFlag2()));
            // A NaN value shows as "0"; any other value uses the symbol's precision format.
            viewHolder.capital.setText(Double.isNaN(model.getPriceHigh()) ? "0" : TradeTextFormat.getPrecisionFormat(model.getSymbol2()).format(model.getPriceHigh()));
            return convertView;
        }


        class ViewHolder {
            public TextView instrument;
            public TextView direction;
            public TextView volume;
            public TextView price;
            public TextView status;
            public TextView time;
            public TextView traded;
            public TextView capital;
        }
    }

    /**
     * Binds each trade row, converting profit and commission with the session exchange rate for
     * the record's exchange.
     */
    private class TradeAdapter extends ArrayAdapter<MarketQuote> {

        private int layoutId;
        private List<MarketQuote> items;
        private LayoutInflater inflater;

        public TradeAdapter(Context context, int textViewResourceId, List<MarketQuote> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.layoutId = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.instrument = (TextView) convertView.findViewById(R.id.query_trade_instrument);
                viewHolder.closeProfit = (TextView) convertView.findViewById(R.id.query_trade_closeProfit);
                viewHolder.direction = (TextView) convertView.findViewById(R.id.query_trade_direction);
                viewHolder.commission = (TextView) convertView.findViewById(R.id.query_trade_commission);
                viewHolder.volume = (TextView) convertView.findViewById(R.id.query_trade_volume);
                viewHolder.price = (TextView) convertView.findViewById(R.id.query_trade_price);
                viewHolder.date = (TextView) convertView.findViewById(R.id.query_trade_date);
                viewHolder.time = (TextView) convertView.findViewById(R.id.query_trade_time);
                convertView.setTag(viewHolder);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            final MarketQuote model = items.get(position);
            // A null code clears the text a recycled row kept.
            if (model.getTradingDay() != null) {
                viewHolder.instrument.setText(model.getTradingDay().toUpperCase(Locale.US));
            } else {
                viewHolder.instrument.setText("");
            }

            // Rate looked up by the record's exchange, the same lookup the trade totals use.
            double ratio = (double)tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(model.getExchange());
            // The color follows the sign of the unconverted value, while the text shows the
            // converted amount: 200 at rate 0.5 shows 100.
            viewHolder.closeProfit.setText(TradeTextFormat.colorizeBySignText(model.getBidPrice(), TradeTextFormat.getPriceFormat().format(model.getBidPrice()*ratio)));

            CharSequence buySell = null;

            // Same suffix rule as the order rows, but the operation text here comes from getFlag
            // and the direction is never flipped.
            if (InstrumentCache.isGeneralExchangeCode(model.getTradingDay())) {
                buySell = TradeTextFormat.colorizeBuyOrSell(model.getAskVolume(),"");
            } else {
                buySell = TradeTextFormat.colorizeBuyOrSell(model.getAskVolume(),(" / " + TradeTextFormat.operationText(model.getFlag())));
            }
            viewHolder.direction.setText(buySell);
            viewHolder.commission.setText(TradeTextFormat.getPriceFormat().format(model.getLowPrice()*ratio));
            viewHolder.volume.setText(String.valueOf(model.getTradingStatus()));
            viewHolder.price.setText(TradeTextFormat.getPrecisionFormat(model.getTradingDay()).format(model.getSettlement()));
            // Date and time come from the same timestamp; the time column keeps the dotted
            // date-time text from index 11 on.
            viewHolder.date.setText(TradeTextFormat.compactDateFormat().format(new Date(TimeUtils.toMillis(model.getVolume()))));
            viewHolder.time.setText(TradeTextFormat.dotDateTimeFormat().format(new Date(TimeUtils.toMillis(model.getVolume()))).substring(11));

            return convertView;
        }

        class ViewHolder {
            public TextView date;
            public TextView time;
            public TextView commission;
            public TextView closeProfit;
            public TextView direction;
            public TextView price;
            public TextView volume;
            public TextView instrument;


        }
    }

    /**
     * Binds one settlement summary row: trade day, opening and closing balance, and a colored
     * result.
     */
    private class SettlementAdapter extends ArrayAdapter<AccountSummary> {

        private int layoutId;
        private List<AccountSummary> items;
        private LayoutInflater inflater;

        public SettlementAdapter(Context context, int textViewResourceId, List<AccountSummary> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.layoutId = textViewResourceId;
            // Uses LayoutInflater.from, while the other adapters ask the context for the inflater
            // service.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                holder = new ViewHolder();
                holder.tradeDay = (TextView) convertView.findViewById(R.id.settlement_trade_day);
                holder.openingCapital = (TextView) convertView.findViewById(R.id.settlement_opening_capital);
                holder.totalCapital = (TextView) convertView.findViewById(R.id.settlement_total_capital);
                holder.winByExit = (TextView) convertView.findViewById(R.id.settlement_win_by_exit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AccountSummary account = items.get(position);
            // The summary time is converted to milliseconds and shown as a date only.
            Date date = new Date(TimeUtils.toMillis(account.getTime()));
            String dateString = TradeTextFormat.dateFormat().format(date);
            holder.tradeDay.setText(dateString);
            // Both balances are shown as plain numbers with two decimals.
            holder.openingCapital.setText(TradeTextFormat.toPlainTwoDecimals(account.getPreBalance()));
            holder.totalCapital.setText(TradeTextFormat.toPlainTwoDecimals(account.getBalance()));
            // Result shown = close profit + position profit - commission. For example, 120 + 30 - 10 shows 140.
            holder.winByExit.setText(TradeTextFormat.colorizeSignedNumber(account.getCloseProfit() + account.getPositionProfit() - account.getCommission()));
            return convertView;
        }

        class ViewHolder {
            public TextView tradeDay;
            public TextView openingCapital;
            public TextView totalCapital;
            public TextView winByExit;

        }
    }

    /**
     * Binds one capital change row: date and time on two lines, flow direction, signed amount and
     * note.
     */
    private class CapitalChangeAdapter extends ArrayAdapter<TradeRecord> {

        private int layoutId;
        private List<TradeRecord> items;
        private LayoutInflater inflater;

        public CapitalChangeAdapter(Context context, int textViewResourceId, List<TradeRecord> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.layoutId = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.create_time);
                holder.delta = (TextView) convertView.findViewById(R.id.capital_delta);
                holder.direction = (TextView) convertView.findViewById(R.id.capital_direction);
                holder.comment = (TextView) convertView.findViewById(R.id.comment);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TradeRecord detail = items.get(position);

            NumberFormat priceFormat = TradeTextFormat.getPriceFormat();
            // One converted timestamp feeds both the dotted date and the time, which are joined
            // with a line break.
            Date millisTime = new Date(TimeUtils.toMillis(detail.getTime()));
            String dateString = TradeTextFormat.dotDateFormat().format(millisTime);
            String timeString = TradeTextFormat.timeFormat().format(millisTime);
            holder.time.setText(dateString + "\n" + timeString);
            double delta = detail.getPrice();
            holder.direction.setText(TradeTextFormat.colorizeInOutFlow(delta));
            // The sign is added by hand and the amount formatted as an absolute value, so -25.5
            // shows as "-" followed by 25.5 in the price format.
            String curr = delta >= 0 ? "+" : "-";
            holder.delta.setText(TradeTextFormat.colorizeBySignText(delta,curr + priceFormat.format(Math.abs(delta))));
            // The record's note text is shown as is.
            holder.comment.setText(detail.getNote());

            return convertView;
        }

        class ViewHolder {
            public TextView time;
            public TextView delta;
            public TextView direction;
            public TextView comment;

        }
    }
}
