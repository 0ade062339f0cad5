/*
 * Holds one trade strategy's settings and runtime state as a serializable bean. clone copies
 * identity, direction, display flags, enable flags, limit and pricing fields, trigger price, order
 * number and contract number, but leaves triggered, peakPrice, sid and comment at their defaults.
 * toFormattedString writes six limit and pricing fields as comma-separated text, and
 * parseTradeStrategy reads them back in the same order. The two must be changed together, or saved
 * strings will no longer parse.
 */
package com.hc.hctrader.model;

import java.io.Serializable;

public class TradeStrategy implements Serializable {
    private int userId;
    private String instrument;
    private int direction;//买卖方向
    private int vorh;
    private int posType;//持仓（平仓）方向

    private int group;//组别
    private boolean visible;//是否在界面上可见
    private boolean serverEnabled;//服务端的开，关
    private boolean editable;//是否可以编辑
    private int userDef;

    /**
     * Copied by clone and shown first in toString; the toString and clone code does nothing else
     * with it.
     */
    private long id;//策略id
    private boolean enabled;//客户端开，关
    private int strategyType;//止盈止损类型
    private float profitLimit;
    private float lossLimit;
    private float strategyThreshold;
    private int pricingType;
    private float price;

    private String orderNo;
    private String contractNo;
    /**
     * clone copies this value, but not triggered or peakPrice, so a copy starts untriggered with
     * peakPrice 0.0.
     */
    private double triggerPrice;//触发价格
    private boolean triggered;//是否已经触发
    private double peakPrice;

    /**
     * Appears in toString but is not copied by clone, so a clone has sid 0.
     */
    private int sid;
    private String comment;
    /**
     * Builds a new instance and copies fields one by one through the setters, without calling
     * super.clone, so the class needs no Cloneable. Primitive fields are independent in the copy,
     * while the String fields refer to the same immutable strings. Any new field must be added
     * here by hand, or clones will silently drop it.
     */
    public TradeStrategy clone(){
        TradeStrategy t=new TradeStrategy();
        t.setId(this.id);
        t.setUserId(this.userId);
        t.setInstrument(this.instrument);
        t.setDirection(this.direction);
        t.setVorh(this.vorh);
        t.setPosType(this.posType);
        t.setGroup(this.group);
        t.setVisible(this.visible);
        t.setServerEnabled(this.serverEnabled);
        t.setEditable(this.editable);
        t.setUserDef(this.userDef);
        t.setEnabled(this.enabled);
        t.setStrategyType(this.strategyType);
        t.setProfitLimit(this.profitLimit);
        t.setLossLimit(this.lossLimit);
        t.setStrategyThreshold(this.strategyThreshold);
        t.setPricingType(this.pricingType);
        t.setPrice(this.price);
        t.setTriggerPrice(this.triggerPrice);
        t.setOrderNo(this.orderNo);
        t.setContractNo(this.contractNo);
        return t;
    }
    /**
     * hashCode is not overridden in this class, so the last part is the identity hash. Two
     * strategies with equal id, instrument, direction and sid still print differently, which tells
     * separate instances apart in logs.
     */
    public String toString() {
        return  id+":"+instrument+":"+direction+":"+sid+":"+this.hashCode();
    }
    /**
     * Field order is the format parseTradeStrategy expects. For example, strategyType 1,
     * profitLimit 5.0, lossLimit 3.5, strategyThreshold 0.0, pricingType 2 and price 100.0 give
     * "1,5.0,3.5,0.0,2,100.0".
     */
    public String toFormattedString() {
        return strategyType + "," + profitLimit + "," + lossLimit + "," + strategyThreshold + "," + pricingType + "," + price;
    }

    /**
     * Returns null for null or empty input, for a field count other than six, or for any field
     * that does not parse as a number. Only the six formatted fields are set, and every other
     * field keeps its default. String.split drops trailing empty strings, so "1,2,3,4,5," yields
     * five parts and returns null. Integer.parseInt rejects "2.0", so the first and fifth fields
     * must be whole numbers.
     */
    public static TradeStrategy parseTradeStrategy(String s) {
        TradeStrategy tradeStrategy = null;
        if (s != null && s.length() != 0) {
            String[] splits = s.split(",");
            // Exactly six parts are required, so a value with an extra comma is rejected rather
            // than partly read.
            if (splits.length == 6) {
                tradeStrategy = new TradeStrategy();
                try {
                    tradeStrategy.setStrategyType(Integer.parseInt(splits[0]));
                    tradeStrategy.setProfitLimit(Float.parseFloat(splits[1]));
                    tradeStrategy.setLossLimit(Float.parseFloat(splits[2]));
                    tradeStrategy.setStrategyThreshold(Float.parseFloat(splits[3]));
                    tradeStrategy.setPricingType(Integer.parseInt(splits[4]));
                    tradeStrategy.setPrice(Float.parseFloat(splits[5]));
                } catch (NumberFormatException e) {
                    // Drops the partly filled object so a caller never receives a strategy with
                    // only some fields parsed.
                    tradeStrategy = null;
                }
            }
        }

        return tradeStrategy;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isServerEnabled() {
        return serverEnabled;
    }

    public void setServerEnabled(boolean serverEnabled) {
        this.serverEnabled = serverEnabled;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getUserDef() {
        return userDef;
    }

    public void setUserDef(int userDef) {
        this.userDef = userDef;
    }

    public int getVorh() {
        return vorh;
    }

    public void setVorh(int vorh) {
        this.vorh = vorh;
    }

    public int getPosType() {
        return posType;
    }

    public void setPosType(int posType) {
        this.posType = posType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    public int getPricingType() {
        return pricingType;
    }

    public void setPricingType(int pricingType) {
        this.pricingType = pricingType;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStrategyType() {
        return strategyType;
    }

    public void setStrategyType(int strategyType) {
        this.strategyType = strategyType;
    }

    public float getProfitLimit() {
        return profitLimit;
    }

    public void setProfitLimit(float profitLimit) {
        this.profitLimit = profitLimit;
    }

    public float getLossLimit() {
        return lossLimit;
    }

    public void setLossLimit(float lossLimit) {
        this.lossLimit = lossLimit;
    }

    public float getStrategyThreshold() {
        return strategyThreshold;
    }

    public void setStrategyThreshold(float strategyThreshold) {
        this.strategyThreshold = strategyThreshold;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public double getTriggerPrice() {
        return triggerPrice;
    }

    public void setTriggerPrice(double triggerPrice) {
        this.triggerPrice = triggerPrice;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public double getPeakPrice() {
        return peakPrice;
    }

    public void setPeakPrice(double peakPrice) {
        this.peakPrice = peakPrice;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }



    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
