// Stand-in for the Xiaomi push SDK's logger registry (called by the app as com.xiaomi.mipush.sdk.b_2):
// keeps the app's logger and writes the stand-in's own messages to it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.a.a.c.a_2;

public class b_2 {

    private static a_2 logger;

    public static void a(Context context, a_2 newLogger) {
        logger = newLogger;
    }

    static void log(String content) {
        if (logger != null) {
            logger.a(content);
        }
    }
}
