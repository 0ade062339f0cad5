package com.lk.model;

/**
 * One variety of the contest investment structure (match /contest_invest_structures/analyze):
 * instrumentId = variety, investment = proportion, profitLoss = win_amount, maxLots = phase id.
 */
public class Commission {
	private String instrumentId;
	private double investment;
	private double profitLoss;
	private int maxLots;

	public String getInstrumentId() {
		return instrumentId;
	}

	public void setInstrumentId(String instrumentId) {
		this.instrumentId = instrumentId;
	}

	public double getInvestment() {
		return investment;
	}

	public void setInvestment(double investment) {
		this.investment = investment;
	}

	public double getProfitLoss() {
		return profitLoss;
	}

	public void setProfitLoss(double profitLoss) {
		this.profitLoss = profitLoss;
	}

	public void setMaxLots(int maxLots) {
		this.maxLots = maxLots;
	}
}
