/*
 * Loads risk-control groups, builds one radio-button tab and one InvestorPage per group at
 * matching indexes, and keeps the selected group's investors, tab count and summary totals
 * current. MasterLoadTask fetches the groups, and showMasterGroups rebuilds tabTitles,
 * investorPages and the tabs before calling selectTab(0, 0). selectTab records selectedIndex and
 * schedules InvestorLoadTask every 10 seconds for that index; each result feeds the page list, the
 * tab title and updateSummary. onPause cancels the schedule and onResume rebuilds it. Tapping the
 * summary opens InvestInstrumentInfoDialogFragment for the selected group.
 */
package com.hc.hctrader.module.trademaster;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.RefreshListView;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Instrument;
import com.lk.model.TreeNode;
import com.lk.base.quote.util.DoubleUtils;
import com.lk.base.quote.util.NameComparator;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;

public class TradeMasterFragment extends BaseFragment
        implements View.OnClickListener, InstrumentInfo {
    private AppSettings appSettings;
    private LinearLayout totalInfoContainer;
    private LinearLayout failContainer;
    private LinearLayout masterContainer;
    private TextView equityView;
    private TextView profitLossView;
    private TextView commissionView;
    private RadioGroup tabGroup;
    private HorizontalScrollView scrollView;
    private ImageView indicator;
    private ViewPager viewPager;
    private List<TreeNode> masterGroups;
    private List<InvestorPage> investorPages;
    private List<String> tabTitles;
    private PagerAdapter pagerAdapter;
    /**
     * Handle of the repeating investor load. It is cancelled before a new one is scheduled, so
     * this field holds one schedule at a time.
     */
    private ScheduledFuture<?> refreshTask;

    /**
     * Index of the selected group, shared by masterGroups, tabTitles, investorPages and the tab
     * buttons. It is -1 until the first tab is selected.
     */
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        appSettings = AppSettings.getInstance();
        View view = inflater.inflate(R.layout.fragment_trade_master, container, false);
        initViews(view);
        // Setting -1 keeps onResume from scheduling loads before the groups exist.
        selectedIndex = -1;
        // Started after initViews because execute runs onPreExecute on this thread right away, and
        // it touches masterContainer.
        new MasterLoadTask().execute(new Integer[0]);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling only once groups are loaded and a tab is chosen. The first run fires
        // with no delay, then every 10,000 ms.
        if (selectedIndex != -1 && masterGroups != null) {
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            refreshTask = appSettings.scheduleRepeating(new TimerTask() {
                @Override
                public void run() {
                    new InvestorLoadTask().execute(new Integer[]{selectedIndex});
                }
            }, 0L, 10000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the fragment is paused; onResume schedules it again.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trade_master_fail_container: {
                // Retries the group load. The fail container hides now, and showMasterGroups shows
                // it again if the retry also returns nothing.
                new MasterLoadTask().execute(new Integer[0]);
                failContainer.setVisibility(View.GONE);
                break;
            }
            case R.id.layout_total_info_container: {
                // A tap that ClickThrottle reports as a double tap is ignored.
                if (!ClickThrottle.isDoubleTap()) {
                    // The group id is read through getDepth of the selected group. A negative
                    // value shows a message instead of opening the dialog.
                    int riskGroupId = masterGroups.get(selectedIndex).getDepth();
                    if (riskGroupId >= 0) {
                        InvestInstrumentInfoDialogFragment investorSummaryDialogFragment = new InvestInstrumentInfoDialogFragment();
                        Bundle arguments = new Bundle();
                        // Same key the dialog reads in its onCreate.
                        arguments.putInt("com.hc.hctrader.investorInstrumentInfoDialogFragment.groupId", riskGroupId);
                        investorSummaryDialogFragment.setArguments(arguments);
                        investorSummaryDialogFragment.show(getActivity().getSupportFragmentManager(), "");
                    } else {
                        appSettings.showMessage("风控组异常,请稍后再试...");
                    }
                }
                break;
            }
        }
    }

    @Override
    public String getLabel() {
        return "trade_master_priv";
    }

    @Override
    public int getCount2() {
        return R.string.navigation_drawer_trade_master;
    }

    @Override
    public int getIndex() {
        return R.drawable.selector_navigation_drawer_trade_master;
    }

    @Override
    public short getKind() {
        return 71;
    }

    private void initViews(View view) {
        totalInfoContainer = (LinearLayout) view.findViewById(R.id.layout_total_info_container);
        totalInfoContainer.setOnClickListener(this);

        masterContainer = (LinearLayout) view.findViewById(R.id.trade_master_container);
        failContainer = (LinearLayout) view.findViewById(R.id.trade_master_fail_container);
        failContainer.setOnClickListener(this);

        equityView = (TextView) view.findViewById(R.id.tv_total_equity);
        profitLossView = (TextView) view.findViewById(R.id.tv_total_profitloss);
        commissionView = (TextView) view.findViewById(R.id.tv_total_commission);

        tabGroup = (RadioGroup) view.findViewById(R.id.radiogroup_head);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.headScrollView_investor);
        indicator = (ImageView) view.findViewById(R.id.img_indicator);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager_master);
        investorPages = new ArrayList<>();
        tabTitles = new ArrayList<>();

        pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page's root view as its key object, so an identity
                // comparison is enough.
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only the view is detached. The InvestorPage stays in investorPages, so
                // instantiateItem can add the same view back later.
                View view = investorPages.get(position).getRootView();
                container.removeView(view);
            }

            @Override
            public int getCount() {
                return investorPages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = investorPages.get(position).getRootView();
                container.addView(view);
                return investorPages.get(position).getRootView();
            }
        };

        viewPager.setAdapter(pagerAdapter);
        bindListeners();
    }

    private void bindListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // X position of the indicator, carried between page changes so the next animation
            // starts where the last one ended.
            private int lastPosition;

            @Override
            public void onPageSelected(int position) {
                lastPosition = selectTab(lastPosition, position);
            }

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tab ids equal their index (set in updateTabs), so checkedId is also the child
                // index and the pager position.
                RadioButton rBtn = (RadioButton) tabGroup.getChildAt(checkedId);
                if (rBtn == null) {
                    return;
                }
                // Ignores callbacks for a button that is not checked.
                if (!rBtn.isChecked()) {
                    return;
                }
                // selectTab calls tabGroup.check after setting selectedIndex, which fires this
                // listener again. This comparison stops that second call from going back into the
                // pager.
                if (checkedId != selectedIndex) {
                    viewPager.setCurrentItem(checkedId);
                }
            }
        });
    }

    private int selectTab(int lastPosition, int index) {
        // Reselecting the current tab changes nothing and keeps the indicator position.
        if (selectedIndex == index) {
            return lastPosition;
        }
        selectedIndex = index;
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        // Restarts polling for the new index, with an immediate first load.
        refreshTask = appSettings.scheduleRepeating(new TimerTask() {
            @Override
            public void run() {
                new InvestorLoadTask().execute(new Integer[]{selectedIndex});
            }
        }, 0L, 10000L);
        tabGroup.check(index);

        // Slides the indicator from its previous x to the left edge of the new tab in 200 ms.
        // setFillAfter keeps it there after the animation ends.
        TranslateAnimation animation = new TranslateAnimation(lastPosition, tabGroup.getChildAt(index).getLeft(), 0f, 0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(200);
        animation.setFillAfter(true);
        indicator.startAnimation(animation);
        // When called from onPageSelected this repeats the current page; when called from
        // showMasterGroups it moves the pager to the tab.
        viewPager.setCurrentItem(index);
        lastPosition = tabGroup.getChildAt(index).getLeft();
        if (tabGroup.getChildCount() > 1) {
            int scrollToX;
            // Scrolls so the chosen tab sits where tab 1 sits, leaving one tab visible to its
            // left. With 270-pixel tabs, index 3 has its left edge at 810 and tab 1 at 270, so the
            // target is 540.
            if (index > 1) {
                scrollToX = ((RadioButton) tabGroup.getChildAt(index)).getLeft() -
                        ((RadioButton) tabGroup.getChildAt(1)).getLeft();
            } else {
                // For index 0 or 1 the target is minus tab 1's left edge, which is at or below
                // zero, toward the start of the strip.
                scrollToX = 0;
                scrollToX -= ((RadioButton) tabGroup.getChildAt(1)).getLeft();
            }
            scrollView.smoothScrollTo(scrollToX, 0);
        }
        // The new tab's left edge becomes lastPosition for the next animation.
        return lastPosition;
    }

    private void updateTabs() {
        //指示器线宽度
        int lineWidth;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // One to three tabs share the full width. Zero tabs, or four and more, use a quarter, so
        // at most four fit on screen and the rest scroll. On a 1080-pixel screen, 3 tabs are 360
        // wide and 6 tabs are 270. The zero case also avoids dividing by zero.
        if (tabTitles.size() < 4 && tabTitles.size() != 0) {
            lineWidth = dm.widthPixels / tabTitles.size();
        } else {
            lineWidth = dm.widthPixels / 4;
        }
        ViewGroup.LayoutParams layoutParams = indicator.getLayoutParams();
        layoutParams.width = lineWidth;
        indicator.setLayoutParams(layoutParams);

        //刷新TabButton
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        tabGroup.removeAllViews();
        for (int t = 0; t < tabTitles.size(); t++) {
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.item_radiogroup_investor, null);
            // The id equals the index, which the checked-change listener and selectTab rely on.
            rb.setId(t);
            rb.setText(tabTitles.get(t));
            rb.setTextSize(14f);
            rb.setLayoutParams(new ViewGroup.LayoutParams(lineWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            tabGroup.addView(rb);
        }
    }

    /**
     * doInBackground fetches off the UI thread, and onPostExecute applies the result on it.
     */
    private class MasterLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMasterGroups((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showMasterGroups((List<TreeNode>) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appSettings.showProgress("正在获取交易高手信息...", getActivity());
            masterContainer.setVisibility(View.GONE);
        }

        protected List<TreeNode> loadMasterGroups(Integer... params) {
            RemoteApiClient apiClient = RemoteApiClient.getInstance();
            try {
                // Writes the field directly. If the call throws, the earlier value (null on the
                // first load) is returned unchanged.
                masterGroups = apiClient.getRiskControlGroups(appSettings.checkSession(getContext()));
            } catch (IOException | JSONException | ServiceException e) {
                Log.e(getClass().toString(), "", e);
            }
            return masterGroups;
        }

        protected void showMasterGroups(List<TreeNode> masterGroups) {
            appSettings.hideProgress();
            // The parameter shadows the field but holds the list returned by loadMasterGroups.
            if (masterGroups == null || masterGroups.size() == 0) {
                masterContainer.setVisibility(View.GONE);
                failContainer.setVisibility(View.VISIBLE);
            } else {
                // Both lists are rebuilt together from masterGroups, so titles, pages and groups
                // stay index-aligned.
                tabTitles.clear();
                investorPages.clear();

                for (TreeNode treeNode : masterGroups) {
                    tabTitles.add(treeNode.getName());
                    InvestorPage investorPage = new InvestorPage(getActivity());
                    investorPages.add(investorPage);
                }
                // Tabs are created before selectTab, which reads child views by index.
                updateTabs();
                pagerAdapter.notifyDataSetChanged();
                // Selects the first tab, which also starts polling for it.
                selectTab(0, 0);
                masterContainer.setVisibility(View.VISIBLE);
                failContainer.setVisibility(View.GONE);
            }
        }
    }

    private class InvestorLoadTask extends AsyncTask {
        /**
         * Set in the background from the requested index, so the result is applied to that group
         * even if the selection changes before it returns.
         */
        int masterIndex;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInvestors((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showInvestors((List<Instrument>) result);
        }

        protected List<Instrument> loadInvestors(Integer... index) {
            masterIndex = index[0];
            int groupId = masterGroups.get(masterIndex).getDepth();
            List<Instrument> investors = null;
            RemoteApiClient apiClient = RemoteApiClient.getInstance();
            try {
                investors = apiClient.getRiskGroupInvestors(appSettings.checkSession(getContext()), groupId);
            } catch (IOException | JSONException | ServiceException e) {
                // On failure a message is shown and null is returned, which showInvestors skips.
                appSettings.showMessage("获取投资者失败.");
            }
            return investors;
        }

        protected void showInvestors(List<Instrument> investors) {
            super.onPostExecute(investors);
            if (investors != null) {
                if (tabTitles != null) {
                    // Appends the investor count to the tab title. For example, a name "Alpha"
                    // with 12 investors gives "Alpha(12)", with characters 0–5 at 14 dip and 5–9
                    // at 12 dip.
                    String titles = tabTitles.get(masterIndex) + "(" + investors.size() + ")";
                    SpannableString spannableString = new SpannableString(titles);
                    spannableString.setSpan(new AbsoluteSizeSpan(14, true), 0, tabTitles.get(masterIndex).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(12, true), tabTitles.get(masterIndex).length(), titles.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((RadioButton) tabGroup.getChildAt(masterIndex)).setText(spannableString);
                }

                // Ends a pull-to-refresh that is in progress before the list is replaced.
                if (!investorPages.get(masterIndex).getListView().isIdle()) {
                    investorPages.get(masterIndex).getListView().finishRefresh();
                }

                investorPages.get(masterIndex).refreshInvestors(investors);
                // The summary shows the totals of whichever group's load finished last.
                updateSummary(investors);
            }
        }
    }

    /**
     * Totals across investors: bid price counts as equity, high plus low minus close as profit,
     * and close as commission. For example, 500 + 200 − 30 gives 670 profit and 30 commission.
     */
    private void updateSummary(List<Instrument> investors) {
        double equity = 0;
        double profitLoss = 0;
        double commission = 0;
        for (Instrument instrument : investors) {
            double positionProfit = instrument.getHighPrice();
            double closeProfit = instrument.getLowPrice();
            double totalProfit = positionProfit + closeProfit - instrument.getClosePrice();
            equity += instrument.getBidPrice();
            profitLoss += totalProfit;
            commission += instrument.getClosePrice();
        }
        NumberFormat priceFormat = TradeTextFormat.getPriceFormat();
        // Sums are rounded half-up for display, while the profit colour uses the sign of the
        // unrounded sum.
        equityView.setText(priceFormat.format(DoubleUtils.roundHalfUp(equity)));
        profitLossView.setText(TradeTextFormat.colorizeBySignText(profitLoss, priceFormat.format(DoubleUtils.roundHalfUp(profitLoss))));
        commissionView.setText(priceFormat.format(DoubleUtils.roundHalfUp(commission)));
    }

    /**
     * One pager page: a root view inflated without a parent (the pager adds it), a pull-to-refresh
     * list, and an adapter over a list the page owns.
     */
    public class InvestorPage {

        private View rootView;
        private Context context;
        private RefreshListView listView;
        private InvestorAdapter adapter;
        private List<Instrument> investors;

        public View getRootView() {
            return rootView;
        }

        public RefreshListView getListView() {
            return listView;
        }

        public InvestorPage(Context context) {
            this.context = context;
            initView();
        }

        /**
         * Clears and refills the adapter. The incoming list is sorted in place by NameComparator,
         * so that order decides the rank numbers shown.
         */
        public void refreshInvestors(List<Instrument> investors) {
            adapter.clearItems();
            Collections.sort(investors, new NameComparator());
            adapter.addItems(investors);
            adapter.notifyDataSetChanged();
        }

        private void initView() {
            rootView = View.inflate(context, R.layout.fragment_investor_list, null);
            listView = (RefreshListView) rootView.findViewById(R.id.listview_investor);
            investors = new ArrayList<>();
            adapter = new InvestorAdapter(context, R.layout.item_trade_master, investors);
            listView.setAdapter(adapter);
            listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh loads the group at selectedIndex.
                    new InvestorLoadTask().execute(new Integer[]{selectedIndex});
                }

                @Override
                public void onLoadMore() {
                /* NOOP */
                }
            });
        }

        private class InvestorAdapter extends BaseAdapter {

            private Context context;
            private int layoutRes;
            private List<Instrument> investors;

            /**
             * The adapter keeps the page's investors list, so clearItems and addItems change that
             * same list.
             */
            public InvestorAdapter(Context context, int layoutRes, List<Instrument> items) {
                this.context = context;
                this.layoutRes = layoutRes;
                this.investors = items;
            }

            public void clearItems() {
                investors.clear();
            }

            public void addItems(List<Instrument> items) {
                this.investors.addAll(items);
            }

            @Override
            public int getCount() {
                return investors.size();
            }

            @Override
            public Object getItem(int position) {
                return investors.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                InvestorViewHolder holder;
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled row reuses the holder stored in its tag. A new row inflates layoutRes
                // without attaching it and caches its child views.
                if (convertView == null) {
                    holder = new InvestorViewHolder();
                    convertView = inflater.inflate(layoutRes, parent, false);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.item_investor_container);
                    holder.rankBadge = (RelativeLayout) convertView.findViewById(R.id.layout_rank_number);
                    holder.rankNumber = (TextView) convertView.findViewById(R.id.tv_rank_number);
                    holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
                    holder.companyName = (TextView) convertView.findViewById(R.id.tv_c_name);
                    holder.equity = (TextView) convertView.findViewById(R.id.tv_equity);
                    holder.profitLoss = (TextView) convertView.findViewById(R.id.tv_profit_loss);
                    holder.positionProfit = (TextView) convertView.findViewById(R.id.tv_position_profit);
                    holder.closeProfit = (TextView) convertView.findViewById(R.id.tv_close_profit);
                    holder.commission = (TextView) convertView.findViewById(R.id.tv_commission);
                    convertView.setTag(holder);
                } else {
                    holder = (InvestorViewHolder) convertView.getTag();
                }
                // Positions 0–2 get the gold badge and all others get the gray one. The shown rank
                // is position + 1.
                if (position < 3) {
                    holder.rankBadge.setBackgroundResource(R.drawable.ic_trophy_gold);
                } else {
                    holder.rankBadge.setBackgroundResource(R.drawable.ic_trophy_gray);
                }
                holder.rankNumber.setText(String.valueOf(position + 1));

                // Description is shown as the user name, and expiry date as the company name.
                holder.userName.setText(investors.get(position).getDescription());
                holder.companyName.setText(investors.get(position).getExpiryDate());

                NumberFormat priceFormat = TradeTextFormat.getPriceFormat();
                holder.equity.setText(priceFormat.format(DoubleUtils.roundHalfUp(
                        investors.get(position).getBidPrice())));
                holder.positionProfit.setText(TradeTextFormat.colorizeBySignText(
                        investors.get(position).getHighPrice(),
                        priceFormat.format(DoubleUtils.roundHalfUp(investors.get(position).getHighPrice()))));
                holder.closeProfit.setText(TradeTextFormat.colorizeBySignText(
                        investors.get(position).getLowPrice(),
                        priceFormat.format(DoubleUtils.roundHalfUp(investors.get(position).getLowPrice()))));
                holder.commission.setText(priceFormat.format(DoubleUtils.roundHalfUp(
                        investors.get(position).getClosePrice())));
                // Same total as updateSummary: high plus low minus close.
                double profitLoss = investors.get(position).getHighPrice() +
                        investors.get(position).getLowPrice() -
                        investors.get(position).getClosePrice();
                holder.profitLoss.setText(TradeTextFormat.colorizeBySignText(profitLoss,
                        priceFormat.format(DoubleUtils.roundHalfUp(profitLoss))));

                // Set on every bind so the listener uses the current position of a recycled row.
                // The "userId" extra carries the investor's getPrecision value.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, InvestorInfoActivity.class);
                        intent.putExtra("userId", investors.get(position).getPrecision());
                        context.startActivity(intent);
                    }
                });
                return convertView;
            }

            /**
             * Cached child views stored in the row's tag, so recycled rows skip findViewById.
             */
            class InvestorViewHolder {
                LinearLayout container;
                RelativeLayout rankBadge;
                TextView rankNumber;
                TextView userName;
                TextView companyName;
                TextView equity;
                TextView profitLoss;
                TextView positionProfit;
                TextView closeProfit;
                TextView commission;
            }
        }
    }
}
