/*
 * Shows the account's capital summary (equity, available and profit/loss) above a scrolling list
 * of position records, and passes row actions on to a PositionActionListener. onCreate takes the
 * TradeGear from the session and builds a callback. onResume registers that callback and
 * onDestroyView removes it; while it is registered, capital updates rerun updateCapital2. The
 * positions list is handed to the adapter when it is built, and setPositions refills it.
 * hideZeroRows is read only while the view is being built, so it must be set before the view is
 * created; headerClickable is checked at each tap.
 */
package com.hc.hctrader.module.trade;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.general.PositionOrderAdapter;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PositionFragment extends BaseFragment implements View.OnClickListener {

    private TextView equityView;
    private TextView availableView;
    private TextView profitLossView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private PositionOrderAdapter adapter;
    private List<TradeRecord2> positions = new ArrayList<>();

    private BaseTradeGear.BaseTradeGearCallback gearCallback;

    private PositionActionListener listener;

    private boolean headerClickable = true;

    private boolean hideHeader;
    private boolean hideZeroRows = false;

    private TradeGear tradeGear;

    public PositionFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session attribute is cast straight to TradeGear, so it must hold that type when the
        // fragment is created.
        tradeGear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        // Only updateCapital is overridden; the other callbacks keep the default class's
        // behaviour.
        gearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updateCapital() {
                updateCapital2();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_position, container, false);
        initViews(root);
        // Fills the summary at once, so the header shows values before the first callback arrives.
        updateCapital2();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        tradeGear.registerBaseTradeGearCallBack(gearCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tradeGear.removeBaseTradeGearCallBack(gearCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.position_list_header:
                // The throttle drops quick repeat taps, so a double tap cannot open two capital
                // dialogs; headerClickable can switch the header off entirely.
                if (!ClickThrottle.isRepeatedTap() && headerClickable) {
                    BaseCapitalDialogFragment capitalDialog = new BaseCapitalDialogFragment();
                    capitalDialog.show(getFragmentManager(), null);
                }
                break;
        }
    }

    private void initViews(View root) {
        equityView = (TextView) root.findViewById(R.id.capital_widget_equity);
        profitLossView = (TextView) root.findViewById(R.id.capital_widget_profitloss);
        availableView = (TextView) root.findViewById(R.id.capital_widget_available);
        LinearLayout header = (LinearLayout) root.findViewById(R.id.position_list_header);
        if (hideHeader) {
            header.setVisibility(View.GONE);
        }
        emptyView = (TextView) root.findViewById(R.id.position_list_view_null);
        // The next line sets the label's left margin to 25 times the scale, truncated, so a
        // scale of 2.75 gives 68 px.
        TextView equityLabel = (TextView) root.findViewById(R.id.capital_widget_equity_label);
        ((LinearLayout.LayoutParams) equityLabel.getLayoutParams()).setMargins((int) (25 * app.getScale()), 0, 0, 0);
        header.setOnClickListener(this);
        // The adapter shares the positions list. Its row events are forwarded under different
        // names: pre-order click goes to onPositionSelected, trigger to onPositionLongPress, the
        // entertainment click to onOrderClick, order click to onPositionClick, stop to
        // onOrderAction, and position long-click to onOrderLongPress. The other events are
        // ignored.
        adapter = new PositionOrderAdapter(getActivity(), positions, new PositionOrderAdapter.OnItemActionListener() {
            @Override
            public void onPreOrderClick(OrderRequest order) {
                if (listener != null) {
                    listener.onPositionSelected(order);
                }
            }

            @Override
            public void onPreOrderDeleteClick(OrderRequest order) {

            }

            @Override
            public void onPreOrderTriggerClick(OrderRequest order) {
                if (listener != null) {
                    listener.onPositionLongPress(order);
                }
            }

            @Override
            public void onPositionEntertainmentClick(View view, TradeOrder order) {
                if (listener != null) {
                    listener.onOrderClick(view, order);
                }
            }

            @Override
            public void onPositionActionClick(View view, TradeOrder order) {

            }

            @Override
            public void onOrderClick(View view, OrderRequest order) {
                if (listener != null) {
                    listener.onPositionClick(view, order);
                }
            }

            @Override
            public void onOrderRevokeClick(OrderRequest order) {
            }

            @Override
            public void onPositionStopClick(TradeOrder order, View view) {
                if (listener != null) {
                    listener.onOrderAction(order, view);
                }
            }

            @Override
            public void onPositionCloseVolumeClick(TradeOrder order) {
            }

            @Override
            public void onPositionExitClick(TradeOrder order) {
            }

            @Override
            public void onPositionLongClick(View view, TradeOrder order) {
                if (listener != null) {
                    listener.onOrderLongPress(view, order);
                }
            }

            @Override
            public void onOrderLongClick(View view, OrderRequest order) {
            }
        });
        // hideZeroRows reaches the adapter only here, so later calls to setHideZeroRows do not
        // affect a list that already exists.
        adapter.setEntertainmentMode(hideZeroRows);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) root.findViewById(R.id.position_list_view);
        // With no item animator, notifyItemChanged redraws a row in place without a cross-fade.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * This and the next two methods do nothing before the view exists, because the adapter is
     * created in initViews.
     */
    public void refreshItem(int index) {
        if (adapter == null) {
            return;
        }
        adapter.notifyItemChanged(index);
    }

    public void refreshAll() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    public void resetSelection() {
        if (adapter == null) {
            return;
        }
        adapter.clearItems();
    }

    /**
     * When the view exists, the adapter is given the new items and the shared list is then
     * replaced. Before that, only the list is filled, and the adapter picks it up when it is
     * built.
     */
    public void setPositions(Collection<TradeRecord2> list) {
        if (adapter != null) {
            adapter.addItems(list);
        }
        positions.clear();
        positions.addAll(list);
    }

    /**
     * The argument is the list's visibility, and the empty label gets the opposite: VISIBLE hides
     * the label, while INVISIBLE or GONE shows it.
     */
    public void setEmptyVisibility(int visibility) {
        if (recyclerView != null) {
            recyclerView.setVisibility(visibility);
        }
        if (emptyView != null) {
            if (visibility == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setListener(PositionActionListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the TradeGear again on each call and uses the "BASE" portfolio, doing nothing if
     * there is none. Available is closeProfit + margin. Profit is margin + deposit - commission +
     * reserve, and is coloured by its sign; for example 100 + 50 - 5 + 0 gives 145.
     */
    public void updateCapital2() {
        Portfolio portfolio = (Portfolio) ((TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear")).getCapitalMap().get("BASE");
        NumberFormat format = TradeTextFormat.getPriceFormat();
        if (portfolio!=null) {

            if (equityView != null) {
                equityView.setText(format.format(portfolio.getTotalAmount()));
            }
            if (availableView != null) {
                availableView.setText(format.format(portfolio.getCloseProfit()+portfolio.getMargin()));
            }
            double profit=portfolio.getMargin()+portfolio.getDeposit()-portfolio.getCommission()+portfolio.getReserve();
            if (profitLossView != null) {
                profitLossView.setText(TradeTextFormat.colorizeBySignText(profit, format.format(profit)));
            }
        }
    }

    /**
     * Checked at tap time, so it can be changed while the fragment is showing.
     */
    public void setHeaderClickable(boolean clickable) {
        headerClickable = clickable;
    }

    public void setHideZeroRows(boolean hide) {
        hideZeroRows = hide;
    }

    /**
     * The methods are named after the adapter events that reach them through the mapping in
     * initViews, and the names do not match one to one.
     */
    public interface PositionActionListener {
        void onPositionClick(View view, OrderRequest order);
        void onOrderClick(View view, TradeOrder order);
        void onPositionLongPress(OrderRequest order);
        void onPositionSelected(OrderRequest order);
        void onOrderAction(TradeOrder order, View actionView);
        void onOrderLongPress(View view, TradeOrder order);
    }
}
