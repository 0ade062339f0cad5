// Stand-in for the Huawei HMS SDK's result callback (called by the app as
// com.huawei.hms.support.api.b.d): a(result) receives the result of a request.
package com.huawei.hms.support.api.b;

public abstract class d<T> {
    public abstract void a(T result);
}
