// Stand-in for the multi-item RecyclerView adapter library the app uses under the name com.a.a.a.a:
// the view holder. Written from the app's callers (CapitalAdapter, GatewayAdapter).
package com.a.a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

public class c_2 extends RecyclerView.ViewHolder {

    public c_2(View view) {
        super(view);
    }

    /** Sets the text of the TextView with this id. */
    public c_2 a(int viewId, String text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
        return this;
    }

    /** Checks or unchecks the Checkable view with this id. */
    public c_2 b(int viewId, boolean checked) {
        ((Checkable) itemView.findViewById(viewId)).setChecked(checked);
        return this;
    }

    /** The row's view. */
    public View a() {
        return itemView;
    }
}
