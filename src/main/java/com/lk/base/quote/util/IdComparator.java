/*
 * Orders OrderRequest objects by getOffsetFlag2, ascending. compareLongs returns -1, 0 or 1 by
 * direct comparison, so unlike a subtraction it cannot overflow. Non-OrderRequest arguments throw
 * ClassCastException.
 */
package com.lk.base.quote.util;

import com.lk.a.a.market.OrderRequest;

import java.util.Comparator;

public class IdComparator implements Comparator {

    public int compare(Object arg0, Object arg1) {
        OrderRequest oo1 = (OrderRequest) arg0;
        OrderRequest oo2 = (OrderRequest) arg1;
        return compareIds(oo1, oo2);
    }

    public int compareIds(OrderRequest oo1, OrderRequest oo2) {
        return compareLongs(oo1.getOffsetFlag2(), oo2.getOffsetFlag2());
    }

    public int compareLongs(long l1, long l2) {
        int result;
        if (l1 < l2)
            result = -1;
        else if (l1 == l2)
            result = 0;
        else
            result = 1;
        return result;
    }
}
