/*
 * Each call builds a fresh formatter, so callers never share a non-thread-safe DecimalFormat or
 * SimpleDateFormat.
 */
package com.hc.hctrader.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 查询页面的数字与日期格式
 */
public class FormatUtils {

	/**
	 * 两位小数，如 1234.5 显示为 1234.50
	 */
	public static String formatNumber(double number) {
		// Always two decimals and at least one integer digit, with no grouping: 0.5 gives 0.50 and
		// -3 gives -3.00.
		return new DecimalFormat("0.00").format(number);
	}

	/**
	 * 两位小数，正数红色、负数绿色
	 */
	public static CharSequence formatProfit(double number) {
		return TradeTextFormat.colorizeSignedNumber(number);
	}

	/**
	 * 查询条件中的日期，如 2017/03/01（发送前把 / 换成 -）
	 */
	public static SimpleDateFormat getQueryDateFormat() {
		return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
	}

	/**
	 * 结算单列表中的交易日
	 */
	public static DateFormat getTradingDayFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	}
}
