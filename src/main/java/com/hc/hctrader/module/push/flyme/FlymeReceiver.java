/*
 * Handles callbacks from the Meizu push library. Only onRegisterStatus changes state, copying the
 * registered push id into PushController, while the deprecated onRegister only logs. Notification
 * arrival, click and delete callbacks run the base handling first and then log the title, content
 * and custom payload. onUpdateNotificationBuilder applies the app's status-bar icon after the base
 * setup. Tag and alias subscription results are ignored.
 */
package com.hc.hctrader.module.push.flyme;

import android.content.Context;

import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.util.AppLog;
import com.lk.jgjtrader.R;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class FlymeReceiver extends MzPushMessageReceiver {

    @Override
    @Deprecated
    public void onRegister(Context context, String pushId) {
        AppLog.info("FlymeReceiver onRegister pushId:" + pushId);
    }

    @Override
    public void onMessage(Context context, String s) {
        AppLog.info("FlymeReceiver onMessage:" + s);
    }

    @Override
    public void onUnRegister(Context context, boolean isSuccess) {
        AppLog.info("FlymeReceiver onUnRegister isSuccess:" + isSuccess);
    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        super.onUpdateNotificationBuilder(pushNotificationBuilder);
        // Set after super, so any icon the base call assigns is replaced by the app's Flyme icon.
        pushNotificationBuilder.setmStatusbarIcon(R.drawable.ic_app_flyme_notification_icon);
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        AppLog.info("FlymeReceiver onPushStatus:" + pushSwitchStatus.toString());

    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        AppLog.info("FlymeReceiver onRegisterStatus:" + registerStatus.toString());
        // Overwrites the controller's push id with the one in this status. It is sent to the trade
        // service the next time onStart brings the count to 1.
        PushController.getInstance().setPushId(registerStatus.getPushId());

    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        AppLog.info("FlymeReceiver onUnRegisterStatus:" + unRegisterStatus.toString());
    }

    /**
     * Left empty, so tag subscription results are not acted on.
     */
    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }


    /**
     * Left empty, so alias subscription results are not acted on.
     */
    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
    }

    @Override
    public void onNotificationArrived(Context context, String title, String content, String selfDefineContentString) {
        super.onNotificationArrived(context, title, content, selfDefineContentString);
        // For example, title "A", content "B" and custom "c" log "title: A content :B
        // selfDefineContentString: c".
        String selfDefineContent = "title: " + title + " content :" + content + " selfDefineContentString: " + selfDefineContentString;
        AppLog.info("FlymeReceiver onNotificationArrived: " + selfDefineContent);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String content, String selfDefineContentString) {
        super.onNotificationClicked(context, title, content, selfDefineContentString);
        String selfDefineContent = "title: " + title + " content :" + content + " selfDefineContentString: " + selfDefineContentString;
        AppLog.info("FlymeReceiver onNotificationClicked: " + selfDefineContent);
    }

    @Override
    public void onNotificationDeleted(Context context, String title, String content, String selfDefineContentString) {
        super.onNotificationDeleted(context, title, content, selfDefineContentString);
        String selfDefineContent = "title: " + title + " content :" + content + " selfDefineContentString: " + selfDefineContentString;
        AppLog.info("FlymeReceiver onNotificationDeleted: " + selfDefineContent);
    }
}
