/*
 * Builds and connects a client from the HMS library in init, passing this object to the builder
 * once for each callback interface it implements. register and the c() callback both go through
 * requestToken, which asks for a token only when the client reports connected and otherwise just
 * logs. The token result here is only logged; PushController's push id is set by EmuiReceiver
 * instead.
 */
package com.hc.hctrader.module.push.emui;

import android.content.Context;
import android.support.annotation.NonNull;

import com.hc.hctrader.module.push.PushVendor;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.PushConfig;
import com.huawei.hms.api.b_2;
import com.huawei.hms.api.c;
import com.huawei.hms.support.api.b.d;

public class EmuiPush implements PushVendor, c.b_2, c.c_2 {

    /**
     * Read once from PushConfig when the class loads, and reported as the app id with each
     * trade-service push message.
     */
    private static final String APP_ID = PushConfig.emuiPushAppId;

    private c client;


    @Override
    public void init(Context context) {
        AppLog.error("EmuiPush 注册华为推送");
        com.huawei.hms.support.api.c.c options =
                new com.huawei.hms.support.api.c.c.a_2(com.huawei.hms.support.api.c.c.a)
                .b();
        client = new c.a_2(context)
                .a(com.huawei.hms.support.api.c.a_2.a, options)
                .a(com.huawei.hms.support.api.push.a_2.a)
                .a((c.b_2) this)
                .a((c.c_2) this)
                .a();
        // c() logs onConnected and calls requestToken again. That covers a register call that ran
        // before isConnected returned true.
        client.a();
    }


    @Override
    public void register(Context context) {
        requestToken();
    }

    @Override
    public String getName() {
        return "huawei";
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }


    @Override
    public void c() {
        AppLog.error("EmuiPush onConnected");
        requestToken();
    }

    @Override
    public void a(int cause) {
        AppLog.error("EmuiPush onConnectionSuspended");
    }

    @Override
    public void a(@NonNull b_2 result) {
        AppLog.error("EmuiPush onConnectionFailed");
    }

    private void requestToken() {
        // isConnected is false before init has built the client, so a register call made before
        // init only logs and returns.
        if (!isConnected()) {
            AppLog.error("EmuiPush 没连接成功");
        } else {
            AppLog.error("EmuiPush 连接成功");
            // The callback only logs the token and does not store it.
            com.huawei.hms.support.api.push.a_2.b.a(client).a(new d<com.huawei.hms.support.api.push.d>() {
                @Override
                public void a(com.huawei.hms.support.api.push.d result) {
                    AppLog.error("EmuiPush 获取token" + result.b().getToken());
                }
            });
        }
    }

    private boolean isConnected() {
        return client != null && client.b();
    }
}
