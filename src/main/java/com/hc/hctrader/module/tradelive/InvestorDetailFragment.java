/*
 * Shows the trading details of one selected investor account: a title bar plus an
 * InvestorTradeLiveFragment placed in the detail container. setInvestor switches accounts,
 * releasing the previous account's market and acquiring the new one through refreshContent. While
 * visible, the fragment listens on EventBus and rebuilds its content on a true BooleanValue; being
 * hidden releases the current market and stops listening.
 */
package com.hc.hctrader.module.tradelive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hc.hctrader.module.custom.MoveAbleFragment;
import com.hc.values.BooleanValue;
import com.lk.jgjtrader.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InvestorDetailFragment extends MoveAbleFragment {

    private TextView titleView;
    private String[] tabTitles = {"资金", "单据", "成交", "委托", "出入金"};
    private TradeAccount account;
    private String accountName;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BooleanValue event) {
        if (event.getFlag()) {
            this.refreshContent();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_investor_detail_info;
    }

    public void setInvestor(TradeAccount tradeAccount, String name) {
        // Selecting the current account again does nothing, so its market is not acquired a second
        // time.
        if (tradeAccount == null || tradeAccount == this.account) {
            return;
        }
        if (isHidden()) {
            // onFragmentHidden already released the previous account; onFragmentVisible acquires
            // the new one again.
            tradeAccount.shutDownMarket();
        } else if (this.account != null) {
            this.account.shutDownMarket();
        }
        this.account = tradeAccount;
        this.accountName = name;
        refreshContent();
    }

    private void refreshContent() {
        // Every call acquires the market again and replaces the child fragment with a new
        // instance.
        account.acquireMarket();
        titleView.setText(getTabTitle(0));
        InvestorTradeLiveFragment fragment = InvestorTradeLiveFragment.newInstance(account.getUserId(), this.accountName);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layout_investor_detail_container, fragment).commit();
        // commit only schedules the transaction, so the listener is attached before the new
        // fragment is built.
        fragment.setPageListener(new InvestorTradeLiveFragment.PageSelectListener() {
            @Override
            public void onPageSelected2(int position) {
                titleView.setText(getTabTitle(position));
            }
        });
    }

    private String getTabTitle(int position) {
        // position indexes tabTitles, so it must be 0 to 4; for position 2 the title is the seat
        // number, the instrument code in parentheses, two spaces, then the third tab label.
        return this.account.getSeatNo() + "(" + this.account.getInstrumentCode() + ")  " + tabTitles[position];
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        if (account != null) {
            refreshContent();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onFragmentHidden() {
        super.onFragmentHidden();
        if (account != null) {
            account.shutDownMarket();
        }
        EventBus.getDefault().unregister(this);
    }
}
