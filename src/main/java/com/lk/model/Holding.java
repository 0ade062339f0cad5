package com.lk.model;

/**
 * One trading day of the profit/loss line chart (match /ranks/search): quantity = id,
 * date = trading day, daily and cumulative net profit, commission.
 */
public class Holding {
	private int quantity;
	private String date;
	private double dailyProfitLoss;
	private double totalProfitLoss;
	private double commission;

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public double getDailyProfitLoss() {
		return dailyProfitLoss;
	}

	public void setDailyProfitLoss(double dailyProfitLoss) {
		this.dailyProfitLoss = dailyProfitLoss;
	}

	public double getTotalProfitLoss() {
		return totalProfitLoss;
	}

	public void setTotalProfitLoss(double totalProfitLoss) {
		this.totalProfitLoss = totalProfitLoss;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}
}
