/*
 * Pager adapter that reads its pages straight from the caller's list: page i is element i, and the
 * page count is the list size.
 */
package com.hc.hctrader.module.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the given list, in list order.
 */
public class BasicFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public BasicFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The reference is kept, so later changes to the list reach the pager only after
        // notifyDataSetChanged.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
