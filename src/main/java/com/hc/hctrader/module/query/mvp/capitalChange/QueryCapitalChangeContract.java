/*
 * Ties the capital-change screen together: the Presenter's query2 takes a date range and asks the
 * Model to query it with a CapitalQueryHandler callback. Results reach View2 as records plus
 * incoming and outgoing totals.
 */
package com.hc.hctrader.module.query.mvp.capitalChange;

import com.hc.hctrader.base.mvp.MvpModel;
import com.hc.hctrader.base.mvp.MvpPresenter;
import com.hc.hctrader.base.mvp.MvpView;
import com.hc.hctrader.handler.CapitalQueryHandler;
import com.lk.a.a.market.TradeRecord;

import java.util.Date;
import java.util.List;

public interface QueryCapitalChangeContract {

    interface View2 extends MvpView {
        void showData(List<TradeRecord> data, double totalIn, double totalOut);
    }

    interface Model extends MvpModel {
        void query(Date start, Date end, CapitalQueryHandler.Callback c);
    }

    abstract class Presenter extends MvpPresenter<Model, View2> {
        abstract void query2(Date start, Date end);
    }

}
