/*
 * Describes one tradable contract as a serializable set of exchange, product, delivery and pricing
 * attributes, filled through setters. Only getPriceTick derives a value: it scales the stored
 * integer tick by divideRate, so those two fields must be set together. toString reports most
 * fields for logging, but lastUpdate and version are left out of it.
 */
package com.lk.a.a.market;

import java.io.Serializable;

public class Instrument implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after compatible class changes; changing it
	 * makes previously serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -5341614896383623753L;
	private String code;
	private int instrumentId;
	private String status;
	private int tradingFlag;
	private int monitorSample;
	private String currency;
	private String scName;
	private String outCode;
	private String exchangeId;
	private String productCode;
	private int productClass;
	private int deliveryYear;
	private int deliveryMonth;
	private int volumeMultiple;
	/**
	 * Stored as an integer count. getPriceTick returns this value divided by divideRate rather
	 * than the raw value.
	 */
	private int priceTick;
	private String expireDate;
	private int allowHistoryPos;
	private int decInPrice;
	/**
	 * Also scales priceTick in getPriceTick, where zero means no scaling.
	 */
	private int divideRate;
	private String tradingDay;
	private String lastUpdate;
	private int version;
	
	public String getCode() {
		return code;
	}
	
	/**
	 * Prints instrumentId under the label id and tradingFlag under the label isTrading, so log
	 * lines use those labels rather than the field names.
	 */
	@Override
	public String toString() {
		return "Instrument [code=" + code + ", id=" + instrumentId + ", status=" + status + ", isTrading=" + tradingFlag + ", monitorSample=" + monitorSample
				+ ", currency=" + currency + ", scName=" + scName + ", outCode=" + outCode + ", exchangeId=" + exchangeId + ", productCode=" + productCode
				+ ", productClass=" + productClass + ", deliveryYear=" + deliveryYear + ", deliveryMonth=" + deliveryMonth + ", volumeMultiple=" + volumeMultiple
				+ ", priceTick=" + priceTick + ", expireDate=" + expireDate + ", allowHistoryPos=" + allowHistoryPos + ", decInPrice=" + decInPrice
				+ ", divideRate=" + divideRate + ", tradingDay=" + tradingDay  + "]";
	}

	public void setCode(String code) {
		this.code = code;
	}
	public int getInstrumentId() {
		return instrumentId;
	}
	public void setInstrumentId(int instrumentId) {
		this.instrumentId = instrumentId;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTradingFlag(int tradingFlag) {
		this.tradingFlag = tradingFlag;
	}
	public void setMonitorSample(int monitorSample) {
		this.monitorSample = monitorSample;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getScName() {
		return scName;
	}
	public void setScName(String scName) {
		this.scName = scName;
	}
	public void setOutCode(String outCode) {
		this.outCode = outCode;
	}
	public String getExchangeId() {
		return exchangeId;
	}
	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductClass(int productClass) {
		this.productClass = productClass;
	}
	public int getDeliveryMonth() {
		return deliveryMonth;
	}
	public void setDeliveryMonth(int deliveryMonth) {
		this.deliveryMonth = deliveryMonth;
	}
	public int getVolumeMultiple() {
		return volumeMultiple;
	}
	public void setVolumeMultiple(int volumeMultiple) {
		this.volumeMultiple = volumeMultiple;
	}
	
	/**
	 * Returns the tick as a price. When divideRate is zero, the integer tick comes back unchanged;
	 * otherwise it is divided in floating point. For example, priceTick 5 with divideRate 100
	 * gives 0.05, and with divideRate 0 it gives 5.0. The cast to double keeps 5/100 from
	 * truncating to 0.
	 */
	public double getPriceTick() {
		return divideRate == 0 ? priceTick : (double) priceTick / divideRate;
	}
	public void setPriceTick(int priceTick) {
		this.priceTick = priceTick;
	}
	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	public void setAllowHistoryPos(int allowHistoryPos) {
		this.allowHistoryPos = allowHistoryPos;
	}
	public int getDecInPrice() {
		return decInPrice;
	}
	public void setDecInPrice(int decInPrice) {
		this.decInPrice = decInPrice;
	}
	public int getDivideRate() {
		return divideRate;
	}
	public void setDivideRate(int divideRate) {
		this.divideRate = divideRate;
	}
	public String getTradingDay() {
		return tradingDay;
	}
	public void setTradingDay(String tradingDay) {
		this.tradingDay = tradingDay;
	}
	public String getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
}
