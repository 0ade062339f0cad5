/*
 * Carries one quote snapshot for an instrument: its identity (instrument id, exchange, trading
 * day, session), prices, volumes, counters and status, held as a mutable bean with no derived
 * fields. Values go in through setters without validation or conversion, so any unit, scale or
 * range rule is up to the code that fills it. Prices and turnover are doubles, cumulative volume
 * and open interest are longs, and the per-side volumes and trade count are ints.
 */
package com.lk.a.a.market;

/**
 * 行情报价
 */
public class MarketQuote {
    private String instrumentId;
    private String exchange;
    /**
     * Kept as a long like volume, so large cumulative counts are not capped at the int range that
     * bidVolume and askVolume use.
     */
    private long openInterest; // 持仓量
    private long volume;
    private double highPrice;
    private double lowPrice;
    private double lastPrice;
    /**
     * A single byte whose values are not interpreted anywhere in this class; reader and writer
     * must agree on their meaning.
     */
    private byte flag;
    private double bidPrice;
    private String remark;
    private int bidVolume;
    private int askVolume;
    private int tradeCount;
    private double preClose;
    private double settlement;
    /**
     * A plain int code; no constants or checks in this class restrict its values.
     */
    private int tradingStatus;
    /**
     * A long with no unit fixed by this class; the setter stores whatever value the caller
     * supplies.
     */
    private long updateTime;
    private String source;
    /**
     * Stored as text and never parsed or validated here.
     */
    private String tradingDay;
    private int sessionId;
    private double turnover; // 成交额

    public double getTurnover() {
        return turnover;
    }

    public void setTurnover(double turnover) {
        this.turnover = turnover;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setOpenInterest(long openInterest) {
        this.openInterest = openInterest;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public void setHighPrice(double highPrice) {
        this.highPrice = highPrice;
    }

    public double getLowPrice() {
        return lowPrice;
    }

    public void setLowPrice(double lowPrice) {
        this.lowPrice = lowPrice;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public double getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setBidVolume(int bidVolume) {
        this.bidVolume = bidVolume;
    }

    public int getAskVolume() {
        return askVolume;
    }

    public void setAskVolume(int askVolume) {
        this.askVolume = askVolume;
    }

    public void setTradeCount(int tradeCount) {
        this.tradeCount = tradeCount;
    }

    public void setPreClose(double preClose) {
        this.preClose = preClose;
    }

    public double getSettlement() {
        return settlement;
    }

    public void setSettlement(double settlement) {
        this.settlement = settlement;
    }

    public int getTradingStatus() {
        return tradingStatus;
    }

    public void setTradingStatus(int tradingStatus) {
        this.tradingStatus = tradingStatus;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTradingDay() {
        return tradingDay;
    }

    public void setTradingDay(String tradingDay) {
        this.tradingDay = tradingDay;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
