/*
 * Holds the EMUI push app id read from string resources; as an interface constant it is resolved
 * when the interface is first initialised, so the app context must already be set by then.
 */
package com.hc.hctrader.util;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

public interface PushConfig {

    String emuiPushAppId = AppSettings.getInstance().getContext().getString(R.string.emui_push_app_id);
}
