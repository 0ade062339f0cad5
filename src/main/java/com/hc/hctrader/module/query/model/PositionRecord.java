/*
 * A serializable holder with a private field and a get/set pair for each value, and no logic or
 * checks. Values are stored as given, so NaN prices pass through unchanged.
 */
package com.hc.hctrader.module.query.model;

import java.io.Serializable;

/**
 * One position lot at the end of a settlement day; date = trading day and time = open time, both
 * in unix seconds; cost = open price, closePrice = settlement/last price, originCost and rate are NaN
 * when the server sends none. Serializable as part of SettlementData.
 */
public class PositionRecord implements Serializable {
	/**
	 * Fixed UID so the record can be read back from the serialized form inside a SettlementData
	 * parcel.
	 */
	private static final long serialVersionUID = 1L;
	private long date;
	private long time;
	private String exchange;
	private String instrument;
	/**
	 * Stored as the raw int; no values are interpreted in this class.
	 */
	private int direction;
	/**
	 * May be NaN, and NaN never equals anything, itself included, so callers must test it with
	 * Double.isNaN rather than ==.
	 */
	private double originCost;
	private double cost;
	private double closePrice;
	/**
	 * A long, so large volumes do not overflow.
	 */
	private long volume;
	private double margin;
	private double profit;
	private String currency;
	/**
	 * Same NaN rule as originCost: check with Double.isNaN before using it in arithmetic or
	 * display.
	 */
	private double rate;

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getInstrument() {
		return instrument;
	}

	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public double getOriginCost() {
		return originCost;
	}

	public void setOriginCost(double originCost) {
		this.originCost = originCost;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getClosePrice() {
		return closePrice;
	}

	public void setClosePrice(double closePrice) {
		this.closePrice = closePrice;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getProfit() {
		return profit;
	}

	public void setProfit(double profit) {
		this.profit = profit;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}
}
