/*
 * Orders TradeRecord2 objects through a raw Comparator, casting both arguments and chaining
 * tie-breakers so each later key is consulted only when every earlier one is equal.
 */
package com.lk.base.quote.util;

import com.lk.a.a.market.TradeRecord2;

import java.util.Comparator;

public class RecordComparator implements Comparator {
    @Override
    public int compare(Object arg0, Object arg1) {
        return compareRecords((TradeRecord2) arg0,
                (TradeRecord2) arg1);
    }

    /**
     * Keys in order: multiplier ascending, create time ascending, account id, direction
     * descending, offset flag descending, hedge flag ascending, timestamp descending. Long
     * values are compared without int truncation.
     */
    public int compareRecords(TradeRecord2 n1, TradeRecord2 n2) {
        // The difference gives the sign directly: multiplier 10 against 5 yields 5, which places
        // the first record after the second.
        int result = n1.getMultiplier() - n2.getMultiplier();

        if (result == 0) {
            result = Long.compare(n1.getCreateTime(), n2.getCreateTime());

            if (result == 0) {
                result = n1.getAccountId().compareTo(n2.getAccountId());

                if (result == 0) {
                    result = n1.getDirection() - n2.getDirection();
                    // Negating the difference makes the higher direction value sort first.
                    result = -result;

                    if (result == 0) {
                        result = n1.getOffsetFlag() - n2.getOffsetFlag();
                        result = -result;

                        if (result == 0) {
                            result = n1.getHedgeFlag() - n2.getHedgeFlag();

                            if (result == 0) {
                                result = Long.compare(n1.getTimestamp(), n2.getTimestamp());
                                // Negated so that, among otherwise equal records, the newer
                                // timestamp comes first.
                                result = -result;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
}
