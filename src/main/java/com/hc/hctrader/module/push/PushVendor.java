/*
 * Contract that each push provider implements so PushController can initialise and register it and
 * report its name and app id.
 */
package com.hc.hctrader.module.push;

import android.content.Context;

public interface PushVendor {

    void init(Context context);

    void register(Context context);

    String getName();

    String getAppId();
}
