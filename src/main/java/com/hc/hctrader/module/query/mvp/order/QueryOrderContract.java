/*
 * Defines the order-query screen's three roles: a view that receives orders with traded and
 * untraded totals, a model that queries a date range for a user and answers through a listener,
 * and the presenter base binding both.
 */
package com.hc.hctrader.module.query.mvp.order;

import com.hc.hctrader.base.mvp.MvpModel;
import com.hc.hctrader.base.mvp.MvpPresenter;
import com.hc.hctrader.base.mvp.MvpView;
import com.lk.a.a.market.OrderRequest;

import java.util.Date;
import java.util.List;

public interface QueryOrderContract {
    interface QueryOrderView extends MvpView {
        void showOrders(List<OrderRequest> result,int totalTradedVolume, int totalUntradedVolume);
    }
    interface QueryOrderModel extends MvpModel {
        void query(Date startDate, Date endDate, QueryOrderModule.QueryOrderListener listener, int userId);
    }
    abstract class QueryOrderBasePresenter extends
            MvpPresenter<QueryOrderModel, QueryOrderView> {
    }
}
