/*
 * Renders account capital rows in two view types. Type 0 rows are CodeNameItem and pass their name
 * and code to tv_user_info and tv_base_currency. Type 1 rows are QuoteItem and show two formatted
 * amounts, each with a caption. The same list given to the constructor is kept here and handed to
 * the superclass, so replaceData refreshes the display by changing that shared list in place.
 */
package com.hc.hctrader.module.account.adapter;

import com.a.a.a.a.a_2;
import com.a.a.a.a.b.c;
import com.a.a.a.a.c_2;
import com.hc.hctrader.module.trade.item.CodeNameItem;
import com.hc.hctrader.module.trade.model.QuoteItem;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.util.DoubleUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.List;

public class CapitalAdapter extends a_2<c, c_2> {
    private List<c> items;

    public CapitalAdapter(final List<c> items) {
        super(items);
        this.items = items;
        // register a layout for each item view type
        a(0, R.layout.item_capital_title);
        a(1, R.layout.item_capital_detail);
    }

    @Override
    protected void a(c_2 helper, c item) {
        // The cast in each case depends on the view type. An item whose class does not match its
        // type throws ClassCastException, and a type other than 0 or 1 binds nothing.
        switch (helper.getItemViewType()) {
            case 0: {
                CodeNameItem item1 = (CodeNameItem) item;
                helper.a(R.id.tv_user_info, item1.getName());
                helper.a(R.id.tv_base_currency, item1.getCode());
                break;
            }
            case 1: {
                QuoteItem item2 = (QuoteItem) item;
                NumberFormat format = TradeTextFormat.getPriceFormat();
                // The QuoteItem's price fills the left amount and its volume fills the right one.
                // Each goes through DoubleUtils.floorToCents and then the shared price format from
                // TradeTextFormat.
                helper.a(R.id.tv_capital_left, format.format(DoubleUtils.floorToCents(item2.getPrice())));
                helper.a(R.id.tv_capital_left_des, item2.getLabel());
                helper.a(R.id.tv_capital_right, format.format(DoubleUtils.floorToCents(item2.getVolume())));
                helper.a(R.id.tv_capital_right_des, item2.getUnit());
                break;
            }
        }
    }

    /**
     * Clears and refills the existing list object instead of replacing the reference, so the
     * superclass keeps seeing the current data. notifyDataSetChanged then rebinds every row.
     */
    public void replaceData(final List<c> list) {
        items.clear();
        items.addAll(list);
        this.notifyDataSetChanged();
    }
}
