/*
 * Adds a currency table field and a count of trade entries to BaseTradeGear. The count adds the
 * size of one position map to the number of active orders and of strategy entries StrategyHelper
 * filters from orderMap.
 */
package com.hc.hctrader.model;

import com.hc.hctrader.util.StrategyHelper;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TradeGear extends BaseTradeGear {
    private CurrencyInfo currencyInfo;//货币表

    /**
     * sign 1 counts positionMapByOrder, any other value positionMap. Active orders are keyed by
     * account, so two with the same account count once. Example: 3 positions, 2 active orders and
     * 1 filtered entry give 6.
     */
    public int getTradeDocumentNum(int sign) {
        Map<String, TradeOrder> mapByOrder;

        /***************** 区分根据订单查询排列，还是持仓量查询排列 *********************/
        if (sign == 1) {
            mapByOrder = positionMapByOrder;
        } else {
            mapByOrder = positionMap;
        }

        Map<String, OrderRequest> activeOrderList = new HashMap<>();
        Map<String, OrderRequest> conditionOrderList;
        Collection<OrderRequest> orderList = orderMap.values();

        /*************** 取出有效委托单及条件单 *****************/
        for (OrderRequest order : orderList) {
            if (StrategyHelper.isOrderActive(order)) {
                activeOrderList.put(order.getAccount(), order);
            }
        }
        conditionOrderList = StrategyHelper.filterStrategyEntries(orderMap);
        int num = mapByOrder.size() + activeOrderList.size();
        return num + conditionOrderList.size();
    }

    public CurrencyInfo getCurrencyInfo() {
        return currencyInfo;
    }

    public void setCurrencyInfo(CurrencyInfo currencyInfo) {
        this.currencyInfo = currencyInfo;
    }


}
