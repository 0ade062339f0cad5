package com.lk.a.a.market;

import java.io.Serializable;

/**
 * Refund terms of the logged-in user, from the HTTP login (1002, a5): minimum refund commission
 * and refund rate. Kept on the Session, hence Serializable.
 */
public class Profile implements Serializable {
	private static final long serialVersionUID = 1L;
	private double minRefundCommission;
	private double refundRate;

	public double getMinRefundCommission() {
		return minRefundCommission;
	}

	public void setMinRefundCommission(double minRefundCommission) {
		this.minRefundCommission = minRefundCommission;
	}

	public double getRefundRate() {
		return refundRate;
	}

	public void setRefundRate(double refundRate) {
		this.refundRate = refundRate;
	}
}
