package com.lk.model;

/**
 * Long/short win and loss amounts of the contest ranks (match /contest_ranks/search):
 * longProfit = win_by_bull, shortProfit = win_by_bear, longLoss = lose_by_bull, shortLoss = lose_by_bear.
 */
public class ContestRank {
	private double longProfit;
	private double shortProfit;
	private double longLoss;
	private double shortLoss;

	public double getLongProfit() {
		return longProfit;
	}

	public void setLongProfit(double longProfit) {
		this.longProfit = longProfit;
	}

	public double getShortProfit() {
		return shortProfit;
	}

	public void setShortProfit(double shortProfit) {
		this.shortProfit = shortProfit;
	}

	public double getLongLoss() {
		return longLoss;
	}

	public void setLongLoss(double longLoss) {
		this.longLoss = longLoss;
	}

	public double getShortLoss() {
		return shortLoss;
	}

	public void setShortLoss(double shortLoss) {
		this.shortLoss = shortLoss;
	}
}
