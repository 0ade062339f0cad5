/*
 * Registers a single receiver for the screen-off and screen-on broadcasts and logs each action it
 * gets. The instance lives in a static field, so register works once per process and later calls
 * return at once.
 */
package com.hc.hctrader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.hc.hctrader.util.AppLog;

/**
 * 保活广播接收器：在应用上下文上常驻，监听亮屏/灭屏，使进程保有一个活动的接收器。
 */
public class KeepLiveReceiver extends BroadcastReceiver {

	private static KeepLiveReceiver receiver;

	/**
	 * 注册保活接收器；重复调用只注册一次
	 */
	public static synchronized void register(Context context) {
		if (receiver != null) {
			return;
		}
		receiver = new KeepLiveReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Registered on the application context, so the receiver outlives the caller's activity or
		// service.
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.info("KeepLiveReceiver " + intent.getAction());
	}
}
