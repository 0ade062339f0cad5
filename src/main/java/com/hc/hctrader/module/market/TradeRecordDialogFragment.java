/*
 * Shows a full-screen dialog that lists trade records from the session's latest query and totals
 * their profit or loss, commission and volume. onCreate reads a TradeGear from the session; its
 * per-exchange currency rates convert amounts both in each row and in the totals. initViews sizes
 * the list, binds the adapter to the shared records list and starts loadRecords, which posts the
 * request through settings.execute. QueryCallback's processBody refills records from the response,
 * and its processSpecial sorts them, switches between the list and the empty label, and recomputes
 * the totals. refresh runs the same load again.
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
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TradeRecordDialogFragment extends DialogFragment {
    private AppSettings settings;
    /**
     * Source of currency rates: each amount is multiplied by the rate mapped to its record's
     * exchange before it is formatted or summed.
     */
    private TradeGear tradeGear;
    private TradeRecordAdapter adapter;
    /**
     * ArrayAdapter works on the list it is given, so clearing or filling this list changes what
     * the ListView shows once notifyDataSetChanged is called.
     */
    private List<MarketQuote> records;
    private TextView emptyView;
    private ListView queryList;
    private TextView totalCommission;
    private TextView totalProfitLoss;
    private TextView totalVolume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance();
        // Read once per fragment instance; the adapter and the callback both depend on it later.
        tradeGear = (TradeGear) settings.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_dialog_trade_record, null);
        // A window feature must be requested before the dialog's content is set, so it is done
        // here, before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog window exists, so this size replaces the window's default
        // wrap-content size.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The cast applies to the product. For example, scale 2.75 on a 1920 px tall display
        // gives 1920 - 550 = 1370 px.
        getDialog().getWindow().setLayout(dm.widthPixels, dm.heightPixels - (int) (settings.getScale() * 200));
    }

    private void initViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.trade_record_null);
        queryList = (ListView) view.findViewById(R.id.query_list);
        ViewGroup.LayoutParams queryListParams = queryList.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // As in onStart, but 270 units are taken off, leaving room under the list inside the
        // dialog. Scale 2.75 on 1920 px gives 1920 - 742 = 1178 px. The empty
        // label shares these params, so both fill the same area.
        queryListParams.height = dm.heightPixels - (int) (settings.getScale() * 270);
        queryList.setLayoutParams(queryListParams);
        emptyView.setLayoutParams(queryListParams);
        records = new ArrayList<>();
        adapter = new TradeRecordAdapter(getActivity(), R.layout.item_marketchart_query_trade_list, records);
        queryList.setAdapter(adapter);
        totalProfitLoss = (TextView) view.findViewById(R.id.tv_total_profitloss);
        totalCommission = (TextView) view.findViewById(R.id.tv_total_commission);
        totalVolume = (TextView) view.findViewById(R.id.tv_total_volume);
        // Called last because the callback writes to the adapter and to the three total views
        // assigned above.
        loadRecords();
    }

    private void loadRecords() {
        // Blanks the list while the new request is running, so rows from an earlier load are not
        // shown alongside the new ones.
        records.clear();
        adapter.notifyDataSetChanged();
        settings.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This catch covers only errors thrown while starting the request; errors
                    // reported later arrive through QueryCallback.onError.
                    SessionManager.getInstance().requestQuoteLatest(new QueryCallback());
                } catch (Exception e) {
                    settings.showError(getResources().getString(R.string.trade_get_trade_recode_fail), e);
                }
            }
        });
    }

    /**
     * Public entry point that reruns the same query with no parameters, replacing the current
     * rows.
     */
    public void refresh() {
        loadRecords();
    }

    /**
     * Inflates the layout id given to the constructor and caches the row's eight text views in a
     * tag, so recycled rows skip the findViewById lookups.
     */
    private class TradeRecordAdapter extends ArrayAdapter<MarketQuote> {
        private int layoutResId;
        private LayoutInflater inflater;

        public TradeRecordAdapter(Context context, int textViewResourceId, List<MarketQuote> objects) {
            super(context, textViewResourceId, objects);
            this.layoutResId = textViewResourceId;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(this.layoutResId, parent, false);
                ViewHolder viewHolder = new ViewHolder();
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
            // The tag is always present here: it was set either just above or when this recycled
            // view was first inflated.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            MarketQuote record = getItem(position);

            // 证券代码
            if (record.getTradingDay() != null) {
                // Locale.US keeps the upper-casing independent of the device locale; a null code
                // shows an empty cell.
                viewHolder.instrumentView.setText(record.getTradingDay().toUpperCase(Locale.US));
            } else {
                viewHolder.instrumentView.setText("");
            }

            // For example, an amount of 100 at a rate of 6.5 is shown as 650. The colour depends
            // on the sign of the unconverted value.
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
            // General exchange codes show the direction alone; other codes append " / " and the
            // text for the record's flag.
            if (InstrumentCache.isGeneralExchangeCode(record.getTradingDay())) {
                buySellString = TradeTextFormat.colorizeBuyOrSell(record.getAskVolume(), "");
            } else {
                buySellString = TradeTextFormat.colorizeBuyOrSell(
                        record.getAskVolume(),
                        " / " + TradeTextFormat.operationText(record.getFlag())
                );
            }
            viewHolder.directionView.setText(buySellString);

            // 手续费
            viewHolder.commissionView.setText(TradeTextFormat.getPriceFormat().format(record.getLowPrice() * exchangeRate));

            // 手数
            viewHolder.volumeView.setText(String.valueOf(record.getTradingStatus()));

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
     * The fail string passed to the base constructor is the error text this callback uses.
     */
    private class QueryCallback extends AbstractConditionalCallback {
        public QueryCallback() {
            super(getResources().getString(R.string.trade_get_trade_recode_fail));
        }

        @Override
        public void processSpecial(Response response) throws JSONException {
            // Sorting before notifying makes the list redraw in OrderComparator order.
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

            // Totals are rebuilt from zero on each response. Each record uses its own exchange's
            // rate, so amounts in different currencies add up in one currency: profits of 10 at
            // rate 1 and -2 at rate 7 give 10 - 14 = -4, coloured as negative.
            double totalCommissionDouble = 0;
            double totalProfit = 0;
            int totalTradeVolume = 0;
            for (MarketQuote record : records) {
                double exchangeRate = tradeGear.getCurrencyInfo()
                        .getCurrencyExchangeRateMap().get(record.getExchange()); // 币种汇率
                totalProfit += record.getBidPrice() * exchangeRate;
                totalCommissionDouble += record.getLowPrice() * exchangeRate;
                // Volume is an int sum of each record's getTradingStatus value.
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
            // Cleared first so that a response replaces the current records instead of adding to
            // them.
            records.clear();

            // The content must be a JSON array whose element 2 is itself an array; element 1 of
            // that array holds the records passed to the parser. A missing index makes get throw
            // JSONException, and a different type makes the cast fail.
            JSONArray array = new JSONArray(response.getContent());
            array = (JSONArray) array.get(2);
            records.addAll(ResponseParser.parseTradeRecords((JSONArray) array.get(1)));

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String text, Exception e) {
            settings.showError(text, e);
        }
    }
}
