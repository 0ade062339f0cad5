package com.lk.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One information item (notice). tradeId = id, symbol = title, account = message text,
 * remark = creator, tradeTime = posting time, filledQty = the page it was read from,
 * hedged = read, cancelled = the stored "valid" flag. Lists of them travel in a Bundle, hence
 * Serializable.
 */
public class Execution implements Serializable {
	private static final long serialVersionUID = 1L;
	private int tradeId;
	private String symbol;
	private String account;
	private String remark;
	private Date tradeTime;
	private int filledQty;
	private boolean hedged;
	private boolean cancelled;

	public Execution(int tradeId, String symbol, String account, Date tradeTime, String remark) {
		this.tradeId = tradeId;
		this.symbol = symbol;
		this.account = account;
		this.tradeTime = tradeTime;
		this.remark = remark;
	}

	public Execution(int tradeId, String symbol, String remark, String account, Date tradeTime, int filledQty, boolean hedged, boolean cancelled) {
		this.tradeId = tradeId;
		this.symbol = symbol;
		this.remark = remark;
		this.account = account;
		this.tradeTime = tradeTime;
		this.filledQty = filledQty;
		this.hedged = hedged;
		this.cancelled = cancelled;
	}

	public int getTradeId() {
		return tradeId;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getAccount() {
		return account;
	}

	public String getRemark() {
		return remark;
	}

	public Date getTradeTime() {
		return tradeTime;
	}

	public int getFilledQty() {
		return filledQty;
	}

	public boolean isHedged() {
		return hedged;
	}

	public void setHedged(boolean hedged) {
		this.hedged = hedged;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
