/*
 * Sends messages to Android's logcat at debug, info, warn or error priority, tagging each entry
 * with the calling method and its source position taken from the current thread's stack. Every
 * public method first checks the enabled flag and turns a null message into the text "null". It
 * then logs only when the level field names that exact priority or "all".
 */
package com.hc.hctrader.util;

import android.util.Log;

/**
 * 快速日志工具类，使用起来更方便
 */
public class AppLog {
    /**
     * Matched as an exact string, not as a threshold: with "warn", only warn calls would print,
     * while "all" lets every priority through.
     */
    private static String level = "all";
    private static boolean enabled = true;


    /**
     * 打印Debug日志
     */
    static public void debug(Object msg) {
        if (!enabled) return;

        if (msg == null) {
            msg = "null";
        }

        if ("debug".equals(level) || "all".equals(level)) {
        	
            Log.d(callerTag("debug"), msg.toString());
        }
    }

    
    /**
     * 打印error日志
     */
    static public void error(Object msg) {
        if (!enabled) return;

        if (msg == null) {
            msg = "null";
        }

        if ("error".equals(level) || "all".equals(level)) {
            Log.e(callerTag("error"), msg.toString());
        }
    }


    /**
     * 打印带异常信息的error日志
     */
    static public void errorWithThrowable(Object msg, Throwable e) {
        if (!enabled) return;

        if (msg == null) {
            msg = "null";
        }

        if ("error".equals(level) || "all".equals(level)) {
            // The throwable goes to Log.e, which appends its stack trace after the message.
            Log.e(callerTag("error"), msg.toString(), e);
        }
    }


    /**
     * 打印info日志
     */
    static public void info(Object msg) {
        if (!enabled) return;

        if (msg == null) {
            msg = "null";
        }

        if ("info".equals(level) || "all".equals(level)) {
            Log.i(callerTag("info"), msg.toString());
        }
    }


    /**
     * 打印warn日志
     */
    static public void warn(Object msg) {
        if (!enabled) return;

        if (msg == null) {
            msg = "null";
        }

        if ("warn".equals(level) || "all".equals(level)) {
            Log.w(callerTag("warn"), msg.toString());
        }
    }


    /**
     * 获取调用者的方法名与源文件位置，作为日志标签
     */
    static private String callerTag(String tag) {
        // 取调用栈中第4层元素作为调用者
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // On a JVM the trace lacks Android's leading VMStack frame, so a log call made in the first
        // frame of a thread has no element 4; the last element is used then.
        StackTraceElement caller = stack[Math.min(4, stack.length - 1)];
        StringBuilder callerClazzName = new StringBuilder();
        callerClazzName.append(caller.getMethodName());
        // Native frames carry no file, so they get a fixed marker instead of a position.
        if (caller.isNativeMethod()) {
            callerClazzName.append("(Native Method)");
        } else {
            String fileName = caller.getFileName();
            if (fileName == null) {
                callerClazzName.append("(Unknown Source)");
            } else {
                int lineNumber = caller.getLineNumber();
                callerClazzName.append('(');
                callerClazzName.append(fileName);
                if (lineNumber >= 0) {
                    callerClazzName.append(':');
                    callerClazzName.append(lineNumber);
                }
                callerClazzName.append(')');
            }
        }
        return callerClazzName.toString();
    }

}
