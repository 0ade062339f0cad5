/*
 * Runs a single-instrument buy/sell panel above a list of that instrument's positions and active
 * orders, with swipe-free toggling between an expanded and a collapsed layout. onCreate pulls the
 * trade gear and its position and order maps from the session and builds the gear callback and the
 * periodic reload task. updateQuote is the entry point that sets running, starts the refresh,
 * subscribes to quotes and rebuilds the list; onPause/onResume and reset tear this down or restore
 * it only while running. Selecting a position or an order swaps the visible buttons, and each
 * height change is reported to the host through PanelListener.onGearChanged.
 */
package com.hc.hctrader.module.trade;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.data.callback.AccountLoader;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.handler.OrderErrorHandler;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.BaseTradePanel;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.FragmentUtils;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.RecordComparator;
import com.lk.base.quote.util.UuidUtils;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TradePanelEntertainmentFragment extends BaseTradePanel implements View.OnClickListener,
        MarketListener {

    /**
     * Equals 9, the number of price ticks used for both the profit and the loss limit of each
     * order placed here; with a tick of 0.2 both limits become 1.8.
     */
    private final int profitMultiplier = 3 * 3;
    private LinearLayout upDownContainer;
    private LinearLayout gifContainer;
    private TextView volumeText;
    private Button buyButton;
    private Button sellButton;
    private Button cancelButton;
    private Button cancelAllButton;
    private AppSettings tradeService;
    private Instrument instrumentInfo;
    private Order market;
    private String instrument;
    private TradeGear tradeGear;
    /**
     * Obtained once from the trade gear in onCreate and read by getOpenCount, updatePositionList
     * and placeOrder; positions are looked up by a key built from account id, direction, offset
     * flag and hedge flag.
     */
    private Map<String, TradeOrder> positionMap;
    /**
     * Read the same way as positionMap; updatePositionList looks entries up by getSymbol2() when
     * restoring a selected order.
     */
    private Map<String, OrderRequest> orderMap;
    private PositionFragment positionFragment;
    /**
     * Selection is kept both here and as the enabled flag on the TradeOrder itself; selectPosition
     * and selectOrder each clear the other selection, so at most one of this and selectedOrder is
     * set after either call.
     */
    private TradeOrder selectedPosition;
    /**
     * Mirrors selectedPosition, using the done flag on the OrderRequest as its selection marker.
     */
    private OrderRequest selectedOrder;
    private DigitInputDialogFragment volumeDialog;
    private ImageView upDownIcon;
    private ScheduledFuture<?> refreshTask;
    /**
     * Set true by updateQuote and false by reset; gates pause/resume handling, showMessage,
     * updateOrder and reloadTradeGear, so nothing subscribes before the first quote arrives.
     */
    private boolean running;
    private BaseTradePanel.PanelListener panelListener;
    private Runnable refreshRunnable;
    private BaseTradeGear.BaseTradeGearCallback gearCallback;

    public TradePanelEntertainmentFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PanelListener because height changes, instrument
        // switches and gear selection are all pushed to it; any other host fails fast here.
        if (!(context instanceof PanelListener)) {
            throw new ClassCastException(getResources().getString(R.string.trade_panel_classcast));
        }
        panelListener = (PanelListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tradeService = AppSettings.getInstance();
        volumeDialog = new DigitInputDialogFragment();
        // The cast assumes the session attribute holds a TradeGear; the maps taken from it just
        // below back every list and order check in this panel.
        tradeGear = (TradeGear) tradeService.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        positionMap = tradeGear.getPositionMapByOrder();
        orderMap = tradeGear.getOrderMap();

        // Used by the AccountLoader started from refreshRunnable: a successful load re-runs
        // reloadTradeGear, and any exception it throws is routed to showError rather than
        // escaping.
        final LoadListener loadListener = new LoadListener() {

            @Override
            public void onSuccess(Object result) {
                try {
                    reloadTradeGear();
                } catch (Exception e) {
                    tradeService.showError(e.getMessage(), e);
                }
            }

            @Override
            public void onError(String e, Exception e1) {
                tradeService.showError(e, e1);
            }
        };
        // Created here, so it is bound to the thread that runs onCreate; the scheduled task posts
        // its work through it instead of touching the gear on the scheduler's thread.
        final Handler handler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reload happens only when tradeService reports the network as not
                        // ready while a quote session still exists; the market feed is shut first
                        // only if the panel is active.
                        if (!tradeService.isNetworkReady() && ConnectionManager.getInstance().getSession() != null) {
                            if (running) {
                                tradeGear.shutDownMarket();
                            }
                            tradeService.execute(new AccountLoader(loadListener, tradeGear));
                        }
                    }
                });
            }
        };

        // Registered on the gear by startRefresh and reloadTradeGear and removed by stopRefresh,
        // so these hooks fire only between updateQuote and onPause/reset.
        gearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {

            @Override
            public void onPositionProfitChanged(TradeRecord2 trade) {
                // Refreshes only the row at the trade's index instead of rebuilding the whole
                // list.
                positionFragment.refreshItem(trade.getIndex());
            }

            @Override
            public void onPositionStrategyChange(TradeOrder position) {
                positionFragment.refreshItem(position.getIndex());
            }

            //追踪止盈止损
            @Override
            public void onPositionTraceStrategyChange(TradeOrder position) {
                positionFragment.refreshItem(position.getIndex());
            }

            @Override
            public void updateCapital() {
                refreshPositions();
            }

            //everTrade  是否有过变化，有过变化需要重新renderAll,没有只需要renderUpdate
            @Override
            public void updatePosition(boolean everTrade) {
                updatePositionList(everTrade);
            }

            @Override
            public void onOrderUpdated(OrderRequest order) {
                positionFragment.refreshItem(order.getIndex());
            }

            @Override
            public void onOrderEntry(OrderRequest order) {
                updatePositionList(true);
                // Logging happens only for a nonzero order status and only while upDownIcon is
                // selected, i.e. while the panel is in its collapsed state.
                if (order.getOrderStatus() != 0 && upDownIcon.isSelected()) {
                    TradeStrategyUtils.logEntrustSuccess(order);
                }

            }

            @Override
            public void onPositionExit(TradeOrder position, int volume) {
                // Compared by reference: only an exit of the exact selected object resets the
                // buttons and selection.
                if (selectedPosition == position) {
                    refresh();
                }
            }

            @Override
            public void onOrderExit(OrderRequest order) {
                updatePositionList(true);
            }

            @Override
            public void onTradeCompleted(MarketQuote market) {
                // As in onOrderEntry, success is logged only in the collapsed state.
                if (upDownIcon.isSelected()) {
                    TradeStrategyUtils.logTradeSuccess(market);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dashBoard = inflater.inflate(R.layout.fragment_trade_panel_entertainment, container, false);
        // Must run before updatePositionList below, because bindViews creates positionFragment,
        // which that call uses.
        bindViews(dashBoard);

        volumeDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {

            @Override
            public void onAmountConfirmed(int amount) {
                volumeText.setText(String.valueOf(amount));
            }

        });

        updatePositionList(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Subtracts 133 scaled units for the surrounding chrome; with 1920 pixels and scale 3 this
        // gives 1521, then 1476 and 1506 after the 15 and 5 unit margins passed to the host.
        int height = displayMetrics.heightPixels - (int) (133 * tradeService.getScale());
        int screenHeight = (int) (height - 15f * tradeService.getScale());
        int dashBoardHeight = (int) (height - 5f * tradeService.getScale());
        panelListener.onGearChanged(screenHeight, dashBoardHeight);
        return dashBoard;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an active panel holds a refresh task, a gear callback and a quote subscription, so
        // nothing is released otherwise; onResume undoes exactly these steps.
        if (running) {
            stopRefresh();
            tradeGear.shutDownMarket();
            TradeServiceHolder.getInstance().unsubscribeQuote(instrument, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Besides resubscribing, this re-applies the last stored market to the gear and rebuilds
        // the list, since quotes and gear events were not received while paused.
        if (running) {
            startRefresh();
            TradeServiceHolder.getInstance().subscribeQuoteWithFlag(instrument, this, false);
            tradeGear.turnOnMarket(instrument);
            tradeGear.updateWithMarket(market);
            updateOrder(market);
            updatePositionList(true);
            refreshPositions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The selection flags live on objects held in the gear's maps, so they are reset here to
        // leave no row marked as selected.
        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
        }
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_volume:
                // Every action is guarded by ClickThrottle so a rapid double tap does not open the
                // dialog or send an order twice.
                if (!ClickThrottle.isDoubleTap()) {
                    volumeDialog.show(getActivity().getSupportFragmentManager(), null);
                }
                break;
            case R.id.action_cancel:
                if (!ClickThrottle.isDoubleTap()) {
                    cancelOrder(selectedOrder);
                    // After a cancel the selection is dropped and the buy/sell layout returns.
                    refresh();
                }
                break;
            case R.id.action_cancel_all:
                if (!ClickThrottle.isDoubleTap()) {
                    cancelAllOrders();
                    refresh();
                }
                break;
            case R.id.action_buy:
                if (!ClickThrottle.isDoubleTap()) {
                    // Direction 1 is used for buy and 0 for sell.
                    placeOrder(1);
                    refresh();
                }
                break;
            case R.id.action_sell:
                if (!ClickThrottle.isDoubleTap()) {
                    placeOrder(0);
                    refresh();
                }
                break;
            case R.id.imgview_up_down_container:
                // The height is set from the state before the toggle: selected (collapsed) expands
                // to auto in panel mode 0 or max otherwise, unselected shrinks to min; the icon is
                // flipped afterwards.
                if (upDownIcon.isSelected()) {
                    updateContainerHeight(tradeService.getPanelMode() == 0 ? "auto" : "max", getOpenCount());
                } else {
                    updateContainerHeight("min", 0);
                }
                upDownIcon.setSelected(!upDownIcon.isSelected());
                // When collapsing with at least one position or active order, the animated gif
                // replaces the arrow; with none the arrow stays visible.
                if (upDownIcon.isSelected()) {
                    if(getOpenCount()>0) {
                        upDownContainer.setVisibility(View.GONE);
                        gifContainer.setVisibility(View.VISIBLE);
                    }else{
                        upDownContainer.setVisibility(View.VISIBLE);
                        gifContainer.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.gifview_up_down_container:
                // Tapping the gif always expands the panel and returns to the arrow in the
                // unselected state, matching the expand branch above.
                updateContainerHeight(tradeService.getPanelMode() == 0 ? "auto" : "max", getOpenCount());
                upDownContainer.setVisibility(View.VISIBLE);
                gifContainer.setVisibility(View.GONE);
                upDownIcon.setSelected(false);
                break;
            default:
                break;
        }
    }


    @Override
    public void refresh() {

        // Both selections are cleared, their rows redrawn, and the buttons reset to the default
        // buy/sell layout with the volume field visible.
        clearSelectedPosition();
        clearSelectedOrder();

        buyButton.setVisibility(View.VISIBLE);
        sellButton.setVisibility(View.VISIBLE);
        volumeText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        cancelAllButton.setVisibility(View.GONE);
    }

    @Override
    public void showMessage(String instrument) {
        // Ignored until updateQuote has set running. instrumentInfo may be null for an unknown
        // code, and market starts as an empty Order for the new symbol until a quote replaces it.
        if (running) {
            this.instrument = instrument;
            instrumentInfo = InstrumentCache.getInstrumentByCode(this.instrument);
            market = new Order(this.instrument);
            refresh();

            updateVolumeText();
        }
    }

    private void updateVolumeText() {

        // Without instrument info there is no product code to look up, so the volume text keeps
        // its previous value.
        if (instrumentInfo == null) {
            return;
        }

        VarietyTradeParams strategy = TradeServiceHolder.getInstance()
                .getVarietyAction(instrumentInfo.getProductCode(), 1);
        // With the per-product volume setting on, a saved volume wins unless it is the -1
        // sentinel; in every other case the variety's default volume is shown.
        if (tradeService.getBullTradeVolumeEnable()) {
            int open = tradeService.getInstrumentVolume(instrumentInfo.getProductCode(), 1);
            if (open != -1) {
                volumeText.setText(String.valueOf(open));
            } else {
                volumeText.setText(String.valueOf(strategy.getVolume()));
            }
        } else {
            volumeText.setText(String.valueOf(strategy.getVolume()));
        }
    }

    @Override
    public void updateOrder(Order order) {

        // Quotes for any other symbol are dropped; a matching quote is stored as market even when
        // inactive, but rows are redrawn only while running.
        if (order != null && order.getSymbol().equals(instrument)) {
            this.market = order;
            if (running) {
                updatePositionList(false);
            }
        }
    }

    //持仓+挂单
    private int getOpenCount() {
        //构建map  key,  account
        Map orderTempMap = new HashMap<>();
        Collection<OrderRequest> orderMapVal = orderMap.values();
        for (OrderRequest order : orderMapVal) {
            if (StrategyHelper.isOrderActive(order)) {
                orderTempMap.put(order.getAccount(), order);
            }
        }
        return positionMap.size() + orderTempMap.size();
    }

    /**
     * Rebuilds the list as positions plus one active order per account, sorted by
     * RecordComparator, resizes the panel in auto mode, then restores whichever selection still
     * exists.
     */
    private void updatePositionList(boolean everTrade) {

        if (!everTrade) {
            positionFragment.refreshAll();
            return;
        }

        Map<String, TradeOrder> positionMap = this.positionMap;
        final List displayGroup = new ArrayList<>();

        displayGroup.addAll(positionMap.values());
        //构建map  key,  account
        Map orderTempMap = new HashMap<>();
        Collection<OrderRequest> orderMapVal = orderMap.values();
        for (OrderRequest order : orderMapVal) {
            // When several active orders share the same account, the one met last in iteration
            // replaces earlier ones.
            if (StrategyHelper.isOrderActive(order)) {
                orderTempMap.put(order.getAccount(), order);
            }
        }
        displayGroup.addAll(orderTempMap.values());
        Collections.sort(displayGroup, new RecordComparator());

        // The height follows the row count only while expanded and in panel mode 0; collapsed or
        // max mode keeps its current height.
        if (!upDownIcon.isSelected() && tradeService.getPanelMode() == 0) {
            updateContainerHeight("auto", getOpenCount());
        }

        // Selection in the list is reset before new data is applied; the selection is
        // re-established below from the fields of this fragment.
        positionFragment.resetSelection();

        if (displayGroup.size() == 0) {
            positionFragment.setEmptyVisibility(View.GONE);
        } else {
            positionFragment.setEmptyVisibility(View.VISIBLE);
            positionFragment.setPositions(displayGroup);
        }

        positionFragment.refreshAll();

        TradeOrder selectPosition = null;
        if (selectedPosition != null) {
            // The key is the concatenation of account id, direction, offset flag and hedge flag,
            // so a position is re-found only if it still exists under the same four values.
            selectPosition = positionMap.get(selectedPosition.getAccountId()
                    + selectedPosition.getDirection()
                    + selectedPosition.getOffsetFlag()
                    + selectedPosition.getHedgeFlag());
        }


        // A surviving position is reselected first; otherwise a selected order is looked up by
        // getSymbol2 and reselected or cleared; with neither selected, refresh restores the
        // default buttons and clears a vanished position.
        if (selectPosition != null) {
            selectPosition(selectPosition);
        } else if (selectedOrder != null) {
            OrderRequest order = orderMap.get(selectedOrder.getSymbol2());
            if (order != null) {
                selectOrder(order);
            } else {
                clearSelectedOrder();
            }
        } else {
            refresh();
        }
    }

    private void bindViews(View dashBoard) {
        volumeText = (TextView) dashBoard.findViewById(R.id.tv_volume);
        volumeText.setOnClickListener(this);
        buyButton = (Button) dashBoard.findViewById(R.id.action_buy);
        sellButton = (Button) dashBoard.findViewById(R.id.action_sell);

        cancelButton = (Button) dashBoard.findViewById(R.id.action_cancel);
        cancelAllButton = (Button) dashBoard.findViewById(R.id.action_cancel_all);

        buyButton.setOnClickListener(this);
        sellButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        cancelAllButton.setOnClickListener(this);
        upDownIcon = (ImageView) dashBoard.findViewById(R.id.imgview_up_down);

        upDownContainer = (LinearLayout) dashBoard.findViewById(R.id.imgview_up_down_container);
        upDownContainer.setOnClickListener(this);

        gifContainer = (LinearLayout) dashBoard.findViewById(R.id.gifview_up_down_container);
        gifContainer.setOnClickListener(this);

        // The panel starts unselected, which is the expanded state in the toggling logic of
        // onClick.
        upDownIcon.setSelected(false);

        GifImageView gifImageView = (GifImageView) dashBoard.findViewById(R.id.gifview_up_down);

        try {
            // A resource that cannot be decoded only prints the stack trace, leaving the gif view
            // empty while the rest of the view still binds.
            GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.gif_up);
            gifImageView.setImageDrawable(gifFromResource);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Called last so positionFragment exists before onCreateView calls updatePositionList.
        initPositionFragment();
    }

    private void initPositionFragment() {
        positionFragment = new PositionFragment();
        // The list is created with a non-clickable header and hidden zero rows, then placed into
        // the layout_position_container slot.
        positionFragment.setHeaderClickable(false);
        positionFragment.setHideZeroRows(true);

        FragmentUtils.replaceFragment(getFragmentManager(), positionFragment, R.id.layout_position_container);

        positionFragment.setListener(new PositionFragment.PositionActionListener() {


            @Override
            public void onOrderClick(View v, TradeOrder order) {
                // Tapping an unselected position selects it; tapping the already selected one
                // (enabled true) clears the selection through refresh.
                if (!order.isEnabled()) {
                    selectPosition(order);
                } else {
                    refresh();
                }
            }

            @Override
            public void onPositionClick(View v, OrderRequest order) {
                // Same toggle for order rows, using the done flag as the selection marker.
                if (!order.isDone()) {
                    selectOrder(order);
                } else {
                    refresh();
                }
            }

            @Override
            public void onOrderLongPress(View v, TradeOrder order) {

            }

            @Override
            public void onOrderAction(TradeOrder order, View target) {

                // Unlike a tap, this only selects and never deselects an already selected
                // position.
                if (!order.isEnabled()) {
                    selectPosition(order);
                }
            }

            @Override
            public void onPositionSelected(OrderRequest order) {

            }

            @Override
            public void onPositionLongPress(OrderRequest order) {

            }
        });
    }

    private void refreshPositions() {
        positionFragment.updateCapital2();
    }

    private void clearSelectedPosition() {
        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
            positionFragment.refreshItem(selectedPosition.getIndex());
            selectedPosition = null;
        }
    }

    private void clearSelectedOrder() {
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
            positionFragment.refreshItem(selectedOrder.getIndex());
            selectedOrder = null;
        }
    }

    private void selectOrder(OrderRequest order) {
        // An order on another instrument asks the host to switch instruments before the selection
        // is applied.
        if (!order.getAccountId().equals(instrument)) {
            panelListener.onPanelMessage(order.getAccountId());
        }

        // The previous order's flag is cleared and its row redrawn first, so only one order row is
        // marked.
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
            positionFragment.refreshItem(selectedOrder.getIndex());
        }
        selectedOrder = order;
        selectedOrder.setDone(true);
        positionFragment.refreshItem(selectedOrder.getIndex());

        // With an order selected only the cancel buttons are shown; buy, sell and the volume field
        // are hidden.
        buyButton.setVisibility(View.GONE);
        sellButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelAllButton.setVisibility(View.VISIBLE);
        volumeText.setVisibility(View.GONE);
        clearSelectedPosition();
    }

    private void selectPosition(TradeOrder position) {

        // A position whose code is missing from InstrumentCache cannot be traded here, so a
        // message is shown and the selection is left unchanged.
        boolean isExists = InstrumentCache.getInstrumentByCode(position.getAccountId()) != null;
        if (!isExists) {
            tradeService.showMessage(getResources().getString(R.string.trade_instrument_not_exist));
            return;
        }
        if (!position.getAccountId().equals(instrument)) {
            panelListener.onPanelMessage(position.getAccountId());
        }

        // A selected position keeps the buy/sell layout, the opposite of selectOrder.
        volumeText.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
        sellButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        cancelAllButton.setVisibility(View.GONE);

        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
            positionFragment.refreshItem(selectedPosition.getIndex());
        }

        selectedPosition = position;
        selectedPosition.setEnabled(true);
        positionFragment.refreshItem(selectedPosition.getIndex());

        clearSelectedOrder();
    }

    /**
     * Refuses to open when the current instrument already has any position, or an order whose
     * status is 0, 1, 2 or 4; only then is the volume read and an order with an attached strategy
     * sent.
     */
    private void placeOrder(int direction) {
        for (TradeOrder pos : positionMap.values()) {
            if (instrument.equals(pos.getAccountId())) {
                tradeService.showMessage("该合约已有持仓");
                return;
            }
        }

        for (OrderRequest order : orderMap.values()) {
            short status = order.getOrderStatus();
            if (instrument.equals(order.getAccountId())) {
                if (status == 1
                        || status == 0
                        || status == 2
                        || status == 4) {
                    tradeService.showMessage("该合约已有委托");
                    return;
                }
            }
        }

        int volume = readVolume();
        // readVolume has already shown the error for a zero or unparsable volume, so nothing is
        // sent.
        if (volume == 0) {
            return;
        }

        final OrderRequest order = new OrderRequest((short) 1, instrument, direction, 0.0, volume, 0,
                1, UuidUtils.randomId(), 2);

        order.setSeqNo(6);

        TradeStrategy strategy = new TradeStrategy();
        strategy.setInstrument(instrument);
        // Each limit is tick times 9, formatted with the instrument's precision and parsed back to
        // float; a 0.2 tick gives 1.8000000000000003, which formats to 1.8 at one decimal.
        NumberFormat precisionFormat = TradeTextFormat.getPrecisionFormat(instrument);
        double unit = instrumentInfo.getPriceTick();
        strategy.setProfitLimit(Float.parseFloat(precisionFormat.format(unit * profitMultiplier)));
        strategy.setLossLimit(Float.parseFloat(precisionFormat.format(unit * profitMultiplier)));
        strategy.setStrategyType(1);
        strategy.setPricingType(0);

        // The strategy is attached before placement so it is already linked when the order goes
        // out on either path below.
        TradeServiceHolder.getInstance().addStrategyAction(order, strategy);

        // With confirmation enabled the order is sent only from the dialog's onConfirm; otherwise
        // it is sent immediately.
        if (tradeService.getOrderConfirm()) {
            DialogHelper.showOrderConfirm(getActivity(), order, market, 0, new DialogHelper.ConfirmCallback() {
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
     * Returns 0 after showing an error both for a zero value and for text that does not parse as
     * an integer; callers treat 0 as do not send.
     */
    private int readVolume() {
        int vol = 0;
        try {

            vol = Integer.parseInt(volumeText.getText().toString());
            if (vol == 0) {
                tradeService.showError(getResources().getString(R.string.trade_amount_zero), (Exception) null);
                vol = 0;
            }

        } catch (NumberFormatException e) {
            tradeService.showError(getResources().getString(R.string.trade_amount_zero_or_null), e);
            vol = 0;
        }
        return vol;
    }

    private void cancelOrder(final OrderRequest order) {
        // The session call runs inside tradeService.execute, and any exception is reported with
        // the cancel-order message instead of propagating.
        tradeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    SessionManager.getInstance().placeOrder(order, new OrderErrorHandler(null));
                } catch (Exception e) {
                    tradeService.showError(getResources().getString(R.string.trade_cancel_order), e);
                }
            }
        });
    }

    private void cancelAllOrders() {
        // Runs through tradeService.execute like cancelOrder, reporting failures with the
        // cancel-all message.
        tradeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    SessionManager.getInstance().requestDeals(null);
                } catch (Exception e) {
                    tradeService.showError(getResources().getString(R.string.trade_cancel_order_all), e);
                }
            }
        });
    }

    /**
     * Called after an account reload succeeds; reattaches the callback, subscription and market
     * only while active, but always hands the gear to the host.
     */
    public void reloadTradeGear() {
        if (running) {
            tradeGear.registerBaseTradeGearCallBack(gearCallback);
            TradeServiceHolder.getInstance().subscribeQuoteWithFlag(instrument, this, false);
            tradeGear.turnOnMarket(instrument);
            tradeGear.updateWithMarket(market);
            refreshPositions();
            updatePositionList(true);
        }
        panelListener.onGearSelected(tradeGear);
    }

    private void startRefresh() {
        // Cancelling the previous task first keeps at most one repeating reload scheduled, however
        // often updateQuote runs.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        // Both the first delay and the repeat period are 30 * 1000 in the scheduler's units.
        refreshTask = tradeService.scheduleRepeating(refreshRunnable, 30 * 1000,
                30 * 1000);
        tradeGear.registerBaseTradeGearCallBack(gearCallback);
    }

    @Override
    public void updateQuote(Order order) {

        // running must be set before showMessage, which does nothing while inactive, or the first
        // instrument would never be set.
        running = true;
        startRefresh();

        // Only a new or different symbol resets the instrument, selection and volume text;
        // repeated quotes for the same symbol skip this.
        if (instrument == null || !instrument.equals(order.getSymbol())) {
            showMessage(order.getSymbol());

        }

        TradeServiceHolder.getInstance().subscribeQuoteWithFlag(instrument, this, false);
        tradeGear.turnOnMarket(instrument);
        tradeGear.updateWithMarket(order);
        refreshPositions();
        // updateOrder stores the quote as market only because instrument now matches its symbol.
        updateOrder(order);
        updatePositionList(true);



    }

    @Override
    public void reset() {
        // Unlike onPause this is not guarded by running, and stopRefresh dereferences refreshTask,
        // so startRefresh must have run at least once before reset is called.
        running = false;
        stopRefresh();
        tradeGear.shutDownMarket();
        TradeServiceHolder.getInstance().unsubscribeQuote(instrument, this);
    }

    private void stopRefresh() {
        refreshTask.cancel(true);
        // Removing the callback stops gear events from reaching the list while inactive.
        tradeGear.removeBaseTradeGearCallBack(gearCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onFailure(String e, Exception e2) {
        // Every quote-stream failure is reported with the same fixed message plus the exception.
        tradeService.showError("实时行情处理失败.", e2);
    }

    @Override
    public void onMarket(Order order) {
        // Live quotes go through the same symbol filter as updateOrder.
        updateOrder(order);
    }

    @Override
    public void onRecentMarket(List<Order> arg0) {
    }

    /**
     * Computes a target height for the given mode, then reports it to the host minus 15 and 5
     * scaled units; an unrecognised mode leaves the target at 0.
     */
    private void updateContainerHeight(String type, int openCount) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int temp = 0;

        int screenHeight = displayMetrics.heightPixels - (int) (133 * tradeService.getScale());
        float tempHeight = tradeService.getScale() * 105f;

        switch (type) {
            case "auto":
                // Each row adds 50 scaled units on top of the 105-unit base, capped at the screen
                // height; with scale 3 and 4 rows this gives 915, then 870 and 900 after the
                // margins.
                float h = 50f * tradeService.getScale() * openCount + tempHeight;
                if (h <= screenHeight) {
                    temp = (int) h;
                } else {
                    temp = screenHeight;
                }
                break;
            case "min":
                // min keeps only the 105-unit base, enough for the buttons with no rows.
                temp = (int) tempHeight;
                break;
            case "max":
                // max uses the full height left after the 133-unit chrome, as in onCreateView.
                temp = screenHeight;
                break;
        }

        int mHeight = (int) (temp - 15f * tradeService.getScale());
        int dashBoardHeight = (int) (temp - 5f * tradeService.getScale());
        panelListener.onGearChanged(mHeight, dashBoardHeight);

    }
}
