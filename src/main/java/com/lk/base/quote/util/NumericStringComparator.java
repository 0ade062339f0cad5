/*
 * Orders KLine objects by their symbol read as a number once hyphens are removed.
 */
package com.lk.base.quote.util;

import com.lk.a.a.market.KLine;

import java.util.Comparator;

public class NumericStringComparator implements Comparator {

    public int compare(Object arg0, Object arg1) {
        KLine oo1 = (KLine) arg0;
        KLine oo2 = (KLine) arg1;
        return compareNumeric(oo1, oo2);
    }

    public int compareNumeric(KLine oo1, KLine oo2) {
        int result;
        String tt1 = oo1.getSymbol().replaceAll("-", "");
        String tt2 = oo2.getSymbol().replaceAll("-", "");


        // Integer.valueOf turns "2023-01-05" into 20230105. A symbol with other non-digits, or one
        // beyond int range, throws NumberFormatException and aborts the sort.
        long i1 = Integer.valueOf(tt1);
        long i2 = Integer.valueOf(tt2);

        if (i1 > i2)
            result = 1;
        else if (i1 < i2)
            result = -1;
        else
            result = 0;

        return result;
    }


}
