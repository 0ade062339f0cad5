/*
 * Shows a dialog of trade records for a chosen date range, with totals for profit or loss,
 * commission and volume. The start and end fields default to today, and a date-picker listener is
 * attached to each. queryRecords runs once from initViews and again on each search click. It
 * parses both dates, widens them to whole days, rejects a reversed range, shows a progress spinner
 * and posts the history request through settings.execute. TradeRecordEntertainmentCallback
 * refills, sorts and totals the shared records list, and it hides the spinner on success and on
 * error. Each row shows the cached instrument name and a direction derived from the record.
 */
package com.hc.hctrader.module.market;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.module.query.DatePickerListener;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.a.a.market.MarketQuote;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.OrderComparator;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 历史成交弹出对话框，可按日期区间查询
 */

public class TradeRecordEntertainmentDialogFragment extends DialogFragment implements View.OnClickListener {
    private AppSettings settings;
    private TradeGear tradeGear;
    private TradeRecordEntertainmentAdapter adapter;
    private List<MarketQuote> records;
    private TextView emptyView;
    private ListView queryList;
    private TextView totalCommission;
    private TextView totalProfitLoss;
    private TextView totalVolume;
    // 开始日期和结束日期
    private TextView startDateView;
    /**
     * Together with the start field, holds text in dateFormat's pattern, which queryRecords parses
     * back into dates.
     */
    private TextView endDateView;
    // 日期格式
    private SimpleDateFormat dateFormat;
    /**
     * Visible only while a history request is outstanding.
     */
    private MaterialProgressImageView progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance();
        tradeGear = (TradeGear) settings.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_dialog_trade_record_entertainment, null);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The cast applies to the product: scale 2.75 on a 1920 px display gives 1920 - 550 =
        // 1370 px.
        getDialog().getWindow().setLayout(dm.widthPixels, dm.heightPixels - (int) (settings.getScale() * 200));
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // Only the search layout registers this fragment as its listener; any other id is ignored.
        switch (v.getId()) {
            case R.id.search:
                queryRecords();
                break;

            default:
                break;
        }
    }

    private void initViews(View view) {
        progressView = (MaterialProgressImageView) view.findViewById(R.id.img_progress);
        // Stays hidden until queryRecords starts a request.
        progressView.setVisibility(View.GONE);

        emptyView = (TextView) view.findViewById(R.id.trade_record_null);
        queryList = (ListView) view.findViewById(R.id.query_list);
        ViewGroup.LayoutParams queryListParams = queryList.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // This takes 270 units off instead of 200, e.g. 1920 - 742 = 1178 px at scale 2.75.
        // The empty label reuses these params to occupy the same area.
        queryListParams.height = dm.heightPixels - (int) (settings.getScale() * 270);
        queryList.setLayoutParams(queryListParams);
        emptyView.setLayoutParams(queryListParams);
        records = new ArrayList<>();
        adapter = new TradeRecordEntertainmentAdapter(getActivity(), R.layout.item_marketchart_query_trade_list, records);
        queryList.setAdapter(adapter);
        totalProfitLoss = (TextView) view.findViewById(R.id.tv_total_profitloss);
        totalCommission = (TextView) view.findViewById(R.id.tv_total_commission);
        totalVolume = (TextView) view.findViewById(R.id.tv_total_volume);

        // 开始日期与结束日期
        startDateView = (TextView) view.findViewById(R.id.edit_text_start_date);
        endDateView = (TextView) view.findViewById(R.id.edit_text_end_date);
        //设置日期格式
        dateFormat = TradeTextFormat.slashDateFormat();
        // Both fields start at today's date in the same format that queryRecords parses, so the
        // first query covers today only.
        startDateView.setText(dateFormat.format(new Date()));
        endDateView.setText(dateFormat.format(new Date()));

        // 开始日期与结束日期
        startDateView.setOnClickListener(new DatePickerListener(getActivity(), startDateView));
        // Each field gets its own listener bound to that field.
        endDateView.setOnClickListener(new DatePickerListener(getActivity(), endDateView));

        // 搜索
        RelativeLayout rl_query = (RelativeLayout) view.findViewById(R.id.search);
        // Search clicks reach onClick, which runs queryRecords again with the current field
        // values.
        rl_query.setOnClickListener(this);

        // Initial query with the default range of today to today.
        queryRecords();
    }

    private void queryRecords() {
        // Both strings are parsed with dateFormat below, so they must match its pattern.
        String startDay = startDateView.getText().toString();
        final String endDay = endDateView.getText().toString();
        startDay.replace("/", "-");
        endDay.replace("/", "-");

        Date startDate;
        Date endDate;
        // One Calendar serves both dates. The start is set to 00:00:00 and the end to 23:59:59, so
        // picking the same day for both covers that whole day.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(startDay));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startDate = calendar.getTime();
        } catch (ParseException e) {
            // An unparseable start date shows its own message and returns before any request or
            // change to the list.
            settings.showError(getResources().getString(R.string.query_date_start), e);
            return;
        }
        try {
            calendar.setTime(dateFormat.parse(endDay));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endDate = calendar.getTime();
        } catch (ParseException e) {
            // An unparseable end date is handled the same way, with the end-date message.
            settings.showError(getResources().getString(R.string.query_date_end), e);
            return;
        }

        // Only a start after the end is rejected, and the current list stays as it is. Equal dates
        // pass, because 00:00:00 is not after 23:59:59 on the same day.
        if (startDate.after(endDate)) {
            settings.showMessage(getResources().getString(R.string.query_date_end_before_start));
        } else {
            // The spinner is shown and the old rows are cleared before the request, so old results
            // are not shown during the new query.
            progressView.setVisibility(View.VISIBLE);
            records.clear();
            adapter.notifyDataSetChanged();
            settings.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The range widened above is passed to the history request, and the
                        // callback receives its response.
                        SessionManager.getInstance().requestQuoteHistoryLatest(new TradeRecordEntertainmentCallback(), startDate, endDate);
                    } catch (Exception e) {
                        // Hidden here too, so a failure while starting the request does not leave
                        // the spinner showing.
                        progressView.setVisibility(View.GONE);
                        settings.showError(getResources().getString(R.string.trade_get_trade_recode_fail), e);
                    }
                }
            });
        }

    }

    /**
     * Uses the same tag-cached row pattern as the other trade-record adapter, with a different
     * instrument column, direction column and volume text.
     */
    private class TradeRecordEntertainmentAdapter extends ArrayAdapter<MarketQuote> {
        private int layoutResId;
        private LayoutInflater inflater;

        public TradeRecordEntertainmentAdapter(Context context, int textViewResourceId, List<MarketQuote> objects) {
            super(context, textViewResourceId, objects);
            this.layoutResId = textViewResourceId;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(this.layoutResId, parent, false);
                TradeRecordEntertainmentViewHolder viewHolder = new TradeRecordEntertainmentViewHolder();
                viewHolder.instrumentView = (TextView) convertView.findViewById(R.id.query_trade_instrument);
                viewHolder.closeProfitView = (TextView) convertView.findViewById(R.id.query_trade_closeProfit);
                viewHolder.directionView = (TextView) convertView.findViewById(R.id.query_trade_direction);
                viewHolder.commissionView = (TextView) convertView.findViewById(R.id.query_trade_commission);
                viewHolder.volumeView = (TextView) convertView.findViewById(R.id.query_trade_volume);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.query_trade_price);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.query_trade_date);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.query_trade_time);
                convertView.setTag(viewHolder);
            }
            TradeRecordEntertainmentViewHolder viewHolder = (TradeRecordEntertainmentViewHolder) convertView.getTag();
            MarketQuote record = getItem(position);

            // 证券代码
            if (record.getTradingDay() != null && InstrumentCache.getInstrumentByCode(record.getTradingDay()) != null) {
                viewHolder.instrumentView.setText(InstrumentCache.getInstrumentByCode(record.getTradingDay()).getScName());
            } else {
                viewHolder.instrumentView.setText("已交割");
            }
            // Converts the record's amounts into the common currency, e.g. an amount of 20 at a
            // rate of 7 is shown as 140.
            double exchangeRate = tradeGear.getCurrencyInfo()
                    .getCurrencyExchangeRateMap().get(record.getExchange()); // 币种汇率
            // 平仓盈亏
            viewHolder.closeProfitView.setText(
                    TradeTextFormat.colorizeBySignText(
                            record.getBidPrice(),
                            TradeTextFormat.getPriceFormat().format(record.getBidPrice() * exchangeRate)
                    )
            );

            CharSequence buySellString = null; // 买跌卖涨
            //计算买跌卖涨
            if (InstrumentCache.isGeneralExchangeCode(record.getTradingDay())) {
                if (record.getBidPrice() == 0) {
                    buySellString = TradeTextFormat.colorizeBuyUp(record.getAskVolume(), "");
                } else {
                    buySellString = TradeTextFormat.colorizeCloseFlat(record.getAskVolume());
                }
            } else {
                if (record.getFlag() == 1) {
                    buySellString = TradeTextFormat.colorizeBuyUp(record.getAskVolume(), "");
                } else {
                    buySellString = TradeTextFormat.colorizeCloseFlat(record.getAskVolume());
                }
            }
            viewHolder.directionView.setText(buySellString);

            // 手续费
            viewHolder.commissionView.setText(TradeTextFormat.getPriceFormat().format(record.getLowPrice() * exchangeRate));

            // 手数
            viewHolder.volumeView.setText(String.valueOf(record.getTradingStatus()) + "手");

            // 成交均价
            viewHolder.priceView.setText(TradeTextFormat.getPrecisionFormat(record.getTradingDay()).format(record.getSettlement()));

            // 日期
            viewHolder.dateView.setText(TradeTextFormat.compactDateFormat().format(
                    new Date(TimeUtils.toMillis(record.getVolume()))
            ));
            // 时间
            viewHolder.timeView.setText(TradeTextFormat.dotDateTimeFormat().format(
                    new Date(TimeUtils.toMillis(record.getVolume()))
            ).substring(11));

            return convertView;
        }

        /**
         * Holds the views found once for each inflated row.
         */
        class TradeRecordEntertainmentViewHolder {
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
     * Handles the history response and hides the spinner on both the success path and the error
     * path.
     */
    private class TradeRecordEntertainmentCallback extends AbstractConditionalCallback {
        public TradeRecordEntertainmentCallback() {
            super(getResources().getString(R.string.trade_get_trade_recode_fail));
        }

        @Override
        public void processSpecial(Response response) throws JSONException {
            // Hidden first, before the sort and the totals.
            progressView.setVisibility(View.GONE);
            Comparator<MarketQuote> orderTimeComparator = new OrderComparator();
            Collections.sort(records, orderTimeComparator);
            adapter.notifyDataSetChanged();

            // The list and the empty label share the same height params, so swapping them keeps
            // the dialog's layout unchanged.
            if (records.size() == 0) {
                queryList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                queryList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            // Totals are rebuilt from zero on each response, with each record converted at its own
            // exchange's rate: commissions of 3 at rate 1 and 1 at rate 7 total 10.
            double totalCommissionDouble = 0;
            double totalProfit = 0;
            int totalTradeVolume = 0;
            for (MarketQuote record : records) {
                double exchangeRate = tradeGear.getCurrencyInfo()
                        .getCurrencyExchangeRateMap().get(record.getExchange()); // 币种汇率
                totalProfit += record.getBidPrice() * exchangeRate;
                totalCommissionDouble += record.getLowPrice() * exchangeRate;
                totalTradeVolume += record.getTradingStatus();
            }
            totalProfitLoss.setText(
                    TradeTextFormat.colorizeBySignText(
                            totalProfit,
                            TradeTextFormat.getPriceFormat().format(totalProfit)
                    )
            );
            totalCommission.setText(TradeTextFormat.getPriceFormat().format(totalCommissionDouble));
            totalVolume.setText(String.valueOf(totalTradeVolume));
        }

        @Override
        public void processBody(Response response) throws JSONException {
            // Cleared so that each response replaces the current rows instead of adding to them.
            records.clear();

            // Expects the same nested shape: element 2 of the outer array, then element 1 of that
            // array holds the records.
            JSONArray array = new JSONArray(response.getContent());
            array = (JSONArray) array.get(2);
            records.addAll(ResponseParser.parseTradeRecords((JSONArray) array.get(1)));

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String text, Exception e) {
            // The spinner is hidden before the error is shown, so a failed query leaves no spinner
            // running.
            progressView.setVisibility(View.GONE);
            settings.showError(text, e);
        }
    }
}
