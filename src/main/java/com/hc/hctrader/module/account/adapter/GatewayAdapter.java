/*
 * Lists selectable gateways (view type 0, SelectableItem) together with description rows (view
 * type 1, CodeItem). Binding a gateway row loads its icon and records selectedPosition when that
 * row is both selected and expanded. A tap clears other selections when a different row is tapped,
 * marks the tapped item selected, calls d or c on its position depending on whether it is
 * expanded, and then notifies the listener. replaceData refills the same list the superclass
 * holds.
 */
package com.hc.hctrader.module.account.adapter;

import android.view.View;
import android.widget.ImageView;

import com.a.a.a.a.a_2;
import com.a.a.a.a.b.c;
import com.a.a.a.a.c_2;
import com.bumptech.glide.Glide;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.trade.item.SelectableItem;
import com.hc.hctrader.module.trade.model.CodeItem;
import com.lk.jgjtrader.R;
import com.lk.model.Order;

import java.util.List;

public class GatewayAdapter extends a_2<c, c_2> {
    private OnGatewaySelectedListener listener;
    private List<c> items;

    /**
     * Starts at 0 and is updated only during binding, from a row that is both selected and
     * expanded. The click handler compares against it but never writes it.
     */
    private int selectedPosition;

    public void setOnGatewaySelectedListener(OnGatewaySelectedListener listener) {
        this.listener = listener;
    }

    public interface OnGatewaySelectedListener {
        void onGatewaySelected(int gatewayId, Order mOrder);
    }

    public GatewayAdapter(final List<c> items) {
        super(items);
        this.items = items;
        // register a layout for each item view type
        a(0, R.layout.item_gateway);
        a(1, R.layout.item_gateway_description);
    }

    @Override
    protected void a(final c_2 holder, c item) {
        switch (holder.getItemViewType()) {
            case 0: {
                final SelectableItem item1 = (SelectableItem) item;
                holder.a(R.id.tv_gateway_name, item1.getName());
                holder.b(R.id.checkbox_gateway, item1.isSelected());
                ImageView icon = (ImageView) holder.a().findViewById(R.id.img_gateway_icon);

                // Uses the item's code as the image source, or the app icon resource when the code
                // is null. The app icon is also the placeholder while loading. The context comes
                // from AppSettings.
                Glide.with(AppSettings.getInstance().getContext())
                        .load(item1.getCode() == null ? Integer.valueOf(R.drawable.ic_app_icon) : item1.getCode())
                        .placeholder(R.drawable.ic_app_icon)
                        .into(icon);

                if (item1.isSelected() && item1.isExpanded()) {
                    selectedPosition = holder.getAdapterPosition();
                }

                // A new listener replaces the previous one on each bind. It reads
                // getAdapterPosition at click time, so it uses the row's current position, not the
                // position at bind time.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When a different row is tapped, d is called on the remembered position
                        // and every selection is cleared before the tapped item is marked
                        // selected.
                        if (holder.getAdapterPosition() != selectedPosition) {
                            d(selectedPosition);
                            clearOtherSelections();
                        }

                        int selected = holder.getAdapterPosition();
                        item1.setSelected(true);
                        // An expanded item gets d on its position, and an unexpanded one gets c.
                        if (item1.isExpanded()) {
                            d(selected);
                        } else {
                            c(selected);
                        }
                        if (listener != null) {
                            // Passes the item's getCount() as the gatewayId argument and
                            // getSource() as the Order.
                            listener.onGatewaySelected(item1.getCount(),item1.getSource());
                        }
                    }
                });
                break;
            }
            case 1: {
                CodeItem item2 = (CodeItem) item;
                holder.a(R.id.tv_gateway_description,item2.getCode());
                break;
            }
        }
    }

    /**
     * Walks every entry returned by c() and unselects each SelectableItem, including the tapped
     * one. The click handler selects the tapped item again afterwards, and entries of other types
     * are skipped.
     */
    private void clearOtherSelections() {
        for (c item : c()) {
            if (item instanceof SelectableItem) {
                SelectableItem selectableItem = (SelectableItem) item;
                if (selectableItem.isSelected()) {
                    selectableItem.setSelected(false);
                }
            }
        }
    }

    /**
     * Changes the shared list in place so the superclass sees the new rows, then rebinds
     * everything. selectedPosition is recomputed only as rows are bound again.
     */
    public void replaceData(final List<c> list) {
        items.clear();
        items.addAll(list);
        this.notifyDataSetChanged();
    }

}
