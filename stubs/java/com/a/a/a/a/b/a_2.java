// Stand-in for the multi-item RecyclerView adapter library the app uses under the name com.a.a.a.a:
// an item that holds sub-items, shown below it while it is expanded. Written from the app's callers
// (CodeNameItem, SelectableItem, GatewayAdapter).
package com.a.a.a.a.b;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2<S> {
    private final List<S> subItems = new ArrayList<>();
    private boolean expanded;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<S> getSubItems() {
        return subItems;
    }

    public void addSubItem(S subItem) {
        subItems.add(subItem);
    }

    /** The item's level (callers also implement c, whose a() is the view type). */
    public abstract int a();
}
