/*
 * Orders MarketQuote objects by volume for raw-typed sorting APIs; compare casts both arguments,
 * so any other type throws ClassCastException.
 */
package com.lk.base.quote.util;

import com.lk.a.a.market.MarketQuote;

import java.util.Comparator;

public class OrderComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj1) {
        return compareByKey((MarketQuote) obj, (MarketQuote) obj1);
    }

    /**
     * Sorts by ascending volume. Ties return 0.
     */
    public int compareByKey(MarketQuote n1, MarketQuote n2) {
        return n1.getVolume() < n2.getVolume() ? -1 : (n1.getVolume() > n2.getVolume() ? 1 : 0);
    }
}
