// Stand-in for the multi-item RecyclerView adapter library the app uses under the name com.a.a.a.a:
// the item interface. Written from the app's callers (CodeItem, QuoteItem, CodeNameItem, SelectableItem).
package com.a.a.a.a.b;

public interface c {

    /** The row's view type, as registered with the adapter's a(int, int). */
    int a();
}
