/*
 * Makes dest match src in place. Elements of dest missing from src are dropped, then elements of
 * src that dest lacks are appended, so the surviving elements keep their order.
 */
package com.lk.base.quote.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {
    public static void merge(Collection<String> dest, Collection<String> src) {
        List<String> insertions = new ArrayList<String>();
        dest.retainAll(src);
        insertions.addAll(src);
        insertions.removeAll(dest);
        if (insertions.size() > 0)
            dest.addAll(insertions);
    }
}
