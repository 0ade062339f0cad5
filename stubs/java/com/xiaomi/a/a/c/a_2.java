// Stand-in for the Xiaomi push SDK's logger interface (called by the app as com.xiaomi.a.a.c.a_2):
// the app installs one through com.xiaomi.mipush.sdk.b_2.a(Context, a_2).
package com.xiaomi.a.a.c;

public interface a_2 {
    void a(String content);

    void a(String content, Throwable t);
}
