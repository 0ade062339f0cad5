/*
 * Holds one position's figures as independent mutable fields: prices, quantity, margins, several
 * profit figures, market value and settlement. No method computes anything, so each profit, value
 * or price field is only as current as the last setter call. Fields that sound related are never
 * reconciled with one another here.
 */
package com.lk.a.a.market;

/**
 * Does not implement Serializable, unlike Order and Portfolio, so serializing a Position through
 * Java serialization throws NotSerializableException.
 */
public class Position {
	private String instrumentCode;
	private String posDirection;
	private int quantity;
	/**
	 * openPrice, avgPrice, lastPrice, marketPrice, dayClose and settlement are six separate
	 * values, and setting one leaves the others unchanged.
	 */
	private double openPrice;
	private double lastPrice;
	private double avgPrice;
	private double margin;
	private double closeProfit;
	/**
	 * openProfit, closeProfit, floatProfit and unrealizedProfit are distinct fields with no shared
	 * storage, so a caller must update whichever ones its readers use.
	 */
	private double openProfit;
	private double frozenMargin;
	private String remark;
	private String exchange;
	private double unrealizedProfit;
	private double turnover;
	private double premium;
	private double marketPrice;
	private double dayClose;
	private double floatProfit;
	/**
	 * Not derived from quantity and marketPrice; it holds whatever was last passed to
	 * setMarketValue.
	 */
	private double marketValue;
	private double settlement;
	/**
	 * updateTime, like instrumentCode, posDirection, quantity and remark, can be written here but
	 * has no getter.
	 */
	private long updateTime;
	
	public double getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(double marketValue) {
		this.marketValue = marketValue;
	}

	public double getFloatProfit() {
		return floatProfit;
	}

	public void setFloatProfit(double floatProfit) {
		this.floatProfit = floatProfit;
	}

	public void setInstrumentCode(String instrumentCode) {
		this.instrumentCode = instrumentCode;
	}

	public void setPosDirection(String posDirection) {
		this.posDirection = posDirection;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getOpenPrice() {
		return openPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
	}

	public double getLastPrice() {
		return lastPrice;
	}

	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(double avgPrice) {
		this.avgPrice = avgPrice;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getCloseProfit() {
		return closeProfit;
	}

	public void setCloseProfit(double closeProfit) {
		this.closeProfit = closeProfit;
	}

	public double getOpenProfit() {
		return openProfit;
	}

	public void setOpenProfit(double openProfit) {
		this.openProfit = openProfit;
	}

	public double getFrozenMargin() {
		return frozenMargin;
	}

	public void setFrozenMargin(double frozenMargin) {
		this.frozenMargin = frozenMargin;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public double getUnrealizedProfit() {
		return unrealizedProfit;
	}

	public void setUnrealizedProfit(double unrealizedProfit) {
		this.unrealizedProfit = unrealizedProfit;
	}

	public double getTurnover() {
		return turnover;
	}

	public void setTurnover(double turnover) {
		this.turnover = turnover;
	}

	public double getPremium() {
		return premium;
	}

	public void setPremium(double premium) {
		this.premium = premium;
	}

	public double getSettlement() {
		return settlement;
	}

	public void setSettlement(double settlement) {
		this.settlement = settlement;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public double getDayClose() {
		return dayClose;
	}

	public void setDayClose(double dayClose) {
		this.dayClose = dayClose;
	}
	
}
