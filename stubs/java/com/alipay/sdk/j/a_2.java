// Stand-in for the Alipay SDK's H5 pay result (named com.alipay.sdk.j.a_2 where the app uses it):
// a() is the page to load next, b() the result code.
package com.alipay.sdk.j;

public class a_2 {
    private final String returnUrl;
    private final String resultCode;

    public a_2(String returnUrl, String resultCode) {
        this.returnUrl = returnUrl;
        this.resultCode = resultCode;
    }

    public String a() {
        return returnUrl;
    }

    public String b() {
        return resultCode;
    }
}
