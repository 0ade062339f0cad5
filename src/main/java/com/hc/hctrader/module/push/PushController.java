/*
 * Picks one push provider when the singleton is built, by scanning the system build properties,
 * and then holds that provider along with the push id that provider code reports back through
 * setPushId. init and register pass straight through to the chosen provider. onStart and onStop
 * keep a count of active users. The first onStart sends the push id, vendor name and app id
 * through sendNeedPushMessage. The last onStop sends them through sendPushMessage, but only while
 * the connection manager holds a session. Both sends are skipped until a push id has been set.
 */
package com.hc.hctrader.module.push;

import android.content.Context;

import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.module.push.emui.EmuiPush;
import com.hc.hctrader.module.push.flyme.FlymePush;
import com.hc.hctrader.module.push.jipush.JiPush;
import com.hc.hctrader.module.push.miui.MiUiPushProvider;
import com.hc.hctrader.util.AppLog;
import com.lk.base.quote.ConnectionManager;

import java.io.IOException;

public class PushController {

    /**
     * Double-checked locking in getInstance relies on volatile so that other threads never see a
     * partly built controller.
     */
    private static volatile PushController instance;
    /**
     * Counts unmatched onStart calls. For example, start, start, stop leaves 1, so nothing is sent
     * on that stop.
     */
    private int refCount;
    /**
     * Stays null until a provider or receiver calls setPushId, and while null, registerPush and
     * unregisterPush send nothing.
     */
    private String pushId;
    private PushVendor vendor;

    private PushController() {
        if (vendor == null) {
            vendor = detectVendor();
        }
    }

    public static PushController getInstance() {
        if (instance == null) {
            synchronized (PushController.class) {
                if (instance == null) {
                    instance = new PushController();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        vendor.init(context);
    }

    public void register(Context context) {
        vendor.register(context);
    }

    public void onStart() {
        refCount++;
        if (refCount == 1) {
            registerPush();
        }
    }

    public void onStop() {
        refCount--;
        // Only the step down to zero can trigger the send, and only with a live session. If there
        // is no session at that moment, nothing is sent.
        if (refCount == 0 && isSessionActive()) {
            unregisterPush();
        }
    }

    private void unregisterPush() {
        if (getPushId() != null) {
            TradeServiceHolder.getInstance().sendPushMessage(vendorName(), getPushId(), vendorAppId());
        }
    }

    private void registerPush() {
        if (getPushId() != null) {
            TradeServiceHolder.getInstance().sendNeedPushMessage(vendorName(), getPushId(), vendorAppId());
        }
    }

    private boolean isSessionActive() {
        return ConnectionManager.getInstance().getSession() != null;
    }

    /**
     * Keywords are checked in the order emui, miui, flyme, so a build.prop whose keys match
     * several picks the first. An unreadable file falls back to JiPush, the same as no match.
     */
    private PushVendor detectVendor() {
        PushVendor pushVendor;
        try {
            final RomProperties romProperties = RomProperties.create();
            if (romProperties.containsKeyword("emui")) {  // 华为
                pushVendor = new EmuiPush();
            } else if (romProperties.containsKeyword("miui")) { // 小米
                pushVendor = new MiUiPushProvider();
            } else if (romProperties.containsKeyword("flyme")) { // 魅族
                pushVendor = new FlymePush();
            } else { // 极光
                pushVendor = new JiPush();
            }
        } catch (IOException e) {
            AppLog.error("识别rom失败，默认使用极光" + e.getMessage());
            pushVendor = new JiPush();
        }
        return pushVendor;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    private String vendorName() {
        return vendor.getName();
    }

    private String vendorAppId() {
        return vendor.getAppId();
    }
}
