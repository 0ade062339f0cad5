/*
 * Lists the subscribed investor accounts and reports a tapped one through InvestorSelectListener.
 * Each time the fragment becomes visible or a true BooleanValue arrives, it requests the list
 * through SessionManager. InvestorListCallback then replaces the list, registers each account as a
 * session listener and loads each account with AccountLoader. registerInvestor counts successful
 * loads, and once the count equals the list size it acquires every account's market. reset
 * releases them only in that case, so acquire and release stay paired across reloads and hiding.
 */
package com.hc.hctrader.module.tradelive;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hc.hctrader.data.callback.AccountLoader;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.module.custom.MoveAbleFragment;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.values.BooleanValue;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.a.a.market.Portfolio;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.ResponseParser;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class InvestorListFragment extends MoveAbleFragment {

    /**
     * The adapter holds this same list object, so it must be cleared and refilled in place, never
     * reassigned.
     */
    private List<TradeAccount> investors = new ArrayList<TradeAccount>();
    /**
     * Number of accounts loaded so far; markets start once all are loaded
     */
    private int loadedCount;
    private InvestorAdapter adapter;
    private InvestorListFragment.InvestorSelectListener selectListener;
    private Session session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkSession on the app object supplies the session whose listener map processData
        // fills.
        this.session = app.checkSession(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView(view);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // Pairs with the unregister in onFragmentHidden; EventBus throws if the same subscriber
        // registers twice.
        EventBus.getDefault().register(this);
        this.loadInvestors();

    }

    @Override
    protected void onFragmentHidden() {
        super.onFragmentHidden();
        // Releases the markets before unregistering; loadedCount returns to 0 so the next load
        // counts from scratch.
        this.reset();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BooleanValue event) {
        if (event.getFlag()) {
            loadInvestors();
        }
    }

    private void reset() {
        // Only markets that startAll acquired are released, so a second reset releases nothing.
        if (loadedCount == investors.size()) {
            shutDownAll();
        }
        this.loadedCount = 0;
    }

    private void startAll() {
        for (TradeAccount account : investors) {
            account.acquireMarket();
        }
    }

    private void shutDownAll() {
        for (TradeAccount account : investors) {
            account.shutDownMarket();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_subscription_live;
    }

    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setStackFromEnd(false);
        recyclerView.setLayoutManager(manager);
        adapter = new InvestorAdapter(investors);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(new InvestorClickListener() {
            @Override
            public void onInvestorClicked(TradeAccount account) {
                if (selectListener != null) {
                    selectListener.onInvestorSelected(account);
                }
            }
        });
    }

    private void loadInvestors() {
        // Progress is hidden in finally once requestDealHistory returns or throws; the list itself
        // is handled in InvestorListCallback.
        app.showProgress("正在获取订阅者列表", getActivity());
        app.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().requestDealHistory(new InvestorListCallback());
                } catch (Exception e) {
                    app.showError("获取交易直播异常", e);
                } finally {
                    app.hideProgress();
                }
            }
        });
    }

    private void registerInvestor(final TradeAccount account) {
        account.setMode(1);
        // getTradeMode holds the row position that onBindViewHolder stored, so this refreshes the
        // row showing this account.
        adapter.notifyItemChanged(account.getTradeMode());
        account.registerBaseTradeGearCallBack(new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updateCapital() {
                super.updateCapital();
                // Each capital update redraws the same row.
                adapter.notifyItemChanged(account.getTradeMode());
            }
        });
        // Only successful loads count, so if any account fails to load, startAll never runs for
        // this list and reset shuts nothing down.
        ++loadedCount;
        if (loadedCount == investors.size()) {
            startAll();
        }
    }

    public void setMoveListener(InvestorListFragment.InvestorSelectListener selectListener) {
        // May stay null; taps are ignored until a listener is set.
        this.selectListener = selectListener;
    }

    public interface InvestorSelectListener {
        void onInvestorSelected(TradeAccount account);
    }

    public interface InvestorClickListener {
        void onInvestorClicked(TradeAccount account);
    }

    private class InvestorAdapter extends RecyclerView.Adapter<InvestorAdapter.InvestorViewHolder> {

        private List<TradeAccount> investors;
        private InvestorClickListener clickListener = null;

        InvestorAdapter(List<TradeAccount> investors) {
            this.investors = investors;
        }

        @Override
        public InvestorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_subscription_live, viewGroup, false);
            return new InvestorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final InvestorViewHolder investorViewHolder, final int position) {
            final TradeAccount account = investors.get(position);
            // Stores the row position on the account; registerInvestor and the capital callback
            // use it to refresh this row.
            account.setTradeMode(position);
            investorViewHolder.nameView.setText(account.getSeatNo() + "(" + account.getInstrumentCode() + ")");
            investorViewHolder.dayView.setText(account.getStartTime() + "(剩余:" + account.getEndTime() + ")");
            // The status maps through the repeater's sparse array to a string resource id.
            investorViewHolder.stateView.setText(getResources().getString((Integer) app.getRepeater().getTradeLiveLevelSparseArray()
                    .get(account.getStatus())));
            // The capital views are filled only when the account has a BASE portfolio.
            Portfolio baseCapital = (Portfolio) account.getCapitalMap().get("BASE");
            //初始化金额
            NumberFormat formatterWithPrice = TradeTextFormat.getPriceFormat();
            if (baseCapital != null) {
                investorViewHolder.equityView.setText(formatterWithPrice.format(baseCapital.getTotalAmount()));
                // Available shows close profit plus margin, so 20 and 100 give 120.
                investorViewHolder.availableView.setText(formatterWithPrice.format(baseCapital.getCloseProfit() +
                        baseCapital.getMargin()));
                // Example: margin 100, deposit 50, commission 10 and reserve 5 give 100 + 50 - 10
                // + 5 = 145.
                double totalProfitLoss = baseCapital.getMargin() + baseCapital.getDeposit() - baseCapital.getCommission() + baseCapital.getReserve();
                //根据盈亏的正负用不同的颜色标注
                investorViewHolder.profitLossView.setText(TradeTextFormat.colorizeBySignText(totalProfitLoss, formatterWithPrice.format(totalProfitLoss)));
            }

            // The listener captures this row's account, so a rebound holder reports whichever
            // account was bound last.
            investorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onInvestorClicked(account);
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever the list is replaced or reordered.
            return position;
        }

        @Override
        public int getItemCount() {
            return investors.size();
        }

        public void setClickListener(InvestorClickListener listener) {
            this.clickListener = listener;
        }

        class InvestorViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView dayView;
            TextView stateView;
            TextView equityView;
            TextView availableView;
            TextView profitLossView;

            InvestorViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.channel_user_name);
                dayView = (TextView) itemView.findViewById(R.id.subscribe_day);
                stateView = (TextView) itemView.findViewById(R.id.subscribe_state);
                equityView = (TextView) itemView.findViewById(R.id.capital_widget_equity);
                availableView = (TextView) itemView.findViewById(R.id.capital_widget_available);
                profitLossView = (TextView) itemView.findViewById(R.id.capital_widget_profitloss);
            }
        }
    }


    /**
     * Fills the investor list and loads each account
     */
    private class InvestorListCallback extends AbstractProcessingCallback {

        InvestorListCallback() {
            super("获取交易直播异常");
        }

        @Override
        public void processData(Response response) throws JSONException {
            // reset runs before the list is replaced, so markets acquired for the old accounts are
            // released against the old list.
            reset();
            investors.clear();
            investors.addAll(ResponseParser.parseTradeLives(response.getContent()));
            adapter.notifyDataSetChanged();
            // Listeners from the previous load are dropped, then each account is keyed by its
            // account id.
            session.getListeners().clear();
            for (final TradeAccount account : investors) {
                session.getListeners().put(account.getAccountId(), account);
                // Loads run on the app's executor; each success counts toward loadedCount through
                // registerInvestor, while failures are only logged.
                app.execute(new AccountLoader(new LoadListener() {
                    @Override
                    public void onSuccess(Object object) {
                        registerInvestor(account);
                    }

                    @Override
                    public void onError(String message, Exception t) {
                        AppLog.error(message);
                    }
                }, account));
            }
        }

        @Override
        public void onError(String content, Exception t) {
            app.showError(content, t);
        }
    }


}
