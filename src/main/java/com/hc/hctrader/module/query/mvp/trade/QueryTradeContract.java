/*
 * Defines the trade query contract. The view reports whether it is in history mode and displays
 * the trades with their totals. The presenter base fixes the model and view types. The model runs
 * a date-bounded query and reports through a listener.
 */
package com.hc.hctrader.module.query.mvp.trade;

import com.hc.hctrader.base.mvp.MvpModel;
import com.hc.hctrader.base.mvp.MvpPresenter;
import com.hc.hctrader.base.mvp.MvpView;
import com.lk.a.a.market.MarketQuote;

import java.util.Date;
import java.util.List;

public interface QueryTradeContract {

    interface QueryTradeView extends MvpView {

        boolean isHistoryMode();

        void showTrades(List<MarketQuote> records2, double totalAmount, double totalProfitLoss, int totalVolume);
    }

    abstract class QueryTradePresenterBase extends MvpPresenter<QueryTradeModel, QueryTradeView> {

    }

    interface QueryTradeModel extends MvpModel {

        void query(Date start, Date end, boolean historyMode, QueryTradeModule.QueryTradeListener listener,int appendSize);
    }
}
