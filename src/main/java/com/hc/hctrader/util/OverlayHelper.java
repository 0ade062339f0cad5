/*
 * Shows a view as a full-screen application window over the current screen, and removes that
 * window on the first touch it receives.
 */
package com.hc.hctrader.util;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * 遮罩工具类
 */
public class OverlayHelper {
	/**
	 * 添加一个遮罩层，触摸后移除
	 * @param overlayView 遮罩所在的view
	 * @param context 应用上下文
	 */
	public static void addOverlayView(final View overlayView, Context context) {
		// The same window manager adds the view here and removes it in the touch listener.
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		// 设置type.普通应用程序窗口.
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

		// 设置像素格式为RGBA_8888.
		params.format = 1;

		// 设置窗口初始停靠位置.
		params.gravity = Gravity.LEFT | Gravity.TOP;

		// 设置悬浮窗口长宽数据.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		// The listener returns false, so the touch that removes the overlay is not marked as
		// consumed.
		windowManager.addView(overlayView, params);
		overlayView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				windowManager.removeView(overlayView);
				return false;
			}
		});
	}
}
