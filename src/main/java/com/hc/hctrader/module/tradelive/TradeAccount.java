/*
 * Holds the settings of one trading account on top of BaseTradeGear and counts how many callers
 * hold its market feed. acquireMarket and shutDownMarket must be called in pairs: each acquire
 * turns the market on and raises the count, and the base shutdown runs only when the count falls
 * back to zero.
 */
package com.hc.hctrader.module.tradelive;

import com.hc.hctrader.model.BaseTradeGear;
import com.lk.a.a.market.Order;

import java.util.List;

public class TradeAccount extends BaseTradeGear {

    private String instrumentCode;

    private String exchangeCode;

    private int tradeMode;

    private String seatNo;

    private int accountId;

    private int status;

    private long startTime;

    private long endTime;

    private String tradeDate;

    private int maxOrders;

    private String comment;

    private String note;

    /**
     * Number of callers that have acquired the market and not yet released it.
     */
    private int subscribers;

    public String getInstrumentCode() {
        return instrumentCode;
    }

    public void setInstrumentCode(String instrumentCode) {
        this.instrumentCode = instrumentCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public int getTradeMode() {
        return tradeMode;
    }

    public void setTradeMode(int tradeMode) {
        this.tradeMode = tradeMode;
    }

    public String getSeatNo() {
        return seatNo;
    }

    public void setSeatNo(String seatNo) {
        this.seatNo = seatNo;
    }

    public void setMaxOrders(int maxOrders) {
        this.maxOrders = maxOrders;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
        // The account id doubles as the base class's user id, so setting one keeps the two in
        // step.
        setUserId(this.accountId);
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void acquireMarket() {
        subscribers++;
        // The base turnOnMarket runs on every acquire, not only the first.
        super.turnOnMarket(null);
    }

    // the market is only shut down once the last subscriber has released it
    @Override
    public void shutDownMarket() {
        // Example: after two acquireMarket calls the count is 2; the first release leaves 1 and
        // keeps the feed, and the second reaches 0 and calls the base shutdown.
        subscribers--;
        if (subscribers == 0) {
            super.shutDownMarket();
        }
    }

    @Override
    public void onMarket(Order order) {
        super.onMarket(order);
    }

    @Override
    public void onRecentMarket(List<Order> orders) {
        super.onRecentMarket(orders);
    }
}
