package com.lk.model;

import com.lk.a.a.market.TradeRecord2;

/**
 * One order of an investor (trade master 2005); the instrument sits in accountId, open/close in
 * offsetFlag, the order status in status. type = action, price = offer price, quantity = volume,
 * sequence = traded volume, stopPrice = frozen capital, limitPrice = commission, orderNo = create
 * time text. The profit comes from the server, so calculateProfit gives 0.
 */
public class OrderRecord extends TradeRecord2 {
	private short type;
	private double price;
	private int quantity;
	private int posType;
	private int sequence;
	private double stopPrice;
	private double limitPrice;
	private String orderNo;

	@Override
	public double calculateProfit(com.lk.a.a.market.Order order) {
		return 0;
	}

	public void setType(short type) {
		this.type = type;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setPosType(int posType) {
		this.posType = posType;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setStopPrice(double stopPrice) {
		this.stopPrice = stopPrice;
	}

	public void setLimitPrice(double limitPrice) {
		this.limitPrice = limitPrice;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
}
