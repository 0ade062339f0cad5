// Stand-in for the Xiaomi push SDK's command result (called by the app as com.xiaomi.mipush.sdk.d):
// a() the command, b() its arguments, c() the result code (0 = success).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class d {

    private final String command;
    private final List<String> arguments;
    private final long resultCode;

    public d(String command, List<String> arguments, long resultCode) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
    }

    public String a() {
        return command;
    }

    public List<String> b() {
        return arguments;
    }

    public long c() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "command=" + command + ", arguments=" + arguments + ", resultCode=" + resultCode;
    }
}
