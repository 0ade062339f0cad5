/*
 * Receives callbacks from the HMS PushReceiver base class. The token callback stores the token as
 * PushController's push id. Pass-through messages are decoded as UTF-8 and logged.
 * Notification-opened or button-click events cancel the shown notification and log its message,
 * and push-state changes are logged.
 */
package com.hc.hctrader.module.push.emui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.util.AppLog;
import com.huawei.hms.support.api.push.PushReceiver;

public class EmuiReceiver extends PushReceiver {
    @Override
    public void a(Context context, String token, Bundle extras) {
        // Reads extras without a null check; belongId is only used in the log line.
        String belongId = extras.getString("belongId");
        String content = "get token and belongId successful, token = " + token + ",belongId = " + belongId;
        PushController.getInstance().setPushId(token);
        AppLog.info("EmuiReceiver " + content);
    }

    @Override
    public boolean a(Context context, byte[] msg, Bundle extras) {
        try {
            String content = "Receive a Push pass-by message： " + new String(msg, "UTF-8");
            AppLog.info("EmuiReceiver " + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void a(Context context, a_2 event, Bundle extras) {
        if (a_2.NOTIFICATION_OPENED.equals(event) || a_2.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing pushNotifyId defaults to 0, which skips the cancel, so only a non-zero id
            // removes a notification.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = "receive extented notification message: " + extras.getString("pushMsg");
            AppLog.info("EmuiReceiver onEvent" + content);
        }
        // The base handling runs for every event, including those not matched above.
        super.a(context, event, extras);
    }

    @Override
    public void a(Context context, boolean pushstate) {
        try {
            String content = "The current push status： " + (pushstate ? "Connected" : "Disconnected");
            AppLog.info("EmuiReceiver " + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
