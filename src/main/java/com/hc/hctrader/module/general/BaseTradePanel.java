/*
 * Abstract fragment contract for trade panels: the host pushes quote and order updates as Order
 * objects, asks for messages to be shown, and triggers refresh or reset. PanelListener is the
 * callback a panel uses to report gear selection, gear changes and messages back to its host.
 */
package com.hc.hctrader.module.general;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.model.TradeGear;
import com.lk.a.a.market.Order;

public abstract class BaseTradePanel extends BaseFragment {

    /**
     * 更新行情信息
     */
    public abstract void updateQuote(Order order);

    /**
     * 显示Toast信息
     */
    public abstract void showMessage(String message);

    /**
     * 更新订单列表信息
     */
    public abstract void updateOrder(Order order);

    /**
     * 刷新
     */
    public abstract void refresh();

    /**
     * 重置
     */
    public abstract void reset();

    public interface PanelListener {
        void onGearSelected(TradeGear gear);

        void onGearChanged(int price, int oldGear);

        void onPanelMessage(String message);
    }
}
