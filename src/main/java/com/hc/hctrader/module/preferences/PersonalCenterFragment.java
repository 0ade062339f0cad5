/*
 * Hosts PersonalCenterDialogFragment as an ordinary child fragment inside an empty layout, so the
 * profile screen shows in place rather than as a dialog.
 */
package com.hc.hctrader.module.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.util.FragmentUtils;
import com.lk.jgjtrader.R;

public class PersonalCenterFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_empty, container, false);
        PersonalCenterDialogFragment dialog = new PersonalCenterDialogFragment();
        // The profile fragment goes into layout_container of the inflated empty layout through the
        // child fragment manager.
        FragmentUtils.replaceFragment(getChildFragmentManager(), dialog, R.id.layout_container);
        return v;
    }
}
