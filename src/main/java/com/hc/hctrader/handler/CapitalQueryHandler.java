/*
 * processData parses the response into TradeRecords, keeps them in one reused list, sorts it with
 * RankComparator and splits the totals by sign before calling back; errors reach Callback.onError
 * with the user id as the text.
 */
package com.hc.hctrader.handler;

import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.a.a.market.TradeRecord;
import com.lk.base.quote.util.RankComparator;
import com.lk.base.quote.util.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A handler to handle capital queries. The records are sorted and reported to the callback
 * together with the deposit and withdrawal sums.
 *
 */
public class CapitalQueryHandler
extends AbstractProcessingCallback {
    public interface Callback {
        void onError(String msg);
        void onCapitalList(List<TradeRecord> capitals, double depositSum, double withdrawalSum);
    }
    
    /**
     * The same list object is handed out on each call, and the next response clears and refills
     * it.
     */
    private ArrayList<TradeRecord> capitals;
    private Callback listener;
    
    public CapitalQueryHandler(Callback listener) {
        super("出入金查询错误");
        this.listener = listener;
        capitals = new ArrayList<TradeRecord>();
    }

    @Override
    public void processData(Response resp) throws Exception {
        List<TradeRecord> outList = ResponseParser.parseCapitalDeltas(resp.getContent());
        capitals.clear();       //将之前的置空后，放进新的
        capitals.addAll(outList);

        Collections.sort(capitals,new RankComparator());
        double withdrawalSum = 0;
        double depositSum = 0;
        for (TradeRecord c : capitals) {
            // The sign decides the bucket: prices 100, 0 and -30 give depositSum 100 and
            // withdrawalSum -30, so withdrawals stay negative.
            if (c.getPrice() >= 0) {
                depositSum += c.getPrice();
            } else {
                withdrawalSum += c.getPrice();
            }
        }
        if (listener != null) {
            listener.onCapitalList(capitals, depositSum, withdrawalSum);
        }
    }

    @Override
    public void onError(String userId, Exception e) {
        if (listener != null) {
            listener.onError(userId);
        }
    }

}
