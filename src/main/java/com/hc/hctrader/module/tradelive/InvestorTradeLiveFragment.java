/*
 * Builds a ViewPager of query pages for one trader, taking the user id and instrument from the
 * fragment arguments. onCreate reads the arguments; onCreateView then creates five candidate page
 * fragments and adds some of them according to the trader's status before attaching a pager
 * adapter on the child fragment manager. Page selections are forwarded to an optional listener.
 */
package com.hc.hctrader.module.tradelive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.BasicFragmentPagerAdapter;
import com.hc.hctrader.module.query.QueryCapitalChangeFragment;
import com.hc.hctrader.module.query.mvp.order.QueryOrderFragment;
import com.hc.hctrader.module.query.mvp.trade.QueryTradeFragment;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

public class InvestorTradeLiveFragment extends BaseFragment {

    private int userId;

    private String instrumentId;

    private PageSelectListener listener;

    /**
     * The id and instrument are stored with putInt and putString under the keys onCreate reads.
     */
    public static InvestorTradeLiveFragment newInstance(int userId, String instrument) {
        Bundle args = new Bundle();
        args.putInt("query_user_id", userId);
        args.putString("com.lk.lktrader.market_activity.instrument", instrument);
        InvestorTradeLiveFragment fragment = new InvestorTradeLiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getInt("query_user_id");
            instrumentId = getArguments().getString("com.lk.lktrader.market_activity.instrument");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_trade_view_pager, container, false);
        bindViews(root);
        return root;
    }

    private void bindViews(View rootView) {
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        List<Fragment> fragments = new ArrayList<>();
        // All five pages are created up front, but only those added below are shown; the rest are
        // discarded.
        BaseCapitalDialogFragment capitalFragment = BaseCapitalDialogFragment.newInstance(userId);
        InvestorPositionFragment positionFragment = InvestorPositionFragment
                .newInstance(userId, instrumentId);
        QueryTradeFragment queryTradeFragment= QueryTradeFragment.newInstanceForUser(1, userId);
        QueryOrderFragment queryOrderFragment = QueryOrderFragment.newInstanceForUser(1, userId);
        QueryCapitalChangeFragment queryCapitalFragment = QueryCapitalChangeFragment.newInstance(userId);

        // The trader registered under this id must be a TradeAccount or the cast throws; when none
        // is registered, the pager gets an empty page list.
        TradeAccount account = (TradeAccount) TradeManager.getInstance(getContext()).getTraders().get(userId);
        if (account != null) {
            // the trader's status decides how many pages are shown
            switch (account.getStatus()) {
                // Example: status 1 gives only the capital page; status 2 gives capital then
                // positions; status 3 adds the trade, order and capital change queries for five
                // pages; any other value leaves the pager empty.
                case 1:
                    fragments.add(capitalFragment);
                    break;
                case 2:
                    fragments.add(capitalFragment);
                    fragments.add(positionFragment);
                    break;
                case 3:
                    fragments.add(capitalFragment);
                    fragments.add(positionFragment);
                    fragments.add(queryTradeFragment);
                    fragments.add(queryOrderFragment);
                    fragments.add(queryCapitalFragment);
                    break;
            }
        }
        // Using the child fragment manager ties the pages' lifecycle to this fragment.
        viewPager.setAdapter(new BasicFragmentPagerAdapter(getChildFragmentManager(), fragments));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                // Selections made before a listener is set are dropped, and the current page is
                // not replayed later.
                if (listener != null) {
                    listener.onPageSelected2(position);
                }
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Receives the index of the selected page, which follows the order in which pages were added
     * above.
     */
    interface PageSelectListener {
        void onPageSelected2(int position);
    }

    public void setPageListener(PageSelectListener listener) {
        this.listener = listener;
    }

}
