// Stand-in for the JPush SDK entry class (the app calls it under the name cn.jpush.android.api.d):
// debug switch, init, registration id and the broadcast actions/extra keys that JiPushReceiver reads.
// No push service can be had here: registering makes a local registration id, keeps it, and hands
// it to the app as the SDK does, by a REGISTRATION broadcast to the app's own receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class d {

    /** Broadcast actions. */
    public static final String b = "cn.jpush.android.intent.REGISTRATION";
    public static final String e = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String f = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String g = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String E = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String a = "cn.jpush.android.intent.CONNECTION";

    /** Extra keys. */
    public static final String l_2 = "cn.jpush.android.REGISTRATION_ID";
    public static final String t = "cn.jpush.android.MESSAGE";
    public static final String x = "cn.jpush.android.NOTIFICATION_ID";
    public static final String w = "cn.jpush.android.EXTRA";
    public static final String k = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String PREFS = "jpush_standin";
    private static final String KEY_ID = "registration_id";

    private static boolean debugMode;

    /** Debug logging on or off. */
    public static void a(boolean debug) {
        debugMode = debug;
    }

    /** Init: starts registering when the app has no registration id yet. */
    public static void a(Context context) {
        if (c(context) == null) {
            b(context);
        }
    }

    /** (Re)starts push: makes a registration id when there is none and delivers it to the app. */
    public static void b(Context context) {
        String id = c(context);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(KEY_ID, id).commit();
        }
        Intent intent = new Intent(b);
        intent.setPackage(context.getPackageName());
        intent.putExtra(l_2, id);
        context.sendBroadcast(intent);
    }

    /** The registration id, or null until registered. */
    public static String c(Context context) {
        return prefs(context).getString(KEY_ID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
