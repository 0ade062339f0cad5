/*
 * Holds one trade row as plain fields: setters store each value exactly as passed, with no checks,
 * rounding or conversion, and getters hand it back unchanged.
 */
package com.lk.model;

/**
 * One trade of an investor (trade master 2007): code = currency, total = action, minCount =
 * position type, offsetFlag = open/close (vorh).
 */
public class Statistics {
	private String code;
	private String instrumentId;
	private double price;
	/**
	 * Direction is a raw int; no range is enforced, and it is stored separately from minCount
	 * (position type) and offsetFlag (open/close).
	 */
	private int direction;
	private int total;
	private double commission;
	private int volume;
	/**
	 * Stored as given with no rounding, so any sign or precision comes from the caller.
	 */
	private double closeProfit;
	/**
	 * Kept as a plain long; nothing here converts it, so its unit is whatever the caller stores.
	 */
	private long tradeTime;
	private int minCount;
	private int offsetFlag;

	public void setCode(String code) {
		this.code = code;
	}

	public String getInstrumentId() {
		return instrumentId;
	}

	public void setInstrumentId(String instrumentId) {
		this.instrumentId = instrumentId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public double getCloseProfit() {
		return closeProfit;
	}

	public void setCloseProfit(double closeProfit) {
		this.closeProfit = closeProfit;
	}

	public long getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(long tradeTime) {
		this.tradeTime = tradeTime;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	public int getOffsetFlag() {
		return offsetFlag;
	}

	public void setOffsetFlag(int offsetFlag) {
		this.offsetFlag = offsetFlag;
	}
}
