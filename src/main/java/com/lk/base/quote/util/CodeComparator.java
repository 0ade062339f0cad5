/*
 * Orders Order objects by comparing their symbol strings. It is a raw Comparator that casts both
 * arguments, so any other element type throws ClassCastException.
 */
package com.lk.base.quote.util;

import com.lk.a.a.market.Order;

import java.util.Comparator;

public class CodeComparator implements Comparator {

    public int compare(Object arg0, Object arg1) {
        Order oo1 = (Order) arg0;
        Order oo2 = (Order) arg1;
        return compareCodes(oo1, oo2);
    }

    public int compareCodes(Order oo1, Order oo2) {
        return oo1.getSymbol().compareTo(oo2.getSymbol());
    }
}
