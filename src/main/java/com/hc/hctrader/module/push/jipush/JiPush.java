/*
 * Provider returning the name "jipush", used when no ROM keyword matches or build.prop cannot be
 * read. init calls d.a(false) and then d.a(context). register copies d.c(context) into
 * PushController when it is non-null and otherwise calls d.b(context). JiPushReceiver also sets
 * the id when a registration broadcast arrives.
 */
package com.hc.hctrader.module.push.jipush;

import android.content.Context;

import cn.jpush.android.api.d;

import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.module.push.PushVendor;
import com.hc.hctrader.util.AppLog;

public class JiPush implements PushVendor {
    @Override
    public void init(Context context) {
        AppLog.info("JiPush初始化");
        d.a(false);
        d.a(context);
    }

    /**
     * 注册
     */
    @Override
    public void register(Context context) {
        // d.c(context) is called twice, once for the null test and once for the value that is
        // stored.
        if (d.c(context) == null) {
            d.b(context);
        } else {
            PushController.getInstance().setPushId(d.c(context));
        }
    }

    @Override
    public String getName() {
        return "jipush";
    }

    @Override
    public String getAppId() {
        return "YOUR_JPUSH_APP_KEY";
    }
}
