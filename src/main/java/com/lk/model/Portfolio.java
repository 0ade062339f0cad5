package com.lk.model;

import java.io.Serializable;

/**
 * One currency row of an investor's capital (trade master 2003). symbol = currency, margin =
 * initial capital, cost = expendable capital, value = frozen capital, profit = close profit, ratio =
 * margin, fee = commission, tax = position profit, takeProfit = maintenance margin, stopLoss =
 * settled profit, strategyName = the base currency label (a2 of the reply). The 2003 reply carries
 * no equity, unsettled or total profit, so grossValue, netValue and finalValue stay 0.
 * Travels in a Bundle, hence Serializable.
 */
public class Portfolio implements Serializable {
	private static final long serialVersionUID = 1L;
	private String symbol;
	private double margin;
	private double cost;
	private double value;
	private double profit;
	private double ratio;
	private double fee;
	private double tax;
	private double takeProfit;
	private double stopLoss;
	private String strategyName;
	private double grossValue;
	private double netValue;
	private double finalValue;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getProfit() {
		return profit;
	}

	public void setProfit(double profit) {
		this.profit = profit;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public double getTakeProfit() {
		return takeProfit;
	}

	public void setTakeProfit(double takeProfit) {
		this.takeProfit = takeProfit;
	}

	public void setStopLoss(double stopLoss) {
		this.stopLoss = stopLoss;
	}

	public String getStrategyName() {
		return strategyName;
	}

	public void setStrategyName(String strategyName) {
		this.strategyName = strategyName;
	}

	public double getGrossValue() {
		return grossValue;
	}

	public double getNetValue() {
		return netValue;
	}

	public double getFinalValue() {
		return finalValue;
	}
}
