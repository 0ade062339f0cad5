/*
 * Resets heartbeat failure counters: type 4 replies reset the trade side; type 10 replies reset
 * the market side only when their body's first code is 10000.
 */
package com.hc.hctrader.handler;

import com.hc.hctrader.base2.AppSettings;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractMarketCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class HeartbeatHandler extends AbstractMarketCallback {

	@Override
	public void onResponse(Response response) {
		if (4 == response.getType()) {
			AppSettings.getInstance().getHeartBeat().resetTradeHeartFailTime();
		} else if (10 == response.getType()) {
			try {
				JSONArray resp = new JSONArray(response.getContent());
				JSONArray respBody = resp.getJSONArray(1);
				response.setSuccess(10000 == respBody.getInt(0));
			} catch (JSONException e) {
				// Unparsable content marks the response unsuccessful, so the market counter is not
				// reset.
				response.setSuccess(false);
			}

			if (response.isSuccess()) {
				AppSettings.getInstance().getHeartBeat().resetMarketHeartFailTime();
			}

		}
	}
}
