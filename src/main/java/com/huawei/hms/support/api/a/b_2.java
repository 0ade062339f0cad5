/*
 * Turns a connect call's raw reply into a typed result: a(clientApi) accepts any non-null client,
 * and a(response) casts the reply to ConnectResp and wraps it in a new api a_2 on which a(e.a) is
 * called.
 */
package com.huawei.hms.support.api.a;

import com.huawei.hms.support.api.b.c;
import com.huawei.hms.support.api.b.e;
import com.huawei.hms.support.api.entity.core.ConnectResp;

final class b_2 extends com.huawei.hms.support.api.b_2 {
   b_2(com.huawei.hms.support.api.b.a_2 clientApi, String apiName, com.huawei.hms.core.aidl.a_2 request) {
      super(clientApi, apiName, request);
   }

   @Override
   protected boolean a(com.huawei.hms.support.api.b.a_2 clientApi) {
      return clientApi != null;
   }

   @Override
   public c a(com.huawei.hms.core.aidl.a_2 response) {
      // A reply of any type other than ConnectResp fails this cast with a ClassCastException.
      return this.a((ConnectResp)response);
   }

   public com.huawei.hms.support.api.a_2<ConnectResp> a(ConnectResp response) {
      com.huawei.hms.support.api.a_2<ConnectResp> result = new com.huawei.hms.support.api.a_2<>(response);
      result.a(e.a);
      return result;
   }
}
