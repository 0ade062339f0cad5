// Stand-in for the Huawei HMS SDK's PushReceiver: turns the stand-in's REGISTRATION broadcast into
// the token callback a(Context, String, Bundle); the other callbacks are the hooks the app overrides.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

    static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    static final String EXTRA_TOKEN = "device_token";

    /** Notification events. */
    public enum a_2 {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            a(context, intent.getStringExtra(EXTRA_TOKEN), extras);
        }
    }

    /** Token received. */
    public void a(Context context, String token, Bundle extras) {
    }

    /** Pass-through message; true when handled. */
    public boolean a(Context context, byte[] msg, Bundle extras) {
        return false;
    }

    /** Notification event. */
    public void a(Context context, a_2 event, Bundle extras) {
    }

    /** Push connection state. */
    public void a(Context context, boolean pushState) {
    }
}
