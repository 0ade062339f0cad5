package com.hc.hctrader.handler;

import com.hc.hctrader.base2.AppSettings;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractSimpleCallback;

import org.json.JSONException;

/**
 * A handler for market responses that passes errors on to the app settings.
 */
public class MarketErrorHandler extends AbstractSimpleCallback {
    /**
     * This prefix is handed to the superclass.
     */
    public MarketErrorHandler() {
        super("行情处理回报异常： ");
    }

	/**
	 * The response body is ignored; only errors are reported.
	 */
	@Override
	public void processBody(Response resp) throws JSONException {
		
	}

	@Override
	public void onError(String userId, Exception e) {
		AppSettings.getInstance().showError(userId, e);
	}
}
