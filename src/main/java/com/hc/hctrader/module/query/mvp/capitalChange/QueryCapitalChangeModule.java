/*
 * Forwards a capital query for the given range to the session manager, wrapping the callback in a
 * CapitalQueryHandler. An IOException from the request goes to the callback's onError when a
 * callback is given.
 */
package com.hc.hctrader.module.query.mvp.capitalChange;

import com.hc.hctrader.handler.CapitalQueryHandler;
import com.lk.trade.order.SessionManager;

import java.io.IOException;
import java.util.Date;

public class QueryCapitalChangeModule implements QueryCapitalChangeContract.Model {

    @Override
    public void query(Date start, Date end, CapitalQueryHandler.Callback c) {
        try {
            SessionManager.getInstance().requestTradeHistoryLatest(new CapitalQueryHandler(c),
                    start, end);
        } catch(IOException e) {
            if(c != null) {
                c.onError(e.getMessage());
            }
        }
    }

}
