// Stand-in for the Xiaomi push SDK's client (called by the app as com.xiaomi.mipush.sdk.c).
// No push service can be had here: registering makes a local registration id, keeps it, and hands
// it to the app as the SDK does, by a RECEIVE_MESSAGE broadcast carrying the "register" command
// result to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class c {

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_ARGUMENT = "argument";
    static final String EXTRA_RESULT_CODE = "result_code";

    /** Registers the app with its app id and key. */
    public static void a(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("mipush_standin", Context.MODE_PRIVATE);
        String regId = prefs.getString("reg_id", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("reg_id", regId).commit();
        }
        b_2.log("register " + appId + " -> " + regId);
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND, "register");
        intent.putExtra(EXTRA_ARGUMENT, regId);
        intent.putExtra(EXTRA_RESULT_CODE, 0L);
        context.sendBroadcast(intent);
    }
}
