/*
 * Extends TradeRecord2 with order amounts and a list of child orders. calculateProfit puts the
 * quote price on this order and on each child as the latest price. It then sums each child's
 * profit using the instrument's volume multiple, stores running totals on the children and the
 * total on this order, and returns the change from the previous total. copy duplicates a subset of
 * fields into a new order that has no children.
 */
package com.lk.a.a.market;

import com.hc.hctrader.model.TradeStrategy;
import com.lk.base.quote.util.InstrumentCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易记录数据结构
 */
public class TradeOrder extends TradeRecord2 {
    private static final long serialVersionUID = -4499536081296331955L;

    private int quantity;
    private int openCount;
    private double price;
    private double targetPrice; // 目标价格
    private double stopPrice; // 止损价格
    private double fee;
    private double netAmount; // 净金额
    private double marketValue;
    private double profit;
    private double slippage;
    private double commission;
    private String label; // 情形标记

    @Deprecated
    private TradeStrategy buyStrategy; // 买策略
    @Deprecated
    private TradeStrategy sellStrategy; // 卖策略

    private String code;
    private String exchange;

    private boolean enabled;
    private double weight;
    private int sequence;
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getMarketValue() {
        return marketValue;
    }

    public double getTargetPrice() {
        return targetPrice;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * The copy's createTime comes from this order's timestamp; fee, stop price, label, code,
     * exchange, weight, sequence and the boolean flags are not carried over.
     */
    public TradeOrder copy() {
        TradeOrder to = new TradeOrder();
        to.setAccountId(getAccountId());
        to.setBrokerName(getBrokerName());
        to.setDirection(getDirection());
        to.setOffsetFlag(getOffsetFlag());
        to.setOpenCount(openCount);
        to.setPrice(price);
        to.setMargin(getMargin());
        to.setTargetPrice(targetPrice);
        to.setNetAmount(netAmount);
        to.setMarketValue(marketValue);
        to.setProfit(profit);
        to.setSlippage(slippage);
        to.setCommission(commission);
        to.setHedgeFlag(getHedgeFlag());
        to.setQuantity(quantity);
        to.setTimestamp(getTimestamp());
        to.setCreateTime(getTimestamp());
        to.setBalance(getBalance());
        return to;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public TradeStrategy getBuyStrategy() {
        return buyStrategy;
    }

    public TradeStrategy getSellStrategy() {
        return sellStrategy;
    }

    /**
     * Every order starts with multiplier 1, where TradeSetting starts with 3.
     */
    public TradeOrder() {
        setMultiplier(1);
    }

    /**
     * Appends without a duplicate check; removeChild drops the first matching element, and
     * getChildren returns this live list rather than a copy.
     */
    public void addChild(TradeOrder to) {
        children.add(to);
    }

    public void removeChild(TradeOrder to) {
        children.remove(to);
    }

    public List<TradeOrder> getChildren() {
        return children;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int count) {
        this.openCount = count;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setTargetPrice(double targetPrice) {
        this.targetPrice = targetPrice;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public void setMarketValue(double marketValue) {
        this.marketValue = marketValue;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getProfit() {
        return profit;
    }

    public double getSlippage() {
        return slippage;
    }

    public void setSlippage(double slippage) {
        this.slippage = slippage;
    }

    public double getCommission() {
        return commission;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    private List<TradeOrder> children = new ArrayList<TradeOrder>();

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The multiple is looked up by passing the account id to InstrumentCache as the instrument
     * code. The quote price is then stored as margin, the field marked as latest price, on this
     * order and on each child.
     */
    @Override
    public double calculateProfit(Order quote) {
        int varity = InstrumentCache.getInstrumentByCode(getAccountId())
                .getVolumeMultiple();
        setMargin(quote.getPrice());
        // The previous total is captured before the loop overwrites netAmount, so the method can
        // return the change since the last call.
        double diff = getNetAmount();
        double net = 0.0;
        for (TradeOrder order : getChildren()) {
            order.setMargin(getMargin());
            // Profit for each child is (latest - child price) * quantity * multiple, kept as is
            // when the parent's direction is 1 and negated for any other direction value.
            double _profit = (order.getMargin() - order.getPrice())
                    * order.getQuantity()
                    * varity
                    * (getDirection() == 1 ? 1 : -1);
            net += _profit;
            // Each child receives the running sum up to and including itself, not its own profit
            // alone, and its marketValue is reset to zero.
            order.setNetAmount(net);
            order.setMarketValue(0.0);
        }
        setNetAmount(net);
        // Example: multiple 10, direction 1, quote 105, and children of 2 at 100 and 1 at 103 give
        // 100 and 20, so the running sums are 100 and 120. With a previous netAmount of 80 the
        // call returns 40. With no children the total is 0 and the return is minus the previous
        // netAmount.
        return net - diff;
    }
}
