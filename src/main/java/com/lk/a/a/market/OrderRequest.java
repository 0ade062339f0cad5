/*
 * Extends TradeRecord2 with the fields an order request carries: side, quantity, time-in-force,
 * account references, price bounds, status and progress counters, risk limits and optional
 * grouping ids. The constructors pass accountId, direction, hedgeFlag and offsetFlag to inherited
 * setters and keep the other arguments in local fields; each constructor ends by calling
 * setMultiplier(2). getMultiplier and setMultiplier are overridden to use the local priority2
 * field, and calculateProfit is overridden to write the order's price into the inherited margin.
 */
package com.lk.a.a.market;

import java.util.List;

public class OrderRequest extends TradeRecord2 {
	private static final long serialVersionUID = -4888992346068295683L;
	private short side;
	private double quantity;
	private int timeInForce;
	private String account;
	/**
	 * hedgeFlag2 and offsetFlag2 are separate from the inherited hedge and offset flags. The
	 * constructors set hedgeFlag2 from its own argument, while offsetFlag2 changes only through
	 * setOffsetFlag2.
	 */
	private int hedgeFlag2;
	private double triggerPrice;
	private double priceHigh;
	private double priceLow;
	private int strategyId;
	private double marginCall;
	private short orderStatus;
	/**
	 * Backs getMultiplier and setMultiplier; every constructor here sets it to 2.
	 */
	private int priority2;
	private String clientOrderRef;
	/**
	 * Stored by reference and null until setLegs is called, since no constructor creates the list.
	 */
	private List<Tag> legs;
	private String bizType;
	private String statusText;
	private boolean done;
	private int offsetFlag2;
	private String accountNo;
	private double averagePrice;
	/**
	 * filledQty and remainQty are plain ints set by callers. Nothing here derives remainQty from
	 * quantity minus filledQty, so whoever updates one must also update the other.
	 */
	private int filledQty;
	
	private String source;
	
	private int remainQty;
	private short orderType;
	private String extraInfo;
	private boolean autoClose;	// 自动平仓
	/**
	 * A double kept apart from quantity. The constructors fill quantity only, so volume stays 0
	 * until setVolume is called.
	 */
	private double volume;		// 交易量
	private String orderNo;		// 订单号
	private String tradeNo;		// 交易号
	
	private double stopLoss;	// 止损点
	private double takeProfit;	// 止盈点
	private double maxSlippage;	// 最大滑点
	private int seqNo;
	
	private int requestId;
	
	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public double getTriggerPrice() {
		return triggerPrice;
	}

	public void setTriggerPrice(double triggerPrice) {
		this.triggerPrice = triggerPrice;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public short getOrderType() {
		return orderType;
	}

	public void setOrderType(short orderType) {
		this.orderType = orderType;
	}


	private String symbol2;
	private String comment;
	private String exchangeCode2;
	private String memo;
	/**
	 * These ids are boxed Integers, so they stay null until set. Unboxing a getter's result, such
	 * as getBatchId(), into an int before then throws NullPointerException.
	 */
	private Integer childOrderId;
	private Integer parentOrderId;
	private Integer sliceNo;
	private Integer retryCount;
	private Integer batchId;
	private Integer groupId;

	public String getSymbol2() {
		return symbol2;
	}

	public void setSymbol2(String symbol2) {
		this.symbol2 = symbol2;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setExchangeCode2(String exchangeCode2) {
		this.exchangeCode2 = exchangeCode2;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setChildOrderId(Integer childOrderId) {
		this.childOrderId = childOrderId;
	}

	public void setParentOrderId(Integer parentOrderId) {
		this.parentOrderId = parentOrderId;
	}

	public void setSliceNo(Integer sliceNo) {
		this.sliceNo = sliceNo;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public Integer getBatchId() {
		return batchId;
	}

	public void setBatchId(Integer batchId) {
		this.batchId = batchId;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public double getVolume() {
		return volume;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public void setStopLoss(double stopLoss) {
		this.stopLoss = stopLoss;
	}

	public double getTakeProfit() {
		return takeProfit;
	}

	public void setTakeProfit(double takeProfit) {
		this.takeProfit = takeProfit;
	}

	public double getMaxSlippage() {
		return maxSlippage;
	}

	public void setMaxSlippage(double maxSlippage) {
		this.maxSlippage = maxSlippage;
	}
		
	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	/**
	 * Stores side, quantity, timeInForce, hedgeFlag2 and account locally, and passes accountId,
	 * direction, hedgeFlag and offsetFlag to the inherited setters. bizType and extraInfo stay
	 * null.
	 */
	public OrderRequest(short side, String accountId,  int direction, double quantity, 
			int timeInForce, int hedgeFlag2, int hedgeFlag, String account, int offsetFlag) {
		this.side = side;
		this.setAccountId(accountId);
		this.setDirection(direction);
		this.quantity = quantity;
		this.timeInForce = timeInForce;
		this.hedgeFlag2 = hedgeFlag2;
		this.setHedgeFlag(hedgeFlag);
		this.account = account;
		this.setOffsetFlag(offsetFlag);
		setMultiplier(2);
	}

	/**
	 * Does the same as the shorter constructor and also sets bizType and extraInfo.
	 */
	public OrderRequest(short side, String accountId,  int direction, double quantity, 
			int timeInForce, int hedgeFlag2, int hedgeFlag, String account, int offsetFlag, String bizType, String extraInfo) {
		this.side = side;
		this.setAccountId(accountId);
		this.setDirection(direction);
		this.quantity = quantity;
		this.timeInForce = timeInForce;
		this.hedgeFlag2 = hedgeFlag2;
		this.setHedgeFlag(hedgeFlag);
		this.account = account;
		this.setOffsetFlag(offsetFlag);
		
		this.bizType = bizType;
		this.extraInfo = extraInfo;
		setMultiplier(2);
	}
	
	/**
	 * Leaves every field at its default except the multiplier, which becomes 2.
	 */
	public OrderRequest() {
		setMultiplier(2);
	}
	
	public short getSide() {
		return side;
	}
	
	public void setSide(short side) {
		this.side = side;
	}
	
	public int getStrategyId() {
		return strategyId;
	}

	public void setStrategyId(int strategyId) {
		this.strategyId = strategyId;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public int getTimeInForce() {
		return timeInForce;
	}

	public void setTimeInForce(int timeInForce) {
		this.timeInForce = timeInForce;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getHedgeFlag2() {
		return hedgeFlag2;
	}

	public void setHedgeFlag2(int hedgeFlag2) {
		this.hedgeFlag2 = hedgeFlag2;
	}


	public double getPriceHigh() {
		return priceHigh;
	}

	public void setPriceHigh(double priceHigh) {
		this.priceHigh = priceHigh;
	}

	public double getPriceLow() {
		return priceLow;
	}

	public void setPriceLow(double priceLow) {
		this.priceLow = priceLow;
	}

	public double getMarginCall() {
		return marginCall;
	}

	public void setMarginCall(double marginCall) {
		this.marginCall = marginCall;
	}

	public short getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(short orderStatus) {
		this.orderStatus = orderStatus;
	}

	@Override
	public int getMultiplier() {
		return priority2;
	}

	/**
	 * The constructors call this override, so the value lands in priority2. For example, new
	 * OrderRequest().getMultiplier() returns 2.
	 */
	@Override
	public void setMultiplier(int priority2) {
		this.priority2 = priority2;
	}

	public String getClientOrderRef() {
		return clientOrderRef;
	}

	public void setClientOrderRef(String clientOrderRef) {
		this.clientOrderRef = clientOrderRef;
	}

	public List<Tag> getLegs() {
		return legs;
	}

	public void setLegs(List<Tag> legs) {
		this.legs = legs;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public int getOffsetFlag2() {
		return offsetFlag2;
	}

	public void setOffsetFlag2(int offsetFlag2) {
		this.offsetFlag2 = offsetFlag2;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public double getAveragePrice() {
		return averagePrice;
	}

	public void setAveragePrice(double averagePrice) {
		this.averagePrice = averagePrice;
	}

	public int getFilledQty() {
		return filledQty;
	}

	public void setFilledQty(int filledQty) {
		this.filledQty = filledQty;
	}
	
	/**
	 * Writes the given order's price into the inherited margin through setMargin and returns 0 for
	 * any input. For an order priced 12.5, margin becomes 12.5 and the result is 0. A null order
	 * throws before anything is set.
	 */
	@Override
	public double calculateProfit(Order order) {
		this.setMargin(order.getPrice());		

		return 0;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getRemainQty() {
		return remainQty;
	}

	public void setRemainQty(int remainQty) {
		this.remainQty = remainQty;
	}

	public boolean isAutoClose() {
		return autoClose;
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}
}
