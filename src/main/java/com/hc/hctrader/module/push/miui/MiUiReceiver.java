/*
 * Receives callbacks from the PushMessageReceiver base class and copies what they carry into this
 * instance's private fields. The three message callbacks store c() in mMessage and the first
 * non-empty of f(), d() and e() in mTopic, mAlias or mUserAccount. onCommandResult maps command
 * names to fields. onReceiveRegisterResult handles only "register" and forwards the resulting id
 * to PushController, which is the only value passed out other than through logging.
 */
package com.hc.hctrader.module.push.miui;

import android.content.Context;
import android.text.TextUtils;

import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.util.AppLog;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.d;
import com.xiaomi.mipush.sdk.e;

import java.util.List;

public class MiUiReceiver extends PushMessageReceiver {
	
	private long mResultCode = -1;
	private static final String TAG = "MiUiReceiver ";
	private String mReason;
	private String mCommand;
	private String mMessage;
	private String mRegId;
	private String mTopic;
	private String mAlias;
	private String mStartTime;
	private String mEndTime;
	private String mUserAccount;

	@Override
	public void onReceivePassThroughMessage(Context context, e message) {
		AppLog.info(TAG + "onReceivePassThroughMessage: " + message.toString());
		mMessage = message.c();
		// The chain stops at the first non-empty value in the order f(), d(), e(); for example,
		// when f() and d() are both set, only mTopic changes. The same chain repeats in the two
		// callbacks below.
		if (!TextUtils.isEmpty(message.f())) {
			mTopic = message.f();
		} else if (!TextUtils.isEmpty(message.d())) {
			mAlias = message.d();
		} else if (!TextUtils.isEmpty(message.e())) {
			mUserAccount = message.e();
		}

	}

	@Override
	public void onNotificationMessageClicked(Context context, e message) {
		AppLog.info(TAG + "onNotificationMessageClicked: " + message.toString());
		mMessage = message.c();
		if (!TextUtils.isEmpty(message.f())) {
			mTopic = message.f();
		} else if (!TextUtils.isEmpty(message.d())) {
			mAlias = message.d();
		} else if (!TextUtils.isEmpty(message.e())) {
			mUserAccount = message.e();
		}
	
	}

	@Override
	public void onNotificationMessageArrived(Context context, e message) {
		
		AppLog.info(TAG + "onNotificationMessageArrived: " + message.toString());
		mMessage = message.c();
		if (!TextUtils.isEmpty(message.f())) {
			mTopic = message.f();
		} else if (!TextUtils.isEmpty(message.d())) {
			mAlias = message.d();
		} else if (!TextUtils.isEmpty(message.e())) {
			mUserAccount = message.e();
		}

	}

	@Override
	public void onCommandResult(Context context, d message) {
		AppLog.info(TAG + "onReceiveRegisterResult: " + message.toString());
		String command = message.a();
		List<String> arguments = message.b();
		// A null or short argument list gives null rather than an IndexOutOfBoundsException; for
		// example, a one-element list sets cmdArg1 and leaves cmdArg2 null.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		if ("register".equals(command)) {
			// Each branch writes its field only when c() is 0L; any other value keeps the previous
			// field contents.
			if (message.c() == 0L) {
				mRegId = cmdArg1;
			}
		} else if ("set-alias".equals(command)) {
			if (message.c() == 0L) {
				mAlias = cmdArg1;
			}
		} else if ("unset-alias".equals(command)) {
			if (message.c() == 0L) {
				mAlias = cmdArg1;
			}
		} else if ("subscribe-topic".equals(command)) {
			if (message.c() == 0L) {
				mTopic = cmdArg1;
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.c() == 0L) {
				mTopic = cmdArg1;
			}
		
		} else if ("accept-time".equals(command)) {
			if (message.c() == 0L) {
				// "accept-time" is the only command here that uses two arguments, filling
				// mStartTime from the first and mEndTime from the second.
				mStartTime = cmdArg1;
				mEndTime = cmdArg2;
			}
		}
	}

	@Override
	public void onReceiveRegisterResult(Context context, d message) {
		AppLog.info(TAG + "onReceiveRegisterResult: " + message.toString());
		String command = message.a();
		List<String> arguments = message.b();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		// Only "register" is acted on here; any other command arriving through this callback is
		// logged and then ignored.
		if ("register".equals(command)) {
			if (message.c() == 0L) {
				mRegId = cmdArg1;
				AppLog.info(TAG + "token: " + mRegId);
				// The PushController singleton receives the id only when c() is 0L, so a non-zero
				// result never overwrites a push id that was set earlier.
				PushController.getInstance().setPushId(mRegId);
			}
		} 
	}

}
