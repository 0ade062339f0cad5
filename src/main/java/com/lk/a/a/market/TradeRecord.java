/*
 * Records one trade as a symbol, price, note, quantity, time, side and orderId, each set through a
 * setter.
 */
package com.lk.a.a.market;

public class TradeRecord {
	private String symbol;
	private double price;
	/**
	 * Starts as an empty string, so getNote returns a non-null value until setNote is given null.
	 */
	private String note = "";
	private int quantity;
	private long time;
	private int side;
	private long orderId;
	
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public void setSide(int side) {
		this.side = side;
	}
	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}
	
	
}
