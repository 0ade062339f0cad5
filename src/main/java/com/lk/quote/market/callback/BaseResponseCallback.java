/*
 * Holds the shared status handling: element 2 of the JSON content gives the status, and 10005 or
 * 10001 mark failure. onResponse is left to subclasses.
 */
package com.lk.quote.market.callback;

import com.lk.base.quote.Response;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseResponseCallback implements ResponseCallback {
	@Override
	public boolean parseStatus(Response response) {
		JSONArray body;
		JSONArray firstBody;
		try {
			body = new JSONArray(response.getContent());
			firstBody = body.getJSONArray(2);
			response.setSuccess(true);
			// Only 10003 returns false; malformed JSON returns true.
			if (firstBody.getInt(0) == 10003) {
				return false;
			} else if (firstBody.getInt(0) == 10005 || firstBody.getInt(0) == 10001) {
				response.setSuccess(false);
				response.setMessage(firstBody.getString(1));
			} else if (firstBody.getInt(0) == 10004) {
				response.setOneWay(true);
			}
		} catch (JSONException e) {
			response.setSuccess(false);
			response.setMessage("Something goes wrong the response JSON" + response.getContent());
		}
		return true;
	}
}
