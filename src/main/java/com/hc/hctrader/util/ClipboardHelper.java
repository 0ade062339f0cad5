/*
 * Puts plain text with no label on the system clipboard, and does nothing when the clipboard
 * service is unavailable.
 */
package com.hc.hctrader.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪贴板工具
 */
public class ClipboardHelper {

	/**
	 * 复制文本到系统剪贴板
	 */
	public static void copyText(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}
}
