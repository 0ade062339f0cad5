/*
 * Order-reply callback that passes its error prefix to the base and reports errors through
 * AppSettings.showError; parseStatus keeps the base behaviour.
 */
package com.hc.hctrader.handler;

import com.hc.hctrader.base2.AppSettings;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractProcessingCallback;

public class OrderErrorHandler extends AbstractProcessingCallback {

	private String tag;

	public OrderErrorHandler(String tag) {
		super("报单异常： ");
		this.tag = tag;
	}

	@Override
	public void processData(Response response) throws Exception {
		if (tag != null) {

		}
	}

	@Override
	public void onError(String userId, Exception e) {
		if (tag != null) {

		}
		AppSettings.getInstance().showError(userId, e);
	}

	@Override
	public boolean parseStatus(Response response) {
		return super.parseStatus(response);
	}
}
