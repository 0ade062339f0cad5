/*
 * Stores an enabled flag and a colour and repaints the activity's status bar after each setter;
 * below API 21 the setters only store the values.
 */
package com.hc.hctrader.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏着色：打开后用所设颜色绘制状态栏背景，关闭后状态栏透明。
 * Only window flags and colours are set, so it may be created before setContentView.
 */
public class InstrumentUtil {

	private final Activity activity;
	private boolean tintEnabled;
	private int tintColor = Color.TRANSPARENT;

	public InstrumentUtil(Activity activity) {
		this.activity = activity;
	}

	public void setTintEnabled(boolean enabled) {
		this.tintEnabled = enabled;
		apply();
	}

	public void setTintColorRes(int colorRes) {
		this.tintColor = activity.getResources().getColor(colorRes);
		apply();
	}

	private void apply() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		Window window = activity.getWindow();
		// Without this flag the window ignores setStatusBarColor.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// When tint is off the stored colour is kept, so turning it back on restores it.
		window.setStatusBarColor(tintEnabled ? tintColor : Color.TRANSPARENT);
	}
}
