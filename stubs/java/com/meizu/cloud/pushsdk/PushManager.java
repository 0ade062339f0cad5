// Stand-in for the Meizu (Flyme) push SDK's PushManager: register and the cached push id.
// No push service can be had here: registering makes a local push id, keeps it, and hands it to
// the app as the SDK does, by a REGISTER.FEEDBACK broadcast to the app's MzPushMessageReceiver.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    static final String EXTRA_PUSH_ID = "push_id";

    public static void register(Context context, String appId, String appKey) {
        String pushId = getPushId(context);
        if (pushId == null) {
            pushId = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("push_id", pushId).commit();
        }
        Intent intent = new Intent(ACTION_REGISTER_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_PUSH_ID, pushId);
        context.sendBroadcast(intent);
    }

    /** The push id, or null until registered. */
    public static String getPushId(Context context) {
        return prefs(context).getString("push_id", null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("flyme_push_standin", Context.MODE_PRIVATE);
    }
}
