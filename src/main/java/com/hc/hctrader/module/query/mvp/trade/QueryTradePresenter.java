/*
 * Checks the chosen dates, runs the trade query through the model on AppSettings.execute and
 * forwards the results to the view. An invalid range shows the date error and never shows the
 * loading indicator. Otherwise loading is shown first and hidden after either showTrades or
 * showMessage. The view's history mode is read when the task runs. appendSize, which the fragment
 * fills with its user id, is passed through to the model.
 */
package com.hc.hctrader.module.query.mvp.trade;

import com.hc.hctrader.base2.AppSettings;
import com.lk.a.a.market.MarketQuote;
import com.lk.jgjtrader.R;

import java.util.Date;
import java.util.List;

public class QueryTradePresenter extends QueryTradeContract.QueryTradePresenterBase {

    public void queryTrades(final Date start, final Date end,final int appendSize){
        // A null date means that field's text did not parse. A start later than the end is
        // rejected the same way.
        if (start == null || end == null || start.after(end)) {
            this.view.showMessage(AppSettings.getInstance().getContext().getResources().getString(R.string.query_date_end_before_start));
        } else {
            this.view.showLoading();
            AppSettings.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    model.query(start, end, view.isHistoryMode(), new QueryTradeModule.QueryTradeListener() {
                        @Override
                        public void onTrades(List<MarketQuote> records2, double totalAmount, double totalProfitLoss, int totalVolume) {
                            view.showTrades(records2, totalAmount, totalProfitLoss, totalVolume);
                            view.hideLoading();
                        }

                        @Override
                        public void onError(String errors) {
                            view.showMessage(errors);
                            view.hideLoading();
                        }
                    },appendSize);
                }
            });
        }

    }

}
