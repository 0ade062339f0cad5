package com.lk.model;

import java.io.Serializable;

/**
 * Investor of a risk group, as the trade-master screens show it (2002, 2006).
 * precision = investor id, description = user name, expiryDate = Chinese name, upperLimit = initial
 * capital, askPrice = expendable capital, openPrice = margin, highPrice = position profit,
 * exchangeCode = currency, closePrice = commission, bidPrice = equity, lowPrice = close profit;
 * 2006 adds code = id card, multiplier = ext, lotSize = order initiator, name = gender, remark =
 * address, shortName = province, fullName = city, productType = qq, currency = mobile, unit = phone,
 * market = email, category = description.
 */
public class Instrument implements Serializable {
	private static final long serialVersionUID = 1L;
	private int precision;
	private String description;
	private String expiryDate;
	private double upperLimit;
	private double askPrice;
	private double openPrice;
	private double highPrice;
	private String exchangeCode;
	private double closePrice;
	private double bidPrice;
	private double lowPrice;
	private String code;
	private int multiplier;
	private int lotSize;
	private String name;
	private String remark;
	private String shortName;
	private String fullName;
	private String productType;
	private String currency;
	private String unit;
	private String market;
	private String category;

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setUpperLimit(double upperLimit) {
		this.upperLimit = upperLimit;
	}

	public void setAskPrice(double askPrice) {
		this.askPrice = askPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
	}

	public double getHighPrice() {
		return highPrice;
	}

	public void setHighPrice(double highPrice) {
		this.highPrice = highPrice;
	}

	public void setExchangeCode(String exchangeCode) {
		this.exchangeCode = exchangeCode;
	}

	public double getClosePrice() {
		return closePrice;
	}

	public void setClosePrice(double closePrice) {
		this.closePrice = closePrice;
	}

	public double getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(double bidPrice) {
		this.bidPrice = bidPrice;
	}

	public double getLowPrice() {
		return lowPrice;
	}

	public void setLowPrice(double lowPrice) {
		this.lowPrice = lowPrice;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public void setLotSize(int lotSize) {
		this.lotSize = lotSize;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
