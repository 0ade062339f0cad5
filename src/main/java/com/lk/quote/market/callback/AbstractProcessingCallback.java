/*
 * Marks a response the same way, but reads the status array at index 2 of its JSON content.
 * onResponse sends every success to processData whatever the one-way flag says, and sends failures
 * or exceptions to onError, prefixed with the name.
 */
package com.lk.quote.market.callback;

import com.lk.base.quote.Response;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractProcessingCallback implements ResponseCallback {
	protected String name;

	public AbstractProcessingCallback(String name) {
		this.name = name;
	}

	@Override
	public void onResponse(Response response) {
		if (response.isSuccess()) {
			try {
				processData(response);
			} catch (Exception e) {
				onError(name, e);
			}
		} else {
			onError(name + ": " + response.getMessage(), response.getException());
		}		
	}
	
	@Override
	public boolean parseStatus(Response response) {
		JSONArray body;
		JSONArray firstBody;
		try {
			body = new JSONArray(response.getContent());
			firstBody = body.getJSONArray(2);
			response.setSuccess(true);
			if (firstBody.getInt(0) == 10003) {
				// 10003 is the only status that returns false; failures, 10004 and any other codes
				// return true.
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

	/**
	 * 对于成功响应的处理
	 * 
	 * @param response
	 * @throws Exception
	 */
	public abstract void processData(Response response) throws Exception;

	/**
	 * 出错的错误响应处理
	 * 
	 * @param message
	 */
	public abstract void onError(String message, Exception e);

}
