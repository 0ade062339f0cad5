// Stand-in for the Huawei HMS SDK's API key object that the client builder takes (the app only
// passes the SDK's constants through).
package com.huawei.hms.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
