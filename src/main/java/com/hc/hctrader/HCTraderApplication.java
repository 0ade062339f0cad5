/*
 * Sets up process-wide state once, when the application is created. initApp wires the keep-alive
 * receiver and crash handler, then fills the AppSettings singleton with display metrics, a
 * ConnectionManager and the version name. It then builds URL system properties from a decrypted
 * base plus string resources. It also registers push and makes the quote connection run its
 * callbacks on the main thread, with the same ConnectionManager as error listener. Finally it
 * labels the quote topics with device details and listens for screen-state broadcasts.
 */
package com.hc.hctrader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewConfiguration;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.base2.CrashHandler;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.connection.ConnectionManager;
import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.util.Rc4Cipher;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.util.UuidUtils;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * 此类描述的是：APPLICATION
 */
public class HCTraderApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		initApp();
	}

	/**
	 * 初始化APP
	 */
	@SuppressWarnings("deprecation")
	private void initApp() {
		Context context = getApplicationContext();// 获取全局上下文

		KeepLiveReceiver.register(context);// 开启保活功能
		CrashHandler.getInstance().init(context);

		int versionCode = 0;
		try {
			// If the lookup fails, versionCode stays 0, which later becomes the recent market
			// topic "0".
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
		TradeServiceHolder.init();
		AppSettings appSettings = AppSettings.getInstance();// 参数集合
		appSettings.setScale(getResources().getDisplayMetrics().density);// 密度
		appSettings.setTouchSlop(ViewConfiguration.get(context).getScaledTouchSlop());
		// Tap timeout is the pressed-state duration plus the system tap timeout, both in
		// milliseconds.
		appSettings.setTapTimeout(ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout());
		ConnectionManager connectionManager = new ConnectionManager(getApplicationContext());
		// One ConnectionManager serves as both the AppSettings message handler and the quote error
		// listener below.
		appSettings.setMessageHandler(connectionManager);
		try {// 主版本
			appSettings.setPendingSession(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().toString(), getResources().getString(R.string.get_version_fail), e);
		}
		appSettings.init(context);

		// Three of these properties join the decrypted social base with a resource path; match.url
		// comes from its resource alone.
		System.setProperty("social.url", Rc4Cipher.decrypt(appSettings.getSocialUrl())
				+ getString(R.string.com_lk_lktrader_social_url));
		System.setProperty("match.url", getString(R.string.com_lk_lktrader_match_url));
		System.setProperty("risk_agreement.url", Rc4Cipher.decrypt(appSettings.getSocialUrl())
				+ getString(R.string.com_lk_lktrader_risk_agreement_url));
		System.setProperty("register_agreement.url", Rc4Cipher.decrypt(appSettings.getSocialUrl())
				+ getString(R.string.com_lk_lktrader_register_agreement_url));
		// 初始化推送
		PushController.getInstance().register(this);

		MarketTopics markertopic = com.lk.base.quote.ConnectionManager.getInstance().getTopics();
		// Application.onCreate runs on the main thread, so this Handler is bound to it and the
		// quote callbacks it receives run there.
		final Handler handler = new Handler();
		com.lk.base.quote.ConnectionManager.getInstance().setDispatcher(new com.lk.base.quote.ConnectionManager.Dispatcher() {
			@Override
			public void execute(Runnable r) {
				handler.post(r);// 回调转到主线程执行
			}
		});
		com.lk.base.quote.ConnectionManager.getInstance().setErrorListener(connectionManager);
		String deviceId;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			Log.e(getClass().toString(), getResources().getString(R.string.get_device_id_fail), e);
			// Any exception while reading the device id falls back to a random id.
			deviceId = UuidUtils.randomId();
		}
		String macAdress = getMacAddress();
		markertopic.setDefaultTopic(macAdress);
		// For example, model M1, id abc, SDK 19 and release 4.4 give the topic "M1-abc-19-4.4".
		markertopic.setMarketTopic(Build.MODEL + "-" + deviceId + "-"
				+ Build.VERSION.SDK_INT + "-" + Build.VERSION.RELEASE);
		markertopic.setRecentMarketTopic(String.valueOf(versionCode));
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(new ScreenStateReceiver(), filter);
	}

	/**
	 * 屏幕状态广播接收器
	 */
	private class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only screen-off acts: it marks AppSettings online under a lock on the application
			// class. Screen-on and user-present are ignored.
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				synchronized (HCTraderApplication.class) {
					AppSettings.getInstance().setOnline(true);
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {}
		}
	}

	/**
	 * 获取Mac地址
	 */
	private String getMacAddress() {
		// Returns the first line of the wlan0 address file, trimmed. It returns "defaultMac" if
		// running the command or reading fails, and null when the output is empty.
		String mac = null;
		String str = "";
		Process process = null;
		LineNumberReader reader = null;
		try {
			process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
			reader = new LineNumberReader(streamReader);
			while (str != null) {
				str = reader.readLine();
				if (str != null) {
					mac = str.trim();
					break;
				}
			}
		} catch (IOException e) {
			Log.e(getClass().toString(), getResources().getString(R.string.get_device_mac_fail), e);
			mac = "defaultMac";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					;
				}
			}
			if (process != null) {
				// Destroying the process ends the cat command whether or not its output was read.
				process.destroy();
			}
		}
		return mac;
	}
}
