/*
 * Lists a user's orders over a date range, with traded and untraded totals, and can export the
 * list as a spreadsheet to share. Fragment arguments choose the user and whether a date-range row
 * is shown. Without that row, the fragment queries today as soon as its view is built. With it,
 * onConfirm or the search row queries the picked dates through the presenter. The presenter
 * answers with showLoading, showOrders and hideLoading. showOrders refills the orders list, which
 * the adapter draws and onCancel exports.
 */
package com.hc.hctrader.module.query.mvp.order;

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
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.module.query.ActionCallbacks;
import com.hc.hctrader.module.query.DatePickerListener;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.OrderRequest;
import com.lk.base.quote.util.IdComparator;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 委托查询fragment
 *
 */
public class QueryOrderFragment extends BaseMvpFragment<QueryOrderPresenter, QueryOrderModule> implements ActionCallbacks, QueryOrderContract.QueryOrderView {

    /**
     * Slash date format used both to write the date fields and to parse them back, so the two stay
     * in step.
     */
    private SimpleDateFormat dateFormat;

    private TextView startDateView;

    private TextView endDateView;

    private TextView emptyView;

    /**
     * Stays 0 when the arguments hold no user id; onCreate may replace it with the session's
     * investor id.
     */
    private int userId;

    private MaterialProgressImageView progressView;

    private OrderAdapter adapter;

    private LinearLayout totalContainer;
    private TextView totalUntradedView;
    private TextView totalTradedView;

    /**
     * List the adapter was built over; showOrders refills it and onCancel copies it for export.
     */
    private List<OrderRequest> orders;

    private File shareFile;

    /**
     * True only when the query-type argument is 1; it enables the date-range row and a start date
     * a week back.
     */
    private boolean weekRange = false;
    //是否显示副标题
    private boolean showSubtitle;

    /**
     * Puts no user id, so userId reads as 0 in onCreate.
     */
    public static QueryOrderFragment newInstance(int queryType) {
        QueryOrderFragment fragment = new QueryOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.hc.hctrader.module.query.key", queryType);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static QueryOrderFragment newInstanceForUser(int queryType, int userId) {
        QueryOrderFragment fragment = new QueryOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.hc.hctrader.module.query.key", queryType);
        bundle.putInt("query_user_id", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getInt and getBoolean return 0 and false for absent keys, so missing arguments give
            // today-only mode with no subtitle.
            weekRange = arguments.getInt("com.hc.hctrader.module.query.key") == 1;
            showSubtitle = arguments.getBoolean("show_subtitle");
            userId = arguments.getInt("query_user_id");
        }
        // When BaseTradeGear.isLoginUser accepts the id, the query runs for the signed-in
        // session's investor id instead.
        if(BaseTradeGear.isLoginUser(userId)){
            userId = app.checkSession(getContext()).getInvestorId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_query_order_result, container, false);
        initViews(view);
        initList(view);
        // Today-only mode hides the date row and queries at once; both fields hold today, and
        // getEndDate stretches the end to 23:59:59.
        if (!weekRange) {
            ((LinearLayout) view.findViewById(R.id.query_date)).setVisibility(View.GONE);
            presenter.query3(getStartDate(), getEndDate(), userId);
        }
        if(showSubtitle){
            TextView tvSubtitle = (TextView) view.findViewById(R.id.tv_subtitle);
            tvSubtitle.setVisibility(View.VISIBLE);
            tvSubtitle.setBackgroundResource(R.color.dialog_title);
            tvSubtitle.setTextColor(getResources().getColor(R.color.title_text_color));
        }
        return view;
    }

    private void initViews(View view) {
        LinearLayout layoutDescription = (LinearLayout) view.findViewById(R.id.layout_description);
        LinearLayout layoutQueryDate = (LinearLayout) view.findViewById(R.id.layout_query_date);
        RelativeLayout layoutSearch = (RelativeLayout) view.findViewById(R.id.layout_search);
        // Users other than the signed-in one get a search button in place of the description, and
        // a date row fixed at 70 pixels high.
        if(!BaseTradeGear.isLoginUser(userId)){
            layoutDescription.setVisibility(View.GONE);
            layoutSearch.setVisibility(View.VISIBLE);
            //设置查询日期选择布局高度
            ViewGroup.LayoutParams lp = layoutQueryDate.getLayoutParams();
            lp.height = 70;
            layoutQueryDate.setLayoutParams(lp);
        }else {
            layoutSearch.setVisibility(View.GONE);
        }
        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        startDateView = (TextView) view.findViewById(R.id.edit_text_start_date);
        endDateView = (TextView) view.findViewById(R.id.edit_text_end_date);
        // Must be set before the fields are filled, since getStartDate and getEndDate parse their
        // text with this same format.
        dateFormat = TradeTextFormat.slashDateFormat();
        if (weekRange) {
            // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, which still fits in an int, so the week
            // offset does not overflow.
            startDateView.setText(dateFormat.format(new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000)));
        } else {
            startDateView.setText(dateFormat.format(new Date()));
        }
        endDateView.setText(dateFormat.format(new Date()));
        // Each picker writes the chosen date into its own field; nothing is queried until
        // onConfirm.
        startDateView.setOnClickListener(new DatePickerListener(getActivity(), startDateView));
        endDateView.setOnClickListener(new DatePickerListener(getActivity(), endDateView));
        progressView = (MaterialProgressImageView) view.findViewById(R.id.img_progress);
        // Stays hidden until the presenter calls showLoading.
        progressView.setVisibility(View.GONE);

    }

    private void initList(View view) {
        ListView listView = (ListView) view.findViewById(R.id.query_list);
        emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(getResources().getColor(R.color.text));
        ((ViewGroup) listView.getParent()).addView(emptyView);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        // Before any query the empty view prompts the user; showOrders later swaps in the result
        // text.
        emptyView.setText("请查询");
        listView.setEmptyView(emptyView);

        orders = new ArrayList<>();
        // The adapter shares the orders list, so getView reads exactly what showOrders put there.
        adapter = new OrderAdapter(getActivity(), R.layout.item_query_order_list, orders);
        listView.setAdapter(adapter);
        totalTradedView = (TextView) view.findViewById(R.id.tv_total_traded_volume);
        totalUntradedView = (TextView) view.findViewById(R.id.tv_total_untraded_volume);
        totalContainer = (LinearLayout) view.findViewById(R.id.order_total_container);
        // Totals stay hidden until a non-empty result arrives.
        totalContainer.setVisibility(View.GONE);
    }

    /**
     * Returns null when the text does not parse; query3 then rejects the range instead of
     * querying.
     */
    private Date getStartDate() {
        Date date = null;
        try {
            date = dateFormat.parse(startDateView.getText().toString());
        } catch (ParseException e) {
        }
        return date;
    }

    private Date getEndDate() {
        Date date = null;
        try {
            date = dateFormat.parse(endDateView.getText().toString());
            // Moves the end to 23:59:59 of the chosen day, so orders placed later that day fall
            // inside the range; a start and end on the same day then covers the whole day.
            date.setHours(23);
            date.setMinutes(59);
            date.setSeconds(59);
        } catch (ParseException e) {
        }
        return date;
    }

    @Override
    public void showOrders(List<OrderRequest> result, int totalTradedVolume, int totalUntradedVolume) {
        // Sorts the caller's list in place before copying it.
        Collections.sort(result, new IdComparator());
        orders.clear();
        orders.addAll(result);
        // From now on an empty list shows the result text, not the initial prompt.
        emptyView.setText(getResources().getString(R.string.query_order_result));
        adapter.clear();
        adapter.addAll(result);
        adapter.notifyDataSetChanged();
        // An empty result leaves the totals container as it already was.
        if(result.size() != 0){
            totalContainer.setVisibility(View.VISIBLE);
        }
        totalTradedView.setText(String.valueOf(totalTradedVolume));
        totalUntradedView.setText(String.valueOf(totalUntradedVolume));
    }

    @Override
    public void onConfirm() {
        // Re-reads both fields at confirm time; the presenter validates them before any request.
        presenter.query3(getStartDate(), getEndDate(), userId);
    }

    @Override
    public void onCancel() {
        // 分享
        final List<OrderRequest> snapshot = orders == null ? null : new ArrayList<>(orders);
        app.execute(new Runnable() {
            @Override
            public void run() {
                if (snapshot != null && snapshot.size() != 0) {

                    Excel excel = new Excel();
                    Excel.Sheet sheet = excel.newSheet();
                    // Header cells are added in the same order as the cells of each data row
                    // below, so every column lines up.
                    sheet.setTitle(getString(R.string.order_history)).newRow()
                            .add(getString(R.string.instrument))
                            .add(getString(R.string.trade_avg_price))
                            .add(getString(R.string.entry_time))
                            .add(getString(R.string.direction))
                            .add(getString(R.string.order_vol))
                            .add(getString(R.string.traded_vol))
                            .add(getString(R.string.order_price))
                            .add(getString(R.string.status));
                    for (OrderRequest order : snapshot) {
                        sheet.newRow().add(order.getAccountId())
                                .add(formatAvgPrice(order))
                                .add(formatEntryTime(order))
                                .add(formatDirection(order).toString())
                                .add(order.getTimeInForce())
                                .add(order.getHedgeFlag2())
                                .add(formatOrderPrice(order))
                                .add(formatStatus(order).toString());
                    }

                    shareFile = FileUtils.exportExcel(excel, "order.xls");
                    // A null file from the export ends the task with a failure message, and
                    // nothing is shared.
                    if (shareFile == null) {
                        app.showMessage(getString(R.string.export_failed));
                        return;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Shares the exported file through a chooser as an Excel attachment, given as
                    // a file Uri.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
                    shareIntent.setType("application/vnd.ms-excel");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_order_history)));
                } else {
                    app.showMessage(getString(R.string.no_order_history));
                }
            }
        });
    }


    private String formatEntryTime(OrderRequest order) {
        DateFormat dateFormat = TradeTextFormat.dotDateTimeFormat();
        return dateFormat.format(new Date(TimeUtils.toMillis(order.getCreateTime())));
    }

    private String formatOrderPrice(OrderRequest order) {
        // An order whose seqNo is 6 shows the fixed text 市价; any other order shows getQuantity,
        // formatted with the precision tied to getAccountId.
        return order.getSeqNo() == 6 ? "市价"
                : TradeTextFormat.getPrecisionFormat(order.getAccountId()).format(order.getQuantity());
    }

    private CharSequence formatStatus(OrderRequest order) {
        return TradeTextFormat.orderStatusText(order.getOrderStatus());
    }

    private CharSequence formatDirection(OrderRequest order) {
        // When getAccountId counts as a general exchange code, only the coloured direction is
        // shown. Otherwise the operation text is appended after " / ". When side is not 1, the
        // direction is XORed with 1 before colouring, so 0 becomes 1 and 1 becomes 0.
        return InstrumentCache.isGeneralExchangeCode(order.getAccountId())
                ? TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "")
                : order.getSide() == 1
                ? TradeTextFormat.colorizeBuyOrSell(order.getDirection(), " / " + TradeTextFormat.operationText(order.getSide()))
                : TradeTextFormat.colorizeBuyOrSell(order.getDirection() ^ 1, " / " + TradeTextFormat.operationText(order.getSide()));
    }

    private String formatAvgPrice(OrderRequest order) {
        // A NaN average price is shown as "0" rather than formatted.
        return Double.isNaN(order.getPriceHigh()) ? "0"
                : TradeTextFormat.getPrecisionFormat(order.getAccountId()).format(order.getPriceHigh());
    }

    @Override
    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String mssage) {
        app.showMessage(mssage);
    }

    @Override
    public void hideLoading() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Row adapter that fills each list row from an order, using the same format helpers as the
     * spreadsheet export.
     */
    private class OrderAdapter extends ArrayAdapter<OrderRequest> {
        private List<OrderRequest> orders;
        private LayoutInflater inflater;
        private int layoutId;

        public OrderAdapter(Context context, int
                resource, List<OrderRequest> objects) {
            super(context, resource, objects);
            this.orders = objects;
            this.layoutId = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its views are looked up once, then kept in a ViewHolder
            // tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.instrumentView = (TextView) convertView.findViewById(R.id.query_order_instrument);
                holder.directionView = (TextView) convertView.findViewById(R.id.query_direction);
                holder.volumeView = (TextView) convertView.findViewById(R.id.query_order_volume);
                holder.statusView = (TextView) convertView.findViewById(R.id.query_order_status);
                holder.priceView = (TextView) convertView.findViewById(R.id.query_order_price);
                holder.timeView = (TextView) convertView.findViewById(R.id.query_order_time);
                holder.tradedView = (TextView) convertView.findViewById(R.id.query_order_traded);
                holder.capitalView = (TextView) convertView.findViewById(R.id.query_order_capital);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            OrderRequest order = orders.get(position);
            if (order.getAccountId() != null) {
                // Locale.US keeps the upper-casing the same on every device language.
                holder.instrumentView.setText(order.getAccountId().toUpperCase(Locale.US));
            }
            holder.directionView.setText(formatDirection(order));
            holder.volumeView.setText(String.valueOf(order.getTimeInForce()));
            holder.statusView.setText(formatStatus(order));
            holder.priceView.setText(formatOrderPrice(order));
            holder.timeView.setText(formatEntryTime(order));
            holder.tradedView.setText(String.valueOf(order.getHedgeFlag2()));
            holder.capitalView.setText(formatAvgPrice(order));   // 成交均价
            return convertView;
        }

        class ViewHolder {
            public TextView instrumentView;
            public TextView directionView;
            public TextView volumeView;
            public TextView priceView;
            public TextView statusView;
            public TextView timeView;
            public TextView tradedView;
            public TextView capitalView;
        }
    }

}
