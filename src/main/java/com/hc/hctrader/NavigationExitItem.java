/*
 * Supplies constant values through the InstrumentInfo interface for an exit entry: getLabel gives
 * a fixed tag, getCount2 a string resource id, getIndex a drawable resource id and getKind the
 * value 30.
 */
package com.hc.hctrader;

import com.hc.hctrader.module.general.InstrumentInfo;
import com.lk.jgjtrader.R;

class NavigationExitItem implements InstrumentInfo {
    @Override
    public String getLabel() {
        return "TYPE_EXIT";
    }

    @Override
    public int getCount2() {
        return R.string.navigation_drawer_exit;
    }

    @Override
    public int getIndex() {
        return R.drawable.selector_navigation_drawer_exit;
    }

    @Override
    public short getKind() {
        return 30;
    }
}
