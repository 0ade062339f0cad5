/*
 * Plugs a vendor into the PushVendor contract under the name "xiaomi": init passes the context,
 * APP_ID and APP_KEY to c.a, then gives b_2.a an a_2 whose two a callbacks write to Logcat under
 * the "MiUiPush" tag, with or without a Throwable.
 */
package com.hc.hctrader.module.push.miui;

import android.content.Context;
import android.util.Log;

import com.hc.hctrader.module.push.PushVendor;
import com.hc.hctrader.util.AppLog;
import com.xiaomi.a.a.c.a_2;
import com.xiaomi.mipush.sdk.b_2;
import com.xiaomi.mipush.sdk.c;

public class MiUiPushProvider implements PushVendor {
	
	public final static String APP_ID = "YOUR_MIPUSH_APP_ID";
	public final static String APP_KEY = "YOUR_MIPUSH_APP_KEY";

	@Override
	public void init(Context context) {
		
		AppLog.error("miui init" + APP_ID + " " + APP_KEY);
		c.a(context, APP_ID, APP_KEY);
		b_2.a(context, new a_2() {
			
			@Override
			public void a(String content, Throwable t) {
				Log.d("MiUiPush", content, t);
			}

			@Override
			public void a(String content) {
				Log.d("MiUiPush", content);
				
			}
		});
		
	}

	@Override
	public void register(Context context) {
		// Repeats only the c.a call from init with the same id and key; the a_2 callbacks are not
		// handed to b_2.a again.
		c.a(context, APP_ID, APP_KEY);
	}

	@Override
	public String getName() {
		return "xiaomi";
	}

	@Override
	public String getAppId() {
		return APP_ID;
	}
	

}
