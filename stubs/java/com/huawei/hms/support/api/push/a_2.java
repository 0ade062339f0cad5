// Stand-in for the Huawei HMS SDK's push API (called by the app as
// com.huawei.hms.support.api.push.a_2): the API constant a and the token request b.a(client).
// No push service can be had here: the token is made locally, kept, returned to the callback and
// handed to the app as the SDK does, by a REGISTRATION broadcast to the app's PushReceiver.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.c;

import java.util.UUID;

public class a_2 {

    public static final Api a = new Api("HuaweiPush.API");

    public static final TokenApi b = new TokenApi();

    public static class TokenApi {
        public TokenRequest a(c client) {
            return new TokenRequest(client.getContext());
        }
    }

    public static class TokenRequest {
        private final Context context;

        TokenRequest(Context context) {
            this.context = context;
        }

        public void a(com.huawei.hms.support.api.b.d<d> callback) {
            SharedPreferences prefs = context.getSharedPreferences("hms_push_standin", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
            intent.setPackage(context.getPackageName());
            intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
            intent.putExtra("belongId", "1");
            context.sendBroadcast(intent);
            callback.a(new d(token));
        }
    }
}
