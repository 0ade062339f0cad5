/*
 * Holds one level of quantities as four mutable fields: a double price, an int volume, a double
 * amount and an int order count. Order keeps a list of these as its fills and reads the first
 * entry through its getFirst* methods.
 */
package com.lk.a.a.market;

import java.io.Serializable;

public class DepthLevel implements Serializable {
	private static final long serialVersionUID = 4016199995532310022L;
	private double price;
	private int volume;
	private double amount;
	private int orders;
	
	
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public int getOrders() {
		return orders;
	}
	public void setOrders(int orders) {
		this.orders = orders;
	}
}
