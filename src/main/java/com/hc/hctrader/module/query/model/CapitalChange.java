package com.hc.hctrader.module.query.model;

import java.io.Serializable;

/**
 * One deposit (+) or withdrawal (-) of a settlement day; date in unix seconds, sid = the change's
 * number. Serializable as part of SettlementData.
 */
public class CapitalChange implements Serializable {
	private static final long serialVersionUID = 1L;
	private long date;
	private double amount;
	private String sid;

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
