// Stand-in for the Huawei HMS SDK's API client (called by the app as com.huawei.hms.api.c):
// built with c.a_2, connected with a(), asked with b() whether it is connected. No HMS core can be
// had here: connecting succeeds at once and the connection callbacks run on the main thread.
package com.huawei.hms.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** Connection callbacks: c() connected, a(cause) suspended. */
    public interface b_2 {
        void c();

        void a(int cause);
    }

    /** Connection failure listener. */
    public interface c_2 {
        void a(com.huawei.hms.api.b_2 result);
    }

    /** Client builder. */
    public static class a_2 {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<b_2> callbacks = new ArrayList<>();
        private final List<c_2> failureListeners = new ArrayList<>();

        public a_2(Context context) {
            this.context = context.getApplicationContext();
        }

        public a_2 a(Api api, Object options) {
            apis.add(api);
            return this;
        }

        public a_2 a(Api api) {
            apis.add(api);
            return this;
        }

        public a_2 a(b_2 callback) {
            callbacks.add(callback);
            return this;
        }

        public a_2 a(c_2 listener) {
            failureListeners.add(listener);
            return this;
        }

        public c a() {
            return new c(context, callbacks);
        }
    }

    private final Context context;
    private final List<b_2> callbacks;
    private boolean connected;

    private c(Context context, List<b_2> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    /** Connects; the connected callbacks follow on the main thread. */
    public void a() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (b_2 callback : callbacks) {
                    callback.c();
                }
            }
        });
    }

    /** Whether the client is connected. */
    public boolean b() {
        return connected;
    }
}
