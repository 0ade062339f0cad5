/*
 * Checks the requested date range, shows loading, runs the model query on the app executor, and
 * forwards the results or the error to the view before hiding loading.
 */
package com.hc.hctrader.module.query.mvp.order;

import com.hc.hctrader.base2.AppSettings;
import com.lk.a.a.market.OrderRequest;
import com.lk.jgjtrader.R;

import java.util.Date;
import java.util.List;

/**
 * 委托查询
 */
public class QueryOrderPresenter extends QueryOrderContract.QueryOrderBasePresenter {

    public void query3(final Date startDate, final Date endDate, final int userId) {
        // A null date from unparseable text, or a start later than the end, shows the date-order
        // message and sends no request.
        if (startDate == null || endDate == null || startDate.after(endDate)) {
            view.showMessage(AppSettings.getInstance().getContext().getResources().getString(R.string.query_date_end_before_start));
            return;
        }
        view.showLoading();
        // The query starts off the caller's thread through the app executor, and the view is
        // updated from the listener callbacks.
        AppSettings.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                model.query(startDate, endDate, new QueryOrderModule.QueryOrderListener() {
                    @Override
                    public void onOrdersLoaded(List<OrderRequest> result,int totalTradedVolume, int totalUntradedVolume) {
                        // Loading is hidden after the view has been updated, on both success and
                        // error.
                        view.showOrders(result,totalTradedVolume,totalUntradedVolume);
                        view.hideLoading();
                    }

                    @Override
                    public void onError(String error) {
                        view.showMessage(error);
                        view.hideLoading();
                    }
                }, userId);
            }
        });
    }


}
