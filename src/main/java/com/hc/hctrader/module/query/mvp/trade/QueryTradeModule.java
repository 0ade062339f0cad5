/*
 * Runs the trade query through SessionManager and turns the reply into sorted trade records with
 * totals for the listener. query stores the listener in a field and starts either a history
 * request bounded by the dates or a range request that ignores them. Each request gets its own
 * QueryTradeCallback. The callback collects rows in processBody, and processSpecial sorts them,
 * sums them in the base currency and reports them.
 */
package com.hc.hctrader.module.query.mvp.trade;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.util.AppLog;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.a.a.market.MarketQuote;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.OrderComparator;
import com.lk.base.quote.util.ResponseParser;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class QueryTradeModule implements QueryTradeContract.QueryTradeModel {

    private AppSettings appConfig = AppSettings.getInstance();

    /**
     * Each query call overwrites this field, and callbacks read it only when they report, so a
     * newer query receives the results of any earlier callback still running.
     */
    private QueryTradeListener onQueryListener;

    @Override
    public void query(Date start, Date end, boolean historyMode, QueryTradeListener listener, int appendSize) {
        onQueryListener = listener;
        try {
            if (historyMode) {
                SessionManager.getInstance().requestQuoteHistory(new QueryTradeCallback(), start, end, appendSize);
            } else {
                SessionManager.getInstance().requestQuoteRange(new QueryTradeCallback(), appendSize);
            }
        } catch (Exception e) {
            // If starting the request throws, the listener gets the generic query_trade text and
            // the exception's details are not passed on.
            listener.onError(appConfig.getContext().getResources().getString(R.string.query_trade));
        }
    }

    private class QueryTradeCallback extends AbstractConditionalCallback {

        /**
         * Rows from every processBody call on this callback accumulate here until processSpecial
         * reports them.
         */
        private ArrayList<MarketQuote> records = new ArrayList<>();

        public QueryTradeCallback() {
            super(appConfig.getContext().getResources().getString(R.string.query_trade));
        }

        @Override
        public void processSpecial(Response response) throws JSONException {
            Collections.sort(records, new OrderComparator());

            // 平仓盈亏总额
            double totalAmount = 0;
            // 手续费总额
            double totalProfitLoss = 0;
            // 总手数
            int totalVolume = 0;

            TradeGear transactionGear = (TradeGear) ConnectionManager.getInstance().getSession()
                    .getAttribute("com.lk.lktrader.trade_gear");

            // Each row's getBidPrice and getLowPrice are converted with its exchange's rate and
            // summed, and getTradingStatus adds to the volume. For example, bid 10, low 2 and
            // status 3 at rate 2 add 20, 4 and 3. Every exchange needs an entry in the map because
            // the rate is unboxed.
            for (MarketQuote order : records) {
                double rate = transactionGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(order.getExchange());
                totalAmount += order.getBidPrice() * rate;
                totalProfitLoss += order.getLowPrice() * rate;
                totalVolume += order.getTradingStatus();
            }
            onQueryListener.onTrades(records, totalAmount, totalProfitLoss, totalVolume);
        }

        @Override
        public void processBody(Response response) throws JSONException {
            // The reply content is a JSON array whose element 2 is an array; element 1 of that
            // array holds the trade rows that ResponseParser reads.
            JSONArray dataArray = new JSONArray(response.getContent());
            JSONArray array = (JSONArray) dataArray.get(2);
            array = (JSONArray) array.get(1);
            records.addAll(ResponseParser.parseTradeRecords(array));
        }

        @Override
        public void onError(String param, Exception e) {
            // Errors that carry an exception add its message to the text sent to the listener.
            if (e != null) {
                AppLog.error(param + e.getMessage());
                onQueryListener.onError(param + e.getMessage());
            } else {
                AppLog.error(param);
                onQueryListener.onError(param);
            }
        }
    }

    interface QueryTradeListener {

        void onTrades(List<MarketQuote> records2, double totalAmount, double totalProfitLoss, int totalVolume);

        void onError(String errors);
    }

}
