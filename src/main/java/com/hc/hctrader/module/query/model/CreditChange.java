package com.hc.hctrader.module.query.model;

import java.io.Serializable;

/**
 * One credit change of a settlement day; date in unix seconds, sid = the change's number,
 * tips = its note. Serializable as part of SettlementData.
 */
public class CreditChange implements Serializable {
	private static final long serialVersionUID = 1L;
	private long date;
	private double amount;
	private String sid;
	private String tips;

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

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}
}
