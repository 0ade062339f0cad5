/*
 * Wraps an Order for a selectable list, taking code from the order's remark and name from its
 * order id. count and selected are the only mutable state; they start at 0 and false. a() returns
 * 0.
 */
package com.hc.hctrader.module.trade.item;

import com.a.a.a.a.b.a_2;
import com.a.a.a.a.b.c;
import com.hc.hctrader.module.trade.model.CodeItem;
import com.lk.model.Order;

public class SelectableItem extends a_2<CodeItem> implements c {
    private Order source;
    private String code;
    private String name;
    private int count;
    private boolean selected;

    /**
     * The order must be non-null, since it is dereferenced right away.
     */
    public SelectableItem(Order order) {
        source = order;
        // Code comes from getRemark() and name from getOrderId(). Both are copied once, so later
        // changes to the Order do not show here.
        code = order.getRemark();
        name = order.getOrderId();
    }

    public Order getSource() {
        return source;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public int a() {
        return 0;
    }

}
