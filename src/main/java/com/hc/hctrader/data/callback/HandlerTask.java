/*
 * Base Runnable task that holds a listener. post runs code on the looper of the thread that
 * constructed the task.
 */
package com.hc.hctrader.data.callback;

import android.os.Handler;

public abstract class HandlerTask implements Runnable {
	
	protected LoadListener listener;
	protected Handler handler;
	
	protected HandlerTask(LoadListener listener) {
		this.listener = listener;
		this.handler = new Handler();
	}
	
	protected void post(Runnable task) {
		handler.post(task);
	}
}
