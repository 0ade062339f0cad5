/*
 * Time-based guards against rapid user actions, kept in static fields so the limits apply across
 * the whole app process. isDoubleTap and isRepeatedTap share one timestamp with 500 ms and 1000 ms
 * windows, while isThrottled keeps its own 5000 ms window.
 */
package com.hc.hctrader.util;

/**
 * 用户高频操作限制类。
 */
public class ClickThrottle {

    private static long lastTapTime;
    private static long lastLongOpTime;

    /**
     * 如果用户点击频率过快，则视为双击事件。
     *
     * @return 判断结果的布尔值。
     */
    public static boolean isDoubleTap() {
        long current = System.currentTimeMillis();
        long interval = current - lastTapTime;

        // The timestamp is refreshed only when a tap is let through, so fast repeated taps stay
        // measured against the last accepted one; a zero or negative interval also counts as
        // accepted.
        if (0 < interval && interval < 500) {
            return true;
        } else {
            lastTapTime = current;
            return false;
        }
    }

    /**
     * 限制用户短时间内的重复点击事件。
     *
     * @return 判断结果布尔值。
     */
    public static boolean isRepeatedTap() {
        long current = System.currentTimeMillis();
        long interval = current - lastTapTime;

        if (0 < interval && interval < 1000) {
            return true;
        } else {
            lastTapTime = current;
            return false;
        }
    }

    /**
     * 控制流量。
     *
     * @return 布尔值。
     */
    public static boolean isThrottled() {
        long current = System.currentTimeMillis();
        long interval = current - lastLongOpTime;
        // Here true means the action may proceed: a call 3000 ms after the last accepted one
        // returns false, while one after 6000 ms returns true and restarts the window.
        if (0 < interval && interval < 5000) {
            return false;
        }

        lastLongOpTime = current;
        return true;
    }
}
