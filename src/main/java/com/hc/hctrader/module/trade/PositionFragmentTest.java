/*
 * Shows the session's positions and working orders in a RecyclerView, with a capital summary
 * header, and turns row actions into selections, strategy edits, cancels and closing orders. The
 * session's TradeGear supplies the position and order maps in onCreate and then drives updates
 * through a callback registered in onResume; each callback either rebuilds the list or redraws one
 * row. refreshList merges, sorts and pushes the data to the adapter and then restores whichever
 * row was selected. Close orders go through submitOrder, which may show a confirmation dialog
 * first. An EventBus event with a true flag, received between onResume and onPause, runs a full
 * reload.
 */
package com.hc.hctrader.module.trade;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.custom.StrategyMenu;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.module.general.PositionOrderAdapter;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.values.BooleanValue;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.RecordComparator;
import com.lk.base.quote.util.UuidUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PositionFragmentTest extends BaseFragment implements View.OnClickListener {

    /**
     * Sequence number stamped on every order built by closePosition.
     */
    private static final int CLOSE_SEQ_NO = 6;

    private TextView emptyView;
    private RecyclerView recyclerView;
    private PositionOrderAdapter adapter;
    /**
     * Backing list handed to the adapter; refreshList fills the adapter through clearItems and
     * addItems, not through this field.
     */
    private List<TradeRecord2> items = new ArrayList<>();
    /**
     * At most one of the three selections below is set after a select call, because
     * checkInstrumentAndRefresh clears all of them first when the instrument is known. The
     * TradeOrder enabled flag and the OrderRequest done flag serve as the row's selected marker.
     */
    private TradeOrder selectedPosition;
    private OrderRequest selectedOrder;
    private OrderRequest selectedExitOrder;
    private String instrumentCode;
    private TextView profitLossView;
    private TextView availableView;
    private TextView equityView;
    private  TradeGear tradeGear;
    private TradeRuleSet contractRules;
    /**
     * Value 1 lists positions from positionMapByOrder and any other value uses positionMap; it is
     * set by updatePositionMode and changePositionMode.
     */
    private int positionMode;
    private PositionListener listener;
    /**
     * These map references are taken from tradeGear in onCreate, and refreshList reads them on
     * every rebuild.
     */
    private Map<String, TradeOrder> positionMap;
    private Map<String, TradeOrder> positionMapByOrder;
    private Map<String, OrderRequest> orderMap;
    /**
     * hideHeader and keepSelection are read only in initViews, so their setters take effect only
     * if called before onCreateView.
     */
    private boolean hideHeader;
    private boolean keepSelection;
    private BaseTradeGear.BaseTradeGearCallback callback;
    private Order marketListener;

    public interface PositionListener {
        void onDataChanged();

        void onInstrumentChanged(String instrumentCode);

        void onPositionModeChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            instrumentCode = getArguments().getString("current_instrument_code");
        }
        // The rule set and TradeGear come from the session, so a session must exist before this
        // fragment is created.
        contractRules = app.checkSession(getContext()).getPolicy();
        tradeGear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        positionMap = tradeGear.getPositionMap();
        positionMapByOrder = tradeGear.getPositionMapByOrder();
        orderMap = tradeGear.getOrderMap();
        // Runs before the callback exists, so a mode correction here can notify the listener only
        // if setListener was already called.
        updatePositionMode();
        callback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updateCapital() {
                updateCapital3();
            }

            @Override
            public void onPositionProfitChanged(TradeRecord2 position) {
                // The callbacks use each record's getStatus() as its adapter position, so only
                // that one row is rebound.
                adapter.notifyItemChanged(position.getStatus());
            }

            @Override
            public void updatePosition(boolean isInit) {
                refreshList(isInit);
                if (isInit && listener != null) listener.onDataChanged();
            }

            @Override
            public void onOrderUpdated(OrderRequest order) {
                adapter.notifyItemChanged(order.getStatus());
            }

            @Override
            public void onOrderEntry(OrderRequest orderRequest) {
                refreshList(true);
                // A new order with status 0 refreshes the list but does not notify the listener.
                if (orderRequest.getOrderStatus() != 0 && listener != null) {
                    listener.onDataChanged();
                }
            }

            @Override
            public void onOrderExit(OrderRequest orderRequest) {
                refreshList(true);
                if (listener != null) listener.onDataChanged();
            }

            @Override
            public void onPositionExit(TradeOrder positionStrategy, int index) {
                // This is an identity check: the selection is dropped only when the exiting object
                // is the one currently held.
                if (selectedPosition == positionStrategy) {
                    clearSelection();
                }
                if (listener != null) listener.onDataChanged();
            }

            @Override
            public void onPositionEntry(TradeOrder positionStrategy, int index) {
                if (listener != null) listener.onDataChanged();
            }

            @Override
            public void onPositionStrategyChange(TradeOrder strategy) {
                adapter.notifyItemChanged(strategy.getStatus());
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_position, container, false);
        initViews(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is registered on every resume but removed only in onDestroyView, and reload
        // registers it again.
        tradeGear.registerBaseTradeGearCallBack(callback);
        refreshList(true);
        // EventBus registration is paired with the unregister in onPause, so onMessageEvent only
        // fires while the fragment is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tradeGear.removeBaseTradeGearCallBack(callback);
        clearSelection();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.position_list_header:
                // Taps that ClickThrottle flags as repeated are ignored so the capital dialog
                // opens only once.
                if (!ClickThrottle.isRepeatedTap()) {
                    new BaseCapitalDialogFragment().show(getFragmentManager(), null);
                }
                break;
        }
    }

    /**
     * The order matters: the callback must be registered before initTradeStrategy so its updates
     * reach this fragment; the list and capital are then redrawn from the fresh data.
     */
    private void reload() {
        tradeGear.registerBaseTradeGearCallBack(callback);
        tradeGear.updateWithMarket(marketListener);
        tradeGear.initTradeStrategy();
        refreshList(true);
        updateCapital3();
    }

    /**
     * Binds the capital header, the empty view and the list, and wires every adapter row action to
     * selection, menu or order handling.
     */
    private void initViews(View root) {
        equityView = root.findViewById(R.id.capital_widget_equity);
        profitLossView = root.findViewById(R.id.capital_widget_profitloss);
        availableView = root.findViewById(R.id.capital_widget_available);
        LinearLayout header = root.findViewById(R.id.position_list_header);
        if (hideHeader) {
            header.setVisibility(View.GONE);
        }
        emptyView = root.findViewById(R.id.position_list_view_null);
        TextView title = root.findViewById(R.id.capital_widget_equity_label);
        LinearLayout.LayoutParams leftMargin = (LinearLayout.LayoutParams) title.getLayoutParams();
        // The product is truncated to int. For example, density 2.75 gives 68 px.
        leftMargin.setMargins((int) (app.getScale() * 25), 0, 0, 0);

        header.setOnClickListener(this);
        adapter = new PositionOrderAdapter(getActivity(), items, new PositionOrderAdapter.OnItemActionListener() {
            @Override
            public void onPositionEntertainmentClick(View anchor, TradeOrder position) {
                // A tap on a row that is already marked clears the selection, and a tap on any
                // other row selects it; the order and pre-order handlers toggle the same way using
                // isDone.
                if (position.isEnabled()) {
                    clearSelection();
                } else {
                    selectPosition(position);
                }
            }

            @Override
            public void onOrderClick(View anchor, OrderRequest orderRequest) {
                if (orderRequest.isDone()) {
                    clearSelection();
                } else {
                    selectOrder(orderRequest);
                }
            }

            @Override
            public void onPositionStopClick(TradeOrder tradeOrder, View anchor) {
                // Strategy editing is gated by the exchange's rule only when a rule set is present
                // and enabled. The exchange id is upper-cased with Locale.US to match the rule map
                // key, and an exchange with no rule is allowed.
                if (contractRules != null && contractRules.isEnabled()) {
                    if (InstrumentCache.getInstrumentByCode(tradeOrder.getAccountId()) == null) {
                        app.showMessage(getResources().getString(R.string.trade_instrument_not_exist));
                        return;
                    }
                    String exchangeCode = InstrumentCache.getInstrumentByCode(tradeOrder.getAccountId()).getExchangeId().toUpperCase(Locale.US);
                    TradeRuleSet.TradeRule rule = (TradeRuleSet.TradeRule) contractRules.getRules().get(exchangeCode);
                    if (rule != null) {
                        // Both edit and fixed-limit permission must be on; if either is off, a
                        // message is shown and the menu does not open.
                        if (!rule.isEditEnabled() || !rule.isFixedLimitEnabled()) {
                            app.showMessage("当前合约行为控制不允许编辑策略.");
                            return;
                        }
                    }
                }
                // Selecting the tapped row first makes it the selectedPosition that the strategy
                // menu receives below.
                if (!tradeOrder.isEnabled()) {
                    selectPosition(tradeOrder);
                }
                StrategyMenu.showStrategyMenu(getFragmentManager(), anchor, selectedPosition, positionMode, marketListener, new StrategyMenu.OnStrategyDoneListener() {
                    @Override
                    public void onDone() {
                    }
                }, false);
            }

            @Override
            public void onPositionLongClick(View anchor, TradeOrder order) {
                // The position display mode menu is offered only when a rule set exists and is
                // disabled; with no rule set a long press does nothing.
                if (contractRules != null && !contractRules.isEnabled()) {
                    DialogHelper.showPositionMenu(getActivity(), positionMode, new DialogHelper.ChoiceListener() {
                        @Override
                        public void onChoice(int which) {
                            changePositionMode(which);
                        }
                    }, anchor);
                }
            }

            @Override
            public void onOrderLongClick(View anchor, OrderRequest order) {
            }

            @Override
            public void onPreOrderClick(OrderRequest order) {
                if (order.isDone()) {
                    clearSelection();
                } else {
                    selectExitOrder(order);
                }
            }

            @Override
            public void onPositionActionClick(View anchor, TradeOrder tradeOrder) {
            }

            @Override
            public void onPositionCloseVolumeClick(final TradeOrder position) {
                DigitInputDialogFragment dialogFragment = new DigitInputDialogFragment();
                dialogFragment.show(getChildFragmentManager(), "");
                // The entered amount is stored through setIndex, and closePosition later uses it
                // as the quantity to close.
                dialogFragment.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
                    @Override
                    public void onAmountConfirmed(int amount) {
                        position.setIndex(amount);
                        adapter.notifyItemChanged(position.getStatus());
                    }
                });
            }

            @Override
            public void onPositionExitClick(TradeOrder tradeOrder) {
                closePosition(tradeOrder);
            }

            @Override
            public void onOrderRevokeClick(OrderRequest order) {
                TradeServiceHolder.getInstance().cancelOrderAction(order);
            }

            @Override
            public void onPreOrderDeleteClick(OrderRequest tradeOrder) {
            }

            @Override
            public void onPreOrderTriggerClick(OrderRequest order) {
                // An unselected pre-order is selected first; the edit dialog opens whether or not
                // the row was already selected.
                if (!order.isDone()) {
                    selectExitOrder(order);
                }
                TradeStrategyUtils.editOrder(order, getFragmentManager(), marketListener);
            }
        });
        // keepSelection decides whether the adapter shows row actions.
        adapter.setShowActions(keepSelection);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = root.findViewById(R.id.position_list_view);
        // With no item animator, the many single-row notifyItemChanged calls redraw in place
        // without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a closing order for one position and submits it.
     */
    private void closePosition(@NonNull TradeOrder tradeOrder) {
        // A volume chosen in the digit dialog wins; 0 means none was chosen, so the full quantity
        // is closed. For example, quantity 5 with index 0 closes 5, and after entering 2 it closes
        // 2.
        int index = tradeOrder.getIndex() == 0 ? tradeOrder.getQuantity() : tradeOrder.getIndex();
        OrderRequest orderRequest;
        if (InstrumentCache.isGeneralExchangeCode(tradeOrder.getAccountId())) {
            // For general exchange codes the direction is flipped with XOR 1 (1 becomes 0 and 0
            // becomes 1) and the position label goes in as extra info. Other instruments keep the
            // direction and pass offset flag, exchange and label to the constructor.
            orderRequest = new OrderRequest((short) 1, tradeOrder.getAccountId(), tradeOrder.getDirection() ^ 1, 0.0, index, 0, 1, UuidUtils.randomId(), 2);
            orderRequest.setExtraInfo(tradeOrder.getLabel());
        } else {
            orderRequest = new OrderRequest((short) 2, tradeOrder.getAccountId(), tradeOrder.getDirection(), 0.0, index, 0, 1, UuidUtils.randomId(), tradeOrder.getOffsetFlag(), tradeOrder.getExchange(), tradeOrder.getLabel());
        }
        orderRequest.setSeqNo(CLOSE_SEQ_NO);
        submitOrder(orderRequest);
    }

    private void submitOrder(final OrderRequest order) {
        // If order confirmation is on, the order is placed only from the dialog's confirm
        // callback; otherwise it is placed at once.
        if (app.getOrderConfirm()) {
            DialogHelper.showOrderConfirm(getActivity(), order, marketListener, getOrderType(order), new DialogHelper.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    TradeServiceHolder.getInstance().placeOrderAction(order);
                }
            });
        } else {
            TradeServiceHolder.getInstance().placeOrderAction(order);
        }
    }


    /**
     * Returns 0 for general exchange codes, 1 when the offset flag is 2, and 2 otherwise. The
     * general-exchange check is tested first, so it takes priority over the offset flag.
     */
    private int getOrderType(OrderRequest orderRequest) {
        int type = 2;
        if (InstrumentCache.isGeneralExchangeCode(orderRequest.getAccountId())) {
            type = 0;
        } else if (orderRequest.getOffsetFlag() == 2) {
            type = 1;
        }
        return type;
    }

    /**
     * Only a real change is applied: the new mode is saved through app, the list is rebuilt from
     * the other map, and the selection is dropped because its key no longer matches that map.
     */
    private void changePositionMode(int which) {
        if (which != positionMode) {
            app.setPositionDisplayMode(which);
            positionMode = which;
            refreshList(true);
            clearSelection();
            if (listener != null) {
                listener.onPositionModeChanged();
            }
        }
    }

    private void updatePositionMode() {
        positionMode = app.getPositionDisplayMode();
        // The mode from TradeStrategyUtils overrides the stored display mode, and the listener
        // hears about it only when the two differ.
        if (positionMode != TradeStrategyUtils.resolveStrategyMode(getContext())) {
            positionMode = TradeStrategyUtils.resolveStrategyMode(getContext());
            if (listener != null) {
                listener.onPositionModeChanged();
            }
        }
    }

    /**
     * An unknown instrument shows a message and leaves the current selection in place; a known one
     * switches the instrument and clears every selection, so the caller's new selection becomes
     * the only one.
     */
    private void checkInstrumentAndRefresh(TradeRecord2 order) {
        if (InstrumentCache.getInstrumentByCode(order.getAccountId()) == null) {
            app.showMessage(getResources().getString(R.string.trade_instrument_not_exist));
        } else {
            setInstrumentCode(order.getAccountId());
            clearSelection();
        }
    }

    private void setInstrumentCode(String instrumentCode) {
        // The listener is notified only when the code actually changes.
        if (!this.instrumentCode.equals(instrumentCode)) {
            this.instrumentCode = instrumentCode;
            if (listener != null) {
                listener.onInstrumentChanged(this.instrumentCode);
            }
        }
    }

    /**
     * The checkInstrumentAndRefresh call must come first, because it clears the old selection that
     * this method is about to replace.
     */
    private void selectPosition(TradeOrder position) {
        checkInstrumentAndRefresh(position);
        selectedPosition = position;
        selectedPosition.setEnabled(true);
        adapter.notifyItemChanged(selectedPosition.getStatus());
    }

    private void selectOrder(OrderRequest orderRequest) {
        checkInstrumentAndRefresh(orderRequest);
        selectedOrder = orderRequest;
        selectedOrder.setDone(true);
        adapter.notifyItemChanged(selectedOrder.getStatus());
    }

    private void selectExitOrder(OrderRequest order) {
        checkInstrumentAndRefresh(order);
        selectedExitOrder = order;
        selectedExitOrder.setDone(true);
        adapter.notifyItemChanged(selectedExitOrder.getStatus());
    }

    /**
     * Each clear method unmarks its record and redraws its row before dropping the reference;
     * clearing when nothing is selected does nothing.
     */
    private void clearSelection() {
        clearSelectedPosition();
        clearSelectedOrder();
        clearSelectedExitOrder();
    }

    private void clearSelectedPosition() {
        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
            adapter.notifyItemChanged(selectedPosition.getStatus());
            selectedPosition = null;
        }
    }

    private void clearSelectedOrder() {
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
            adapter.notifyItemChanged(selectedOrder.getStatus());
            selectedOrder = null;
        }
    }

    private void clearSelectedExitOrder() {
        if (selectedExitOrder != null) {
            selectedExitOrder.setDone(false);
            adapter.notifyItemChanged(selectedExitOrder.getStatus());
            selectedExitOrder = null;
        }
    }

    /**
     * With false, only the adapter is redrawn from its current items. With true, the list is
     * rebuilt from the maps, sorted, pushed to the adapter, and the previous selection is found
     * again in the new data.
     */
    private void refreshList(boolean updateData) {
        if (!updateData) {
            adapter.notifyDataSetChanged();
        } else {
            // mode 1 lists positions keyed by order label
            Map<String, TradeOrder> positionMap1 = positionMode == 1 ? positionMapByOrder : positionMap;
            List<TradeRecord2> dataSet = new ArrayList<>();

            dataSet.addAll(positionMap1.values());

            // Active orders are keyed by getAccount(), so only one per account survives, whichever
            // the iteration reaches last. For example, two active orders on the same account add
            // one row.
            Map<String, OrderRequest> map = new HashMap<>();
            for (OrderRequest order : orderMap.values()) {
                if (StrategyHelper.isOrderActive(order)) {
                    map.put(order.getAccount(), order);
                }
            }
            dataSet.addAll(map.values());
            // This local orderMap hides the field; the strategy entries it holds are appended
            // after the active orders.
            Map<String, OrderRequest> orderMap = StrategyHelper.filterStrategyEntries(this.orderMap);
            dataSet.addAll(orderMap.values());

            // With an empty data set the adapter is not cleared and the selection is left as it
            // was; only the views swap.
            if (dataSet.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                Collections.sort(dataSet, new RecordComparator());
                adapter.clearItems();
                adapter.addItems(dataSet);
                adapter.notifyDataSetChanged();
                TradeOrder tradeOrder = null;
                if (selectedPosition != null) {
                    // Mode 1 finds the position again by label. Other modes build the key by
                    // string concatenation, so account id "ABC" with direction 1, offset flag 0
                    // and hedge flag 1 looks up "ABC101".
                    tradeOrder = positionMode == 1 ? positionMap1.get(selectedPosition.getLabel()) : positionMap1.get(selectedPosition.getAccountId() + selectedPosition.getDirection() + selectedPosition.getOffsetFlag() + selectedPosition.getHedgeFlag());
                }
                if (tradeOrder != null) {
                    // A found position is selected again through selectPosition, which also clears
                    // the other selections; a vanished position falls through to the order checks.
                    selectPosition(tradeOrder);
                } else if (selectedOrder != null) {
                    // Selected orders are looked up by getSymbol2() in the full order map, while
                    // selected pre-orders below are looked up in the filtered map.
                    OrderRequest orderRequest = this.orderMap.get(selectedOrder.getSymbol2());
                    if (orderRequest != null) {
                        selectOrder(orderRequest);
                    } else {
                        clearSelectedOrder();
                    }
                } else if (selectedExitOrder != null) {
                    OrderRequest orderRequest = orderMap.get(selectedExitOrder.getSymbol2());
                    if (orderRequest != null) {
                        selectExitOrder(orderRequest);
                    } else {
                        clearSelectedExitOrder();
                    }
                } else {
                    clearSelection();
                }
            }
        }
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    public void updateCapital3() {
        // The TradeGear is fetched from the session again on each call rather than using the
        // field.
        TradeGear tradeGear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        // Only the portfolio stored under the key "BASE" is shown; with no such entry the header
        // text is left unchanged.
        Portfolio p = (Portfolio) tradeGear.getCapitalMap().get("BASE");
        NumberFormat cf = TradeTextFormat.getPriceFormat();
        if (p != null) {
            // The null checks let this run from the callback or from reload before initViews has
            // bound the views.
            if (equityView != null)
                equityView.setText(cf.format(p.getTotalAmount()));
            if (availableView != null) {
                availableView.setText(cf.format(p.getTotalCost()));
            }
            if (profitLossView != null)
                profitLossView.setText(TradeTextFormat.colorizeBySignText(p.getAvailableFundsWithInterest(), cf.format(p.getAvailableFundsWithInterest())));
        }
    }

    /**
     * Delivered on the main thread, so reload can touch views directly; an event with a false flag
     * is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BooleanValue event) {
        if (event.getFlag()) {
            reload();
        }
    }

    public void setHideHeader(boolean hideHeader) {
        this.hideHeader = hideHeader;
    }

    public void setKeepSelection(boolean keepSelection) {
        this.keepSelection = keepSelection;
    }

    /**
     * The market listener is passed to the strategy menu, order confirmation, order editing and
     * updateWithMarket, so it should be set before those actions are used.
     */
    public void setMarketListener(Order marketListener) {
        this.marketListener = marketListener;
    }
}
