// Stand-in for the Xiaomi push SDK's PushMessageReceiver: turns the stand-in client's
// RECEIVE_MESSAGE broadcast into the command callbacks the app overrides.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only command results are handled here; unlike the Xiaomi SDK, this stub never calls the
        // message and notification callbacks.
        String command = intent.getStringExtra(c.EXTRA_COMMAND);
        if (command == null) {
            return;
        }
        String argument = intent.getStringExtra(c.EXTRA_ARGUMENT);
        d result = new d(command, argument == null ? null : Collections.singletonList(argument),
                intent.getLongExtra(c.EXTRA_RESULT_CODE, -1L));
        onCommandResult(context, result);
        if ("register".equals(command)) {
            onReceiveRegisterResult(context, result);
        }
    }

    public void onReceivePassThroughMessage(Context context, e message) {
    }

    public void onNotificationMessageClicked(Context context, e message) {
    }

    public void onNotificationMessageArrived(Context context, e message) {
    }

    public void onCommandResult(Context context, d message) {
    }

    public void onReceiveRegisterResult(Context context, d message) {
    }
}
