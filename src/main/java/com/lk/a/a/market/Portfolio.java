/*
 * Holds an account's money figures as stored fields and derives summaries from them on every call.
 * getTotalAmount, getNetAssets, getEquityValue, getTotalCost, getAvailableFunds and
 * getAvailableFundsWithInterest all read the current field values through the getters. Their
 * results therefore change as soon as a setter runs, and none of them is cached.
 */
package com.lk.a.a.market;

import java.io.Serializable;

public class Portfolio implements Serializable {
	private static final long serialVersionUID = 1L;
	private int accountId;
	private String accountName;
	private double balance;
	private double closeProfit;
	private double positionProfit;
	private double openProfit;
	private double deposit;
	private double withdraw;
	private double commission;
	private double fee;
	private int tradeCount;
	private long timestamp;
	private String remark;
	/**
	 * Feeds getTotalCost, getTotalAmount and both available-funds figures, so changing it moves
	 * all of them.
	 */
	private double margin;
	/**
	 * Counted only in getAvailableFundsWithInterest.
	 */
	private double reserve;
	private double available;
	private double positionMargin;
	/**
	 * Set directly and returned as stored; it is not tied to the value that getEquityValue
	 * computes.
	 */
	private double equity;
	private double preBalance;
		
	public double getEquity() {
		return equity;
	}
	public void setEquity(double equity) {
		this.equity = equity;
	}
	public double getPreBalance() {
		return preBalance;
	}
	
	// 净资产
	public double getNetAssets() {
		// Adds preBalance to getTotalAmount. For example, preBalance 5000 with a total amount of
		// 1150 gives 6150.
		return getPreBalance() + getTotalAmount();
	}
	
	public void setPreBalance(double preBalance) {
		this.preBalance = preBalance;
	}
	public double getPositionMargin() {
		return positionMargin;
	}
	public void setPositionMargin(double positionMargin) {
		this.positionMargin = positionMargin;
	}
	public double getAvailable() {
		return available;
	}
	public void setAvailable(double available) {
		this.available = available;
	}
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
	public String getAccountName() {
		return accountName;
	}
	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	public double getBalance() {
		return balance;
	}
	public void setBalance(double balance) {
		this.balance = balance;
	}
	
	// 总成本
	public double getTotalCost() {
		// Adds closeProfit and margin, for example 100 + 1000 = 1100.
		return getCloseProfit() + getMargin();
	}
	
	public double getCloseProfit() {
		return closeProfit;
	}
	public void setCloseProfit(double closeProfit) {
		this.closeProfit = closeProfit;
	}
	public double getPositionProfit() {
		return positionProfit;
	}
	
	public void setPositionProfit(double positionProfit) {
		this.positionProfit = positionProfit;
	}
	
	public double getOpenProfit() {
		return openProfit;
	}
	
	// 浮动盈亏
	public void setOpenProfit(double openProfit) {
		if (openProfit <= 0) {
			this.openProfit = 0;
		}
		
		this.openProfit = openProfit; 
	}
	public double getDeposit() {
		return deposit;
	}
	public void setDeposit(double deposit) {
		this.deposit = deposit;
	}
	public double getWithdraw() {
		return withdraw;
	}
	public void setWithdraw(double withdraw) {
		this.withdraw = withdraw;
	}
	public double getCommission() {
		return commission;
	}
	public void setCommission(double commission) {
		this.commission = commission;
	}
	public void setFee(double fee) {
		this.fee = fee;
	}
	public void setTradeCount(int tradeCount) {
		this.tradeCount = tradeCount;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	// 当日权益
	public double getTotalAmount() {
		// Sums closeProfit, openProfit, withdraw and margin. For example, 100 + 50 + 0 + 1000 =
		// 1150.
		return getCloseProfit() + getOpenProfit() + getWithdraw() + getMargin();
	}
	
	// 结算权益
	public double getEquityValue() {
		// Builds on getTotalAmount. For example, 1150 plus preBalance 5000 minus positionMargin
		// 800 gives 5350.
		return getTotalAmount() + getPreBalance() - getPositionMargin();
	}
	
	public double getMargin() {
		return margin;
	}
	
	// 可用资金
	public double getAvailableFunds() {
		// Adds margin and deposit and subtracts commission, for example 1000 + 200 - 10 = 1190.
		return getMargin() + getDeposit() - getCommission();
	}
	
	// 计息可用资金
	public double getAvailableFundsWithInterest() {
		// Same as getAvailableFunds plus reserve; with reserve 40, the example above gives 1230.
		return getMargin() + getDeposit() - getCommission() + getReserve();
	}
	
	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getReserve() {
		return reserve;
	}

	public void setReserve(double reserve) {
		this.reserve = reserve;
	}
	
}
