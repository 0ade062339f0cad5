package com.lk.model;

import com.lk.a.a.market.TradeRecord2;

/**
 * One position of an investor (trade master 2004); the instrument sits in accountId, the margin
 * in margin. openQty = volume, closeQty = available, entryPrice = cost, marketPrice = commission,
 * volume = required margin, trailingStop = profit, remark = profit ratio text. The profit comes from
 * the server, so calculateProfit gives 0.
 */
public class StrategyOrder extends TradeRecord2 {
	private int openQty;
	private int closeQty;
	private int posType;
	private int vorh;
	private double entryPrice;
	private double lastPrice;
	private double marketPrice;
	private double volume;
	private double trailingStop;
	private String remark;

	@Override
	public double calculateProfit(com.lk.a.a.market.Order order) {
		return 0;
	}

	public int getOpenQty() {
		return openQty;
	}

	public void setOpenQty(int openQty) {
		this.openQty = openQty;
	}

	public int getCloseQty() {
		return closeQty;
	}

	public void setCloseQty(int closeQty) {
		this.closeQty = closeQty;
	}

	public int getPosType() {
		return posType;
	}

	public void setPosType(int posType) {
		this.posType = posType;
	}

	public void setVorh(int vorh) {
		this.vorh = vorh;
	}

	public double getEntryPrice() {
		return entryPrice;
	}

	public void setEntryPrice(double entryPrice) {
		this.entryPrice = entryPrice;
	}

	public double getLastPrice() {
		return lastPrice;
	}

	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public double getTrailingStop() {
		return trailingStop;
	}

	public void setTrailingStop(double trailingStop) {
		this.trailingStop = trailingStop;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
