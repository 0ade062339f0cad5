/*
 * Orders Instrument objects by comparing their description strings. A null description, or an
 * argument of another type, throws.
 */
package com.lk.base.quote.util;

import com.lk.model.Instrument;

import java.util.Comparator;

public class NameComparator implements Comparator {

    public int compare(Object arg0, Object arg1) {
        Instrument oo1 = (Instrument) arg0;
        Instrument oo2 = (Instrument) arg1;
        return compareNames(oo1, oo2);
    }

    public int compareNames(Instrument oo1, Instrument oo2) {
        return oo1.getDescription().compareTo(oo2.getDescription());
    }
}
