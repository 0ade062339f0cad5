/*
 * Mutable value holder with getter and setter pairs. The setters store the given values and lists
 * as they are, without any checks.
 */
package com.hc.hctrader.data.callback;

import com.lk.a.a.market.KLine;

import java.util.List;

public class TradeConfig {

	
	private double balance;
	private String currency;
	private String account;
	private boolean enabled;
	/**
	 * The getters for orders and positions return the stored list itself, so every caller works on
	 * the same list instance.
	 */
	private List<KLine> orders;
	private List<KLine> positions;

	public List<KLine> getPositions() {
		return positions;
	}

	public void setPositions(List<KLine> positions) {
		this.positions = positions;
	}

	public List<KLine> getOrders() {
		return orders;
	}

	public void setOrders(List<KLine> orders) {
		this.orders = orders;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
