/*
 * Builds settlement records from query responses and delivers them sorted by time. Each
 * processBody call parses one response into a SettlementData and appends it to items.
 * processSpecial sorts the accumulated list by account summary time and passes it to the callback,
 * together with a parallel list of the summaries. Errors go straight to callback.onError with the
 * message only.
 */
package com.hc.hctrader.handler;

import com.hc.hctrader.module.query.model.AccountSummary;
import com.hc.hctrader.module.query.model.SettlementData;
import com.hc.hctrader.util.AppLog;
import com.lk.base.quote.Response;
import com.lk.base.quote.util.ResponseParser;
import com.lk.quote.market.callback.AbstractConditionalCallback;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettlementQueryTask extends AbstractConditionalCallback {
    /**
     * Holds the records parsed so far across responses; they are sorted and handed out only in
     * processSpecial.
     */
    private List<SettlementData> items;
    private SettlementCallback callback;

    public SettlementQueryTask(SettlementCallback callback) {
        super("获取结算单异常");
        this.callback = callback;
        this.items = new ArrayList<SettlementData>();
    }

    @Override
    public void processSpecial(Response response) throws JSONException {
        // Sorts ascending in place, so times 300 then 100 become 100, 300; Long.compare avoids the
        // overflow that subtracting two longs could cause.
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                SettlementData d1 = (SettlementData)o;
                SettlementData d2 = (SettlementData)t1;
                return compareByTime(d1, d2);
            }

            public int compareByTime(SettlementData d1, SettlementData d2) {
                return Long.compare(d1.getAccountSummary().getTime(), d2.getAccountSummary().getTime());
            }
        });
        // The summaries follow the sorted order, so index i of list belongs to index i of items.
        List<AccountSummary> list = new ArrayList<AccountSummary>();
        for (SettlementData item : items) {
            list.add(item.getAccountSummary());
        }
        callback.onLoaded(items, list);
    }

    @Override
    public void processBody(Response response) throws JSONException {
        AppLog.info("结算单查询" + response.getContent());
        AccountSummary capital = ResponseParser.parseSettlementCapital(response.getContent());
        // A response without parsable capital data is dropped entirely, which also keeps every
        // stored item carrying the account summary that the sort dereferences.
        if (capital == null) {
            return;
        }
        SettlementData item = new SettlementData();
        item.setAccountSummary(capital);
        item.setTradingDay(ResponseParser.parseTradingDay(response.getContent()));
        item.setCurrencySettlements(ResponseParser.parseCurrencySettlements(response.getContent()));
        item.setCapitalChanges(ResponseParser.parseCapitalChanges(response.getContent()));
        item.setSettlementTrades(ResponseParser.parseSettlementTrades(response.getContent()));
        item.setSettlementPositions(ResponseParser.parseSettlementPositions(response.getContent()));
        item.setCreditChanges(ResponseParser.parseCreditChanges(response.getContent()));
        items.add(item);
    }

    @Override
    public void onError(String message, Exception error) {
        callback.onError(message);
    }

    public interface SettlementCallback {
        void onLoaded(List<SettlementData> items, List<AccountSummary> capitals);
        void onError(String message);
    }
}
