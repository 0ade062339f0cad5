/*
 * Tears down the sessions and then either finishes every activity (exit) or restarts the login
 * screen as a fresh task (logout, relogin). It also builds the device id and local address that
 * are sent to the server. prepareExit is the shared teardown. exit and relogin call it before
 * finishing screens, while logout runs it on AppSettings' executor after the server logout call.
 * deviceId is computed once and cached for the life of the process.
 */
package com.hc.hctrader.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.hc.hctrader.PortalActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.DialogHelper;
import com.lk.api.RemoteApiClient;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Session;
import com.lk.base.quote.util.UuidUtils;
import com.lk.trade.order.SessionManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 退出、登出与重新登录，以及设备标识（登录与注册时发送给服务器）。
 */
public class AppExitHelper {

	/**
	 * Guarded by the synchronized getDeviceId and never reset, so even a random fallback stays
	 * fixed until the process ends.
	 */
	private static String deviceId;

	/**
	 * 返回键：确认后退出应用
	 */
	public static void confirmExit(final Activity activity) {
		DialogHelper.showConfirmDialog(activity, "确定要退出吗？", "确定", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit(activity, 0);
			}
		}, null);
	}

	/**
	 * 侧栏“退出”：直接退出应用
	 */
	public static void exitApp(Activity activity) {
		exit(activity, 0);
	}

	/**
	 * 关闭所有连接并结束所有界面
	 *
	 * @param code 退出原因，0 为正常退出
	 */
	public static void exit(Context context, int code) {
		AppLog.info("exit " + code);
		prepareExit(context);
		AppSettings.getInstance().finishAllActivities();
	}

	/**
	 * 退出前的清理：停止自动重连，关闭交易、行情与历史连接
	 */
	public static void prepareExit(Context context) {
		AppSettings.getInstance().hideProgress();
		AppSettings.getInstance().notifyConnection(false);
		SessionManager.getInstance().closeAll();
	}

	/**
	 * 登出：通知服务器，取消自动登录，回到登录界面
	 */
	public static void logout(final Activity activity) {
		// Captured on the calling thread before the background task runs, so the task logs out the
		// session that was current when the user chose to log out.
		final Session session = ConnectionManager.getInstance().getSession();
		AppSettings.getInstance().setAutoLogin(false);
		// Server logout and teardown run on AppSettings' executor, while backToPortal below runs
		// at once, so the login screen can appear before the old sessions are closed.
		AppSettings.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// With no session, the server call is skipped but the teardown still runs.
				if (session != null) {
					RemoteApiClient.getInstance().logout(session);
				}
				prepareExit(activity);
			}
		});
		backToPortal(activity);
	}

	/**
	 * 重新登录（如修改密码后）：关闭连接，回到登录界面，账户类型不变
	 *
	 * @param code 重新登录的原因，与 exit 的退出原因同样只记入日志
	 */
	public static void relogin(Activity activity, int code) {
		AppLog.info("relogin " + code);
		prepareExit(activity);
		backToPortal(activity);
	}

	private static void backToPortal(Activity activity) {
		AppSettings.getInstance().finishAllActivities();
		Intent intent = new Intent(activity, PortalActivity.class);
		// NEW_TASK with CLEAR_TASK makes PortalActivity the root of a fresh task, removing any
		// activity left in the old one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	/**
	 * 设备号：IMEI，取不到时用 ANDROID_ID，再取不到时用本次运行生成的随机号
	 */
	public static synchronized String getDeviceId() {
		if (deviceId == null) {
			Context context = AppSettings.getInstance().getContext();
			try {
				// Any exception here, including a null context or manager, is logged and the id
				// falls through to ANDROID_ID.
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			} catch (Exception e) {
				AppLog.warn("getDeviceId: " + e.getMessage());
			}
			if (TextUtils.isEmpty(deviceId) && context != null) {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if (TextUtils.isEmpty(deviceId)) {
				// Only for this process; after a restart another random id is made.
				deviceId = UuidUtils.randomId();
			}
		}
		return deviceId;
	}

	/**
	 * 设备描述：型号-设备号-SDK版本-系统版本
	 */
	public static String getDeviceInfo(Context context) {
		// For example, model X1, id abc, SDK 23 and release 6.0 give "X1-abc-23-6.0".
		return Build.MODEL + "-" + getDeviceId() + "-" + Build.VERSION.SDK_INT + "-" + Build.VERSION.RELEASE;
	}

	/**
	 * 本机第一个非回环 IPv4 地址，没有时为 127.0.0.1
	 */
	public static String getLocalIp() {
		try {
			// Returns the first match in enumeration order and skips IPv6; any exception is logged
			// and the loopback text is returned.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			AppLog.warn("getLocalIp: " + e.getMessage());
		}
		return "127.0.0.1";
	}
}
