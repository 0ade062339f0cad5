// Stand-in for the Huawei HMS SDK's token result (called by the app as
// com.huawei.hms.support.api.push.d): b().getToken().
package com.huawei.hms.support.api.push;

public class d {

    public static class Token {
        private final String token;

        Token(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private final Token token;

    d(String token) {
        this.token = new Token(token);
    }

    public Token b() {
        return token;
    }
}
