/*
 * Shows one trader's capital summary and a combined list of positions and live orders in a
 * RecyclerView. onCreate looks up the trader by the user id argument, caches its position,
 * by-order position and order maps, and prepares a callback. onResume registers that callback and
 * does a full refresh, and onPause removes it, so trader events reach the list only while the
 * fragment is resumed. Each event either redraws a single row, redraws the whole list, or rebuilds
 * the list from the cached maps. A long press on a row opens a menu that switches between the two
 * position views.
 */
package com.hc.hctrader.module.tradelive;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.PositionOrderAdapter;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.RecordComparator;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvestorPositionFragment extends BaseFragment {

    private TextView equityView;

    private TextView availableView;

    private TextView profitLossView;

    private TextView emptyView;

    /**
     * These are the trader's own maps, fetched once in onCreate and read again on every forced
     * refresh; they stay null when no trader exists for the user id.
     */
    private Map<String, TradeOrder> positionMap;

    private Map<String, TradeOrder> positionMapByOrder;

    private Map<String, OrderRequest> orderMap;

    private RecyclerView positionListView;

    private PositionOrderAdapter positionAdapter;

    /**
     * Backing list handed to the adapter when it is created; rows are later replaced through the
     * adapter's clearItems and addItems.
     */
    private List<TradeRecord2> positions = new ArrayList<>();

    private BaseTradeGear tradeGear;

    // 1 lists positions by order, any other mode uses the plain position map
    private int mode = 1;

    private BaseTradeGear.BaseTradeGearCallback tradeGearCallback;

    private String instrumentId;

    /**
     * The user id and instrument are stored under the same keys that onCreate reads back.
     */
    public static InvestorPositionFragment newInstance(int userId, String instrument) {
        Bundle args = new Bundle();
        args.putSerializable("query_user_id", userId);
        args.putSerializable("com.lk.lktrader.market_activity.instrument", instrument);
        InvestorPositionFragment fragment = new InvestorPositionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int userId = getArguments().getInt("query_user_id");
            // tradeGear stays null when no trader is registered for this id, and onResume then
            // skips both callback registration and refreshing.
            tradeGear = TradeManager.getInstance(getContext()).getTraders().get(userId);
            instrumentId = getArguments().getString("com.lk.lktrader.market_activity.instrument");
            // The quote is initialised only when an instrument was passed and the trader has a
            // trade doc entry for it.
            if (instrumentId != null && tradeGear != null && tradeGear.getInstrumentTradeDocMap().keySet()
                    .contains(instrumentId)) {
                TradeServiceHolder.getInstance().initQuote(instrumentId, 30);
            }
        }
        if (tradeGear != null) {
            positionMap = tradeGear.getPositionMap();
            positionMapByOrder = tradeGear.getPositionMapByOrder();
            orderMap = tradeGear.getOrderMap();
        }
        tradeGearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void onPositionProfitChanged(TradeRecord2 record) {
                // Uses the record's status as the adapter position and redraws just that row;
                // order updates and strategy changes follow the same pattern.
                positionAdapter.notifyItemChanged(record.getStatus());
            }

            @Override
            public void updatePosition(boolean force) {
                // Passes the event's flag straight through: false only redraws the existing rows,
                // while true rebuilds them from the maps.
                refreshPositions(force);
            }

            @Override
            public void onOrderUpdated(OrderRequest order) {
                positionAdapter.notifyItemChanged(order.getStatus());
            }

            @Override public void onOrderEntry(OrderRequest order) {
                // An order entering or leaving changes which rows exist, so the list is always
                // rebuilt.
                refreshPositions(true);
            }

            @Override public void onOrderExit(OrderRequest order) {
                refreshPositions(true);
            }

            @Override public void onPositionStrategyChange(TradeOrder account) {
                positionAdapter.notifyItemChanged(account.getStatus());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_position, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tradeGear == null) {
            return;
        }
        // Events that arrive while paused are never delivered, so the full capital and position
        // refresh below is needed to catch up.
        tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
        refreshCapital();
        refreshPositions(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tradeGear != null) {
            tradeGear.removeBaseTradeGearCallBack(tradeGearCallback);
        }
    }

    private void bindViews(View itemView) {
        equityView = (TextView) itemView.findViewById(R.id.capital_widget_equity);
        profitLossView = (TextView) itemView.findViewById(R.id.capital_widget_profitloss);
        availableView = (TextView) itemView.findViewById(R.id.capital_widget_available);

        LinearLayout listHeader = (LinearLayout) itemView.findViewById(R.id.position_list_header);
        // The column header is hidden and the adapter is told not to show actions, so the list is
        // read-only.
        listHeader.setVisibility(View.GONE);

        emptyView = (TextView) itemView.findViewById(R.id.position_list_view_null);
        positionAdapter = new PositionOrderAdapter(getActivity(), positions,
                new PositionOrderAdapter.EmptyItemActionListener() {
                    @Override public void onPositionLongClick(View anchor, TradeOrder record) {
                        // The menu opens on the current mode and reports the chosen one to
                        // switchMode, which ignores a choice equal to the current mode.
                        DialogHelper.showPositionMenu(getActivity(), mode,
                                new DialogHelper.ChoiceListener() {
                                    @Override public void onChoice(int mode) {
                                        switchMode(mode);
                                    }
                                }, anchor);
                    }
                });
        positionAdapter.setShowActions(false);
        LinearLayoutManager positionLayoutManger = new LinearLayoutManager(getActivity());
        positionLayoutManger.setOrientation(LinearLayoutManager.VERTICAL);
        positionListView = (RecyclerView) itemView.findViewById(R.id.position_list_view);
        // With no item animator, the frequent single-row notifyItemChanged calls redraw in place
        // without a change animation.
        positionListView.setItemAnimator(null);
        positionListView.setLayoutManager(positionLayoutManger);
        positionListView.setAdapter(positionAdapter);
    }

    /**
     * Reads the portfolio stored under the key BASE; when it is absent the three views keep their
     * old text. The caller must ensure tradeGear is non-null, as onResume does.
     */
    public void refreshCapital() {
        Portfolio portfolio = tradeGear.getCapitalMap().get("BASE");
        NumberFormat numberFormat = TradeTextFormat.getPriceFormat();
        if (portfolio != null) {
            if (equityView != null) {
                equityView.setText(numberFormat.format(portfolio.getTotalAmount()));
            }
            if (availableView != null) {
                availableView.setText(numberFormat.format(portfolio.getTotalCost()));
            }
            // Profit/loss shows funds with interest, coloured by the sign of that same value.
            if (profitLossView != null) {
                profitLossView.setText(TradeTextFormat
                        .colorizeBySignText(portfolio.getAvailableFundsWithInterest(),
                                numberFormat.format(portfolio.getAvailableFundsWithInterest())));
            }
        }
    }

    private void switchMode(int mode) {
        if (mode != this.mode) {
            // The new mode is stored through TradeManager as well as here, and the list is then
            // rebuilt from the other map.
            TradeManager.setPositionMode(mode);
            this.mode = mode;
            refreshPositions(true);
        }
    }

    /**
     * Refresh positions with latest information
     *
     * @param force rebuild the list from the position and order maps; otherwise only redraw it
     */
    private void refreshPositions(boolean force) {
        if (!force) {
            positionAdapter.notifyDataSetChanged();
            return;
        }
        Map<String, TradeOrder> records = (mode == 1) ?
                positionMapByOrder :
                positionMap;
        List<TradeRecord2> mergedPositions = new ArrayList<>();
        mergedPositions.addAll(records.values());
        // Active orders are keyed by account, so when one account has several active orders only
        // the last one seen in iteration order becomes its row.
        Map<String, OrderRequest> passivePositions = new HashMap<>();
        for (OrderRequest o : orderMap.values()) {
            if (StrategyHelper.isOrderActive(o)) {
                passivePositions.put(o.getAccount(), o);
            }
        }
        mergedPositions.addAll(passivePositions.values());
        // Strategy entries filtered from the same order map are appended after the active orders.
        mergedPositions.addAll(StrategyHelper.filterStrategyEntries(orderMap).values());
        // With nothing to show, the list is hidden and the empty-text view shown; the adapter's
        // items are not touched in this branch.
        if (mergedPositions.size() == 0) {
            positionListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            positionListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // Rows are sorted with RecordComparator before the adapter's items are replaced
            // wholesale and redrawn.
            Collections.sort(mergedPositions, new RecordComparator());
            positionAdapter.clearItems();
            positionAdapter.addItems(mergedPositions);
            positionAdapter.notifyDataSetChanged();
        }
    }
}
