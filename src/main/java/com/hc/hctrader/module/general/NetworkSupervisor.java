/*
 * Responds to network broadcasts: when the mobile or Wi-Fi network reports connected, it calls
 * AppSettings.disconnect. When neither is connected, it does nothing.
 */
package com.hc.hctrader.module.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hc.hctrader.base2.AppSettings;

/**
 * 网络状态变化广播接收器
 * 接收到网络状态变化时调用 {@link #onReceive(Context, Intent)},
 * 当网络连接可用时, 发送断开连接指令.
 */
public class NetworkSupervisor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either lookup can return null on a device without that network type, which is why both
        // are checked before isConnected.
        NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())) {
            AppSettings.getInstance().disconnect();
        }
    }
}
