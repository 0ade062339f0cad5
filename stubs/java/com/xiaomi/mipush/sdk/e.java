// Stand-in for the Xiaomi push SDK's message (called by the app as com.xiaomi.mipush.sdk.e):
// c() content, d() alias, e() user account, f() topic.
package com.xiaomi.mipush.sdk;

public class e {

    private final String content;
    private final String alias;
    private final String userAccount;
    private final String topic;

    public e(String content, String alias, String userAccount, String topic) {
        this.content = content;
        this.alias = alias;
        this.userAccount = userAccount;
        this.topic = topic;
    }

    public String c() {
        return content;
    }

    public String d() {
        return alias;
    }

    public String e() {
        return userAccount;
    }

    public String f() {
        return topic;
    }

    @Override
    public String toString() {
        return "content=" + content + ", alias=" + alias + ", userAccount=" + userAccount + ", topic=" + topic;
    }
}
