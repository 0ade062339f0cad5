/*
 * Request callback that does nothing on success and passes any failure or handler exception,
 * prefixed with its fixed name, to ConnectionManager.reportError.
 */
package com.lk.quote.market.callback;

import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;

import org.json.JSONException;

public class ErrorLoggingCallback extends AbstractSimpleCallback {

	public ErrorLoggingCallback() {
		super("行情处理回报异常： ");
	}

	@Override
	public void processBody(Response response) throws JSONException {
		// 表示请求成功 什么都不需要做
	}

	@Override
	public void onError(String actionName, Exception e) {
		ConnectionManager.getInstance().reportError(actionName, e);
	}
}
