/*
 * Runs an order query for a user and date range through SessionManager and reports the orders to a
 * listener, with counts of traded and untraded orders. query stores the listener and starts the
 * request with a fresh OrderQueryCallback. processBody collects parsed orders into that callback's
 * list. processSpecial counts them and delivers them, and onError passes failures on.
 */
package com.hc.hctrader.module.query.mvp.order;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppLog;
import com.lk.a.a.market.OrderRequest;
import com.lk.base.quote.Response;
import com.lk.base.quote.util.ResponseParser;
import com.lk.jgjtrader.R;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.trade.order.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class QueryOrderModule implements QueryOrderContract.QueryOrderModel {

    /**
     * Holds only the latest query's listener; a callback still pending from an earlier query also
     * reports here.
     */
    private QueryOrderListener onQueryListener;

    //提供上下文
    private AppSettings appConfig = AppSettings.getInstance();

    @Override
    public void query(Date startDate, Date endDate, QueryOrderListener listener, int userId) {
        this.onQueryListener = listener;
        try {
            SessionManager.getInstance().requestQuoteByDateRange(new OrderQueryCallback(), startDate, endDate, userId);
        } catch (Exception e) {
            // Errors thrown while starting the request go straight to the listener, prefixed with
            // the query_order string.
            listener.onError(appConfig.getContext().getResources().getString(R.string.query_order) + e);
        }


    }

    /**
     * interface for query
     */
    interface QueryOrderListener {

        void onOrdersLoaded(List<OrderRequest> result, int totalTradedVolume, int totalUntradedVolume);

        void onError(String error);
    }

    /**
     * a callback for order query
     */
    private class OrderQueryCallback extends AbstractConditionalCallback {

        /**
         * Each query gets its own callback, so orders from separate queries never share this list.
         */
        List<OrderRequest> orders = new ArrayList<>();

        public OrderQueryCallback() {
            super(AppSettings.getInstance().getContext().getResources().getString(R.string.query_order));
            }

        @Override
        public void processBody(Response response) throws JSONException {
            // Appends rather than replaces, so several body responses add up to one list.
            orders.addAll(ResponseParser.parseOrderList(response.getContent()));
        }

        @Override
        public void processSpecial(Response response) throws JSONException {
            int totalTradedVolume = 0;
            int totalUntradedVolume = 0;
            // Counts orders, not volumes: each order whose status is 5 adds 1 to the traded total,
            // and every other order adds 1 to the untraded total. For example, statuses 5, 5 and 3
            // give 2 traded and 1 untraded.
            for(OrderRequest order : orders){
                if(order.getOrderStatus() == 5){
                    totalTradedVolume += 1;
                }else {
                    totalUntradedVolume +=1;
                }
            }
            onQueryListener.onOrdersLoaded(orders,totalTradedVolume,totalUntradedVolume);
        }

        @Override
        public void onError(String message, Exception ex) {
            // Adds the exception's message when there is one, both to the log and to the listener.
            if (ex != null) {
                AppLog.error(message + ex.getMessage());
                onQueryListener.onError(message + ex.getMessage());
            } else {
                AppLog.error(message);
                onQueryListener.onError(message);
            }
        }

    }


}
