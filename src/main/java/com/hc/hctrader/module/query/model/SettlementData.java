/*
 * A serializable holder for one statement with a get/set pair per part and no checks; setters keep
 * the passed list objects themselves. Parcelable is built on Java serialization: writeToParcel
 * serializes the whole object graph into the parcel, and CREATOR reads it back as a new object, so
 * the sender and receiver hold separate copies.
 */
package com.hc.hctrader.module.query.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * One settlement statement (one 9506 frame): the base summary, the trading day (unix seconds), the
 * per-currency summaries, capital and credit changes, trades and positions. It travels to
 * SettlementResultActivity as a Parcelable extra; the parcel carries the object in serialized form.
 */
public class SettlementData implements Serializable, Parcelable {
	/**
	 * One UID governs both plain serialization and the parcel path, since the parcel contains the
	 * serialized form.
	 */
	private static final long serialVersionUID = 1L;
	private AccountSummary accountSummary;
	/**
	 * Numeric seconds here, whereas AccountSummary keeps its trading day as text.
	 */
	private long tradingDay;
	/**
	 * Each list is null until its setter is called, so readers must handle null as well as empty.
	 */
	private List<AccountSummary> currencySettlements;
	private List<CapitalChange> capitalChanges;
	private List<TradeRecord> settlementTrades;
	private List<PositionRecord> settlementPositions;
	private List<CreditChange> creditChanges;

	public AccountSummary getAccountSummary() {
		return accountSummary;
	}

	public void setAccountSummary(AccountSummary accountSummary) {
		this.accountSummary = accountSummary;
	}

	public long getTradingDay() {
		return tradingDay;
	}

	public void setTradingDay(long tradingDay) {
		this.tradingDay = tradingDay;
	}

	public List<AccountSummary> getCurrencySettlements() {
		return currencySettlements;
	}

	public void setCurrencySettlements(List<AccountSummary> currencySettlements) {
		this.currencySettlements = currencySettlements;
	}

	public List<CapitalChange> getCapitalChanges() {
		return capitalChanges;
	}

	public void setCapitalChanges(List<CapitalChange> capitalChanges) {
		this.capitalChanges = capitalChanges;
	}

	public List<TradeRecord> getSettlementTrades() {
		return settlementTrades;
	}

	public void setSettlementTrades(List<TradeRecord> settlementTrades) {
		this.settlementTrades = settlementTrades;
	}

	public List<PositionRecord> getSettlementPositions() {
		return settlementPositions;
	}

	public void setSettlementPositions(List<PositionRecord> settlementPositions) {
		this.settlementPositions = settlementPositions;
	}

	public List<CreditChange> getCreditChanges() {
		return creditChanges;
	}

	public void setCreditChanges(List<CreditChange> creditChanges) {
		this.creditChanges = creditChanges;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Serializes this object and everything reachable from it, including nested summaries and
		// list elements; writing fails if any of them is not Serializable.
		dest.writeSerializable(this);
	}

	public static final Creator<SettlementData> CREATOR = new Creator<SettlementData>() {
		@Override
		public SettlementData createFromParcel(Parcel source) {
			// The cast is needed because readSerializable returns Serializable; what comes back is
			// a new object, not the sender's instance.
			return (SettlementData) source.readSerializable();
		}

		@Override
		public SettlementData[] newArray(int size) {
			// Used by the platform when arrays of this type are read from a parcel.
			return new SettlementData[size];
		}
	};
}
