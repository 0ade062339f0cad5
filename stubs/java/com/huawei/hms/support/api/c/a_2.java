// Stand-in for the Huawei HMS SDK's sign-in API constant (called by the app as
// com.huawei.hms.support.api.c.a_2.a).
package com.huawei.hms.support.api.c;

import com.huawei.hms.api.Api;

public class a_2 {
    public static final Api a = new Api("HuaweiID.API");
}
