/*
 * Handles quote subscription, unsubscription and minute-data initialization by wrapping
 * ConnectionManager and SessionManager calls in Runnables passed to AppSettings.execute. An
 * exception inside a Runnable is caught there and shown through AppSettings, so nothing is thrown
 * back to the caller.
 */
package com.hc.hctrader.core.action;

import com.hc.hctrader.base2.AppSettings;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.trade.order.SessionManager;
import com.lk.jgjtrader.R;

/**
 * The processor for supporting with all the market requests and responses.
 */
public class MarketSubscriber {
    /**
     * AppSettings singleton captured once at construction and used both to run the work and to
     * show errors.
     */
    private AppSettings service;

    /**
     * Package-private; TradeServiceHolder creates the one instance it uses for all quote calls.
     */
    MarketSubscriber() {
        this.service = AppSettings.getInstance();
    }

    /**
     * Subscribe the market Topic to receive the real-time quotation.
     *
     * @param topic    the topic of the market data.
     * @param receiver the receiver to receive quotation.
     */
    public void subscribeQuote(final String topic, final MarketListener receiver) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The false flag subscribes to this exact topic rather than to a prefix;
                    // subscribeQuoteWithFlag lets the caller choose.
                    ConnectionManager.getInstance().subscribe(topic, receiver, false);
                } catch (Exception e) {
                    service.showErrorRes(R.string.k_line_market_subscribing, e);
                }
            }
        });
    }

    public void subscribeQuoteWithFlag(final String topic, final MarketListener receiver, final boolean isPrefix) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionManager.getInstance().subscribe(topic, receiver, isPrefix);
                } catch (Exception e) {
                    // Uses a different error resource from subscribeQuote, so the two failures
                    // show different messages.
                    service.showErrorRes(R.string.trade_market_subscribing, e);
                }
            }
        });
    }

    public void unsubscribeQuote(final String topic, final MarketListener receiver) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionManager.getInstance().unsubscribe(topic, receiver);
                } catch (Exception e) {
                    // The message here is a literal string rather than a string resource.
                    service.showError("取消订阅行情失败", e);
                }
            }
        });
    }

    public void initQuote(final String topic, final int type) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                SessionManager sessionManager = SessionManager.getInstance();
                try {
                    // Requests minute data for the topic with the caller's type and a null third
                    // argument.
                    sessionManager.requestMinuteData(topic, type, null);
                } catch (Exception e) {
                    service.showErrorRes(R.string.k_line_market_init, e);
                }
            }
        });
    }
}
