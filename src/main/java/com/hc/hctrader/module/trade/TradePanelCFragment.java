/*
 * Runs a one-contract trading panel: it takes live quotes, keeps the price, amount and open- or
 * close-available labels in step with them, and shows positions and working orders in one
 * horizontal list. All position, order and capital data comes from the session's TradeGear in
 * onCreate; quote pushes arrive through updateQuote and onMarket and go through updateOrder, while
 * gear callbacks (registered only between onResume and onPause) rebuild the list and capital
 * widgets. Tapping a list item selects a position or an order, and the two selections are kept
 * mutually exclusive together with the action-type spinner. Buy and sell run submitOrder, then
 * confirmOrder, then sendOrder, which may attach a stop strategy before handing the order to
 * TradeServiceHolder. Most methods read contract, marketData and priceFormat, which are set only
 * once showMessage has loaded a contract under an active market.
 */
package com.hc.hctrader.module.trade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.handler.OrderErrorHandler;
import com.hc.hctrader.handler.OrderReturnHandler;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.custom.StrategyMenu;
import com.hc.hctrader.module.custom.SwipeLinearLayout;
import com.hc.hctrader.module.general.BaseTradePanel;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.module.general.NumberInputDialogFragment;
import com.hc.hctrader.module.general.Refreshable;
import com.hc.hctrader.module.general.StrategyDialogFragment;
import com.hc.hctrader.module.general.TradePanelAdapter;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.a.a.market.DepthLevel;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.trade.order.SessionManager;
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
import java.util.concurrent.ScheduledFuture;

/**
 * Acts as the single click handler for every panel control and as the MarketListener that receives
 * quote pushes and quote failures for the subscribed contract.
 */
public class TradePanelCFragment extends BaseTradePanel implements View.OnClickListener, MarketListener{

    /**
     * Values passed to findPosition as the third key part: action spinner item 1 searches with 2
     * and item 2 searches with 1.
     */
    private static final int POSITION_BEAR = 2;
    private static final int POSITION_BULL = 1;
    /**
     * Positions of the pricing-type spinner. applyPricingType, adjustPrice, submitOrder and
     * updatePriceLabels all branch on them, so their order must match
     * R.array.pricing_types_trade_panel.
     */
    private static final int PRICE_FIRST = 0;
    private static final int PRICE_MARKET_BEST = 1;
    private static final int PRICE_CUSTOM = 2;
    private static final int PRICE_CUSTOM_LEVEL = 3;
    /**
     * Positions of the action-type spinner, read by submitOrder. ACTION_TYPE_CLOSE is also the
     * slot number used to load close-side saved params and volume in selectPosition, while the
     * open side uses 1.
     */
    private static final int ACTION_TYPE_OPEN = 0;
    private static final int ACTION_TYPE_REVERSE = 1;
    private static final int ACTION_TYPE_CLOSE = 2;
    private TextView thresholdLabel;
    private TextView thresholdDivider;
    private TextView strategyProfitText;
    private TextView profitLossDivider;
    private TextView strategyLossText;
    private TextView capitalEquity;
    private TextView capitalAvailable;
    private TextView capitalProfitLoss;
    private LinearLayout strategyInfoLayout;
    private View actionTypeDivider;
    private Spinner pricingTypeSpinner;
    private Spinner actionTypeSpinner;
    private TextView orderPrice;
    private TextView orderAmount;
    private TextView amountLimit;
    private TextView amountLimitDirection;
    private CheckBox strategySwitch;
    private Button strategySettingsButton;
    private ImageButton amountIncreaseButton;
    private ImageButton amountDecreaseButton;
    private Button priceIncreaseButton;
    private Button priceDecreaseButton;
    private Button buyButton;
    private Button sellButton;
    private Button cancelButton;
    private Button cancelAllButton;
    private Button clearButton;
    private LinearLayout selectedPositionLayout;
    private LinearLayout selectedStrategyLayout;
    private TextView positionProfit;
    private TextView positionProfitRatio;
    private TextView strategyProfitLabel;
    private TextView strategyLossLabel;
    private TextView priceLevelLabel;
    /**
     * Session-wide trade state obtained in onCreate; the maps below are taken from it once and are
     * shared with every other user of the gear.
     */
    private TradeGear tradeGear;
    private StrategyDialogFragment strategyDialog;
    private DigitInputDialogFragment amountInputDialog;
    private NumberInputDialogFragment priceInputDialog;
    private TradePanelListener callback;
    private Instrument contract;
    private Order marketData;
    /**
     * Working orders; refreshList finds the still-selected order again by its getSymbol2 value.
     */
    private Map<String, OrderRequest> orderMap;
    /**
     * Aggregated positions keyed as accountId + direction + offsetFlag + hedgeFlag, the same
     * layout used by refreshList, findPosition and placeStrategyOrder.
     */
    private Map<String, TradeOrder> positionMap;
    /**
     * Positions keyed by label, listed instead of positionMap when positionMode is 1.
     */
    private Map<String, TradeOrder> positionMapByOrder;
    private Map<String, TradeOrder> positionMapByContract;
    /**
     * Capital entries; calcMaxVolume reads the "BASE" entry from this map, while refreshCapital
     * fetches the map again from the gear.
     */
    private Map<String, Portfolio> capitalMap;
    private NumberFormat priceFormat;
    private TradePanelAdapter positionAdapter;
    private SwipeLinearLayout positionContainer;
    private AppSettings tradeManager;
    /**
     * True while the market-best price field should follow every incoming quote. showMessage and
     * applyPricingType(1) set it, and it is cleared once the user picks or steps a price, so
     * quotes then stop overwriting that price.
     */
    private boolean priceUnsynced;
    private BaseCapitalDialogFragment capitalDialog;
    /**
     * Set just before a selection changes the action spinner programmatically, so the spinner
     * listener skips its own handling for that one change. They are set only when the spinner
     * position really changes, because selecting the current position fires no callback and would
     * otherwise leave the flag stuck.
     */
    private boolean orderSelectPending;
    private boolean positionSelectPending;
    private TradeStrategy tradeStrategy;
    /**
     * The highlighted list items. The highlight itself is stored on the model object (setEnabled
     * for positions, setDone for orders), and the adapter is told to redraw by the item's
     * getIndex.
     */
    private TradeOrder selectedPosition;
    private OrderRequest selectedOrder;
    private String contractCode;
    private TradeRuleSet orderFilter = null;
    private TradeRuleSet.TradeRule orderFilterListener = null;
    /**
     * True between updateQuote and reset; showMessage, updateOrder and the market part of
     * refreshMarket do nothing while it is false.
     */
    private boolean marketActive;
    /**
     * Periodic task: each run posts to the UI handler and shuts the gear's market down when the
     * network is not ready but the market is still marked active.
     */
    private Runnable marketRefresher;
    /**
     * Handle from scheduleRepeating in onResume, cancelled in onPause, so the task runs only while
     * the fragment is resumed.
     */
    private ScheduledFuture<?> marketTimer;
    /**
     * Guard that stops a second tap on the strategy area from opening another strategy dialog;
     * cleared on dismiss or when no contract code is set.
     */
    private boolean strategyDialogOpen;
    private OrderReturnHandler orderReply;
    /**
     * List mode read from and saved to AppSettings: 1 lists positions per order label, any other
     * value lists aggregated positions.
     */
    private int positionMode;
    /**
     * Gear callback: position and order events rebuild the whole list, capital events refresh only
     * the capital widgets.
     */
    private BaseTradeGear.BaseTradeGearCallback tradeGearCallback;

    // lifecycle
    @Override
    public void onAttach(Activity activity) {
        // Requires the host activity to implement TradePanelListener and fails fast with
        // ClassCastException otherwise, because contract switches and gear updates are reported
        // through it.
        super.onAttach(activity);
        if (!(activity instanceof TradePanelListener)) {
            throw new ClassCastException(getResources().getString(R.string.trade_panel_classcast));
        }
        callback = (TradePanelListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tradeManager = AppSettings.getInstance();
        amountInputDialog = new DigitInputDialogFragment();
        priceInputDialog = new NumberInputDialogFragment();

        // prepare data
        tradeGear = (TradeGear) tradeManager.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        capitalMap = tradeGear.getCapitalMap();
        positionMap = tradeGear.getPositionMap();
        positionMapByOrder = tradeGear.getPositionMapByOrder();
        positionMapByContract = tradeGear.getPositionMapByContract();
        orderMap = tradeGear.getOrderMap();
        orderReply = (OrderReturnHandler) ConnectionManager.getInstance().getHandler("com.lk.cheetah.connector.order_reply");

        // market timer
        LoadListener listener = new LoadListener(){
            @Override
            public void onSuccess(Object data) {
                try {
                    refreshMarket();
                }
                catch (Exception e) {
                }
            }

            @Override
            public void onError(String message, Exception e) {
                tradeManager.showError(message, e);
            }
        };
        // Handler created without a looper argument, so it binds to the thread running onCreate
        // (the UI thread). The timer task posts through it so that its gear call happens on that
        // thread.
        final Handler handler = new Handler();
        marketRefresher = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the network-lost case is handled here; when the network is ready
                        // this task changes nothing.
                        if (!tradeManager.isNetworkReady() && marketActive) {
                            tradeGear.shutDownMarket();
                        }
                    }
                });
            }
        };
        // The saved display mode is restored before the first refreshList, so the list opens in
        // the mode last chosen.
        positionMode = tradeManager.getPositionDisplayMode();
        // Created once per fragment and reused, so onPause can remove the same instance that
        // onResume registered.
        tradeGearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updateCapital() {
                refreshCapital();
            }

            @Override
            public void updatePosition(boolean traded) {
                refreshList(true);
            }

            @Override
            public void onOrderEntry(OrderRequest order) {
                refreshList(true);
            }

            @Override
            public void onOrderExit(OrderRequest order) {
                refreshList(true);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews has to run before refreshList, because refreshList fills positionAdapter,
        // which bindViews creates.
        View view = inflater.inflate(R.layout.fragment_trade_panel, container,
                false);
        bindViews(view);
        amountInputDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {

            @Override
            public void onAmountConfirmed(int amount) {
                orderAmount.setText(String.valueOf(amount));

            }
        });

        priceInputDialog.setCallback(new NumberInputDialogFragment.InputCallback() {

            @Override
            public void onInputEntered(String text) {
                tradeManager.showError(getResources().getString(R.string.trade_data_format_incorrect) + text, null);
            }

            // A price picked in the dialog is shown on the field and on both buttons. Its colour
            // follows the sign of the price minus marketData.getCommission(); for example 3502
            // against 3500 gives a positive colour.
            @Override
            public void onPriceSelected(double value) {
                orderPrice.setText(TradeTextFormat.colorizeBySignText(value - marketData.getCommission(),
                        priceFormat.format(value)));
                buyButton.setText(getResources().getString(R.string.action_buy)
                        + priceFormat.format(value));
                sellButton.setText(getResources().getString(R.string.action_sell)
                        + priceFormat.format(value));
                // Cleared so that the next quote in market-best mode does not overwrite the price
                // the user just chose.
                priceUnsynced = false;
            }
        });

        // Fills the list from the gear maps right away, before any quote has arrived.
        refreshList(true);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: stops the periodic task (interrupting a run in progress) and stops
        // gear events from reaching views that may be going away.
        marketTimer.cancel(true);
        tradeGear.removeBaseTradeGearCallBack(tradeGearCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first run comes 30 seconds after resuming, then every 30 seconds until onPause
        // cancels it.
        marketTimer = tradeManager.scheduleRepeating(marketRefresher, 30000L, 30000L);
        tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The highlight flags live on the model objects, which outlive this view, so they are
        // reset here to avoid showing a stale highlight next time.
        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
        }
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on order-changing controls pass through ClickThrottle first, so a double tap does
        // not send two requests.
        switch (v.getId()) {
            case R.id.position_list_header:
                if (!ClickThrottle.isRepeatedTap()) {
                    // The capital dialog is created on first use and then reused.
                    if (capitalDialog == null) {
                        capitalDialog = new BaseCapitalDialogFragment();
                    }
                    capitalDialog.show(getFragmentManager(), null);
                }
                break;
            case R.id.price_increase:
                adjustPrice(1);
                break;
            case R.id.price_decrease:
                adjustPrice(-1);
                break;
            case R.id.amount_increase:
                adjustAmount(1);
                break;
            case R.id.amount_decrease:
                adjustAmount(-1);
                break;
            case R.id.order_price:
                if (!ClickThrottle.isRepeatedTap()) {
                    // The manual price pad opens only in market-best mode (spinner position 1);
                    // the other modes use levels or no price.
                    if (pricingTypeSpinner.getSelectedItemPosition() == 1) {
                        priceInputDialog.setPriceData(marketData);
                        priceInputDialog.show(getActivity().getSupportFragmentManager(),
                                null);
                    }
                }
                break;
            case R.id.order_amount:
                if (!ClickThrottle.isDoubleTap()) {
                    amountInputDialog.show(getActivity()
                            .getSupportFragmentManager(), null);
                }
                break;
            case R.id.action_buy:
                if (!ClickThrottle.isDoubleTap()) {
                    // Buy passes action 1 and sell passes 0. refresh afterwards clears any
                    // selection and returns the action spinner to open.
                    submitOrder(1);
                    refresh();
                }
                break;
            case R.id.action_sell:
                if (!ClickThrottle.isDoubleTap()) {
                    submitOrder(0);
                    refresh();
                }
                break;
            case R.id.action_cancel_all:
                if (!ClickThrottle.isDoubleTap()) {
                    cancelAllOrders();
                    refresh();
                }
                break;
            case R.id.action_cancel:
                if (!ClickThrottle.isDoubleTap()) {
                    // Cancels whatever order is currently highlighted.
                    cancelOrder(selectedOrder);
                    refresh();
                }
                break;
            case R.id.action_reverse:
                if (!ClickThrottle.isDoubleTap()) {
                    reserveOpen(selectedPosition);
                    refresh();
                }
                break;
            case R.id.action_clear:
                if (!ClickThrottle.isDoubleTap()) {
                    // Resetting the margin puts the swipe container back after the clear button
                    // was revealed by a swipe.
                    confirmClear();
                    positionContainer.resetMargin();
                }
                break;
            case R.id.layout_strategy_info:
                // A second tap while the dialog is open does nothing; the flag is set before any
                // other check so that re-entry is blocked at once.
                if (strategyDialogOpen) {
                    break;
                }
                else {
                    strategyDialogOpen = true;
                }
                // Without a contract code the dialog has no tick size or quote to work with, so
                // the guard is released and a hint is shown instead.
                if (contractCode == null || contractCode.length() == 0) {
                    tradeManager.showMessage(getResources().getString(R.string.trade_input_instrument_code_first));
                    strategyDialogOpen = false;
                    break;
                }
                // The dialog and its argument bundle are created once. The same bundle is
                // overwritten with the current contract's tick, format and last quote before every
                // show.
                if (strategyDialog == null) {
                    strategyDialog = new StrategyDialogFragment();
                    Bundle bundle = new Bundle();
                    strategyDialog.setArguments(bundle);
                }
                strategyDialog
                        .setStrategyListener(new StrategyDialogFragment.StrategyListener() {
                            @Override
                            public void onStrategyConfirmed(
                                    TradeStrategy strategy) {
                                tradeStrategy = strategy;
                                // A confirmed strategy with both profit and loss limits at 0
                                // counts as no strategy, so the switch is turned off.
                                if (strategy.getProfitLimit() == 0 && strategy.getLossLimit() == 0) {
                                    strategySwitch.setChecked(false);
                                }
                                updateStrategyVisibility(strategy);
                            }

                            @Override
                            public void onStrategyClosed(boolean changed) {
                                // Closing without changes keeps the switch on only if a strategy
                                // is already saved for this contract.
                                if (!changed) {
                                    TradeStrategy strategy = tradeManager
                                            .getTradeStrategy(contractCode);
                                    if (strategy == null) {
                                        strategySwitch.setChecked(false);
                                    }
                                }
                            }

                        });
                strategyDialog.getArguments().putDouble("com.hc.hctrader.strategy_dialog_price_tick", contract.getPriceTick());
                strategyDialog.getArguments().putSerializable("com.hc.hctrader.strategy_dialog_number_format", priceFormat);
                strategyDialog.getArguments().putSerializable("com.hc.hctrader.strategy_dialog_last_market", marketData);
                strategyDialog.show(getActivity().getSupportFragmentManager(),
                        null);
                // The dismiss listener is what releases strategyDialogOpen; without it the
                // strategy area would accept only one tap.
                strategyDialog.setDismissListener(new Refreshable() {

                    @Override
                    public void refresh() {
                        strategyDialogOpen = false;
                    }
                });
                break;
            case R.id.strategy_profit:
            case R.id.strategy_loss:
                // show selection menu
                StrategyMenu.OnStrategyDoneListener listener = new StrategyMenu.OnStrategyDoneListener() {

                    @Override
                    public void onDone() {
                        if (strategySwitch.isChecked()) {
                            strategySwitch.setChecked(false);
                        }
                    }
                };
                // Opens the profit/loss menu for the selected position under the tapped label.
                // Finishing it turns the strategy switch off if it was on.
                StrategyMenu.showStrategyMenu(getFragmentManager(), v,
                        selectedPosition, positionMode, marketData, listener, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void refresh() {
        clearPositionSelection();
        clearOrderSelection();
        if (actionTypeSpinner.getSelectedItemPosition() == 0
                || InstrumentCache.isGeneralExchange(contract)) {
            buyButton.setVisibility(View.VISIBLE);
            sellButton.setVisibility(View.VISIBLE);
            selectedPositionLayout.setVisibility(View.GONE);
            selectedStrategyLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            cancelAllButton.setVisibility(View.GONE);
        }
        // After a change here, the listener's case 0 also recomputes the open-available label from
        // marketData.
        actionTypeSpinner.setSelection(0);
    }

    @Override
    public void showMessage(String message) {
        if (marketActive) {
            contractCode = message;
            contract = InstrumentCache.getInstrumentByCode(contractCode);
            strategySwitch.setChecked(tradeManager.getStrategySwitch(contractCode));

            priceFormat = TradeTextFormat.getPrecisionFormat(contractCode);
            // Starts from an empty quote for the new code, so price-based labels stay blank until
            // the first real quote arrives through updateOrder.
            marketData = new Order(contractCode);

            // Loads this contract's stored strategy, then shows or hides the strategy area
            // according to the switch state just restored.
            tradeStrategy = TradeStrategyUtils.updateStrategy(contractCode, orderFilter,
                    orderFilterListener);
            updateStrategyVisibility(tradeStrategy);
            // Set true so the first quote for the new contract fills the market-best price.
            priceUnsynced = true;
            refresh();
            refreshParams();

            // General-exchange contracts have no action spinner. For the others, SHFE contracts
            // get a different label array; setting a new adapter also resets the spinner's
            // selection.
            if (InstrumentCache.isGeneralExchange(contract)) {
                actionTypeSpinner.setVisibility(View.GONE);
                actionTypeDivider.setVisibility(View.GONE);
            } else {
                actionTypeSpinner.setVisibility(View.VISIBLE);
                actionTypeDivider.setVisibility(View.VISIBLE);
                ArrayAdapter<String> spinnerAdapter;
                if (contract.getExchangeId().equals("SHFE")) {
                    spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
                            getResources().getStringArray(R.array.proposal_types));
                } else {
                    spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
                            getResources().getStringArray(R.array.trade_action));
                }

                spinnerAdapter.setDropDownViewResource(R.layout.item_general_list);
                actionTypeSpinner.setAdapter(spinnerAdapter);
            }
        }
    }

    @Override
    public void updateOrder(Order quote) {
        // Each quote is handled in two parts. If it is for the panel's contract, it refreshes
        // marketData, the price dialog, the price labels and open-available. If it is for the
        // selected position's contract, it updates that position's profit text.
        if (marketActive && quote != null) {
            InstrumentCache.getInstrumentByCode(quote.getSymbol());
            if (quote.getSymbol().equals(contractCode)) {
                marketData = quote;
                if (priceInputDialog.isAdded()) {
                    priceInputDialog.setPriceData(quote);
                    priceInputDialog.refreshPrices();
                }
                // Market-best mode rewrites the price only while priceUnsynced is true, so a price
                // the user typed or stepped stays in place.
                if (pricingTypeSpinner.getSelectedItemPosition() == 1) {
                    if (priceUnsynced) {
                        orderPrice.setText(TradeTextFormat.colorizeBySignText(quote.getPrice() - quote.getCommission(),
                                priceFormat.format(quote.getPrice())));
                        sellButton.setText(getResources().getString(
                                R.string.action_sell)
                                + priceFormat.format(quote.getPrice()));
                        buyButton.setText(getResources().getString(
                                R.string.action_buy)
                                + priceFormat.format(quote.getPrice()));
                    }
                } else if (pricingTypeSpinner.getSelectedItemPosition() == 0) {
                    // First-price mode has no price of its own, so the field shows 0 and the
                    // buttons carry no price suffix.
                    orderPrice.setText("0");
                    sellButton.setText(getResources().getString(
                            R.string.action_sell));
                    buyButton.setText(getResources().getString(
                            R.string.action_buy));
                } else {
                    // Level modes: the level is read back from the field, and any text
                    // Integer.parseInt rejects (for example "2.0") counts as level 0.
                    int priceValue = 0;
                    try {
                        priceValue = Integer.parseInt(orderPrice.getText()
                                .toString());
                    } catch (NumberFormatException e) {
                    }
                    updatePriceLabels(priceValue);
                }
                // In close mode the limit label shows the position's close-available count set by
                // selectPosition, so it is recomputed from the quote only in open mode or on a
                // general exchange.
                if (InstrumentCache.isGeneralExchange(contract)
                        || actionTypeSpinner.getSelectedItemPosition() == 0) {
                    amountLimitDirection.setText(getResources().getString(
                            R.string.open_available));
                    amountLimit.setText("" + calcMaxVolume(quote));
                }
            }

            // Positions carry their contract code in getAccountId, which is why the quote symbol
            // is compared against it.
            if (selectedPosition != null && quote.getSymbol().equals(selectedPosition.getAccountId())) {
                positionProfit.setText(TradeTextFormat.colorizeBySignText(selectedPosition.getNetAmount(),
                        TradeTextFormat.getPriceFormat().format(selectedPosition.getNetAmount())));
            }
        }
    }

    /**
     * Restores the saved open-side (slot 1) pricing type and amount for the contract's product. A
     * stored per-product volume wins when the bull-volume setting is on; -1 means no volume is
     * stored, and then the params volume is used.
     */
    private void refreshParams() {
        VarietyTradeParams params = tradeManager.getInstrumentParams(
                contract.getProductCode(), 1);

        applyTradeParams(params);
        if (tradeManager.getBullTradeVolumeEnable()) {
            int volume = tradeManager.getInstrumentVolume(contract.getProductCode(), 1);
            if (volume != -1) {
                orderAmount.setText(String.valueOf(volume));
            } else {
                orderAmount.setText(String.valueOf(params.getVolume()));
            }
        } else {
            orderAmount.setText(String.valueOf(params.getVolume()));
        }
    }

    private void refreshStrategyLabels() {
        // Fills the selected position's profit and loss stop labels. A missing strategy shows
        // "--". Strategy type 3 shows the stop price (with a prefix when the peak price is 0) or a
        // placeholder string when no stop price is set.
        if (selectedPosition != null) {
            NumberFormat numberFormat = TradeTextFormat.getPrecisionFormat(selectedPosition.getAccountId());

            // Any type other than 3 simply shows the position's stop price.
            TradeStrategy stopStrategy = StrategyHelper.buildProfitStrategy(selectedPosition);
            if (stopStrategy == null) {
                strategyProfitLabel.setText("--");
            } else if (stopStrategy.getStrategyType() == 3) {
                if (stopStrategy.getPeakPrice() == 0) {
                    if (selectedPosition.getStopPrice() == 0) {
                        strategyProfitLabel.setText("--");
                    } else {
                        String stop = numberFormat.format(selectedPosition.getStopPrice());
                        strategyProfitLabel.setText("启：" + stop);
                    }
                } else {
                    if (selectedPosition.getStopPrice() == 0) {
                        strategyProfitLabel.setText(getResources().getString(R.string.retieve_profit_limit_price));
                    } else {
                        strategyProfitLabel.setText(numberFormat.format(selectedPosition
                                .getStopPrice()));
                    }
                }
            } else {
                strategyProfitLabel.setText(numberFormat.format(selectedPosition
                        .getStopPrice()));
            }
            TradeStrategy lossStrategy = StrategyHelper.buildLossStrategy(selectedPosition);
            // The loss label shows the position's getFee value, or a placeholder string when that
            // value is 0.
            if (lossStrategy == null) {
                strategyLossLabel.setText("--");
            } else if (selectedPosition.getFee() == 0) {
                strategyLossLabel.setText(getResources().getString(
                        R.string.retieve_peak_price));
            } else {
                strategyLossLabel.setText(numberFormat.format(selectedPosition
                        .getFee()));
            }
        }
    }

    private void setPositionMode(int mode) {
        // Does nothing if the mode is unchanged. Otherwise it saves the mode, rebuilds the list so
        // items come from the other map, clears the selection and tells the activity the gear
        // changed.
        if (mode != positionMode) {
            tradeManager.setPositionDisplayMode(mode);
            positionMode = mode;
            refreshList(true);
            refresh();
            callback.onGearUpdated(tradeGear);
        }
    }

    private void refreshList(boolean reload) {
        // With reload false only the existing rows are redrawn. With true the list is rebuilt from
        // the maps and the previous selection is looked up again among the new objects.
        if (!reload) {
            positionAdapter.notifyDataSetChanged();
            return;
        }
        Map<String, TradeOrder> selection;
        // Mode 1 lists one entry per order label; other modes list the aggregated positions.
        if (positionMode == 1) {
            selection = positionMapByOrder;
        } else {
            selection = positionMap;
        }
        List<TradeRecord2> rawData = new ArrayList<>();
        rawData.addAll(selection.values());
        // Active orders are keyed by getAccount, so only one active order per account is listed,
        // namely the last one met while iterating orderMap.
        Map<String, OrderRequest> activeOrders = new HashMap<>();
        for (OrderRequest order : orderMap.values()) {
            if (StrategyHelper.isOrderActive(order)) {
                activeOrders.put(order.getAccount(), order);
            }
        }
        rawData.addAll(activeOrders.values());
        // Positions and active orders share one list, sorted by RecordComparator, before the
        // adapter is refilled.
        Collections.sort(rawData, new RecordComparator());
        positionAdapter.clear();
        positionAdapter.addAll(rawData);
        positionAdapter.notifyDataSetChanged();

        TradeOrder target = null;
        // The old selection is found again by key, because a rebuilt map may hold new objects. In
        // aggregated mode the key is accountId + direction + offsetFlag + hedgeFlag; for example
        // "IF2406", 1, 0, 1 gives "IF2406101".
        if (selectedPosition != null) {
            if (positionMode == 1) {
                target = selection.get(selectedPosition.getLabel());
            } else {
                target = selection.get(selectedPosition.getAccountId() + selectedPosition.getDirection()
                        + selectedPosition.getOffsetFlag() + selectedPosition.getHedgeFlag());
            }
        }
        if (target != null) {
            // The reselection keeps the amount the user typed, capped at the open count, and does
            // not reload saved params.
            selectPosition(target, false, false);
        } else if (selectedOrder != null) {
            // A selected order that is no longer in orderMap loses its selection; if nothing was
            // selected, the panel goes back to plain entry.
            OrderRequest order = orderMap.get(selectedOrder.getSymbol2());
            if (order != null) {
                selectOrder(order);
            } else {
                clearOrderSelection();
            }
        } else {
            refresh();
        }
    }

    private void bindViews(View container) {
        // Looks up every view once and routes all taps to onClick; the view fields are used
        // without further null checks afterwards.
        strategyInfoLayout = (LinearLayout) container.findViewById(R.id.layout_strategy_info);
        strategyInfoLayout.setOnClickListener(this);
        thresholdLabel = (TextView) container.findViewById(R.id.tv_threshold);
        thresholdDivider = (TextView) container.findViewById(R.id.tv_threshold_divider);
        strategyProfitText = (TextView) container.findViewById(R.id.tv_strategy_profit);
        profitLossDivider = (TextView) container.findViewById(R.id.tv_profit_loss_divider);
        strategyLossText = (TextView) container.findViewById(R.id.tv_strategy_loss);

        capitalEquity = (TextView) container.findViewById(R.id.capital_widget_equity);
        capitalProfitLoss = (TextView) container.findViewById(R.id.capital_widget_profitloss);
        capitalAvailable = (TextView) container.findViewById(R.id.capital_widget_available);

        LinearLayout views = (LinearLayout) container.findViewById(R.id.position_list_header);
        views.setOnClickListener(this);

        pricingTypeSpinner = (Spinner) container.findViewById(R.id.pricing_type);

        actionTypeSpinner = (Spinner) container.findViewById(R.id.action_type);
        actionTypeDivider = container.findViewById(R.id.divider_vertical_with_action_type);
        orderAmount = (TextView) container.findViewById(R.id.order_amount);
        amountLimit = (TextView) container.findViewById(R.id.amount_limit);
        amountLimitDirection = (TextView) container.findViewById(R.id.amount_limit_direction);
        strategySettingsButton = (Button) container.findViewById(R.id.strategy_settings);
        strategySwitch = (CheckBox) container.findViewById(R.id.strategy_switch);
        // The switch state is stored per contract code, and settings can be edited only while the
        // switch is on.
        strategySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                updateStrategyVisibility(tradeStrategy);
                strategySettingsButton.setEnabled(isChecked);
                tradeManager.setStrategySwitch(contractCode, isChecked);
            }
        });
        amountIncreaseButton = (ImageButton) container.findViewById(R.id.amount_increase);
        amountDecreaseButton = (ImageButton) container.findViewById(R.id.amount_decrease);

        priceIncreaseButton = (Button) container.findViewById(R.id.price_increase);
        priceDecreaseButton = (Button) container.findViewById(R.id.price_decrease);

        orderPrice = (TextView) container.findViewById(R.id.order_price);

        buyButton = (Button) container.findViewById(R.id.action_buy);
        sellButton = (Button) container.findViewById(R.id.action_sell);
        cancelButton = (Button) container.findViewById(R.id.action_cancel);
        cancelAllButton = (Button) container.findViewById(R.id.action_cancel_all);
        clearButton = (Button) container.findViewById(R.id.action_clear);
        buyButton.setOnClickListener(this);
        sellButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        cancelAllButton.setOnClickListener(this);

        priceIncreaseButton.setOnClickListener(this);
        priceDecreaseButton.setOnClickListener(this);

        orderAmount.setOnClickListener(this);
        amountIncreaseButton.setOnClickListener(this);
        amountDecreaseButton.setOnClickListener(this);

        orderPrice.setOnClickListener(this);

        clearButton.setOnClickListener(this);
        strategySettingsButton.setOnClickListener(this);

        selectedPositionLayout = (LinearLayout) container.findViewById(R.id.selected_position_profitloss);
        positionProfit = (TextView) selectedPositionLayout.findViewById(R.id.position_profit);
        positionProfitRatio = (TextView) selectedPositionLayout.findViewById(R.id.position_profit_ratio);
        selectedStrategyLayout = (LinearLayout) container.findViewById(R.id.selected_position_strategy);
        strategyProfitLabel = (TextView) selectedStrategyLayout.findViewById(R.id.strategy_profit);
        strategyProfitLabel.setOnClickListener(this);
        strategyLossLabel = (TextView) selectedStrategyLayout.findViewById(R.id.strategy_loss);
        strategyLossLabel.setOnClickListener(this);

        ArrayAdapter<String> pricingTypeAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
                getResources().getStringArray(R.array.pricing_types_trade_panel));
        pricingTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
        pricingTypeSpinner.setAdapter(pricingTypeAdapter);
        // Each selection, including those made by setSelection in applyTradeParams, rewrites the
        // price field and button labels through applyPricingType.
        pricingTypeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        applyPricingType(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        priceLevelLabel = (TextView) container.findViewById(R.id.price_level_label);

        // Item 0 is open; items 1 and 2 each look up a position for the current contract and
        // select it for closing, or fall back to item 0 when none exists.
        actionTypeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        switch (position) {
                            case 0:
                                // When an order tap caused this change (orderSelectPending), the
                                // handler only clears the flag, so the order selection that just
                                // happened is kept.
                                if (!orderSelectPending) {
                                    buyButton.setVisibility(View.VISIBLE);
                                    sellButton.setVisibility(View.VISIBLE);
                                    cancelButton.setVisibility(View.GONE);
                                    cancelAllButton.setVisibility(View.GONE);
                                    selectedPositionLayout.setVisibility(View.GONE);
                                    selectedStrategyLayout.setVisibility(View.GONE);
                                    clearPositionSelection();
                                    amountLimitDirection.setText(getResources()
                                            .getString(R.string.open_available));
                                    amountLimit.setText("" + calcMaxVolume(marketData));
                                } else {
                                    orderSelectPending = false;
                                }
                                break;
                            case 1:
                                // Skipped when a position tap set the spinner, so the tapped
                                // position is not replaced by whatever findPosition returns.
                                if (!positionSelectPending) {
                                    TradeOrder position2 = findPosition(
                                            contractCode, POSITION_BEAR);
                                    if (position2 != null) {
                                        // In per-order mode, the aggregated entry is swapped for
                                        // the by-label entry of its first child, because that is
                                        // the object shown in the list.
                                        if (positionMode == 1) {
                                            position2 = positionMapByOrder.get(
                                                    ((TradeOrder) position2.getChildren().get(0)).getLabel());
                                        }
                                        selectPosition(position2, true, true);
                                    } else {
                                        // No matching position means there is nothing to close, so
                                        // the spinner falls back to open and case 0 runs.
                                        actionTypeSpinner.setSelection(0);
                                    }
                                } else {
                                    positionSelectPending = false;
                                }
                                break;
                            case 2:
                                if (!positionSelectPending) {
                                    TradeOrder bullPosition = findPosition(
                                            contractCode, POSITION_BULL);
                                    if (bullPosition != null) {
                                        if (positionMode == 1) {
                                            bullPosition = positionMapByOrder.get(
                                                    ((TradeOrder) bullPosition.getChildren().get(0)).getLabel());
                                        }
                                        selectPosition(bullPosition, true, true);
                                    } else {
                                        actionTypeSpinner.setSelection(0);
                                    }
                                } else {
                                    positionSelectPending = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        RecyclerView positionList = (RecyclerView) container
                .findViewById(R.id.position_list_view);
        // Adapter callbacks decide what a tap selects. Tapping an item that is already highlighted
        // calls refresh, which clears the selection.
        positionAdapter = new TradePanelAdapter(getActivity(),
                new ArrayList<>(),
                new TradePanelAdapter.TradePanelListener() {
                    @Override
                    public void onPositionClick(View v, TradeOrder position) {
                        // A position whose contract is not in InstrumentCache cannot be traded, so
                        // it is not selected.
                        if (!position.isEnabled()) {
                            Instrument instrument = InstrumentCache.getInstrumentByCode(position.getAccountId());
                            if (instrument == null) {
                                tradeManager.showMessage(getResources().getString(R.string.trade_instrument_not_exist));
                                return;
                            }
                            selectPosition(position, true, true);
                            // On SHFE, a position with offsetFlag 2 maps to spinner item 1 and any
                            // other position to item 2; everywhere else item 1 is used. The
                            // pending flag is set only when the spinner will actually move.
                            if (InstrumentCache.getInstrumentByCode(selectedPosition.getAccountId()).getExchangeId().equals("SHFE")) {
                                if (selectedPosition.getOffsetFlag() == 2) {
                                    positionSelectPending = actionTypeSpinner.getSelectedItemPosition() != 1;
                                    actionTypeSpinner.setSelection(1);
                                } else {
                                    positionSelectPending = actionTypeSpinner.getSelectedItemPosition() != 2;
                                    actionTypeSpinner.setSelection(2);
                                }
                            } else {
                                positionSelectPending = actionTypeSpinner.getSelectedItemPosition() != 1;
                                actionTypeSpinner.setSelection(1);
                            }
                        } else {
                            refresh();
                        }
                    }

                    // Long press opens a menu: picking a mode calls setPositionMode, and the
                    // action item reverse-opens the pressed position.
                    @Override
                    public void onPositionLongClick(View v, final TradeOrder position) {
                        DialogHelper.showPositionMenu(getActivity(), positionMode, new DialogHelper.ChoiceListener() {
                            @Override
                            public void onChoice(int choice) {
                                setPositionMode(choice);
                            }
                        }, new DialogHelper.PositionMenuActionListener() {

                            @Override
                            public void onAction(int menuId) {
                                reserveOpen(position);
                                refresh();
                            }
                        }, v);
                    }

                    @Override
                    public void onOrderClick(View v, OrderRequest order) {
                        // Selecting an order forces the spinner to open with orderSelectPending
                        // set, so case 0 does not clear the order's panel.
                        if (!order.isDone()) {
                            orderSelectPending = actionTypeSpinner.getSelectedItemPosition() != 0;
                            actionTypeSpinner.setSelection(0);
                            selectOrder(order);
                        } else {
                            refresh();
                        }
                    }

                });

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity());
        // Positions and orders scroll sideways in a single row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        positionContainer = (SwipeLinearLayout) container.findViewById(R.id.position_list_container);
        // The product is truncated, so a scale of 2.75 gives 198.
        positionContainer.setMaxMarginOffset((int) (72 * AppSettings.getInstance().getScale()));
        // Without an item animator, notifyItemChanged redraws the highlighted rows in place
        // instead of animating them.
        positionList.setItemAnimator(null);
        positionList.setLayoutManager(layoutManager);
        positionList.setAdapter(positionAdapter);
    }

    private void refreshCapital() {
        // Reads the "BASE" account from the gear on every call; when it is missing the widgets
        // keep their old values.
        Portfolio account = tradeGear.getCapitalMap().get("BASE");
        NumberFormat priceFormat = TradeTextFormat.getPriceFormat();
        if (account != null) {
            capitalEquity.setText(priceFormat.format(account.getTotalAmount()));
            // Available = closeProfit + margin; for example 800 + 1000 shows 1800.
            capitalAvailable.setText(priceFormat.format(account.getCloseProfit() + account.getMargin()));
            // For example margin 1000, deposit 200, commission 50 and reserve 0 give 1150,
            // coloured by its sign.
            double profitLoss = account.getMargin() + account.getDeposit() - account.getCommission() + account.getReserve();
            capitalProfitLoss.setText(TradeTextFormat.colorizeBySignText(profitLoss, priceFormat.format(profitLoss)));
        }
    }

    /**
     * refresh the capital widget, the open capital dialog and the open-available label
     */
    private void refreshAll() {
        refreshCapital();
        if (capitalDialog != null && capitalDialog.isVisible()) {
            capitalDialog.refreshAll();
        }

        if (InstrumentCache.isGeneralExchange(contract)
                || actionTypeSpinner.getSelectedItemPosition() == 0) {
            // The limit is written only when marketData belongs to the current contract, so a
            // quote from the previous contract is never used.
            if (contractCode.equals(marketData.getSymbol())) {
                amountLimit.setText("" + calcMaxVolume(marketData));
                amountLimitDirection.setText(getResources().getString(
                        R.string.open_available));
            }

        }
    }

    private void applyPricingType(int type) {
        // Each case sets the price field, the step-button label and the buy/sell suffixes in one
        // setPriceButtons call.
        switch (type) {
            case PRICE_FIRST:
                setPriceButtons(false, priceFormat.format(contract.getPriceTick()),
                        "0", "", "");
                priceLevelLabel.setVisibility(View.GONE);
                break;
            // Market-best mode shows the last price on both buttons and steps by the contract
            // tick.
            case PRICE_MARKET_BEST:
                setPriceButtons(true, priceFormat.format(contract.getPriceTick()),
                        TradeTextFormat.colorizeBySignText(marketData.getPrice() - marketData.getCommission(), priceFormat.format(marketData.getPrice()))
                        , priceFormat.format(marketData.getPrice()), priceFormat.format(marketData.getPrice()));
                priceUnsynced = true;
                priceLevelLabel.setVisibility(View.GONE);
                // Returns early so priceUnsynced stays true and the next quote keeps updating the
                // price; every other case falls through to clear it.
                return;
            case PRICE_CUSTOM:
                VarietyTradeParams params = tradeManager.getInstrumentParams(
                        contract.getProductCode(), 1);
                // Custom-level mode steps by 1 level. Buy and sell prices are computed from the
                // saved level with action 1 and 0, the same action values submitOrder passes.
                setPriceButtons(true, "1",
                        String.valueOf(params.getPriceLevel()),
                        priceFormat.format(
                                TradeStrategyUtils.calcStrategyPrice(
                                        (int) params.getPriceLevel(), PRICE_CUSTOM,
                                        1, marketData)),
                        priceFormat.format(
                                TradeStrategyUtils.calcStrategyPrice(
                                        (int) params.getPriceLevel(), PRICE_CUSTOM,
                                        0, marketData)));
                priceLevelLabel.setVisibility(View.VISIBLE);
                break;
            case PRICE_CUSTOM_LEVEL:
                setPriceButtons(true, "1", "0",
                        priceFormat.format(marketData.getFirstPrice()),
                        priceFormat.format(marketData.getFirstAmount()));
                priceLevelLabel.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Reached by every case except market-best, so quotes then stop rewriting the price field.
        priceUnsynced = false;
    }

    /**
     * Both step buttons share one enabled state and one label; buyPrice and sellPrice are appended
     * to the localized buy and sell texts.
     */
    private void setPriceButtons(boolean enabled, String name, CharSequence price, String buyPrice, String sellPrice) {
        orderPrice.setText(price);
        priceIncreaseButton.setEnabled(enabled);
        priceDecreaseButton.setEnabled(enabled);
        priceIncreaseButton.setText(name);
        priceDecreaseButton.setText(name);
        buyButton.setText(getResources().getString(R.string.action_buy) + buyPrice);
        sellButton.setText(getResources().getString(R.string.action_sell) + sellPrice);
    }

    /**
     * With the switch off, only the settings button is shown. With it on, the strategy summary is
     * bound to the given strategy using the current priceFormat.
     */
    private void updateStrategyVisibility(TradeStrategy strategy) {
        if (!strategySwitch.isChecked()) {
            strategyInfoLayout.setVisibility(View.GONE);
            strategySettingsButton.setVisibility(View.VISIBLE);
        } else {
            strategyInfoLayout.setVisibility(View.VISIBLE);
            strategySettingsButton.setVisibility(View.GONE);
            TradeStrategyUtils.bindStrategyViews(thresholdLabel, thresholdDivider, strategyProfitText, profitLossDivider,
                    strategyLossText, strategy, priceFormat);
        }
    }

    private void clearPositionSelection() {
        if (selectedPosition != null) {
            // The selection is cleared on the model item and its row is redrawn. The open-side
            // params are reloaded because selectPosition may have loaded close-side ones.
            selectedPosition.setEnabled(false);
            positionAdapter.notifyItemChanged(selectedPosition.getIndex());
            selectedPosition = null;
            refreshParams();
        }
    }

    private void clearOrderSelection() {
        // Undoes the lock that selectOrder placed on the inputs. The settings button is enabled
        // only if the strategy switch is on.
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
            positionAdapter.notifyItemChanged(selectedOrder.getIndex());
            selectedOrder = null;
            pricingTypeSpinner.setEnabled(true);
            actionTypeSpinner.setEnabled(true);
            amountIncreaseButton.setEnabled(true);
            amountDecreaseButton.setEnabled(true);
            orderAmount.setEnabled(true);
            orderPrice.setEnabled(true);
            strategySwitch.setEnabled(true);
            if (strategySwitch.isChecked()) {
                strategySettingsButton.setEnabled(true);
            }
            // In first-price mode the step buttons stay disabled, matching
            // applyPricingType(PRICE_FIRST).
            if (pricingTypeSpinner.getSelectedItemPosition() == 0) {
                return;
            }
            priceIncreaseButton.setEnabled(true);
            priceDecreaseButton.setEnabled(true);
        }
    }

    private void applyTradeParams(final VarietyTradeParams params) {
        // Saved types above 2 fall back to 0; for example a stored 3 selects first-price and a
        // stored 2 is kept.
        pricingTypeSpinner.setSelection(params.getPriceType() > 2 ? 0 : params.getPriceType());
        // Posted 100 ms later; when the spinner's own listener has already fired by then, these
        // writes replace the price field and step labels that applyPricingType set.
        pricingTypeSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (pricingTypeSpinner.getSelectedItemPosition()) {
                    case 0:
                        orderPrice.setText("0");
                        priceIncreaseButton.setText(priceFormat.format(contract.getPriceTick()));
                        priceDecreaseButton.setText(priceFormat.format(contract.getPriceTick()));
                        break;
                    case 1:
                        orderPrice.setText(TradeTextFormat
                                .colorizeBySignText(marketData.getPrice() - marketData.getCommission(), priceFormat.format(marketData.getFirstPrice())));
                        priceIncreaseButton.setText(String.valueOf(priceFormat.format(contract.getPriceTick())));
                        priceDecreaseButton.setText(String.valueOf(priceFormat.format(contract.getPriceTick())));
                        break;
                    case 2:
                    case 3:
                        orderPrice.setText(String.valueOf(params.getPriceLevel()));
                        priceIncreaseButton.setText("1");
                        priceDecreaseButton.setText("1");
                        break;
                    default:
                        break;
                }
            }
        }, 100);
    }

    private void selectOrder(OrderRequest order) {
        // An order for another contract first asks the activity to switch contracts, then moves
        // the highlight from any previous order to this one.
        if (!contractCode.equals(order.getAccountId())) {
            callback.onContractSelected(order.getAccountId());
        }
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
            positionAdapter.notifyItemChanged(selectedOrder.getIndex());
        }
        selectedOrder = order;
        selectedOrder.setDone(true);
        positionAdapter.notifyItemChanged(selectedOrder.getIndex());

        // With an order selected, only cancel and cancel-all are offered.
        buyButton.setVisibility(View.GONE);
        sellButton.setVisibility(View.GONE);
        selectedPositionLayout.setVisibility(View.GONE);
        selectedStrategyLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelAllButton.setVisibility(View.VISIBLE);
        // Any position selection is cleared because only one item may be highlighted.
        clearPositionSelection();
        // All entry controls are locked while an order is selected; clearOrderSelection unlocks
        // them.
        pricingTypeSpinner.setEnabled(false);
        actionTypeSpinner.setEnabled(false);
        amountIncreaseButton.setEnabled(false);
        amountDecreaseButton.setEnabled(false);
        orderAmount.setEnabled(false);
        strategySettingsButton.setEnabled(false);
        strategySwitch.setEnabled(false);
        priceIncreaseButton.setEnabled(false);
        priceDecreaseButton.setEnabled(false);
        orderPrice.setEnabled(false);
    }

    // useMax: whether the amount defaults to the position's open count
    private void selectPosition(TradeOrder position, boolean useMax, boolean resetParams) {
        // Asks the activity to switch contracts when the position is for another code, then shows
        // the profit and stop panels in place of the cancel buttons.
        if (!contractCode.equals(position.getAccountId())) {
            callback.onContractSelected(position.getAccountId());
        }

        selectedPositionLayout.setVisibility(View.VISIBLE);
        selectedStrategyLayout.setVisibility(View.VISIBLE);
        positionProfit.setText("0");
        cancelButton.setVisibility(View.GONE);
        cancelAllButton.setVisibility(View.GONE);
        // Any order selection is dropped because only one item may be highlighted.
        clearOrderSelection();

        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
            positionAdapter.notifyItemChanged(selectedPosition.getIndex());
        }
        selectedPosition = position;
        selectedPosition.setEnabled(true);
        positionAdapter.notifyItemChanged(selectedPosition.getIndex());

        refreshStrategyLabels();
        positionProfit.setText(TradeTextFormat.colorizeBySignText(selectedPosition.getNetAmount(),
                TradeTextFormat.getPriceFormat().format(selectedPosition.getNetAmount())));

        // Only the closing side is offered: direction 1 shows sell, any other direction shows buy.
        if (position.getDirection() == 1) {
            buyButton.setVisibility(View.GONE);
            sellButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
            sellButton.setVisibility(View.GONE);
        }
        // With useMax the amount is set to the whole open count; otherwise the typed amount is
        // kept, capped at the open count.
        if (useMax) {
            orderAmount.setText(String.valueOf(position.getOpenCount()));
        } else {
            int amount = 0;
            try {
                amount = Integer.parseInt(orderAmount.getText().toString());
            } catch (NumberFormatException e) {
            }
            // For example, a typed amount of 10 with 4 open becomes 4, while 2 stays 2; unparsable
            // text counts as 0 and is left as it is.
            if (amount > position.getOpenCount()) {
                orderAmount.setText(String.valueOf(position.getOpenCount()));
            }
        }
        // Off a general exchange the limit shows close-available; on one it shows open-available,
        // calculated from the quote.
        if (!InstrumentCache.isGeneralExchange(contract)) {
            amountLimit.setText("" + position.getOpenCount());
            amountLimitDirection.setText(getResources().getString(R.string.close_available));
            // When resetParams is set, the close-side params and volume are loaded. The volume is
            // capped at the open count, so a stored 5 with 3 open gives 3; with no stored volume,
            // or the setting off, the full open count is used.
            if (resetParams) {
                VarietyTradeParams params = tradeManager.getInstrumentParams(contract.getProductCode(),
                        ACTION_TYPE_CLOSE);
                if (params != null) {
                    applyTradeParams(params);
                }
                if (tradeManager.getBearTradeVolumeEnable()) {
                    int volume = tradeManager.getInstrumentVolume(contract.getProductCode(), ACTION_TYPE_CLOSE);
                    if (volume != -1) {
                        orderAmount.setText(volume > position.getOpenCount()
                                ? String.valueOf(position.getOpenCount()) : String.valueOf(volume));
                    } else {
                        orderAmount.setText(String.valueOf(position.getOpenCount()));
                    }

                } else {
                    orderAmount.setText(String.valueOf(position.getOpenCount()));
                }
            }
        } else {
            amountLimitDirection.setText(tradeManager.getContext().getResources().getString(R.string.open_available));
            // A quote price of 0 means no quote has arrived yet, so "--" is shown instead of a
            // computed volume.
            if(marketData.getPrice() == 0) {
                amountLimit.setText("--");
            } else {
                amountLimit.setText("" + calcMaxVolume(marketData));
            }

        }
    }

    private void adjustAmount(int increment) {
        // Unparsable text counts as 0, so "+" on an empty field gives 1. Increases have no upper
        // cap.
        int i = 0;
        try {
            i = Integer.parseInt(orderAmount.getText().toString());
        } catch (NumberFormatException e) {
        }
        i += increment;
        // a decrease may not take the amount below zero
        if (increment < 0 && i < 0) {
            return;
        }
        orderAmount.setText(String.valueOf(i));
    }

    private void adjustPrice(double increment) {
        // First-price mode has no adjustable price, so the steppers do nothing there.
        if (pricingTypeSpinner.getSelectedItemPosition() != 0) {
            double i = 0;
            try {
                i = Double.parseDouble(orderPrice.getText().toString());
            } catch (NumberFormatException e) {
            }

            if (pricingTypeSpinner.getSelectedItemPosition() == 1) {
                // Market-best steps by whole ticks, for example 3500 with tick 0.2 and +1 gives
                // 3500.2. A step that would go below 0 is refused.
                i += contract.getPriceTick() * increment;
                if (increment < 0 && i < 0) {
                    return;
                }
                orderPrice.setText(TradeTextFormat.colorizeBySignText(i - marketData.getCommission(), priceFormat.format(i)));
                buyButton.setText(getResources().getString(R.string.action_buy)
                        + priceFormat.format(i));
                sellButton.setText(getResources().getString(R.string.action_sell)
                        + priceFormat.format(i));
                // Cleared so incoming quotes no longer overwrite the stepped price.
                priceUnsynced = false;
            } else {
                // Level modes step by 1 within -10..10; for example at 10 the "+" tap is ignored,
                // and a non-integer value is truncated before display.
                i += increment;
                if (increment > 0 && i > 10) {
                    return;
                } else if (increment < 0 && i < -10) {
                    return;
                }
                orderPrice.setText(String.valueOf((int) i));
                updatePriceLabels((int) i);
            }
        }

    }

    public TradeOrder findPosition(String code, int position1) {
        // Tries four keys in this order: second part "1" then "0", first with hedge part 1, then
        // with 3. Following the accountId + direction + offsetFlag + hedgeFlag layout, position1
        // fills the third slot. For code "X" and 2 the keys are "X121", "X021", "X123", "X023".
        int position2 = 1;

        TradeOrder position;

        position = positionMap.get(code + "1" + position1 + position2);
        if (position == null) {
            position = positionMap.get(code + "0" + position1 + position2);
            if (position == null) {
                position2 = 3;
                position = positionMap.get(code + "1" + position1 + position2);
                if (position == null) {
                    position = positionMap.get(code + "0" + position1 + position2);
                }
            }
        }

        return position;
    }

    private void submitOrder(int action) {
        // Stops with an error if the amount is 0 or not an integer, before any order is built.
        int amount = 0;
        double price = 0;
        try {
            amount = Integer.parseInt(orderAmount.getText().toString());
            if (amount == 0) {
                tradeManager.showError(getResources().getString(R.string.trade_amount_zero), null);
                return;
            }
        } catch (NumberFormatException e) {
            tradeManager.showError(getResources().getString(R.string.trade_amount_zero_or_null), e);
            return;
        }

        int type = 0;
        // First-price mode sends price 0 with sequence type 6. Market-best sends the typed price,
        // and the two level modes convert the truncated level into a price for this action.
        switch (pricingTypeSpinner.getSelectedItemPosition()) {
            case PRICE_FIRST:
                type = 6;
                price = 0.0;
                break;
            case PRICE_MARKET_BEST:
                price = Double.parseDouble(orderPrice.getText().toString());
                break;
            case PRICE_CUSTOM:
                price = TradeStrategyUtils.calcStrategyPrice((int) Double.parseDouble(orderPrice.getText()
                        .toString()), PRICE_CUSTOM, action, marketData);
                break;
            case PRICE_CUSTOM_LEVEL:
                int i = (int) Double.parseDouble(orderPrice.getText().toString());
                price = TradeStrategyUtils.calcStrategyPrice(i, PRICE_CUSTOM_LEVEL, action, marketData);
                break;
            default:
                break;
        }

        // Only the level modes keep a price value, which is saved with the open-side params below.
        int priceValue = 0;
        if (pricingTypeSpinner.getSelectedItemPosition() == 2
                || pricingTypeSpinner.getSelectedItemPosition() == 3) {
            try {
                // The level is truncated here as in the price calculation above.
                priceValue = (int) Double.parseDouble(orderPrice.getText().toString());
            } catch (NumberFormatException e) {
            }
        }
        OrderRequest order;
        // Open mode builds a new order; reverse and close need a selected position for its
        // exchange, and reverse also passes the position label.
        switch (actionTypeSpinner.getSelectedItemPosition()) {
            case ACTION_TYPE_OPEN:
                order = new OrderRequest((short) 1, contractCode, action,
                        price, amount, 0, 1, UuidUtils.randomId(),
                        2);
                // On a general exchange, params are saved only when no position is selected. With
                // a position selected, the amount field goes back to the saved volume and the
                // order is tagged with the position's label.
                if (InstrumentCache.isGeneralExchange(contract)) {
                    if (selectedPosition == null) {
                        VarietyTradeParams params2 = new VarietyTradeParams(pricingTypeSpinner.getSelectedItemPosition(), amount, priceValue);
                        tradeManager.saveInstrumentParams(contract.getProductCode(),
                                1, params2, 1);
                    } else {
                        VarietyTradeParams params2 = tradeManager.getInstrumentParams(contract.getProductCode(),
                                1);
                        orderAmount.setText(String.valueOf(params2.getVolume()));
                        order.setExtraInfo(selectedPosition.getLabel());
                    }
                } else {
                    VarietyTradeParams params2 = new VarietyTradeParams(pricingTypeSpinner.getSelectedItemPosition(), amount, priceValue);
                    tradeManager.saveInstrumentParams(contract.getProductCode(),
                            1, params2, 0);
                }
                break;
            case ACTION_TYPE_REVERSE:
                // Closing flips the button's action with XOR, so the buy button (1) sends 0 and
                // the sell button (0) sends 1.
                order = new OrderRequest((short) 2, contractCode,
                        action ^ 1, price, amount, 0, 1, UuidUtils
                        .randomId(), 2,
                        selectedPosition.getExchange(), selectedPosition.getLabel());
                break;
            case ACTION_TYPE_CLOSE:
                order = new OrderRequest((short) 2, contractCode,
                        action ^ 1, price, amount, 0, 1, UuidUtils
                        .randomId(), 1,
                        selectedPosition.getExchange(), null);
                break;
            default:
                order = null;
                break;
        }

        // type stays 0 except in first-price mode, where it is 6.
        order.setSeqNo(type);
        // Quantity is divide rate × price; for example rate 10 and price 3500 give 35000.
        double rate = InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate();
        order.setQuantity(rate * price);
        confirmOrder(order, price);

        // Moves the traded code to the front of the recent list, for example [A, B, C] after
        // trading C becomes [C, A, B].
        List<String> newList = tradeManager.getInstrumentCodeList();
        newList.remove(contractCode);
        newList.add(0, contractCode);
        tradeManager.setInstrumentCodeList(newList);
    }

    public int calcMaxVolume(Order marketData) {
        // Returns the maximum openable volume: (margin + closeProfit) / (rate × multiple × price ×
        // initial-margin ratio + rate × maintenance margin), truncated to an integer. The
        // marketData parameter shadows the field.
        Instrument instrument = InstrumentCache.getInstrumentByCode(contractCode);
        Portfolio account = capitalMap.get("BASE");
        double exchangeRate = tradeGear.getCurrencyInfo()
                .getCurrencyExchangeRateMap()
                .get(instrument.getCurrency());
        if (account != null) {
            try {
                // No "BASE" account, a price of 0 or any exception inside the try gives 0.
                if (marketData.getPrice() != 0) {
                    // For example 100000 / (1 × 10 × 3500 × 0.1 + 1 × 0) = 28.57, returned as 28.
                    return (int) ((account.getMargin() + account
                            .getCloseProfit())
                            / ((exchangeRate
                            * instrument.getVolumeMultiple() * marketData
                            .getPrice() * InstrumentCache
                            .getInitialMargin(contractCode, 1)) + exchangeRate
                            * InstrumentCache.getMaintenanceMargin(
                            contractCode, 1)));
                }
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public void confirmClear() {
        // When confirmation is on, a dialog asks first; ticking its checkbox and confirming turns
        // the setting off for later clears.
        if (tradeManager.getClearConfirm()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.dialog_clear_confirm, null);
            final AlertDialog dialog = builder.setView(dialogView).show();

            final CheckBox confirmSwitch = (CheckBox) dialogView.findViewById(R.id.clear_confirm_switch);
            Button cancel = (Button) dialogView.findViewById(R.id.clear_cancel);
            Button confirm = (Button) dialogView.findViewById(R.id.clear_confirm);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (confirmSwitch.isChecked()) {
                        tradeManager.setClearConfirm(false);
                    }
                    doClear();
                }
            });
        } else {
            doClear();
        }
    }

    private void doClear() {
        // Clearing runs only when ClickThrottle.isThrottled() allows it; otherwise a message is
        // shown. The request itself runs on tradeManager's executor, off the UI thread.
        if (ClickThrottle.isThrottled()) {
            tradeManager.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SessionManager.getInstance().requestOrders(null);
                    } catch (Exception e) {
                        tradeManager.showError(
                                getResources().getString(R.string.trade_clearance), e);
                    }
                }
            });
        } else {
            tradeManager.showMessage("清仓必须间隔3秒");
        }
    }

    private void cancelOrder(final OrderRequest order) {
        // Sends the cancel for the given order on the executor; a thrown exception is reported
        // through showError.
        tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().placeOrder(order,
                            new OrderErrorHandler(null));
                } catch (Exception e) {
                    tradeManager.showError(getResources().getString(R.string.trade_cancel_order), e);
                }
            }
        });
    }

    private void cancelAllOrders() {
        // A single request that covers every working order; failures are reported through
        // showError.
        tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().requestDeals(null);
                } catch (Exception e) {
                    tradeManager.showError(getResources().getString(R.string.trade_cancel_order_all), e);
                }
            }
        });
    }

    private void reserveOpen(final TradeOrder position) {
        tradeManager.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // A failed response shows the server's message after a localized prefix; an
                    // exception thrown while sending shows an error instead.
                    SessionManager.getInstance().queryOrdersByCriteria(position, new BaseResponseCallback() {
                        @Override
                        public void onResponse(Response result) {
                            if (!result.isSuccess()) {
                                tradeManager.showMessage(getResources().getString(R.string.trade_reserve_open) + result.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    tradeManager.showError(getResources().getString(R.string.trade_reserve_open_fail), e);
                }
            }
        });
    }

    public void refreshMarket() {
        // Rebuilds the list, re-applies the current quote to the gear and the selected position
        // while the market is active, then always notifies the activity and refreshes capital and
        // open-available.
        refreshList(true);
        // market update
        if (marketActive) {
            tradeGear.turnOnMarket(contractCode);
            tradeGear.updateWithMarket(marketData);
            if (selectedPosition != null) {
                positionProfit.setText(TradeTextFormat.colorizeBySignText(selectedPosition.getNetAmount(),
                        TradeTextFormat.getPriceFormat().format(selectedPosition.getNetAmount())));
            }
        }
        callback.onGearUpdated(tradeGear);
        refreshAll();
    }

    private void confirmOrder(final OrderRequest order, final double price) {
        // With order confirmation on, the details are shown first and the order is sent only on
        // confirm; ticking the checkbox turns the confirmation off for later orders.
        if (tradeManager.getOrderConfirm()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.dialog_order_confirm, null);
            final AlertDialog dialog = builder.setView(dialogView).show();

            TextView orderPrice = (TextView) dialogView.findViewById(R.id.order_confirm_price);
            TextView orderDirection = (TextView) dialogView.findViewById(R.id.order_confirm_direction);
            TextView orderVolume = (TextView) dialogView.findViewById(R.id.order_confirm_volume);
            TextView orderInstrument = (TextView) dialogView.findViewById(R.id.order_confirm_instrument);
            TextView orderAction = (TextView) dialogView.findViewById(R.id.order_confirm_action);
            TextView orderType = (TextView) dialogView.findViewById(R.id.order_confirm_type);
            final CheckBox confirmSwitch = (CheckBox) dialogView.findViewById(R.id.order_confirm_switch);
            Button cancel = (Button) dialogView.findViewById(R.id.order_cancel);
            Button confirm = (Button) dialogView.findViewById(R.id.order_confirm);

            // Shows the order price, coloured by the sign of the last price minus
            // marketData.getCommission().
            orderPrice.setText(TradeTextFormat.colorizeBySignText(marketData.getPrice()
                    - marketData.getCommission(), priceFormat.format(price)));


            orderDirection.setText(TradeTextFormat.colorizeBuyOrSell(
                    order.getDirection(), ""));
            // The volume shown is the order's getTimeInForce value, the same field
            // placeStrategyOrder compares against position quantity.
            orderVolume.setText(String.valueOf(order.getTimeInForce()));
            orderInstrument.setText(InstrumentCache.getInstrumentByCode(order.getAccountId()).getScName().toUpperCase(Locale.US));
            // The action label comes from the spinner's current item, not from the order object.
            orderAction.setText(TradeTextFormat.positionLabel(actionTypeSpinner.getSelectedItemPosition()));
            orderType.setText(TradeTextFormat.hedgeOrSpeculate(false));

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before sending, so the confirm button cannot send
                    // the same order twice.
                    dialog.dismiss();
                    sendOrder(order);
                    if (confirmSwitch.isChecked()) {
                        tradeManager.setOrderConfirm(false);
                    }
                }
            });
        } else {
            sendOrder(order);
        }
    }

    private void placeStrategyOrder(TradeStrategy strategy, OrderRequest order) {
        // Type-0 strategies are first checked against the quote. A warning blocks a
        // non-general-exchange order outright, and blocks a general-exchange order unless an
        // opposite-direction position holds at least the order volume; for example 3 held against
        // an order of 5 is blocked.
        if (strategy != null) {
            // 止盈或止损时，需计算预设价格是否超出当前行情价格
            if (strategy.getStrategyType() == 0) {
                String warning = TradeStrategyUtils.getStrategyWarning(strategy, order, marketData);
                if (warning != null) {
                    // 委托期货，不考虑持仓
                    if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
                        TradeStrategyUtils.showStrategyWarning(getActivity(), warning);
                        return;
                    }
                    // 委托股票，需要判断持仓量
                    TradeOrder summary = positionMap.get(
                            order.getAccountId() + (order.getDirection() ^ 1) + order.getOffsetFlag() + order.getHedgeFlag());
                    if (summary == null || summary.getQuantity() < order.getTimeInForce()) {
                        TradeStrategyUtils.showStrategyWarning(getActivity(), warning);
                        return;
                    }
                }
            }
            // 如果为一次性关闭，取消自动止损
            if (tradeManager.getStrategyLifeType() == 0) {
                // Placing a strategy order switches the list to per-order mode and registers the
                // strategy before the order is placed, so the strategy is on file when the order
                // is sent.
                strategySwitch.setChecked(false);
            }
            setPositionMode(1);
            TradeServiceHolder.getInstance().addStrategyAction(order, strategy);
            TradeServiceHolder.getInstance().placeOrderAction(order);
        } else {
            // back to normal
            tradeManager.setBasicStrategySwitch(contractCode, false);
            // Without a strategy, the basic switch for the contract is turned off and the order is
            // placed plainly.
            TradeServiceHolder.getInstance().placeOrderAction(order);
        }
    }



    private void sendOrder(OrderRequest order) {
        // 仅买入开仓单可附带策略
        if (order.getSide() == 1) {
            // A strategy is attached only when the contract's switch is on and a strategy is
            // loaded. The limits of type-0 strategies are taken from the displayed texts; text
            // that fails to parse keeps the cloned value.
            if (tradeManager.getStrategySwitch(contractCode) && tradeStrategy != null) {
                // work on a copy of the panel's strategy
                TradeStrategy strategy = tradeStrategy.clone();
                // update strategy threshold value
                if (tradeStrategy.getStrategyType() == 0) {
                    try {
                        strategy.setProfitLimit(Float.valueOf(strategyProfitText.getText().toString()));
                    } catch (NumberFormatException e) {
                    }
                    try {
                        strategy.setLossLimit(Float.valueOf(strategyLossText.getText().toString()));
                    } catch (NumberFormatException e) {
                    }
                }
                // Orders whose getSide is not 1 are always placed without a strategy.
                placeStrategyOrder(strategy, order);
            } else {
                TradeServiceHolder.getInstance().placeOrderAction(order);
            }
        } else {
            TradeServiceHolder.getInstance().placeOrderAction(order);
        }
    }

    @Override
    public void updateQuote(Order order) {
        // marketActive is set first because showMessage ignores codes until it is true; the
        // contract is loaded on the first quote or when the symbol changes.
        marketActive = true;
        if (contract == null || !order.getSymbol().equals(contractCode)) {
            showMessage(order.getSymbol());
        }
        tradeGear.turnOnMarket(contractCode);
        tradeGear.updateWithMarket(order);
        updateOrder(order);

        // Subscribes for further pushes, which arrive through onMarket, then restores the
        // contract's strategy switch and refreshes capital.
        TradeServiceHolder.getInstance().subscribeQuoteWithFlag(contractCode, this, false);
        strategySwitch.setChecked(tradeManager.getStrategySwitch(contractCode));
        refreshCapital();
    }

    @Override
    public void reset() {
        // Reverses updateQuote: later quotes and contract switches are ignored until the next
        // updateQuote.
        marketActive = false;
        tradeGear.shutDownMarket();
        TradeServiceHolder.getInstance().unsubscribeQuote(contractCode, this);
    }

    private void updatePriceLabels(int priceLevel) {
        // Rebuilds the buy and sell button suffixes for the two level modes; an empty depth list
        // leaves the buttons unchanged.
        String buyPrice = "";
        String sellPrice = "";
        List<DepthLevel> fills = marketData.getFills();
        switch (pricingTypeSpinner.getSelectedItemPosition()) {
            case PRICE_CUSTOM:
                if (fills.size() != 0) {
                    // A level inside the depth reads the entry at that index. A level past the
                    // depth extrapolates from the last entry by (level − size + 1) ticks; for
                    // example level 7 with 5 entries moves 3 ticks.
                    if (priceLevel > 0) {
                        if (priceLevel >= fills.size()) {
                            buyPrice = priceFormat.format(fills.get(fills.size() - 1).getAmount() + (priceLevel - fills.size() + 1) * contract.getPriceTick());
                            sellPrice = priceFormat.format(fills.get(fills.size() - 1).getPrice() - (priceLevel - fills.size() + 1) * contract.getPriceTick());
                        } else {
                            buyPrice = priceFormat.format((fills.get(priceLevel).getAmount()));
                            sellPrice = priceFormat.format((fills.get(priceLevel).getPrice()));
                        }
                    } else {
                        // Levels of 0 or below are counted in ticks from the first quote values.
                        buyPrice = priceFormat.format(marketData.getFirstAmount() + priceLevel * contract.getPriceTick());
                        sellPrice = priceFormat.format(marketData.getFirstPrice() - priceLevel * contract.getPriceTick());
                    }
                } else {
                    return;
                }
                break;
            case PRICE_CUSTOM_LEVEL:
                if (fills.size() != 0) {
                    if (priceLevel > 0) {
                        if (priceLevel >= fills.size()) {
                            buyPrice = priceFormat.format(fills.get(fills.size() - 1).getPrice() + (priceLevel - fills.size() + 1) * contract.getPriceTick());
                            sellPrice = priceFormat.format(fills.get(fills.size() - 1).getAmount() - (priceLevel - fills.size() + 1) * contract.getPriceTick());
                        } else {
                            buyPrice = priceFormat.format((fills.get(priceLevel).getPrice()));
                            sellPrice = priceFormat.format((fills.get(priceLevel).getAmount()));
                        }

                    } else {
                        buyPrice = priceFormat.format(marketData.getFirstPrice() + priceLevel * contract.getPriceTick());
                        sellPrice = priceFormat.format(marketData.getFirstAmount() + priceLevel * contract.getPriceTick());
                    }
                } else {
                    return;
                }
                break;
            default:
                break;
        }

        buyButton.setText(getResources().getString(R.string.action_buy)
                + buyPrice);
        sellButton.setText(getResources().getString(
                R.string.action_sell)
                + sellPrice);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onFailure(String message, Exception e) {
        // Quote processing failures are reported to the user through showError.
        tradeManager.showError("实时行情处理失败.", e);
    }

    @Override
    public void onMarket(Order order) {
        // Pushed quotes take the same path as those passed into updateQuote, without reloading the
        // contract.
        updateOrder(order);
    }

    @Override
    public void onRecentMarket(List<Order> records) {

    }

    /**
     * Implemented by the host activity. onGearUpdated follows a mode change or a market refresh,
     * and onContractSelected is called when a tapped position or order belongs to another
     * contract.
     */
    public interface TradePanelListener {
        void onGearUpdated(TradeGear gear);
        void onContractSelected(String symbol);
    }

}
