/*
 * Hosts another fragment: it inflates an empty container layout and places a new
 * ExpressDialogFragment in it. The InstrumentInfo methods return fixed values: the label
 * "pay_refund_priv", a string resource, a drawable selector and the kind value 60.
 */
package com.hc.hctrader.module.express;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.util.FragmentUtils;
import com.lk.jgjtrader.R;

/**
 * 出入金页面
 */
public class ExpresslFragment extends BaseFragment implements InstrumentInfo {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_empty, container, false);
        ExpressDialogFragment fragment = new ExpressDialogFragment();
        // Uses the child fragment manager, so the inner fragment's lifecycle follows this
        // fragment.
        FragmentUtils.replaceFragment(getChildFragmentManager(),fragment, R.id.layout_container);
        return layout;
    }

    @Override
    public String getLabel() {
        return "pay_refund_priv";
    }

    @Override
    public int getCount2() {
        return R.string.navigation_drawer_express;
    }

    @Override
    public int getIndex() {
        return R.drawable.selector_navigation_drawer_trade;
    }

    @Override
    public short getKind() {
        return 60;
    }
}
