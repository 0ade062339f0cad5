// Stand-in for the Huawei HMS SDK's sign-in options (called by the app as
// com.huawei.hms.support.api.c.c): the default options a and the builder a_2(...).b().
package com.huawei.hms.support.api.c;

public class c {

    public static final c a = new c();

    public static class a_2 {
        public a_2(c base) {
        }

        public c b() {
            return new c();
        }
    }
}
