/*
 * Counts consecutive missed heartbeats separately for the trade and market channels and, when
 * either counter passes 2, zeroes it and reports an IOException with a message through
 * ConnectionManager.reportError. The reset methods zero a counter directly.
 */
package com.hc.hctrader.model;

import com.lk.base.quote.ConnectionManager;

import java.io.IOException;

public class HeartBeat {
    private int marketHeartFailTime;
    private int tradeHeartFailTime;

    public int getMarketHeartFailTime() {
        return marketHeartFailTime;
    }

    public void setMarketHeartFailTime(int marketHeartFailTime) {
        this.marketHeartFailTime = marketHeartFailTime;
    }

    public int getTradeHeartFailTime() {
        return tradeHeartFailTime;
    }

    public void setTradeHeartFailTime(int tradeHeartFailTime) {
        this.tradeHeartFailTime = tradeHeartFailTime;
    }

    /**
     * The third call without a reset triggers the report: the count goes 1, 2, then 3, which is
     * above 2.
     */
    public void increaseTradeHeartFailTime() {
        tradeHeartFailTime++;
        if (tradeHeartFailTime > 2) {
            tradeHeartFailTime = 0;
            reconnect("交易心跳发送失败:至少两次没有收到回报");
        }
    }

    public void resetTradeHeartFailTime() {
        tradeHeartFailTime = 0;
    }

    public void increaseMarketHeartFailTime() {
        marketHeartFailTime++;
        if (marketHeartFailTime > 2) {
            marketHeartFailTime = 0;
            reconnect("行情心跳发送异常:至少两次没有收到回报");
        }
    }

    public void resetMarketHeartFailTime() {
        marketHeartFailTime = 0;
    }

    private void reconnect(String message) {
        ConnectionManager.getInstance().reportError(message, new IOException());
    }
}
