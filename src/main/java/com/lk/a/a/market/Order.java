/*
 * Records a single order and its outcome: prices, lot counts, charges, profit, status flags and
 * two lists, fills (DepthLevel entries) and executions (nested Execution records). Both
 * constructors start the lists empty, copyFrom pulls state over from another Order, and the
 * getFirst* methods read the head of fills. Lists are passed by reference throughout, so an Order
 * that has run copyFrom can share its lists with the source.
 */
package com.lk.a.a.market;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Order implements Serializable {
	private static final long serialVersionUID = 1286360348672415757L;

	private String symbol;
	private String code;
	private double stopPrice;
	private double filledPrice;
	private int status;
	private int orderType;
	private long orderTime;
	private int entryLots;
	private int exitLots;
	private double commission;
	private double frozenAmount;
	private double profit;
	private double margin;
	private double fee;
	private short leverage;
	private long createTime;
	private double price;
	private int lots;
	private boolean closed;
	
	private String remark = "";
	/**
	 * Must stay non-null, because the getFirst* methods call size() on it and copyFrom calls
	 * size() on the source's list.
	 */
	private List<DepthLevel> fills;
	/**
	 * Has no setter. Only the constructors and copyFrom assign it, and addExecution appends to
	 * whatever list it currently holds.
	 */
	private List<Execution> executions;
	
	private int sessionId;
	private String accountName;

	private int flowNo;			// 报单流水号
	private int closeCount;		// 平仓数量
	private int triggerFlag;	// 触发标志
	private double limitPrice;
	/**
	 * Held as a long, so only whole values can be stored; callers with fractional amounts must
	 * round before calling setTradeAmount.
	 */
	private long tradeAmount;	// 成交额
	
	/**
	 * Creating both lists here lets the getFirst* methods return 0 and addExecution append without
	 * a null check.
	 */
	public Order() {
		this.fills = new ArrayList<>();
		this.executions = new ArrayList<>();
	}

	public Order(String symbol) {
		this.symbol = symbol;
		this.fills = new ArrayList<>();
		this.executions = new ArrayList<>();
	}
	
	/**
	 * Copies the scalar state of order into this one, field by field, but leaves symbol, remark,
	 * leverage, sessionId, accountName, limitPrice and deleted as they were. fills is taken from
	 * the source only when the source's list is non-empty, so copying an order with no fills keeps
	 * this order's own list. executions is always replaced. Both are the source's list objects,
	 * not copies, so a later addExecution on either order shows up in both.
	 */
	public void copyFrom(Order order) {
		this.code = order.getCode();
		this.frozenAmount = order.getFrozenAmount();
		this.status = order.getStatus();
		this.stopPrice = order.getStopPrice();
		this.filledPrice = order.getFilledPrice();
		this.orderType = order.getOrderType();
		this.orderTime = order.getOrderTime();
		this.entryLots = order.getEntryLots();
		this.exitLots = order.getExitLots();
		this.commission = order.getCommission();
		this.profit = order.getProfit();
		this.margin = order.getMargin();
		this.fee = order.getFee();
		this.createTime = order.getCreateTime();
		this.price = order.getPrice();
		this.lots = order.getLots();
		this.closed = order.isClosed();
		this.closeCount = order.getCloseCount();
		this.triggerFlag = order.getTriggerFlag();
		this.flowNo = order.getFlowNo();
		this.tradeAmount = order.getTradeAmount();
		// A null fills list on the source throws here, because size() is read without any prior
		// check.
		if (order.getFills().size() > 0) {
			this.fills = order.getFills();
		}
		
		this.executions = order.getExecutions();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * 委托价格
	 */
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getStopPrice() {
		return stopPrice;
	}

	public void setStopPrice(double stopPrice) {
		this.stopPrice = stopPrice;
	}

	public double getFilledPrice() {
		return filledPrice;
	}

	public void setFilledPrice(double filledPrice) {
		this.filledPrice = filledPrice;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(long orderTime) {
		this.orderTime = orderTime;
	}

	public int getEntryLots() {
		return entryLots;
	}

	public void setEntryLots(int entryLots) {
		this.entryLots = entryLots;
	}

	public int getExitLots() {
		return exitLots;
	}

	public void setExitLots(int exitLots) {
		this.exitLots = exitLots;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public double getFrozenAmount() {
		return frozenAmount;
	}

	public void setFrozenAmount(double frozenAmount) {
		this.frozenAmount = frozenAmount;
	}

	public double getProfit() {
		return profit;
	}

	public void setProfit(double profit) {
		this.profit = profit;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public short getLeverage() {
		return leverage;
	}

	public void setLeverage(short leverage) {
		this.leverage = leverage;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public List<DepthLevel> getFills() {
		return fills;
	}

	public void setFills(List<DepthLevel> fills) {
		this.fills = fills;
	}

	/**
	 * Returns the first fill's price, or 0 when fills is empty. getFirstVolume, getFirstAmount and
	 * getFirstOrders follow the same rule for their own fields.
	 */
	public double getFirstPrice() {
		return fills.size() > 0 ? fills.get(0).getPrice() : 0;
	}
	
	public int getFirstVolume() {
		return fills.size() > 0 ? fills.get(0).getVolume() : 0;
	}
	
	public double getFirstAmount() {
		return fills.size() > 0 ? fills.get(0).getAmount() : 0;
	}
	
	public int getFirstOrders() {
		return fills.size() > 0 ? fills.get(0).getOrders() : 0;
	}

	public int getStatus() {
		return status;
	}
	
	public String getRemark() {
		return remark;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFlowNo() {
		return flowNo;
	}

	public void setFlowNo(int flowNo) {
		this.flowNo = flowNo;
	}

	public int getTriggerFlag() {
		return triggerFlag;
	}

	public void setTriggerFlag(int triggerFlag) {
		this.triggerFlag = triggerFlag;
	}

	public double getLimitPrice() {
		return limitPrice;
	}

	public void setLimitPrice(double limitPrice) {
		this.limitPrice = limitPrice;
	}

	public long getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(long tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getLots() {
		return lots;
	}

	public void setLots(int lots) {
		this.lots = lots;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public int getCloseCount() {
		return closeCount;
	}

	public void setCloseCount(int closeCount) {
		this.closeCount = closeCount;
	}
	
	/**
	 * Returns the live list, so a caller that adds to it changes this order and any order that
	 * shares the list through copyFrom.
	 */
	public List<Execution> getExecutions() {
		return executions;
	}
	
    public void addExecution(Execution execution) {
    	this.executions.add(execution);
    }

	/**
	 * One fill event stored under an order, made of an id, a quantity, a sequence, a price and a
	 * type. fillId can be set here but has no getter.
	 */
	public static class Execution implements Serializable {
		private static final long serialVersionUID = 5045476864057326203L;

		private int fillId;				// 成交序号
		private int fillQty;			// 成交量
		private int sequence;
		private double fillPrice;       // 成交价格
		private int fillType;
		
		public void setFillId(int fillId) {
			this.fillId = fillId;
		}
		
		public int getFillQty() {
			return fillQty;
		}
		public void setFillQty(int fillQty) {
			this.fillQty = fillQty;
		}
		public int getSequence() {
			return sequence;
		}
		public void setSequence(int sequence) {
			this.sequence = sequence;
		}
		public double getFillPrice() {
			return fillPrice;
		}
		public void setFillPrice(double fillPrice) {
			this.fillPrice = fillPrice;
		}
		public int getFillType() {
			return fillType;
		}
		public void setFillType(int fillType) {
			this.fillType = fillType;
		}
	}
	
	/**
	 * Set only through setDeleted; copyFrom does not carry it over.
	 */
	private boolean deleted;
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
