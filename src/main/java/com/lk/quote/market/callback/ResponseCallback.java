package com.lk.quote.market.callback;

import com.lk.base.quote.Response;

/**
 * Implementations set success, message or the one-way flag in parseStatus; onResponse then reads
 * them.
 */
public interface ResponseCallback {
	/**
	 * 对各种错误和成功消息进行分类
	 * 
	 * @param response
	 * @return
	 */
	boolean parseStatus(Response response);
	
	/**
	 * 行情指令的回调处理
	 * 
	 * @param response
	 */
	void onResponse(Response response);
}
