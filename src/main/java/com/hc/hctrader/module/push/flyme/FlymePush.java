/*
 * Provider returning the name "meizu". If PushManager holds no push id yet, init registers with
 * the app id and key, and the id then arrives through FlymeReceiver.onRegisterStatus. Otherwise
 * init copies the stored id into PushController.
 */
package com.hc.hctrader.module.push.flyme;

import android.content.Context;

import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.module.push.PushVendor;
import com.hc.hctrader.util.AppLog;
import com.meizu.cloud.pushsdk.PushManager;

public class FlymePush implements PushVendor {
    @Override
    public void init(Context context) {
        if (PushManager.getPushId(context) == null) {
            PushManager.register(context, "YOUR_FLYME_APP_ID", "YOUR_FLYME_APP_KEY");
        } else {
            AppLog.info("Flyme init: " + PushManager.getPushId(context));
            PushController.getInstance().setPushId(PushManager.getPushId(context));
        }
    }

    @Override
    public void register(Context context) {
        // Unlike init, this branch only logs an existing id and does not copy it into
        // PushController.
        if (PushManager.getPushId(context) == null) {
            PushManager.register(context, "YOUR_FLYME_APP_ID", "YOUR_FLYME_APP_KEY");
        } else {
            AppLog.info("Flyme startPush: " + PushManager.getPushId(context));
        }

    }

    @Override
    public String getName() {
        return "meizu";
    }

    @Override
    public String getAppId() {
        // Same app id string that is passed to PushManager.register, so the id sent to the trade
        // service matches registration.
        return "YOUR_FLYME_APP_ID";
    }
}
