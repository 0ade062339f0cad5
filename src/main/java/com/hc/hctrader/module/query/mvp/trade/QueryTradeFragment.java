/*
 * Shows the trades of the logged-in investor or of a given user id, with totals for close profit,
 * commission and volume, and can export the loaded rows as a spreadsheet to share. In current mode
 * it hides the date row and queries as soon as the view is built. In history mode the user picks
 * start and end dates, which default to the last seven days, and confirms with the search button
 * or onConfirm. Queries go through QueryTradePresenter, which calls back showLoading, then
 * showTrades or showMessage, then hideLoading. showTrades keeps one copy of the rows in records
 * for export, and the adapter holds a separate list for display.
 */
package com.hc.hctrader.module.query.mvp.trade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.base.BaseMvpFragment;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.Excel;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.module.query.ActionCallbacks;
import com.hc.hctrader.module.query.DatePickerListener;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.MarketQuote;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.OrderComparator;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 查询成交
 */
public class QueryTradeFragment extends BaseMvpFragment<QueryTradePresenter, QueryTradeModule> implements ActionCallbacks, QueryTradeContract.QueryTradeView {

    /**
     * 是否为历史查询
     */
    private boolean historyMode = false;

    /**
     * 显示标题
     */
    private boolean showSubtitle;

    /**
     * 登陆用户ID
     */
    private int userId;

    /**
     * Slash-style date format used both to write the start and end fields and to parse them back
     * in getStartDate and getEndDate. Text that does not match it makes those getters return null.
     */
    private SimpleDateFormat dateFormat;

    private TextView startDateView;

    private TextView endDateView;

    private TextView emptyView;

    /**
     * Copy of the rows last passed to showTrades. Only the spreadsheet export in onCancel reads
     * it; the adapter displays its own list.
     */
    private List<MarketQuote> records;

    private QueryTradeAdapter adapter;

    private TextView totalProfitLossView;

    private TextView totalCommissionView;

    private TextView totalVolumeView;

    private MaterialProgressImageView progressView;

    private LinearLayout totalContainer;

    /**
     * Query key 1 selects history mode in onCreate, and any other value gives current mode. No
     * user id is stored, so onCreate reads 0 for it.
     */
    public static QueryTradeFragment newInstance(int queryKey) {
        QueryTradeFragment fragment = new QueryTradeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.hc.hctrader.module.query.key", queryKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as newInstance, but it also stores the user id whose trades are queried. onCreate may
     * still replace that id with the session's investor id.
     */
    public static QueryTradeFragment newInstanceForUser(int queryKey,int userId) {
        QueryTradeFragment fragment = new QueryTradeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.hc.hctrader.module.query.key", queryKey);
        bundle.putInt("query_user_id", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys read as 0 or false. A bundle without the query key gives current mode,
            // and neither factory sets show_subtitle, so with them the subtitle stays hidden.
            historyMode = bundle.getInt("com.hc.hctrader.module.query.key") == 1 ? true : false;
            showSubtitle = bundle.getBoolean("show_subtitle");
            userId = bundle.getInt("query_user_id");
        }
        // When BaseTradeGear.isLoginUser returns true for the id, the id is replaced by the
        // session's investor id, and every later query uses that value.
        if (BaseTradeGear.isLoginUser(userId)) {
            userId = app.checkSession(getContext()).getInvestorId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_query_trade_result, container, false);

        bindHeaderViews(view);
        bindListViews(view);

        // This relies on bindHeaderViews having already filled the date fields and dateFormat. The
        // query runs with both fields holding today's date.
        if (!historyMode) {
            LinearLayout queryDate = (LinearLayout) view.findViewById(R.id.query_date);
            queryDate.setVisibility(View.GONE);
            // The user id goes into the presenter's appendSize parameter and is forwarded
            // unchanged to the model.
            presenter.queryTrades(this.getStartDate(), this.getEndDate(), userId);
        }

        if (this.showSubtitle) {
            TextView subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setBackgroundResource(R.color.dialog_title);
            subtitleView.setTextColor(this.getResources().getColor(R.color.title_text_color));
        }
        return view;
    }

    /**
     * Sets up the header for the current user id, fills the date fields, attaches the date pickers
     * and hides the progress view. It must run before any query, because getStartDate and
     * getEndDate read the fields and the format assigned here.
     */
    private void bindHeaderViews(View view) {
        LinearLayout descriptionLayout = (LinearLayout) view.findViewById(R.id.layout_description);
        LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.layout_query_date);
        RelativeLayout searchLayout = (RelativeLayout) view.findViewById(R.id.layout_search);

        // For ids that isLoginUser rejects, the description is replaced by a search button and the
        // date row is set to 70 pixels tall. For the login user the search button is hidden
        // instead.
        if (!BaseTradeGear.isLoginUser(userId)) {
            descriptionLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = dateLayout.getLayoutParams();
            layoutParams.height = 70;
            dateLayout.setLayoutParams(layoutParams);
        } else {
            searchLayout.setVisibility(View.GONE);
        }
        // The search button runs the same query as the onConfirm callback.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirm();
            }
        });
        startDateView = (TextView) view.findViewById(R.id.edit_text_start_date);
        endDateView = (TextView) view.findViewById(R.id.edit_text_end_date);

        dateFormat = TradeTextFormat.slashDateFormat();

        if (historyMode) {
            // Seven days back is 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still fits in an
            // int, so history mode starts a week before today.
            startDateView.setText(dateFormat.format(new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000)));
        } else {
            startDateView.setText(dateFormat.format(new Date()));
        }
        endDateView.setText(dateFormat.format(new Date()));

        startDateView.setOnClickListener(new DatePickerListener(getActivity(), startDateView));
        endDateView.setOnClickListener(new DatePickerListener(getActivity(), endDateView));

        //设置访问时的等待框
        progressView = (MaterialProgressImageView) view.findViewById(R.id.img_progress);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Builds the list with an empty-state text and an adapter over a fresh empty list. The totals
     * bar stays hidden until showTrades receives rows.
     */
    private void bindListViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.query_list);

        emptyView = new TextView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(params);
        emptyView.setTextColor(getResources().getColor(R.color.text));

        ViewGroup viewGroup = (ViewGroup) listView.getParent();
        // The empty-state text is added to the list's parent because ListView only toggles the
        // empty view's visibility and does not place it in the layout.
        viewGroup.addView(emptyView);

        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(getResources().getString(R.string.query_trade_result));
        listView.setEmptyView(emptyView);

        records = new ArrayList<>();
        // The adapter gets a new list rather than records, so the displayed rows and the exported
        // rows are two lists that showTrades fills together.
        adapter = new QueryTradeAdapter(getActivity(), R.layout.item_query_trade_list, new ArrayList<>());
        listView.setAdapter(adapter);

        totalProfitLossView = (TextView) view.findViewById(R.id.tv_total_profitloss);
        totalCommissionView = (TextView) view.findViewById(R.id.tv_total_commission);
        totalVolumeView = (TextView) view.findViewById(R.id.tv_total_volume);

        totalContainer = (LinearLayout) view.findViewById(R.id.trade_total_container);
        totalContainer.setVisibility(View.GONE);
    }

    @Override
    public void onConfirm() {
        this.presenter.queryTrades(getStartDate(), getEndDate(), userId);
    }

    @Override
    public void onCancel() {
        // The rows are copied before the task goes to app.execute. A showTrades call that clears
        // and refills records in the meantime therefore does not change what is exported.
        final List<MarketQuote> snapshot = records == null ? null : new ArrayList<MarketQuote>(records);
        app.execute(new Runnable() {
            @Override
            public void run() {
                // When nothing has been loaded, the user gets a message instead of an empty file.
                if (snapshot == null || snapshot.size() == 0) {
                    app.showMessage(getString(R.string.no_trade_history));
                } else {
                    Excel excel = new Excel();
                    Excel.Sheet sheet = excel.newSheet();
                    // The header has eight columns, and each data row below adds eight cells in
                    // the same order.
                    sheet.setTitle(getString(R.string.trade_history))
                            .newRow()
                            .add(getString(R.string.instrument))
                            .add(getString(R.string.offset_gain_loss))
                            .add(getString(R.string.commision))
                            .add(getString(R.string.direction))
                            .add(getString(R.string.mode))
                            .add(getString(R.string.traded_vol))
                            .add(getString(R.string.trade_price))
                            .add(getString(R.string.trade_time));
                    for (MarketQuote quote : snapshot) {
                        StringBuilder contractNo = new StringBuilder();
                        // The mode cell holds the operation text only for instruments that are not
                        // general exchange codes and stays empty otherwise, the same split
                        // formatProfitLoss uses.
                        if (!InstrumentCache.isGeneralExchangeCode(quote.getTradingDay())) {
                            contractNo.append(TradeTextFormat.operationText(quote.getFlag()));
                        }
                        // getTradingDay fills the instrument cell and getTradingStatus the volume
                        // cell, as in the list rows. The last cell joins formatTime, which yields
                        // the compact date, and formatDate, which yields the time.
                        sheet.newRow()
                                .add(quote.getTradingDay())
                                .add(formatCloseProfit(quote).toString())
                                .add(formatTurnover(quote))
                                .add(TradeTextFormat.colorizeBuyOrSell(quote.getAskVolume(), "").toString())
                                .add(contractNo.toString())
                                .add(quote.getTradingStatus())
                                .add(formatPrice(quote))
                                .add(formatTime(quote) + " " + formatDate(quote))
                        ;
                    }
                    // A null file ends the export with the export_failed message.
                    File excelFile = FileUtils.exportExcel(excel, "trade.xls");
                    if (excelFile == null) {
                        app.showMessage(getString(R.string.export_failed));
                        return;
                    }
                    // The file is offered to other apps through a chooser as a spreadsheet
                    // attachment.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(excelFile));
                    intent.setType("application/vnd.ms-excel");
                    startActivity(Intent.createChooser(intent, getString(R.string.share_trade_history)));
                }
            }
        });
    }

    @Override
    public boolean isHistoryMode() {
        return historyMode;
    }

    @Override
    public void showTrades(List<MarketQuote> records2, double totalprofitLoss, double totalCommissionVal, int totalVolume) {
        // The incoming list is sorted in place with OrderComparator and then copied into records
        // and into the adapter, so the export and the display share the same order.
        Collections.sort(records2, new OrderComparator());
        records.clear();
        records.addAll(records2);
        adapter.clear();
        adapter.addAll(records2);
        adapter.notifyDataSetChanged();

        // The totals bar appears only when at least one row arrived. The three totals are written
        // in both cases.
        if (records2.size() != 0) {
            totalContainer.setVisibility(View.VISIBLE);
        } else {
            totalContainer.setVisibility(View.GONE);
        }
        // totalprofitLoss receives the model's sum of getBidPrice times rate and is coloured by
        // its sign; totalCommissionVal receives the sum of getLowPrice times rate.
        this.totalProfitLossView.setText(TradeTextFormat.colorizeBySignText(totalprofitLoss, TradeTextFormat.getPriceFormat().format(totalprofitLoss)));
        this.totalCommissionView.setText(TradeTextFormat.getPriceFormat().format(totalCommissionVal));
        this.totalVolumeView.setText(String.valueOf(totalVolume));
    }

    /**
     * Returns null when the start text does not parse, which makes the presenter show its date
     * error instead of querying.
     */
    private Date getStartDate() {
        try {
            return dateFormat.parse(startDateView.getText().toString());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Moves the parsed end day's time to 23:59:59 so the trades of that whole day fall inside the
     * range. When both fields hold the same day, end therefore still falls after start and passes
     * the presenter's check.
     */
    private Date getEndDate() {
        try {
            Date date = dateFormat.parse(endDateView.getText().toString());
            date.setHours(23);
            date.setMinutes(59);
            date.setSeconds(59);
            return date;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The presenter calls this before the query starts and calls hideLoading after both the
     * success and the error callbacks.
     */
    @Override
    public void showLoading() {
        this.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String msg) {
        app.showMessage(msg);
    }

    @Override
    public void hideLoading() {
        this.progressView.setVisibility(View.GONE);
    }

    /**
     * Binds each trade to a list row through a ViewHolder. Its records field is the list handed to
     * the constructor, which ArrayAdapter also uses as its backing list, so clear and addAll in
     * showTrades change what getView reads.
     */
    public class QueryTradeAdapter extends ArrayAdapter<MarketQuote> {
        public QueryTradeAdapter(Context context, int itemLayoutRes, List<MarketQuote> datas) {
            super(context, itemLayoutRes, datas);
            // This assigns the adapter's own records field, which hides the fragment's records
            // inside this class.
            records = datas;
            itemLayoutResource = itemLayoutRes;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private int itemLayoutResource;
        private LayoutInflater inflater;

        private List<MarketQuote> records;

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // A recycled row already carries its ViewHolder in its tag. Only new rows are inflated
            // and have their text views looked up, once each.
            if (view == null) {
                view = inflater.inflate(itemLayoutResource, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.instrumentView = (TextView) view.findViewById(R.id.query_trade_instrument);
                holder.closeProfitView= (TextView) view.findViewById(R.id.query_trade_closeProfit);
                holder.directionView = (TextView) view.findViewById(R.id.query_trade_direction);
                holder.commissionView = (TextView) view.findViewById(R.id.query_trade_commission);
                holder.volumeView = (TextView) view.findViewById(R.id.query_trade_volume);
                holder.priceView = (TextView) view.findViewById(R.id.query_trade_price);
                holder.dateView = (TextView) view.findViewById(R.id.query_trade_date);
                holder.timeView = (TextView) view.findViewById(R.id.query_trade_time);
                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();

            MarketQuote record = records.get(index);
            // The instrument code is upper-cased with Locale.US so the result does not depend on
            // the device language. A null code skips this step.
            if (record.getTradingDay() != null) {
                holder.instrumentView.setText(record.getTradingDay().toUpperCase(Locale.US));
            }

            record.getInstrumentId();

            holder.closeProfitView.setText(formatCloseProfit(record));
            // The direction column shows formatProfitLoss, which builds the buy or sell text.
            // dateView gets formatTime, the compact date, and timeView gets formatDate, the time.
            holder.directionView.setText(formatProfitLoss(record));
            holder.commissionView.setText(formatTurnover(record));
            holder.volumeView.setText(String.valueOf(record.getTradingStatus()));
            holder.priceView.setText(formatPrice(record));
            holder.dateView.setText(formatTime(record));
            holder.timeView.setText(formatDate(record));

            return view;
        }

        class ViewHolder {
            public TextView instrumentView;

            public TextView closeProfitView;

            public TextView directionView;

            public TextView commissionView;

            public TextView volumeView;

            public TextView priceView;

            public TextView dateView;

            public TextView timeView;
        }
    }

    /**
     * Converts the trade timestamp held in getVolume to milliseconds with TimeUtils and formats it
     * with the time pattern.
     */
    private String formatDate(MarketQuote record) {
        return TradeTextFormat.timeFormat().format(new Date(TimeUtils.toMillis(record.getVolume())));
    }

    /**
     * Uses the same timestamp as formatDate but formats it with the compact date pattern.
     */
    private String formatTime(MarketQuote record) {
        return TradeTextFormat.compactDateFormat().format(new Date(TimeUtils.toMillis(record.getVolume())));
    }

    /**
     * The number of decimal places depends on the instrument code and is applied to the trade
     * price from getSettlement.
     */
    private String formatPrice(MarketQuote record) {
        return TradeTextFormat.getPrecisionFormat(record.getTradingDay()).format(record.getSettlement());
    }

    /**
     * Commission (getLowPrice) in the base currency, e.g. 2.5 at rate 4 = 10.0. It is shown in the
     * commission column.
     */
    private String formatTurnover(MarketQuote record) {
        double v = record.getLowPrice() * exchangeRate(record);
        return TradeTextFormat.getPriceFormat().format(v);
    }

    /**
     * 格式化方向
     */
    private CharSequence formatProfitLoss(MarketQuote quote) {
        // General exchange codes show only buy or sell. Other codes append " / " and the operation
        // text of getFlag.
        if (InstrumentCache.isGeneralExchangeCode(quote.getTradingDay())) {
            return TradeTextFormat.colorizeBuyOrSell(quote.getAskVolume(), "");
        } else {
            return TradeTextFormat.colorizeBuyOrSell(quote.getAskVolume(), " / " + TradeTextFormat.operationText(quote.getFlag()));
        }
    }

    /**
     * 格式化平仓盈亏
     */
    private CharSequence formatCloseProfit(MarketQuote quote) {
        // The colour follows the sign of getBidPrice alone, while the shown amount is getBidPrice
        // in the base currency, e.g. -1.5 at rate 2 shows -3.
        return TradeTextFormat.colorizeBySignText(quote.getBidPrice(), TradeTextFormat.getPriceFormat().format(quote.getBidPrice() * exchangeRate(quote)));
    }

    /**
     * Rate of the record's currency to the base currency, as QueryTradeModule sums them.
     */
    private double exchangeRate(MarketQuote record) {
        // The rate is read from the session's trade gear on every call. The map value is unboxed,
        // so every record's exchange needs an entry in the currency map.
        TradeGear gear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        return gear.getCurrencyInfo().getCurrencyExchangeRateMap().get(record.getExchange());
    }

}
