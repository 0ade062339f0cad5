/*
 * Dialog that pages through four child fragments in a fixed order: capital, positions, trades and
 * orders, at indices 0 to 3. The caller sets the options through Builder or the setters and
 * supplies the session and an instrument-code argument before showing it. onCreateView then builds
 * the pager from those values. Events from the position page are passed on to a
 * TradeViewPagerListener, and setSessionInfo keeps the position page's session up to date after
 * creation.
 */
package com.hc.hctrader.module.trade;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.BasicFragmentPagerAdapter;
import com.hc.hctrader.module.custom.HCViewPager;
import com.hc.hctrader.module.general.BaseDialogFragment;
import com.hc.hctrader.module.query.mvp.order.QueryOrderFragment;
import com.hc.hctrader.module.query.mvp.trade.QueryTradeFragment;
import com.lk.a.a.market.Order;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页展示资金、持仓、成交和委托的对话框
 */
public class TradeViewPagerDialogFragment extends BaseDialogFragment {

    private AppSettings appConfig = AppSettings.getInstance();
    private ViewPager viewPager;
    private int initialPage;        //初始显示的分页
    private boolean allowOrderEntry;
    private boolean showSubtitle;
    private BaseCapitalDialogFragment capitalFragment;//资金模块UI,分页Fragment组合之一
    private PositionFragmentTest positionFragment;       //持仓模块UI,分页Fragment组合之一
    private String instrumentCode;      //接收外部传入的商品代码
    private Order sessionInfo;
    private TradeViewPagerListener listener;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them instrumentCode stays null and is handed on as null
        // to the child pages.
        if (getArguments() != null) {
            instrumentCode = getArguments().getString("current_instrument_code");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            // The title bar is removed before inflation, and only when the fragment is shown as a
            // dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_fragment_trade_view_pager, container, false);
        setupPager(view);
        return view;
    }

    @Override
    public int[] getDialogMargins() {
        // The first margin is 0 and the second is 200 times the app scale factor; for example, a
        // scale of 1.5 gives 300.
        return new int[]{0, (int) (appConfig.getScale() * 200)};
    }


    private void setupPager(View view) {
        viewPager = (HCViewPager) view.findViewById(R.id.viewpager);
        List<Fragment> fragments = new ArrayList<>();

        capitalFragment = new BaseCapitalDialogFragment();
        // A single Bundle carries the instrument code to the position, trade and order pages;
        // show_subtitle is put into it after the position page's setArguments call and before the
        // calls for the other two pages.
        Bundle args = new Bundle();

        positionFragment = new PositionFragmentTest();
        // Uses whatever session was set before the view was created; later changes arrive through
        // setSessionInfo.
        positionFragment.setMarketListener(sessionInfo);
        args.putString("current_instrument_code", instrumentCode);
        positionFragment.setArguments(args);
        // allowOrderEntry decides whether the position header is hidden, and showSubtitle decides
        // whether the selection is kept.
        positionFragment.setHideHeader(allowOrderEntry);
        positionFragment.setKeepSelection(showSubtitle);

        args.putBoolean("show_subtitle", true);

        QueryTradeFragment tradeListFragment = new QueryTradeFragment();
        tradeListFragment.setArguments(args);
        QueryOrderFragment orderListFragment = new QueryOrderFragment();
        orderListFragment.setArguments(args);

        fragments.add(capitalFragment);
        fragments.add(positionFragment);
        fragments.add(tradeListFragment);
        fragments.add(orderListFragment);

        BasicFragmentPagerAdapter adapter = new BasicFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // The position listener is bound after the adapter is set and before the pager moves to
        // the initial page.
        bindPositionListener();
        viewPager.setCurrentItem(initialPage);

    }

    /**
     * Instrument changes and position-mode changes are passed to the outer listener only when one
     * is set, while data changes switch the pager to the position page at index 1.
     */
    private void bindPositionListener() {
        positionFragment.setListener(new PositionFragmentTest.PositionListener() {
            @Override
            public void onInstrumentChanged(String code) {
                if (listener != null) {
                    listener.onInstrumentSelected(code);
                }
            }

            @Override
            public void onDataChanged() {
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
            }

            @Override
            public void onPositionModeChanged() {
                if (listener != null) {
                    listener.onRefreshRequested();
                }
            }
        });
    }


    /**
     * May be called before the view exists; setupPager then uses the stored value, and after
     * creation the value is also pushed to the position page.
     */
    public void setSessionInfo(Order sessionInfo) {
        this.sessionInfo = sessionInfo;
        if (positionFragment != null) {
            positionFragment.setMarketListener(sessionInfo);
        }
    }

    public void setListener(TradeViewPagerListener listener) {
        this.listener = listener;
    }

    public void setInitialPage(int initialPage) {
        this.initialPage = initialPage;
    }

    public void setAllowOrderEntry(boolean allowOrderEntry) {
        this.allowOrderEntry = allowOrderEntry;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }


    public interface TradeViewPagerListener {
        void onInstrumentSelected(String code);

        void onRefreshRequested();
    }

    public static class Builder {
        private int initialPage;
        private boolean allowOrderEntry;
        private boolean showSubtitle;

        public Builder setAllowOrderEntry(boolean allowOrderEntry) {
            this.allowOrderEntry = allowOrderEntry;
            return this;
        }

        public Builder setInitialPage(int initialPage) {
            this.initialPage = initialPage;
            return this;
        }

        public Builder setShowSubtitle(boolean showSubtitle) {
            this.showSubtitle = showSubtitle;
            return this;
        }

        public TradeViewPagerDialogFragment build() {
            TradeViewPagerDialogFragment pager = new TradeViewPagerDialogFragment();
            pager.setInitialPage(initialPage);
            pager.setAllowOrderEntry(showSubtitle);
            pager.setShowSubtitle(allowOrderEntry);
            return pager;
        }
    }
}
