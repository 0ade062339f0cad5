/*
 * Broadcast receiver that first logs each intent with a dump of its extras, then branches on the
 * action by comparing it with constants of d. One branch copies a registration id from the extras
 * into PushController. Another starts NavigationActivity with all the original extras. The
 * remaining branches log message text, a notification id, a rich-push value or a connection flag,
 * and any other action is logged as unhandled.
 */
package com.hc.hctrader.module.push.jipush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.d;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.util.AppLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JiPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The log line and every branch read this bundle directly, so received intents are
        // expected to carry extras.
        Bundle bundle = intent.getExtras();
        AppLog.info("JiPushReceiver[JiPushReceiver] onReceive - " + intent.getAction() + ", extras: " + describeExtras(bundle));
        if (d.b.equals(intent.getAction())) {
            String regId = bundle.getString(d.l_2);
            AppLog.debug("JiPushReceiver[JiPushReceiver] 接收Registration Id : " + regId);
            // This is the only branch that changes shared state. The id is what the next
            // registerPush sends.
            PushController.getInstance().setPushId(regId);

        } else if (d.e.equals(intent.getAction())) {
            AppLog.debug("JiPushReceiver[JiPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(d.t));

        } else if (d.f.equals(intent.getAction())) {
            AppLog.debug("JiPushReceiver[JiPushReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt(d.x);
            AppLog.debug("JiPushReceiver[JiPushReceiver] 接收到推送下来的通知的ID: " + notificationId);
        } else if (d.g.equals(intent.getAction())) {
            AppLog.debug("JiPushReceiver[JiPushReceiver] 用户点击打开了通知");
            //打开自定义的Activity
            Intent i = new Intent(context, NavigationActivity.class);
            i.putExtras(bundle);
            // NEW_TASK is needed because a receiver's context is not an activity. CLEAR_TOP brings
            // back an existing NavigationActivity and removes those above it rather than stacking
            // another.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        } else if (d.E.equals(intent.getAction())) {
            AppLog.debug("JiPushReceiver[JiPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(d.w));

        } else if (d.a.equals(intent.getAction())) {
            // Defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(d.k, false);
            AppLog.warn("JiPushReceiver[JiPushReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            AppLog.debug("JiPushReceiver[JiPushReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String describeExtras(Bundle extras) {
        // Builds one newline-prefixed line per key, reading each value with a type-specific
        // getter: d.x as int, d.k as boolean, d.w expanded as JSON, and every other key as a
        // string.
        StringBuilder sb = new StringBuilder();
        for (String key : extras.keySet()) {
            if (key.equals(d.x)) {
                sb.append("\nkey:" + key + ", value:" + extras.getInt(key));
            } else if (key.equals(d.k)) {
                sb.append("\nkey:" + key + ", value:" + extras.getBoolean(key));
            } else if (key.equals(d.w)) {
                // An empty or missing d.w value adds no line, and continue moves on to the next
                // key.
                if (TextUtils.isEmpty(extras.getString(d.w))) {
                    AppLog.info("JiPushReceiverThis message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(extras.getString(d.w));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        // Each JSON field gets its own line under the same outer key. For example,
                        // {"a":1,"b":"x"} under key K yields "key:K, value: [a - 1]" and "key:K,
                        // value: [b - x]", in the object's key order.
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // On malformed JSON, lines already appended are kept and the dump continues
                    // with the next key.
                    AppLog.error("JiPushReceiverGet message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + extras.getString(key));
            }
        }
        return sb.toString();
    }
}
