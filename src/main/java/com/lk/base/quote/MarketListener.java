package com.lk.base.quote;

import com.lk.a.a.market.Order;

import java.util.List;

/**
 * 
 * @ClassName: MarketListener
 * @Description: 行情回调接口
 * 
 */
public interface MarketListener {
	/**
	 * 实时行情处理
	 * 
	 * @param trade
	 */
	void onMarket(Order trade);

	/**
	 * 近期行情处理
	 * 
	 * @param trades
	 */
	void onRecentMarket(List<Order> trades);
	
	/**
	 * 行情处理失败
	 * 
	 * @param message
	 * @param e
	 */
	void onFailure(String message, Exception e);
}
