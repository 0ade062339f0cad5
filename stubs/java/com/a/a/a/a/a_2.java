// Stand-in for the multi-item RecyclerView adapter library the app uses under the name com.a.a.a.a:
// the adapter. Rows are the items of the list given to the constructor (the list itself, so callers
// that change it and call notifyDataSetChanged are shown); each item's a() picks the layout registered
// with a(int, int); expandable items (b.a_2) show their sub-items below them while expanded.
// Written from the app's callers (CapitalAdapter, GatewayAdapter, AbsCapitalPayFragment, ExpressDialogFragment).
package com.a.a.a.a;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.a.a.a.a.b.c;

import java.util.List;

public abstract class a_2<T extends c, K extends c_2> extends RecyclerView.Adapter<K> {
    private final List<T> data;
    private final SparseIntArray layouts = new SparseIntArray();

    public a_2(List<T> data) {
        this.data = data;
    }

    /** Registers the layout inflated for rows of this view type. */
    protected void a(int viewType, int layoutResId) {
        layouts.put(viewType, layoutResId);
    }

    /** Binds one row. */
    protected abstract void a(K holder, T item);

    /** The rows now shown (sub-items of expanded items included). */
    public List<T> c() {
        return data;
    }

    /** Expands the item at this position: its sub-items are inserted below it. */
    @SuppressWarnings("unchecked")
    public void c(int position) {
        if (position < 0 || position >= data.size() || !(data.get(position) instanceof com.a.a.a.a.b.a_2)) {
            return;
        }
        com.a.a.a.a.b.a_2<T> item = (com.a.a.a.a.b.a_2<T>) data.get(position);
        if (item.isExpanded()) {
            return;
        }
        item.setExpanded(true);
        data.addAll(position + 1, item.getSubItems());
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, item.getSubItems().size());
    }

    /** Collapses the item at this position: its sub-items are taken out of the rows. */
    @SuppressWarnings("unchecked")
    public void d(int position) {
        if (position < 0 || position >= data.size() || !(data.get(position) instanceof com.a.a.a.a.b.a_2)) {
            return;
        }
        com.a.a.a.a.b.a_2<T> item = (com.a.a.a.a.b.a_2<T>) data.get(position);
        if (!item.isExpanded()) {
            return;
        }
        item.setExpanded(false);
        int count = item.getSubItems().size();
        data.subList(position + 1, position + 1 + count).clear();
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
    }

    /** Expands every expandable row, so all sub-items are shown. */
    public void refreshItems() {
        for (int i = data.size() - 1; i >= 0; i--) {
            c(i);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).a();
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false);
        return (K) new c_2(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        a(holder, data.get(position));
    }
}
