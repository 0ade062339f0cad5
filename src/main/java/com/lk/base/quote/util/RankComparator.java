/*
 * Raw Comparator that casts both arguments to TradeRecord and delegates to compareRank.
 */
package com.lk.base.quote.util;

import com.lk.a.a.market.TradeRecord;

import java.util.Comparator;

public class RankComparator implements Comparator {


    @Override
    public int compare(Object arg0, Object arg1) {
        TradeRecord oo1 = (TradeRecord) arg0;
        TradeRecord oo2 = (TradeRecord) arg1;
        return compareRank(oo1, oo2);
    }

    /**
     * Orders by time, ascending. Equal times give 0.
     */
    public int compareRank(TradeRecord oo1, TradeRecord oo2) {
        int result;
        long tt1 = oo1.getTime();
        long tt2 = oo2.getTime();

        // Long.compare gives the sign directly, so it cannot overflow the way subtracting two
        // large times could.
        result = Long.compare(tt1, tt2);
        return result;
    }
}
