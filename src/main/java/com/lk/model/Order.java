package com.lk.model;

import java.io.Serializable;
import java.util.List;

/**
 * Payment gateway of the capital in/out screens, filled by RemoteApiClient (4001).
 * clientId = gateway code, orderId = name, contractNo = description, orderNo = target address,
 * accountId = success url, symbol = merchant private key, exchange = failure url, side = merchant id,
 * timeInForce = notify url, orderType = gateway type, quantity = gateway mode, price = minimum pay
 * amount, stopPrice = pay rate, filledPrice = minimum pay fee, commission = minimum refund,
 * fee = maximum refund, netAmount = refund rate, totalAmount = minimum refund fee, remark = icon url,
 * active = agreement required, legs = barcode addresses. Travels in a Bundle, hence Serializable.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	private String clientId;
	private String orderId;
	private String contractNo;
	private String orderNo;
	private String accountId;
	private String symbol;
	private String exchange;
	private String side;
	private String timeInForce;
	private int orderType;
	private int quantity;
	private double price;
	private double stopPrice;
	private double filledPrice;
	private double commission;
	private double fee;
	private double netAmount;
	private double totalAmount;
	private String remark;
	private boolean active;
	private List<Contact> legs;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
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

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public String getTimeInForce() {
		return timeInForce;
	}

	public void setTimeInForce(String timeInForce) {
		this.timeInForce = timeInForce;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getStopPrice() {
		return stopPrice;
	}

	public void setStopPrice(double stopPrice) {
		this.stopPrice = stopPrice;
	}

	public double getFilledPrice() {
		return filledPrice;
	}

	public void setFilledPrice(double filledPrice) {
		this.filledPrice = filledPrice;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public double getNetAmount() {
		return netAmount;
	}

	public void setNetAmount(double netAmount) {
		this.netAmount = netAmount;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<Contact> getLegs() {
		return legs;
	}

	public void setLegs(List<Contact> legs) {
		this.legs = legs;
	}
}
