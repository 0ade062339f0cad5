/*
 * A serializable data holder with a private field and a get/set pair for each value, and no logic
 * or checks. Setters store values exactly as given, and numeric fields stay 0 until set. Objects
 * are read back through Java serialization when a SettlementData crosses a parcel.
 */
package com.hc.hctrader.module.query.model;

import java.io.Serializable;

/**
 * Capital summary of one settlement day, for the base account or one currency (9506 summary and
 * currencies rows). currency = account name ("BASE" or a currency code), tradingDay "yyyy-MM-dd",
 * time in unix seconds, depositWithdraw = deposit - withdraw. Sent inside a SettlementData, hence
 * Serializable.
 */
public class AccountSummary implements Serializable {
	/**
	 * The fixed UID lets the serialized form be read back; adding or removing fields keeps the
	 * same UID readable, and fields missing from the stream get default values.
	 */
	private static final long serialVersionUID = 1L;
	private String currency;
	/**
	 * Kept as text, while time holds the same moment as a number; the setters check neither
	 * format.
	 */
	private String tradingDay;
	private long time;
	private double preBalance;
	private double balance;
	/**
	 * Positive for a net deposit and negative for a net withdrawal, following the subtraction
	 * given in the class comment.
	 */
	private double depositWithdraw;
	private double closeProfit;
	private double positionProfit;
	private double commission;
	/**
	 * Doubles keep the server values unrounded; any formatting for display happens elsewhere.
	 */
	private double margin;
	private double available;
	private double totalCredit;
	private double inOutCredit;
	/**
	 * Like every numeric field, this reads 0 when the server row never set it, which is
	 * indistinguishable from a real 0.
	 */
	private double availableCredit;

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getTradingDay() {
		return tradingDay;
	}

	public void setTradingDay(String tradingDay) {
		this.tradingDay = tradingDay;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getPreBalance() {
		return preBalance;
	}

	public void setPreBalance(double preBalance) {
		this.preBalance = preBalance;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getDepositWithdraw() {
		return depositWithdraw;
	}

	public void setDepositWithdraw(double depositWithdraw) {
		this.depositWithdraw = depositWithdraw;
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

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getAvailable() {
		return available;
	}

	public void setAvailable(double available) {
		this.available = available;
	}

	public double getTotalCredit() {
		return totalCredit;
	}

	public void setTotalCredit(double totalCredit) {
		this.totalCredit = totalCredit;
	}

	public double getInOutCredit() {
		return inOutCredit;
	}

	public void setInOutCredit(double inOutCredit) {
		this.inOutCredit = inOutCredit;
	}

	public double getAvailableCredit() {
		return availableCredit;
	}

	public void setAvailableCredit(double availableCredit) {
		this.availableCredit = availableCredit;
	}
}
