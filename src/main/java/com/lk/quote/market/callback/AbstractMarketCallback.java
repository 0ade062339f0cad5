/*
 * Base callback whose parseStatus leaves the response untouched and returns false.
 */
package com.lk.quote.market.callback;

import com.lk.base.quote.Response;

public abstract class AbstractMarketCallback implements ResponseCallback {
	@Override
	public boolean parseStatus(Response response) {
		return false;
	}
}
