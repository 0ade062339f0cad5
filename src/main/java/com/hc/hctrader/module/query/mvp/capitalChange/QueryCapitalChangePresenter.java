/*
 * Validates the date range, shows loading, then runs the model query through the AppSettings
 * executor. Either callback outcome ends by hiding the loading indicator.
 */
package com.hc.hctrader.module.query.mvp.capitalChange;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.handler.CapitalQueryHandler;
import com.lk.a.a.market.TradeRecord;
import com.lk.jgjtrader.R;

import java.util.Date;
import java.util.List;

public class QueryCapitalChangePresenter extends QueryCapitalChangeContract.Presenter {

    @Override
    void query2(final Date start, final Date end) {
        // A null date means its field text could not be parsed. A null date and a reversed range
        // share one message and start no query. Start and end on the same day pass, since the end
        // is set to 23:59:59.
        if(start == null || end == null || start.after(end)) {
            view.showMessage(AppSettings.getInstance().getContext().getResources().getString(R.string.query_date_end_before_start));
            return;
        }

        view.showLoading();

        AppSettings.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                model.query(start, end, new CapitalQueryHandler.Callback() {
                    @Override
                    public void onCapitalList(List<TradeRecord> data, double totalIn, double totalOut) {
                        view.showData(data, totalIn, totalOut);
                        view.hideLoading();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        view.showMessage(errorMsg);
                        view.hideLoading();
                    }
                });
            }
        });
    }

}
