/*
 * Receives a loader's success result, or an error message with its exception.
 */
package com.hc.hctrader.data.callback;

public interface LoadListener {

	void onSuccess(Object result);
	
	void onError(String message, Exception e);
}
