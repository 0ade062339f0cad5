/*
 * Plain mutable holder for one trade row of a settlement day, filled field by field by
 * ResponseParser.parseSettlementTrades and read back through its getters; no method checks or
 * converts a value.
 */
package com.hc.hctrader.module.query.model;

import java.io.Serializable;

/**
 * One trade of a settlement day; tradeTime in unix seconds, type = offset flag, rate = currency
 * rate to the base currency (NaN when the server sends none; the screen then takes the configured
 * rate). Serializable as part of SettlementData.
 */
public class TradeRecord implements Serializable {
	/**
	 * Kept at 1; Java serialization compares it when saved SettlementData is read back.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The row's "time" in milliseconds divided by 1000, so 1488340800123 becomes 1488340800.
	 */
	private long tradeTime;
	/**
	 * The row's trade_id, or an empty string when the row has none.
	 */
	private String tradeNo;
	private String instrumentId;
	/**
	 * The row's exchange_id, or an empty string when the row has none.
	 */
	private String exchange;
	/**
	 * Required in the row, so a row without direction fails the whole parse.
	 */
	private int direction;
	private int type;
	private double price;
	/**
	 * Required "volume", read as a long.
	 */
	private long volume;
	/**
	 * optDouble gives NaN when the row carries no commission.
	 */
	private double commission;
	/**
	 * NaN when the row carries no close_profit.
	 */
	private double closeProfit;
	private String currency;
	private double rate;

	public long getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(long tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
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

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public double getCloseProfit() {
		return closeProfit;
	}

	public void setCloseProfit(double closeProfit) {
		this.closeProfit = closeProfit;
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
