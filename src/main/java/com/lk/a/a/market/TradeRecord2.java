/*
 * Abstract serializable base for trade records. It holds the account, broker, direction and flag
 * codes, timestamps, status, price and multiplier, display fields, and tick and lot sizes, all
 * behind plain accessors without checks. Subclasses supply calculateProfit, which takes an Order:
 * TradeOrder computes profit from its children, while TradeSetting returns 0. The explicit
 * serialVersionUID keeps serialized records readable after edits that keep the fields compatible.
 */
package com.lk.a.a.market;

import java.io.Serializable;

public abstract class TradeRecord2 implements Serializable {
    private static final long serialVersionUID = 8267606387608955042L;
    private String accountId;   // 帐号
    private String brokerName;   // 服务商
    /**
     * TradeOrder.calculateProfit treats 1 as the positive sign and every other value as negative.
     */
    private int direction; // 方向
    private int offsetFlag;
    private int hedgeFlag;
    private long timestamp;
    private long createTime;
    private int status;
    /**
     * TradeOrder.calculateProfit writes the quote price here and uses it as the current price when
     * computing each child's profit.
     */
    private double margin; // 最新价
    /**
     * Left at 0 by this class; TradeOrder's constructor sets 1 and TradeSetting's sets 3.
     */
    private int multiplier; // 倍数
    private double balance;
    private int priority; // 优先级
    private int maxLevel;
    private String note;
    private String symbol;
    private String exchangeCode;
    private String tag;
    /**
     * tickSize and lotStep are floats, unlike the double prices, so they carry less precision.
     */
    private float tickSize;
    private float lotStep;
    private int index; // position in the list that shows the record

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public float getTickSize() {
        return tickSize;
    }

    public void setTickSize(float tickSize) {
        this.tickSize = tickSize;
    }

    public float getLotStep() {
        return lotStep;
    }

    public void setLotStep(float lotStep) {
        this.lotStep = lotStep;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getOffsetFlag() {
        return offsetFlag;
    }

    public void setOffsetFlag(int offsetFlag) {
        this.offsetFlag = offsetFlag;
    }

    public int getHedgeFlag() {
        return hedgeFlag;
    }

    public void setHedgeFlag(int hedgeFlag) {
        this.hedgeFlag = hedgeFlag;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getMargin() {
        return margin;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Implementations receive an Order and return a profit figure. TradeOrder returns the change
     * in its total since the previous call and also mutates itself and its children, so a call can
     * change state.
     */
    public abstract double calculateProfit(Order order);
}
