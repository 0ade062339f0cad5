/*
 * Carries one bar of price data for a symbol: start, end, high and low prices, an average, a
 * volume and a trade count, keyed by an int sequence and a period string. The class only stores
 * these values, so whatever builds the bar must set or update each field itself.
 */
package com.lk.a.a.market;

import com.lk.base.quote.util.TimeUtils;

/**
 * highestPrice starts at Double.MIN_VALUE, the smallest positive double, and lowestPrice starts at
 * Double.MAX_VALUE. A bar that nothing has updated prints those values in toString.
 */
public class KLine implements Cloneable {
	private String symbol;
	// 序号
	private int sequence;
	// 周期
	private String period;
	// 开始价格
	private double startPrice;
	// 结束价格
	private double endPrice;
	// 最高价格
	private double highestPrice = Double.MIN_VALUE;
	// 最低价格
	private double lowestPrice = Double.MAX_VALUE;
	// 平均价格
	private double averagePrice;
	// 数量
	private int volume;
	// 成交笔数
	private int tradeCount;
	
	/**
	 * Appends TimeUtils.formatHourMinute applied to the sequence field, so the sequence value is
	 * what that utility formats.
	 */
	@Override
	public String toString() {
		return "KLine: " + symbol + " [sequence=" + sequence + ", startPrice=" + startPrice + ", endPrice=" + endPrice 
				+ ", highestPrice=" + highestPrice + ", lowestPrice=" + lowestPrice + ", volume=" + volume + "] " + TimeUtils.formatHourMinute(this.sequence);
	}
	
	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public double getStartPrice() {
		return startPrice;
	}
	public void setStartPrice(double startPrice) {
		this.startPrice = startPrice;
	}
	public double getEndPrice() {
		return endPrice;
	}
	public void setEndPrice(double endPrice) {
		this.endPrice = endPrice;
	}
	public double getHighestPrice() {
		return highestPrice;
	}
	public void setHighestPrice(double highestPrice) {
		this.highestPrice = highestPrice; 
	}
	public double getLowestPrice() {
		return lowestPrice;
	}
	public void setLowestPrice(double lowestPrice) {
		this.lowestPrice = lowestPrice;
	}
	public double getAveragePrice() {
		return averagePrice;
	}
	public void setAveragePrice(double averagePrice) {
		this.averagePrice = averagePrice;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public int getTradeCount() {
		return tradeCount;
	}
	public void setTradeCount(int tradeCount) {
		this.tradeCount = tradeCount;
	}

	/**
	 * super.clone makes a field-by-field copy. Since every field is a primitive or an immutable
	 * String, the copy shares no mutable state. Implementing Cloneable keeps the declared
	 * exception from being thrown.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
