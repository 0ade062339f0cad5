/*
 * Drives the trading screen: a live quote panel and order form for one selected instrument, plus a
 * list that mixes positions and working orders drawn from the shared TradeGear maps. onCreate
 * takes those maps from the session's trade gear; onResume registers the gear callback and two
 * market reply handlers and subscribes quotes, and onPause undoes all three. Quote responses
 * update the single quote object, position profit and capital, then relabel the form. A buy or
 * sell click runs submitOrder, confirmOrder, placeOrder and commitOrder in turn. switchInstrument
 * sets selectedInstrumentCode, selectedInstrument, priceFormat and quote together, and
 * selectedPosition and selectedOrder are kept mutually exclusive.
 */
package com.hc.hctrader.module.trade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.handler.MarketErrorHandler;
import com.hc.hctrader.handler.OrderErrorHandler;
import com.hc.hctrader.handler.OrderReturnHandler;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.module.general.InstrumentSearchFragment;
import com.hc.hctrader.module.general.NumberInputDialogFragment;
import com.hc.hctrader.module.general.PositionOrderAdapter;
import com.hc.hctrader.module.general.SearchFragment;
import com.hc.hctrader.module.general.StrategyDialogFragment;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.HiddenTextTransformation;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.jgjtrader.R;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractNamedCallback;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.trade.order.SessionManager;
import com.lk.a.a.market.DepthLevel;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.RecordComparator;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.base.quote.util.UuidUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

/**
 * Acts as the click listener for every button and popup entry, dispatching on view id in onClick,
 * and as an InstrumentInfo whose four getters at the end return fixed values.
 */
public class TradeFragment extends BaseFragment implements View.OnClickListener, InstrumentInfo {
    /**
     * Positions from tradeGear, keyed by concatenating the instrument code with numeric flags;
     * placeOrder and refreshPositionList build the key as code + direction + offsetFlag +
     * hedgeFlag, so code "X" with 1, 0, 1 looks up "X101". Display mode 0 lists these values.
     */
    private Map<String, TradeOrder> positionMap;
    /**
     * Positions keyed by TradeOrder.getCode(); display mode 1 lists these, and refreshPositionList
     * finds the selected position here again by that code.
     */
    private Map<String, TradeOrder> positionByOrderMap;
    /**
     * Positions keyed by TradeOrder.getExchange(); used only when displayMode is 2.
     */
    private Map<String, TradeOrder> positionByContractMap;
    /**
     * Working orders keyed by OrderRequest.getAccount(); commitOrder adds each new order here, and
     * refreshPositionList appends every value after the positions of the current display mode.
     */
    private Map<String, OrderRequest> orderMap;
    /**
     * Trade records per instrument code. Its keys form the base quote subscription set,
     * switchInstrument does not unsubscribe a code that is a key here, and the market listeners
     * sum profit over the records of the quoted symbol.
     */
    private Map<String, List<TradeRecord2>> tradeDocMap;
    /**
     * Capital per currency code, with the aggregate under "BASE"; the market listeners adjust
     * margins in place and the capital widget reads the "BASE" entry.
     */
    private Map<String, Portfolio> capitalMap;

    private PositionOrderAdapter positionAdapter;
    private RecyclerView positionList;
    private LinearLayout bestSellContainer;
    private LinearLayout bestBuyContainer;
    private LinearLayout lastPriceContainer;
    private LinearLayout highestPriceContainer;
    private LinearLayout lowestPriceContainer;
    private LinearLayout upperLimitContainer;
    private LinearLayout lowerLimitContainer;

    private PopupWindow instrumentPopup;
    private PopupWindow strategyPopup;
    private PopupWindow settingsPopup;

    private TextView instrumentText;
    private LinearLayout taobaoContainer;

    private CheckBox taobaoCheckBox;
    private Spinner actionTypeSpinner;
    private Spinner pricingTypeSpinner;
    private TextView priceLevelLabel;
    private TextView orderAmountText;
    private TextView orderPriceText;
    private TextView orderFeedbackText;
    private TextView availableText;
    private TextView profitLossText;
    private TextView equityText;

    private View taobaoBorderLeft;
    private Button strategySettingsButton;
    private CheckBox strategySwitch;

    private ImageButton increaseAmountButton;
    private ImageButton decreaseAmountButton;
    private Button increasePriceButton;
    private Button decreasePriceButton;
    private Button buyButton;
    private Button sellButton;
    private Button reverseButton;
    private Button cancelButton;
    private Button cancelAllButton;
    private Button clearButton;

    private TextView priceBestSell;
    private TextView volumeBestSell;
    private TextView priceBestBuy;
    private TextView volumeBestBuy;
    private TextView priceLast;
    private TextView volumeLast;
    private TextView priceHighest;
    private TextView volumeHighest;
    private TextView priceLowest;
    private TextView volumeLowest;
    private TextView priceUpperLimit;
    private TextView volumeUpperLimit;
    private TextView priceLowerLimit;
    private TextView volumeLowerLimit;
    private TextView amountLimitText;
    private TextView amountLimitDirectionText;

    private Switch orderConfirmSwitch;
    private RadioButton defaultRadio;
    private RadioButton orderRadio;
    private List<RadioButton> displayModeRadios;

    private RadioButton strategyOnceRadio;
    private RadioButton strategyAllTimeRadio;
    private LinearLayout strategyLayout;

    private DigitInputDialogFragment digitInputDialog;
    private NumberInputDialogFragment numberInputDialog;

    private InstrumentSearchFragment instrumentSearch;
    private Button settingsButton;
    private Button capitalButton;
    private BaseCapitalDialogFragment capitalDialog;

    /**
     * Registered with ConnectionManager in onResume and unregistered in onPause: one handles
     * streamed binary quotes, the other recent-market replies.
     */
    private ResponseCallback realtimeMarketListener;
    private ResponseCallback recentMarketListener;

    /**
     * At most one of selectedOrder and selectedPosition is non-null, because selecting an order
     * clears the position and selecting a position clears the order. Both objects live in
     * tradeGear's maps and carry their own highlight flag, set through setDone and setSelected.
     */
    private OrderRequest selectedOrder;
    private TradeOrder selectedPosition;
    /**
     * The one quote object for the selected instrument. switchInstrument replaces it with a fresh
     * Order, and both market listeners then copy incoming data into it with copyFrom; most price
     * calculations and labels read from it.
     */
    private Order quote;

    private AppSettings tradeManager;
    private TradeCallback callback;
    private TradeGear tradeGear;
    private StrategyDialogFragment strategyDialog;
    private TradeStrategy tradeStrategy;
    private BaseTradeGear.BaseTradeGearCallback tradeGearCallback;
    private String selectedInstrumentCode;
    private Instrument selectedInstrument;
    /**
     * While true and the pricing type is 1, every quote update overwrites the price field and the
     * buy and sell labels with the last price. Picking a price by hand clears it; a buy or sell
     * click sets it again, and so does switching instruments while type 1 is selected.
     */
    private boolean priceDirty;
    private NumberFormat priceFormat;

    /**
     * Chooses which position map refreshPositionList lists: 0 positionMap, 1 positionByOrderMap, 2
     * positionByContractMap. It is also the index into displayModeRadios, which holds two radios.
     */
    private int displayMode;
    private OrderReturnHandler orderReplyListener;
    private ScheduledFuture<?> marketTimer;
    /**
     * Codes currently subscribed for quotes: the tradeDocMap keys plus the selected instrument.
     * onPause unsubscribes exactly this set, so each subscription made here is also added to it.
     */
    private Set<String> subscribedInstruments;

    /**
     * One-shot flags read by the action type spinner listener. Code about to call
     * actionTypeSpinner.setSelection sets one, and the listener then skips its usual handling once
     * and clears the flag.
     */
    private boolean skipDefaultSelect;
    private boolean skipPositionSelect;
    private Runnable refreshTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TradeCallback, since the navigation buttons call it.
        // Attaching to any other activity fails at once with a ClassCastException whose message
        // includes the activity.
        if (!(activity instanceof TradeFragment.TradeCallback)) {
            throw new ClassCastException(activity.toString() + this.getResources().getString(R.string.trade_class_cast));
        }
        this.callback = (TradeFragment.TradeCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tradeGear must be read before the map fields, because every map below comes from it; it
        // is stored as a session attribute under a fixed key and cast to TradeGear.
        this.tradeManager = AppSettings.getInstance();
        this.digitInputDialog = new DigitInputDialogFragment();
        this.numberInputDialog = new NumberInputDialogFragment();
        this.realtimeMarketListener = new TradeFragment.RealtimeMarketListener();
        this.recentMarketListener = new TradeFragment.RecentMarketListener();
        this.tradeGear = (TradeGear) this.tradeManager.checkSession(this.getContext()).getAttribute("com.lk.lktrader.trade_gear");
        this.capitalMap = this.tradeGear.getCapitalMap();
        this.positionMap = this.tradeGear.getPositionMap();
        this.positionByOrderMap = this.tradeGear.getPositionMapByOrder();
        this.positionByContractMap = this.tradeGear.getPositionMapByContract();
        this.orderMap = this.tradeGear.getOrderMap();
        this.orderReplyListener = (OrderReturnHandler) ConnectionManager.getInstance().getHandler("com.lk.cheetah.connector.order_reply");
        this.subscribedInstruments = new HashSet<>();
        this.tradeDocMap = this.tradeGear.getInstrumentTradeDocMap();
        // Seeds the subscription set with every instrument that has trade records;
        // resubscribeMarket rebuilds it the same way on each resume.
        this.subscribedInstruments.addAll(this.tradeGear.getInstrumentTradeDocMap().keySet());
        // Structural changes (a position update, or an order entering or leaving) rebuild the list
        // with refreshPositionList(true). A strategy change on a position only rebinds the rows
        // with refresh false, and a capital change refreshes the widget and any open capital
        // dialog.
        this.tradeGearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updatePosition(boolean switchToPositionPage) {
                TradeFragment.this.refreshPositionList(true);
            }

            @Override
            public void onOrderEntry(OrderRequest order) {
                TradeFragment.this.refreshPositionList(true);
            }

            @Override
            public void onOrderExit(OrderRequest order) {
                TradeFragment.this.refreshPositionList(true);
            }

            @Override
            public void onPositionStrategyChange(TradeOrder position) {
                TradeFragment.this.refreshPositionList(false);
            }

            @Override
            public void updateCapital() {
                TradeFragment.this.refreshAll();
            }
        };
        new LoadListener() {
            @Override
            public void onSuccess(Object data) {
                SessionManager session = SessionManager.getInstance();

                try {
                    session.unsubscribeCodes(TradeFragment.this.subscribedInstruments, new MarketErrorHandler());
                } catch (Exception e) {
                    TradeFragment.this.tradeManager.showError(TradeFragment.this.getResources().getString(R.string.trade_market_unsubscribing), e);
                }

                TradeFragment.this.resubscribeMarket();
            }

            @Override
            public void onError(String reason, Exception cause) {
                TradeFragment.this.tradeManager.showError(reason, cause);
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                TradeFragment.this.instrumentText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TradeFragment.this.tradeManager.isNetworkReady()) {
                        }
                    }
                });
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trade, container, false);
        this.initViews(view);
        this.displayMode = this.tradeManager.getPositionDisplayMode();
        // An amount typed in the digit dialog replaces the amount field; submitOrder parses it
        // later.
        this.digitInputDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
            @Override
            public void onAmountConfirmed(int amount) {
                TradeFragment.this.orderAmountText.setText(String.valueOf(amount));
            }
        });
        this.numberInputDialog.setCallback(new NumberInputDialogFragment.InputCallback() {
            @Override
            public void onPriceSelected(double price) {
                TradeFragment.this.orderPriceText.setText(TradeTextFormat.colorizeBySignText(price - TradeFragment.this.quote.getCommission(), TradeFragment.this.priceFormat.format(price)));
                TradeFragment.this.buyButton.setText(TradeFragment.this.getResources().getString(R.string.action_buy) + TradeFragment.this.priceFormat.format(price));
                TradeFragment.this.sellButton.setText(TradeFragment.this.getResources().getString(R.string.action_sell) + TradeFragment.this.priceFormat.format(price));
                TradeFragment.this.priceDirty = false;
            }

            @Override
            public void onInputEntered(String input) {
                // Input the dialog could not use is reported with the raw text appended to the
                // format error message.
                TradeFragment.this.tradeManager.showError(TradeFragment.this.getResources().getString(R.string.trade_data_format_incorrect) + input, (Exception) null);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // Undoes onResume: gear callbacks stop, both market handlers are dropped, then every code
        // in subscribedInstruments is unsubscribed. A failed unsubscribe is only reported.
        super.onPause();
        this.tradeGear.removeBaseTradeGearCallBack(this.tradeGearCallback);
        ConnectionManager.getInstance().unregisterHandler("com.lk.cheetah.connector.market_reply");
        ConnectionManager.getInstance().unregisterHandler("com.lk.cheetah.connector.recent_market_reply");
        SessionManager session = SessionManager.getInstance();

        try {
            session.unsubscribeCodes(this.subscribedInstruments, new MarketErrorHandler());
        } catch (Exception e) {
            this.tradeManager.showError(this.getResources().getString(R.string.trade_market_unsubscribing), e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The gear callback and both handlers are registered before resubscribeMarket asks for
        // data, so replies to that request have a handler to reach.
        this.tradeGear.registerBaseTradeGearCallBack(this.tradeGearCallback);
        ConnectionManager.getInstance().registerHandler("com.lk.cheetah.connector.market_reply", this.realtimeMarketListener);
        ConnectionManager.getInstance().registerHandler("com.lk.cheetah.connector.recent_market_reply", this.recentMarketListener);
        this.resubscribeMarket();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs refreshTask every 30000 ms, with the first run 30 seconds after start.
        this.marketTimer = this.tradeManager.scheduleRepeating(this.refreshTask, 30000L, 30000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart always precedes onStop, so marketTimer is set here; cancel(true) allows a
        // running task to be interrupted.
        this.marketTimer.cancel(true);
    }

    @Override
    public void onDestroyView() {
        // selectedPosition and selectedOrder are objects from tradeGear's maps, which outlive this
        // view, so their highlight flags are reset here; otherwise a list rebuilt later would
        // still show them selected.
        super.onDestroyView();
        if (this.selectedPosition != null) {
            this.selectedPosition.setSelected(false);
        }

        if (this.selectedOrder != null) {
            this.selectedOrder.setDone(false);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // Dispatches every click registered with this fragment by view id, covering the main form,
        // the settings popup, the strategy popup and the capital widget. Most actions that send
        // something to the server sit behind a ClickThrottle check, so a quick second tap is
        // ignored.
        switch (view.getId()) {
            case R.id.setting_default:
                this.setDisplayMode(0);
                break;
            case R.id.setting_order:
                this.setDisplayMode(1);
                break;
            case R.id.strategy_edit: {
                // strategy_edit and strategy_settings share one StrategyDialogFragment. It is
                // built once with an empty Bundle that putStrategyArguments fills, and its
                // listener is replaced on every opening because the two entries handle
                // confirmation differently.
                if (this.strategyDialog == null) {
                    this.strategyDialog = new StrategyDialogFragment();
                    Bundle args = new Bundle();
                    this.strategyDialog.setArguments(args);
                }

                this.strategyDialog.setStrategyListener(new StrategyDialogFragment.StrategyListener() {
                    @Override
                    public void onStrategyConfirmed(TradeStrategy strategy) {
                        // In edit mode a confirmed strategy is attached to the selected position
                        // through TradeServiceHolder.createStrategyAction.
                        TradeServiceHolder.getInstance().createStrategyAction(strategy, TradeFragment.this.selectedPosition);
                    }

                    @Override
                    public void onStrategyClosed(boolean confirmed) {
                    }
                });
                // edit=true passes the selected position's current profit and loss strategies to
                // the dialog; the menu popup closes once the dialog is shown.
                this.putStrategyArguments(true);
                this.strategyDialog.show(this.getActivity().getSupportFragmentManager(), (String) null);
                this.strategyPopup.dismiss();
                break;
            }
            case R.id.strategy_delete:
                // The three delete entries act only when a position is selected; with none they
                // just close the popup.
                if (this.selectedPosition != null) {
                    TradeServiceHolder.getInstance().deleteAllStrategies(this.selectedPosition);
                }
                this.strategyPopup.dismiss();
                break;
            case R.id.profit_strategy_delete:
                if (this.selectedPosition != null) {
                    TradeServiceHolder.getInstance().deleteProfitStrategy(this.selectedPosition);
                }
                this.strategyPopup.dismiss();
                break;
            case R.id.loss_strategy_delete:
                if (this.selectedPosition != null) {
                    TradeServiceHolder.getInstance().deleteLossStrategy(this.selectedPosition);
                }
                this.strategyPopup.dismiss();
                break;
            case R.id.tv_instrument:
                this.showInstrumentSearch();
                break;
            case R.id.amount_decrease:
                this.adjustAmount(-1);
                break;
            case R.id.amount_increase:
                this.adjustAmount(1);
                break;
            case R.id.position_list_header:
                if (this.capitalDialog == null) {
                    this.capitalDialog = new BaseCapitalDialogFragment();
                }

                this.capitalDialog.show(this.getFragmentManager(), (String) null);
                break;
            case R.id.action_cancel:
                // resetOrderForm runs right after the cancel request is handed off, unlocking the
                // form that selectOrder locked.
                if (!ClickThrottle.isRepeatedTap()) {
                    this.cancelOrder(this.selectedOrder);
                    this.resetOrderForm();
                }
                break;
            case R.id.action_cancel_all:
                if (!ClickThrottle.isRepeatedTap()) {
                    this.cancelAllOrders();
                    this.resetOrderForm();
                }
                break;
            case R.id.setting_strategy:
                // Tapping the row toggles the strategy life type: a checked once radio switches to
                // all-time (1), anything else to once (0). The choice is saved at once, and
                // placeOrder reads type 0 to turn the strategy switch off after an order.
                if (this.strategyOnceRadio.isChecked()) {
                    this.strategyAllTimeRadio.setChecked(true);
                    this.tradeManager.setStrategyLifeType(1);
                } else {
                    this.strategyOnceRadio.setChecked(true);
                    this.tradeManager.setStrategyLifeType(0);
                }
                break;
            case R.id.setting_strategy_once:
                this.strategyOnceRadio.setChecked(true);
                this.tradeManager.setStrategyLifeType(0);
                break;
            case R.id.setting_strategy_all_time:
                this.strategyAllTimeRadio.setChecked(true);
                this.tradeManager.setStrategyLifeType(1);
                break;
            // Each quote row fills the order price with the value it displays; the getters match
            // updateQuoteDisplay, for example the best sell row uses getFirstAmount.
            // placeOrderAtPrice ignores the tap unless pricing type 1 is selected.
            case R.id.bestSell_price_container:
                if (this.selectedInstrument != null) {
                    this.placeOrderAtPrice(Double.valueOf(this.quote.getFirstAmount()));
                }
                break;
            case R.id.bestBuy_price_container:
                if (this.selectedInstrument != null) {
                    this.placeOrderAtPrice(Double.valueOf(this.quote.getFirstPrice()));
                }
                break;
            case R.id.last_price_container:
                if (this.selectedInstrument != null) {
                    this.placeOrderAtPrice(Double.valueOf(this.quote.getPrice()));
                }
                break;
            case R.id.hightest_price_container:
                if (this.selectedInstrument != null) {
                    this.placeOrderAtPrice(Double.valueOf(this.quote.getStopPrice()));
                }
                break;
            case R.id.lowest_price_container:
                if (this.selectedInstrument != null) {
                    this.placeOrderAtPrice(Double.valueOf(this.quote.getFilledPrice()));
                }
                break;
            case R.id.upper_limit_price_container:
                if (this.selectedInstrument != null) {
                    this.placeOrderAtPrice(Double.valueOf(this.quote.getMargin()));
                }
                break;
            case R.id.lower_limit_price_container:
                if (this.selectedInstrument != null) {
                    this.placeOrderAtPrice(Double.valueOf(this.quote.getFee()));
                }
                break;
            case R.id.order_amount:
                // The amount keypad opens only with an instrument selected and when the tap is not
                // a throttled repeat.
                if (!ClickThrottle.isRepeatedTap() && this.selectedInstrument != null) {
                    this.digitInputDialog.show(this.getActivity().getSupportFragmentManager(), (String) null);
                }
                break;
            case R.id.price_decrease:
                this.adjustPrice(-1.0D);
                break;
            case R.id.order_price:
                // The price keypad is offered only for pricing type 1, the type with an explicit
                // price, and is seeded with the current quote.
                if (!ClickThrottle.isRepeatedTap() && this.selectedInstrument != null && this.pricingTypeSpinner.getSelectedItemPosition() == 1) {
                    this.numberInputDialog.setPriceData(this.quote);
                    this.numberInputDialog.show(this.getActivity().getSupportFragmentManager(), (String) null);
                }
                break;
            case R.id.price_increase:
                this.adjustPrice(1.0D);
                break;
            case R.id.strategy_settings:
                // Strategy settings require an instrument code. The confirmed strategy is kept in
                // tradeStrategy rather than saved here; placeOrder prefers it over the stored one
                // when it belongs to the order's instrument.
                if (!ClickThrottle.isDoubleTap()) {
                    if (this.selectedInstrumentCode != null && this.selectedInstrumentCode.length() != 0) {
                        if (this.strategyDialog == null) {
                            this.strategyDialog = new StrategyDialogFragment();
                            Bundle args = new Bundle();
                            this.strategyDialog.setArguments(args);
                        }

                        this.strategyDialog.setStrategyListener(new StrategyDialogFragment.StrategyListener() {
                            @Override
                            public void onStrategyConfirmed(TradeStrategy strategy) {
                                TradeFragment.this.tradeStrategy = strategy;
                                // A strategy whose profit and loss limits are both zero turns the
                                // strategy switch off.
                                if (strategy.getProfitLimit() == 0.0F && strategy.getLossLimit() == 0.0F) {
                                    TradeFragment.this.strategySwitch.setChecked(false);
                                }

                            }

                            @Override
                            public void onStrategyClosed(boolean confirmed) {
                                // Closing without confirming also turns the switch off when the
                                // instrument has no stored strategy.
                                if (!confirmed && TradeFragment.this.tradeManager.getTradeStrategy(TradeFragment.this.selectedInstrumentCode) == null) {
                                    TradeFragment.this.strategySwitch.setChecked(false);
                                }

                            }
                        });
                        this.putStrategyArguments(false);
                        this.strategyDialog.show(this.getActivity().getSupportFragmentManager(), (String) null);
                    } else {
                        this.tradeManager.showMessage(this.getResources().getString(R.string.trade_input_instrument_code_first));
                    }
                }
                break;
            case R.id.action_buy:
                if (!ClickThrottle.isRepeatedTap()) {
                    if (this.selectedInstrumentCode != null && this.selectedInstrumentCode.length() != 0) {
                        // Buy passes direction 1 and sell passes 0. After submitting, the form
                        // resets and priceDirty is set, so the next quote puts the live price back
                        // into a type 1 price field.
                        this.submitOrder(1);
                        this.resetOrderForm();
                        this.priceDirty = true;
                    } else {
                        this.tradeManager.showMessage(this.getResources().getString(R.string.trade_input_instrument_code_first));
                    }
                }
                break;
            case R.id.action_sell:
                if (!ClickThrottle.isRepeatedTap()) {
                    if (this.selectedInstrumentCode != null && this.selectedInstrumentCode.length() != 0) {
                        this.submitOrder(0);
                        this.resetOrderForm();
                        this.priceDirty = true;
                    } else {
                        this.tradeManager.showMessage(this.getResources().getString(R.string.trade_input_instrument_code_first));
                    }
                }
                break;
            case R.id.action_reverse:
                if (!ClickThrottle.isRepeatedTap()) {
                    // Acts on the selected position; the form resets at once without waiting for
                    // the reply.
                    this.reverseSelectedPosition(this.selectedPosition);
                    this.resetOrderForm();
                }
                break;
            case R.id.action_clear:
                if (!ClickThrottle.isRepeatedTap()) {
                    this.confirmClearAll();
                    this.resetOrderForm();
                }
                break;
            case R.id.btn_global_market:
                this.callback.openGlobalMarket();
                break;
            case R.id.btn_instrument_market:
                // The form is reset, dropping any selection, before the instrument market view
                // opens.
                if (this.selectedInstrumentCode != null && this.selectedInstrumentCode.length() > 0) {
                    this.resetOrderForm();
                    this.callback.openInstrument(this.selectedInstrumentCode);
                } else {
                    this.tradeManager.showMessage(this.getResources().getString(R.string.trade_select_instrument_first));
                }
                break;
            case R.id.btn_setting:
                this.showSettingsPopup();
                break;
            case R.id.btn_capital:
                if (this.capitalDialog == null) {
                    this.capitalDialog = new BaseCapitalDialogFragment();
                }

                this.capitalDialog.show(this.getFragmentManager(), (String) null);
                break;
            case R.id.btn_query:
                this.callback.openQuery();
                break;
            case R.id.order_confirm_switch_container:
                // The whole row toggles the switch; its change listener, set up in
                // showSettingsPopup, saves the setting.
                this.orderConfirmSwitch.setChecked(!this.orderConfirmSwitch.isChecked());
                break;
            case R.id.setting_display_mode_container:
                // Cycles through the radios: with two of them, (1 + 1) % 2 = 0 and (0 + 1) % 2 =
                // 1. displayModeRadios exists here because this row belongs to the settings popup
                // that creates it.
                this.setDisplayMode((this.displayMode + 1) % this.displayModeRadios.size());
                break;
            default:
                break;
        }

    }

    @SuppressLint({"NewApi"})
    private void showSettingsPopup() {
        // The popup and its listeners are built once on first use; every call then syncs its
        // widgets with AppSettings before showing it. Width -1 and height -2 are MATCH_PARENT and
        // WRAP_CONTENT, and the final true makes it focusable.
        if (this.settingsPopup == null) {
            View view = View.inflate(this.getActivity(), R.layout.popupwindow_trade_setting, (ViewGroup) null);
            this.settingsPopup = new PopupWindow(view, -1, -2, true);
            this.settingsPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            this.settingsPopup.setBackgroundDrawable(new ColorDrawable(0));
            this.orderConfirmSwitch = (Switch) view.findViewById(R.id.setting_order_confirm_switch);
            LinearLayout displayModeSwitch = (LinearLayout) view.findViewById(R.id.setting_display_mode_container);
            displayModeSwitch.setOnClickListener(this);
            this.defaultRadio = (RadioButton) view.findViewById(R.id.setting_default);
            this.orderRadio = (RadioButton) view.findViewById(R.id.setting_order);
            this.defaultRadio.setOnClickListener(this);
            this.orderRadio.setOnClickListener(this);
            LinearLayout orderConf = (LinearLayout) view.findViewById(R.id.order_confirm_switch_container);
            orderConf.setOnClickListener(this);

            try {
                this.orderConfirmSwitch.setThumbResource(R.drawable.ic_kline_switch);
                // The track drawable follows the saved setting and each change swaps it;
                // setOrderConfirm persists the new value in both branches.
                this.orderConfirmSwitch.setTrackResource(this.tradeManager.getOrderConfirm() ? R.drawable.background_switch_on : R.drawable.background_switch_off);
                this.orderConfirmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            TradeFragment.this.orderConfirmSwitch.setTrackResource(R.drawable.background_switch_on);
                        } else {
                            TradeFragment.this.orderConfirmSwitch.setTrackResource(R.drawable.background_switch_off);
                        }

                        TradeFragment.this.tradeManager.setOrderConfirm(isChecked);
                    }
                });
            } catch (Throwable e) {
                // Older platforms may lack thumb/track support; fall back to text labels
                this.orderConfirmSwitch.setTextOn(this.getResources().getString(R.string.switch_on));
                this.orderConfirmSwitch.setTextOff(this.getResources().getString(R.string.switch_off));
                this.orderConfirmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        TradeFragment.this.tradeManager.setOrderConfirm(isChecked);
                    }
                });
            }

            // List order defines the display mode index: 0 is the default radio and 1 the order
            // radio, matching the switch in setDisplayMode.
            this.displayModeRadios = new ArrayList<>();
            this.displayModeRadios.add(this.defaultRadio);
            this.displayModeRadios.add(this.orderRadio);
            this.strategyOnceRadio = (RadioButton) view.findViewById(R.id.setting_strategy_once);
            this.strategyAllTimeRadio = (RadioButton) view.findViewById(R.id.setting_strategy_all_time);
            this.strategyLayout = (LinearLayout) view.findViewById(R.id.setting_strategy);
            this.strategyOnceRadio.setOnClickListener(this);
            this.strategyAllTimeRadio.setOnClickListener(this);
            this.strategyLayout.setOnClickListener(this);
            LinearLayout feedbackLayout = (LinearLayout) view.findViewById(R.id.setting_order_feedback);
            this.orderFeedbackText = (TextView) view.findViewById(R.id.order_feedback_type);
            // The feedback choices come from a string array. The index picked is what AppSettings
            // stores, and the shown label is looked up in the same array each time the popup
            // opens.
            final String[] proposalTypes = this.getActivity().getResources().getStringArray(R.array.order_feedback);
            FeedbackAdapter proposalAdapter = new FeedbackAdapter(this.getActivity(), R.layout.item_list, proposalTypes);
            final ListView listView = new ListView(this.getActivity());
            listView.setAdapter(proposalAdapter);
            listView.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.shape_round_rect_pricing_border_blue));
            listView.setSelector(this.getResources().getDrawable(R.drawable.background_transparent));
            View.OnClickListener proposalSelectListener = new View.OnClickListener() {
                private PopupWindow popup = null;

                @Override
                public void onClick(View v) {
                    // The dropdown is created on the first tap and reused; its 80 by 120 size is
                    // scaled by tradeManager.getScale(). It opens beside the settings button,
                    // shifted right by the button's width and up by its own height.
                    if (this.popup == null) {
                        this.popup = new PriceLevelPopup(listView, (int) (80.0F * TradeFragment.this.tradeManager.getScale()), (int) (120.0F * TradeFragment.this.tradeManager.getScale()), true, TradeFragment.this.orderFeedbackText, proposalTypes, new OnPriceLevelSelectedListener() {
                            @Override
                            public void onIndexSelected(int index) {
                                TradeFragment.this.tradeManager.setOrderFeedback(index);
                            }
                        });
                        this.popup.setTouchable(true);
                        this.popup.setAnimationStyle(android.R.style.Animation_Toast);
                        this.popup.setBackgroundDrawable(new ColorDrawable(0));
                    }
                    this.popup.showAsDropDown(TradeFragment.this.settingsButton, TradeFragment.this.settingsButton.getWidth(), -this.popup.getHeight());
                }
            };
            feedbackLayout.setOnClickListener(proposalSelectListener);
            this.orderFeedbackText.setOnClickListener(proposalSelectListener);
        }

        // Life type 1 checks the all-time radio; any other value checks the once radio.
        if (this.tradeManager.getStrategyLifeType() == 1) {
            this.strategyAllTimeRadio.setChecked(true);
        } else {
            this.strategyOnceRadio.setChecked(true);
        }

        this.orderConfirmSwitch.setChecked(this.tradeManager.getOrderConfirm());
        this.displayModeRadios.get(this.displayMode).setChecked(true);
        // Gravity 80 is BOTTOM, so the popup is placed at the bottom edge.
        this.settingsPopup.showAtLocation(this.settingsButton, 80, 0, 0);
        this.orderFeedbackText.setText(this.getActivity().getResources().getStringArray(R.array.order_feedback)[this.tradeManager.getOrderFeedback()]);
    }

    private void initViews(View view) {
        // Binds every view and wires its listeners. The last-used instrument is restored only at
        // the end, after all views exist, because switchInstrument and the spinner listeners touch
        // most of them.
        this.taobaoCheckBox = (CheckBox) view.findViewById(R.id.taobao);
        this.taobaoContainer = (LinearLayout) view.findViewById(R.id.taobao_container);
        this.taobaoBorderLeft = view.findViewById(R.id.taobao_border_left);
        this.instrumentText = (TextView) view.findViewById(R.id.tv_instrument);
        this.instrumentText.setTransformationMethod(new HiddenTextTransformation());
        this.instrumentText.setOnClickListener(this);
        this.pricingTypeSpinner = (Spinner) view.findViewById(R.id.pricing_type);
        this.actionTypeSpinner = (Spinner) view.findViewById(R.id.action_type);
        this.orderAmountText = (TextView) view.findViewById(R.id.order_amount);
        this.amountLimitText = (TextView) view.findViewById(R.id.amount_limit);
        this.amountLimitDirectionText = (TextView) view.findViewById(R.id.amount_limit_direction);
        this.strategySettingsButton = (Button) view.findViewById(R.id.strategy_settings);
        this.strategySwitch = (CheckBox) view.findViewById(R.id.strategy_switch);
        // The state is saved per instrument code and enables the settings button. switchInstrument
        // sets the switch from the saved value, which runs this listener too when the value
        // changes.
        this.strategySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TradeFragment.this.strategySettingsButton.setEnabled(isChecked);
                TradeFragment.this.tradeManager.setStrategySwitch(TradeFragment.this.selectedInstrumentCode, isChecked);
            }
        });
        this.equityText = (TextView) view.findViewById(R.id.capital_widget_equity);
        this.profitLossText = (TextView) view.findViewById(R.id.capital_widget_profitloss);
        this.availableText = (TextView) view.findViewById(R.id.capital_widget_available);
        this.strategySettingsButton.setOnClickListener(this);
        this.increaseAmountButton = (ImageButton) view.findViewById(R.id.amount_increase);
        this.decreaseAmountButton = (ImageButton) view.findViewById(R.id.amount_decrease);
        this.increasePriceButton = (Button) view.findViewById(R.id.price_increase);
        this.decreasePriceButton = (Button) view.findViewById(R.id.price_decrease);
        this.orderPriceText = (TextView) view.findViewById(R.id.order_price);
        this.buyButton = (Button) view.findViewById(R.id.action_buy);
        this.sellButton = (Button) view.findViewById(R.id.action_sell);
        this.reverseButton = (Button) view.findViewById(R.id.action_reverse);
        this.cancelButton = (Button) view.findViewById(R.id.action_cancel);
        this.cancelAllButton = (Button) view.findViewById(R.id.action_cancel_all);
        this.clearButton = (Button) view.findViewById(R.id.action_clear);
        this.buyButton.setOnClickListener(this);
        this.sellButton.setOnClickListener(this);
        this.reverseButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.cancelAllButton.setOnClickListener(this);
        this.increasePriceButton.setOnClickListener(this);
        this.decreasePriceButton.setOnClickListener(this);
        this.orderAmountText.setOnClickListener(this);
        this.increaseAmountButton.setOnClickListener(this);
        this.decreaseAmountButton.setOnClickListener(this);
        this.orderPriceText.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        ArrayAdapter<String> pricingTypeAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, this.getResources().getStringArray(R.array.pricing_types));
        pricingTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
        this.pricingTypeSpinner.setAdapter(pricingTypeAdapter);
        this.pricingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TradeFragment.this.onPricingTypeSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<String> actionTypeAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, this.getResources().getStringArray(R.array.proposal_types));
        actionTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
        this.actionTypeSpinner.setAdapter(actionTypeAdapter);
        this.priceLevelLabel = (TextView) view.findViewById(R.id.price_level_label);
        // Action type 0 opens a new position; 1 and 2 work on an existing position of the current
        // instrument. Position 1 looks for direction 2 and position 2 for direction 1, with type 3
        // when taobaoCheckBox is checked and 1 otherwise. If nothing matches, a message is shown
        // and the spinner falls back to 0, which runs this listener again with position 0.
        this.actionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (TradeFragment.this.selectedInstrumentCode != null) {
                    TradeOrder foundPosition;
                    switch (position) {
                        case 0:
                            // Open mode shows buy and sell, drops any position selection, and
                            // shows the open-available volume from computeMaxVolume.
                            if (!TradeFragment.this.skipDefaultSelect) {
                                TradeFragment.this.buyButton.setVisibility(View.VISIBLE);
                                TradeFragment.this.sellButton.setVisibility(View.VISIBLE);
                                TradeFragment.this.reverseButton.setVisibility(View.GONE);
                                TradeFragment.this.clearButton.setVisibility(View.GONE);
                                TradeFragment.this.refreshPositionSelectionState();
                                TradeFragment.this.amountLimitDirectionText.setText(TradeFragment.this.getResources().getString(R.string.open_available));
                                TradeFragment.this.amountLimitText.setText(String.valueOf(TradeFragment.this.computeMaxVolume(TradeFragment.this.quote)));
                            } else {
                                TradeFragment.this.skipDefaultSelect = false;
                            }
                            break;
                        case 1:
                            if (!TradeFragment.this.skipPositionSelect) {
                                foundPosition = TradeFragment.this.findPosition(TradeFragment.this.selectedInstrumentCode, 2, !TradeFragment.this.taobaoCheckBox.isChecked() ? 1 : 3);
                                if (foundPosition != null) {
                                    TradeFragment.this.selectPosition(foundPosition, true);
                                } else {
                                    TradeFragment.this.tradeManager.showMessage("");
                                    TradeFragment.this.actionTypeSpinner.setSelection(0);
                                }
                            } else {
                                TradeFragment.this.skipPositionSelect = false;
                            }
                            break;
                        case 2:
                            if (!TradeFragment.this.skipPositionSelect) {
                                foundPosition = TradeFragment.this.findPosition(TradeFragment.this.selectedInstrumentCode, 1, !TradeFragment.this.taobaoCheckBox.isChecked() ? 1 : 3);
                                if (foundPosition != null) {
                                    TradeFragment.this.selectPosition(foundPosition, true);
                                } else {
                                    TradeFragment.this.tradeManager.showMessage("");
                                    TradeFragment.this.actionTypeSpinner.setSelection(0);
                                }
                            } else {
                                TradeFragment.this.skipPositionSelect = false;
                            }
                            break;
                        default:
                            break;
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.positionList = (RecyclerView) view.findViewById(R.id.position_list_view);
        // Tapping a position toggles it: an unselected one is loaded into the form, a selected one
        // resets the form. Tapping a working order selects it unless it is already the selected
        // one (done).
        this.positionAdapter = new PositionOrderAdapter(this.getActivity(), new ArrayList<>(), new PositionOrderAdapter.OnItemActionListener() {
            @Override
            public void onPositionEntertainmentClick(View view, TradeOrder position) {
                if (!position.isSelected()) {
                    TradeFragment.this.placeOrderFromPosition(position);
                } else {
                    TradeFragment.this.resetOrderForm();
                }

            }

            @Override
            public void onOrderClick(View view, OrderRequest order) {
                if (!order.isDone()) {
                    TradeFragment.this.selectOrder(order);
                    // skipDefaultSelect stops the spinner's position-0 branch from showing buy and
                    // sell again, which would undo the cancel-only layout that selectOrder just
                    // set.
                    TradeFragment.this.skipDefaultSelect = true;
                    TradeFragment.this.actionTypeSpinner.setSelection(0);
                } else {
                    TradeFragment.this.resetOrderForm();
                }

            }

            @Override
            public void onPositionStopClick(TradeOrder position, View view) {
                // Strategy actions need a selected position, so the tapped one is selected first.
                // The menu then opens above the tapped view, shifted left by two thirds of its
                // width.
                if (!position.isSelected()) {
                    TradeFragment.this.placeOrderFromPosition(position);
                }

                TradeFragment.this.showStrategyMenu();
                TradeFragment.this.strategyPopup.showAsDropDown(view, (int) (-view.getWidth() / 1.5D), -(view.getHeight() + TradeFragment.this.strategyPopup.getHeight()));
            }

            @Override
            public void onPositionLongClick(View view, TradeOrder position) {
                // Long-pressing a position offers the display modes; the choice goes straight to
                // setDisplayMode.
                DialogHelper.showPositionMenu(TradeFragment.this.getActivity(), TradeFragment.this.displayMode, new DialogHelper.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        TradeFragment.this.setDisplayMode(choice);
                    }
                }, view);
            }

            @Override
            public void onOrderLongClick(View view, OrderRequest order) {
            }

            @Override
            public void onOrderRevokeClick(OrderRequest order) {
            }

            @Override
            public void onPositionActionClick(View view, TradeOrder position) {
            }

            @Override
            public void onPositionCloseVolumeClick(TradeOrder position) {
            }

            @Override
            public void onPositionExitClick(TradeOrder position) {
            }

            @Override
            public void onPreOrderTriggerClick(OrderRequest order) {
            }

            @Override
            public void onPreOrderDeleteClick(OrderRequest order) {
            }

            @Override
            public void onPreOrderClick(OrderRequest order) {
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        // Orientation 1 is VERTICAL.
        layoutManager.setOrientation(1);
        this.positionList.setLayoutManager(layoutManager);
        this.positionList.setAdapter(this.positionAdapter);
        this.bestSellContainer = (LinearLayout) view.findViewById(R.id.bestSell_price_container);
        this.bestBuyContainer = (LinearLayout) view.findViewById(R.id.bestBuy_price_container);
        this.lastPriceContainer = (LinearLayout) view.findViewById(R.id.last_price_container);
        this.highestPriceContainer = (LinearLayout) view.findViewById(R.id.hightest_price_container);
        this.lowestPriceContainer = (LinearLayout) view.findViewById(R.id.lowest_price_container);
        this.upperLimitContainer = (LinearLayout) view.findViewById(R.id.upper_limit_price_container);
        this.lowerLimitContainer = (LinearLayout) view.findViewById(R.id.lower_limit_price_container);
        this.bestSellContainer.setOnClickListener(this);
        this.bestBuyContainer.setOnClickListener(this);
        this.lastPriceContainer.setOnClickListener(this);
        this.highestPriceContainer.setOnClickListener(this);
        this.lowestPriceContainer.setOnClickListener(this);
        this.upperLimitContainer.setOnClickListener(this);
        this.lowerLimitContainer.setOnClickListener(this);
        this.priceBestSell = (TextView) view.findViewById(R.id.price_bestSell);
        this.volumeBestSell = (TextView) view.findViewById(R.id.volume_bestSell);
        this.priceBestBuy = (TextView) view.findViewById(R.id.price_bestBuy);
        this.volumeBestBuy = (TextView) view.findViewById(R.id.volume_bestBuy);
        this.priceLast = (TextView) view.findViewById(R.id.price_last);
        this.volumeLast = (TextView) view.findViewById(R.id.volume_last);
        this.priceHighest = (TextView) view.findViewById(R.id.price_highest);
        this.volumeHighest = (TextView) view.findViewById(R.id.volume_highest);
        this.priceLowest = (TextView) view.findViewById(R.id.price_lowest);
        this.volumeLowest = (TextView) view.findViewById(R.id.volume_lowest);
        this.priceUpperLimit = (TextView) view.findViewById(R.id.price_upper_limit);
        this.volumeUpperLimit = (TextView) view.findViewById(R.id.volume_upper_limit);
        this.priceLowerLimit = (TextView) view.findViewById(R.id.price_lower_limit);
        this.volumeLowerLimit = (TextView) view.findViewById(R.id.volume_lower_limit);
        // An empty saved code skips the restore. A saved code no longer found in InstrumentCache
        // is reported by switchInstrument and leaves the form without an instrument.
        if (this.tradeManager.getSelectedInstrument().length() > 0) {
            this.instrumentText.setText(this.tradeManager.getSelectedInstrument());
            this.switchInstrument((String) null, this.tradeManager.getSelectedInstrument());
        }

        View globalMarketButton = view.findViewById(R.id.btn_global_market);
        View instrumentMarketButton = view.findViewById(R.id.btn_instrument_market);
        globalMarketButton.setOnClickListener(this);
        instrumentMarketButton.setOnClickListener(this);
        this.settingsButton = (Button) view.findViewById(R.id.btn_setting);
        this.settingsButton.setOnClickListener(this);
        this.capitalButton = (Button) view.findViewById(R.id.btn_capital);
        this.capitalButton.setOnClickListener(this);
        View queryButton = view.findViewById(R.id.btn_query);
        queryButton.setOnClickListener(this);
        View capitalWidget = view.findViewById(R.id.position_list_header);
        capitalWidget.setOnClickListener(this);
    }

    private void placeOrderAtPrice(Double price) {
        // ArrayAdapter item ids equal positions, so id 1 means pricing type 1; the other pricing
        // types ignore quote row taps. Example: tapping the last price row with a last price of
        // 3512 puts 3512, formatted by priceFormat, into the field and both button labels.
        if (this.pricingTypeSpinner.getSelectedItemId() == 1L) {
            this.orderPriceText.setText(TradeTextFormat.colorizeBySignText(price.doubleValue() - this.quote.getCommission(), this.priceFormat.format(price)));
            this.buyButton.setText(this.getResources().getString(R.string.action_buy) + this.priceFormat.format(price));
            this.sellButton.setText(this.getResources().getString(R.string.action_sell) + this.priceFormat.format(price));
            this.priceDirty = false;
        }

    }

    private void resubscribeMarket() {
        // The set is rebuilt from scratch as every instrument with trade records plus the selected
        // one: records for A and B with C selected gives {A, B, C}. The list and capital are
        // refreshed before subscribing. All codes are subscribed in one call, then minute data is
        // requested code by code; the first exception stops the remaining requests and is
        // reported.
        this.subscribedInstruments.clear();
        this.subscribedInstruments.addAll(this.tradeGear.getInstrumentTradeDocMap().keySet());
        if (this.selectedInstrumentCode != null) {
            this.subscribedInstruments.add(this.selectedInstrumentCode);
        }

        this.refreshPositionList(true);
        this.refreshAll();
        SessionManager session = SessionManager.getInstance();

        try {
            if (this.subscribedInstruments.size() != 0) {
                session.subscribeCodes(this.subscribedInstruments, new MarketErrorHandler());
            }

            for (String code : this.subscribedInstruments) {
                session.requestMinuteData(code, 1, null);
            }
        } catch (Exception e) {
            this.tradeManager.showError(this.getResources().getString(R.string.trade_market_subscribing), e);
        }

    }

    private void showInstrumentSearch() {
        // Built once and reused, with each opening refreshing the search results. The 205 by 140
        // size is scaled by tradeManager.getScale().
        if (this.instrumentPopup == null) {
            View view = View.inflate(this.getActivity(), R.layout.popupwindow_instrument_search_trade, (ViewGroup) null);
            this.instrumentPopup = new PopupWindow(view, (int) (205.0F * this.tradeManager.getScale()), (int) (140.0F * this.tradeManager.getScale()), true);
            this.instrumentPopup.setTouchable(true);
            this.instrumentPopup.setAnimationStyle(-1);
            this.instrumentPopup.setBackgroundDrawable(new ColorDrawable(16777215));
            this.instrumentSearch = (InstrumentSearchFragment) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.instrument_fragment_search_trade);
            this.instrumentSearch.setListener(new SearchFragment.SearchListener() {
                @Override
                public void onInstrumentClicked(EditText view, String instrumentCode) {
                    view.setText("");
                    TradeFragment.this.instrumentText.setText(instrumentCode);
                    TradeFragment.this.switchInstrument(TradeFragment.this.selectedInstrumentCode, instrumentCode);
                    TradeFragment.this.instrumentPopup.dismiss();
                }

                @Override
                public void onMarkChanged(String instrumentCode, Instrument instrument, boolean changed, boolean marked) {
                    TradeFragment.this.tradeManager.toggleFavorite(instrumentCode);
                }
            });
        }

        this.instrumentSearch.refreshList();
        this.instrumentPopup.showAsDropDown(this.instrumentText);
    }

    /**
     * The quote rows are tappable only in pricing type 1, where a tap fills the price field.
     */
    private void setPriceContainersEnabled(boolean enabled) {
        this.bestSellContainer.setEnabled(enabled);
        this.bestBuyContainer.setEnabled(enabled);
        this.lastPriceContainer.setEnabled(enabled);
        this.highestPriceContainer.setEnabled(enabled);
        this.lowestPriceContainer.setEnabled(enabled);
        this.upperLimitContainer.setEnabled(enabled);
        this.lowerLimitContainer.setEnabled(enabled);
    }

    private void onPricingTypeSelected(int pricingType) {
        // Sets up the price area for a pricing type, and does nothing before an instrument is
        // chosen. Type 0 disables the price steppers and shows "0". Type 1 enables them with a
        // one-tick step and the last price. Types 2 and 3 step by 1 through a level offset
        // starting at 0, and the buttons show the best prices with the two sides swapped between
        // the types.
        if (this.selectedInstrumentCode != null) {
            switch (pricingType) {
                case 0:
                    this.setPriceContainersEnabled(false);
                    this.updateOrderButtons(false, this.priceFormat.format(this.selectedInstrument.getPriceTick()), "0", "", "");
                    this.priceLevelLabel.setVisibility(View.GONE);
                    break;
                case 1:
                    this.setPriceContainersEnabled(true);
                    this.updateOrderButtons(true, this.priceFormat.format(this.selectedInstrument.getPriceTick()), TradeTextFormat.colorizeBySignText(this.quote.getPrice() - this.quote.getCommission(), this.priceFormat.format(this.quote.getPrice())), this.priceFormat.format(this.quote.getPrice()), this.priceFormat.format(this.quote.getPrice()));
                    // Type 1 returns here so priceDirty stays true and the next quote keeps the
                    // field at the live price; the other types fall through and clear it.
                    this.priceDirty = true;
                    this.priceLevelLabel.setVisibility(View.GONE);
                    return;
                case 2:
                    this.setPriceContainersEnabled(false);
                    this.updateOrderButtons(true, "1", "0", this.priceFormat.format(this.quote.getFirstAmount()), this.priceFormat.format(this.quote.getFirstPrice()));
                    this.priceLevelLabel.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    this.setPriceContainersEnabled(false);
                    this.updateOrderButtons(true, "1", "0", this.priceFormat.format(this.quote.getFirstPrice()), this.priceFormat.format(this.quote.getFirstAmount()));
                    this.priceLevelLabel.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            this.priceDirty = false;
        }

    }

    /**
     * priceTick labels both steppers and level goes into the price field; sellPrice is appended to
     * the buy label and buyPrice to the sell label, in the order the callers pass them.
     */
    private void updateOrderButtons(boolean enable, String priceTick, CharSequence level, String sellPrice, String buyPrice) {
        this.orderPriceText.setText(level);
        this.increasePriceButton.setEnabled(enable);
        this.decreasePriceButton.setEnabled(enable);
        this.increasePriceButton.setText(priceTick);
        this.decreasePriceButton.setText(priceTick);
        this.buyButton.setText(this.getResources().getString(R.string.action_buy) + sellPrice);
        this.sellButton.setText(this.getResources().getString(R.string.action_sell) + buyPrice);
    }

    private void refreshPositionSelectionState() {
        // Deselects the current position and repaints its row by index. For instruments outside
        // the general exchange, parameter set 1, the set submitOrder saves for opening orders, is
        // restored along with its amount.
        if (this.selectedPosition != null) {
            this.selectedPosition.setSelected(false);
            this.positionAdapter.notifyItemChanged(this.selectedPosition.getIndex());
            this.selectedPosition = null;
            if (!InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
                this.applyTradeParams(this.tradeManager.getInstrumentParams(this.selectedInstrument.getProductCode(), 1), true);
            }
        }

    }

    private void clearOrderSelection() {
        // Undoes the locking done by selectOrder. The strategy settings button comes back only if
        // the strategy switch is on, and the price steppers only for pricing types other than 0,
        // matching onPricingTypeSelected.
        if (this.selectedOrder != null) {
            this.selectedOrder.setDone(false);
            this.positionAdapter.notifyItemChanged(this.selectedOrder.getIndex());
            this.selectedOrder = null;
            this.instrumentText.setEnabled(true);
            this.taobaoCheckBox.setEnabled(true);
            this.pricingTypeSpinner.setEnabled(true);
            this.actionTypeSpinner.setEnabled(true);
            this.increaseAmountButton.setEnabled(true);
            this.decreaseAmountButton.setEnabled(true);
            this.orderAmountText.setEnabled(true);
            this.orderPriceText.setEnabled(true);
            this.strategySwitch.setEnabled(true);
            if (this.strategySwitch.isChecked()) {
                this.strategySettingsButton.setEnabled(true);
            }

            if (this.pricingTypeSpinner.getSelectedItemPosition() != 0) {
                this.increasePriceButton.setEnabled(true);
                this.decreasePriceButton.setEnabled(true);
            }
        }

    }

    private void selectOrder(OrderRequest order) {
        // An order's getAccountId() serves as its instrument code here; a different instrument is
        // switched to first, and that switch resets the form.
        if (!order.getAccountId().equals(this.selectedInstrumentCode)) {
            this.switchInstrument(this.selectedInstrumentCode, order.getAccountId());
        }

        if (this.selectedOrder != null) {
            this.selectedOrder.setDone(false);
            this.positionAdapter.notifyItemChanged(this.selectedOrder.getIndex());
        }

        this.instrumentText.setText(order.getAccountId());
        this.buyButton.setVisibility(View.GONE);
        this.sellButton.setVisibility(View.GONE);
        this.reverseButton.setVisibility(View.GONE);
        this.clearButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.cancelAllButton.setVisibility(View.VISIBLE);
        // The position is deselected before selectedOrder is set, so only the order stays
        // highlighted. The form is then locked, leaving cancelling as the only action for the
        // selected order.
        this.refreshPositionSelectionState();
        this.selectedOrder = order;
        this.selectedOrder.setDone(true);
        this.positionAdapter.notifyItemChanged(this.selectedOrder.getIndex());
        this.instrumentText.setEnabled(false);
        this.taobaoCheckBox.setEnabled(false);
        this.pricingTypeSpinner.setEnabled(false);
        this.actionTypeSpinner.setEnabled(false);
        this.increaseAmountButton.setEnabled(false);
        this.decreaseAmountButton.setEnabled(false);
        this.orderAmountText.setEnabled(false);
        this.strategySettingsButton.setEnabled(false);
        this.strategySwitch.setEnabled(false);
        this.increasePriceButton.setEnabled(false);
        this.decreasePriceButton.setEnabled(false);
        this.orderPriceText.setEnabled(false);
    }

    private void selectPosition(TradeOrder position, boolean refreshAmount) {
        // Switches instrument first when the position belongs to another one; switchInstrument
        // resets the form, so the layout below is applied after it.
        if (!position.getAccountId().equals(this.selectedInstrumentCode)) {
            this.instrumentText.setText(position.getAccountId());
            this.switchInstrument(this.selectedInstrumentCode, position.getAccountId());
        }

        if (this.selectedPosition != null) {
            this.selectedPosition.setSelected(false);
            this.positionAdapter.notifyItemChanged(this.selectedPosition.getIndex());
        }

        this.reverseButton.setVisibility(View.VISIBLE);
        this.clearButton.setVisibility(View.VISIBLE);
        this.cancelButton.setVisibility(View.GONE);
        this.cancelAllButton.setVisibility(View.GONE);
        // Clears any selected order, which also re-enables the controls that selectOrder disabled.
        this.clearOrderSelection();
        this.selectedPosition = position;
        this.selectedPosition.setSelected(true);
        this.positionAdapter.notifyItemChanged(this.selectedPosition.getIndex());
        this.reverseButton.setVisibility(View.VISIBLE);
        // A position with direction 1 is closed by selling, so only the sell button shows; any
        // other direction shows only buy. Outside the general exchange the button gets a closing
        // label, and priceDirty is cleared so quotes do not overwrite that label.
        if (position.getDirection() == 1) {
            this.buyButton.setVisibility(View.GONE);
            this.sellButton.setVisibility(View.VISIBLE);
            if (!InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
                this.sellButton.setText(this.getResources().getString(R.string.action_sell_close_position));
                this.priceDirty = false;
            }
        } else {
            this.buyButton.setVisibility(View.VISIBLE);
            this.sellButton.setVisibility(View.GONE);
            if (!InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
                this.buyButton.setText(this.getResources().getString(R.string.action_buy_close_position));
                this.priceDirty = false;
            }
        }

        if (!InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
            this.amountLimitText.setText("" + position.getOpenCount());
            this.amountLimitDirectionText.setText(this.getResources().getString(R.string.close_available));
        }

        // refreshAmount fills the amount with the full open count. Otherwise the typed amount is
        // only clamped: 7 with 5 open becomes 5, 3 stays 3, and unparsable text counts as 0 and is
        // left as typed.
        if (refreshAmount) {
            this.orderAmountText.setText(String.valueOf(position.getOpenCount()));
        } else {
            int targetAmount = 0;

            try {
                targetAmount = Integer.parseInt(this.orderAmountText.getText().toString());
            } catch (NumberFormatException e) {
            }

            if (targetAmount > position.getOpenCount()) {
                this.orderAmountText.setText(String.valueOf(position.getOpenCount()));
            }
        }

        // Parameter set 2 is applied without touching the amount, and only when such a set was
        // saved.
        if (!InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
            VarietyTradeParams varietyTradeParams = this.tradeManager.getInstrumentParams(this.selectedInstrument.getProductCode(), 2);
            if (varietyTradeParams != null) {
                this.applyTradeParams(varietyTradeParams, false);
            }
        }

    }

    private void adjustAmount(int direction) {
        // Unparsable text counts as 0. Increments always apply, but a decrement is dropped when it
        // would go below zero, so 0 minus 1 leaves the field unchanged while an empty field plus 1
        // gives 1.
        int amount = 0;

        try {
            amount = Integer.parseInt(this.orderAmountText.getText().toString());
        } catch (NumberFormatException e) {
        }

        int result = amount + direction;
        if (direction >= 0 || result >= 0) {
            this.orderAmountText.setText(String.valueOf(result));
        }

    }

    private void adjustPrice(double direction) {
        // No effect without an instrument or in pricing type 0, whose steppers are disabled
        // anyway.
        if (this.selectedInstrument != null && this.pricingTypeSpinner.getSelectedItemPosition() != 0) {
            double priceValue = 0.0D;

            try {
                priceValue = Double.parseDouble(this.orderPriceText.getText().toString());
            } catch (NumberFormatException e) {
            }

            if (this.pricingTypeSpinner.getSelectedItemPosition() == 1) {
                // Type 1 moves the price by one tick per step: tick 0.2 on 10.0 gives 10.2. A
                // decrement that would go below zero is dropped; otherwise the buttons show the
                // new price and priceDirty is cleared.
                priceValue += this.selectedInstrument.getPriceTick() * direction;
                if (direction < 0.0D && priceValue < 0.0D) {
                    return;
                }

                this.orderPriceText.setText(TradeTextFormat.colorizeBySignText(priceValue - this.quote.getCommission(), this.priceFormat.format(priceValue)));
                this.buyButton.setText(this.getResources().getString(R.string.action_buy) + this.priceFormat.format(priceValue));
                this.sellButton.setText(this.getResources().getString(R.string.action_sell) + this.priceFormat.format(priceValue));
                this.priceDirty = false;
            } else {
                // Price level offsets are kept within -10..10
                priceValue += direction;
                if (direction > 0.0D) {
                    if (priceValue > 10.0D) {
                        return;
                    }
                } else if (priceValue < -10.0D) {
                    return;
                }

                // The level is shown as an integer and the button labels are recomputed from
                // market depth; for example level 2 plus 1 shows 3.
                this.orderPriceText.setText(String.valueOf((int) priceValue));
                this.updateStrategyPriceLabels((int) priceValue);
            }
        }

    }

    private void submitOrder(int direction) {
        // Builds an OrderRequest from the form and passes it to confirmOrder. A zero amount shows
        // a message and a non-numeric one shows an error, and nothing is sent in either case.
        int amount;
        try {
            amount = Integer.parseInt(this.orderAmountText.getText().toString());
            if (amount == 0) {
                this.tradeManager.showMessage(this.getResources().getString(R.string.trade_amount_zero));
                return;
            }
        } catch (NumberFormatException e) {
            this.tradeManager.showError(this.getResources().getString(R.string.trade_amount_zero_or_null), e);
            return;
        }

        double price = 0.0D;
        switch (this.pricingTypeSpinner.getSelectedItemPosition()) {
            // Type 0 needs no typed price. On the general exchange it crosses the book by ten
            // ticks: with tick 0.5 a buy against best sell 100 is priced 105, and a sell against
            // best buy 100 is priced 95. Elsewhere a buy uses getMargin and a sell getFee, the
            // values shown in the upper and lower limit rows.
            case 0:
                if (InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
                    if (direction == 1) {
                        price = 10.0D * this.selectedInstrument.getPriceTick() + this.quote.getFirstAmount();
                    } else {
                        price = this.quote.getFirstPrice() - 10.0D * this.selectedInstrument.getPriceTick();
                    }
                } else if (direction == 1) {
                    price = this.quote.getMargin();
                } else {
                    price = this.quote.getFee();
                }
                break;
            case 1:
                price = Double.parseDouble(this.orderPriceText.getText().toString());
                break;
            case 2:
                // Types 2 and 3 read the field as a level offset and turn it into a price from
                // market depth.
                price = this.calculateStrategyPrice((int) Double.parseDouble(this.orderPriceText.getText().toString()), 2, direction);
                break;
            case 3:
                price = this.calculateStrategyPrice((int) Double.parseDouble(this.orderPriceText.getText().toString()), 3, direction);
                break;
            default:
                break;
        }

        int priceLevel = 0;
        // The level is kept only for types 2 and 3, so it can be saved with the trade parameters.
        if (this.pricingTypeSpinner.getSelectedItemPosition() == 2 || this.pricingTypeSpinner.getSelectedItemPosition() == 3) {
            try {
                priceLevel = Integer.parseInt(this.orderPriceText.getText().toString());
            } catch (NumberFormatException e) {
            }
        }

        int type;
        // taobaoCheckBox sets the type passed to OrderRequest: 3 when checked, 1 otherwise;
        // findPosition uses the same values.
        if (this.taobaoCheckBox.isChecked()) {
            type = 3;
        } else {
            type = 1;
        }

        OrderRequest order;
        switch (this.actionTypeSpinner.getSelectedItemPosition()) {
            // Opening order. On the general exchange the offset flag is set to 1; with no position
            // selected the form settings are saved as parameter set 1, otherwise the amount is
            // restored from that set and the position code is recorded through setStatusText.
            // Elsewhere set 1 is always saved, with 0 rather than 1 as the last argument.
            case 0:
                order = new OrderRequest((short) 1, this.selectedInstrumentCode, direction, price, amount, 0, type, UuidUtils.randomId(), 2);
                if (InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
                    order.setOffsetFlag(1);
                    if (this.selectedPosition == null) {
                        this.tradeManager.saveInstrumentParams(this.selectedInstrument.getProductCode(), 1, new VarietyTradeParams(this.pricingTypeSpinner.getSelectedItemPosition(), amount, priceLevel), 1);
                    } else {
                        this.orderAmountText.setText(String.valueOf(this.tradeManager.getInstrumentParams(this.selectedInstrument.getProductCode(), 1).getVolume()));
                        order.setStatusText(this.selectedPosition.getCode());
                    }
                } else {
                    this.tradeManager.saveInstrumentParams(this.selectedInstrument.getProductCode(), 1, new VarietyTradeParams(this.pricingTypeSpinner.getSelectedItemPosition(), amount, priceLevel), 0);
                }
                break;
            // Actions 1 and 2 rely on selectedPosition; the action spinner stays on 1 or 2 only
            // after a matching position was selected. direction ^ 1 flips the side, 1 to 0 and 0
            // to 1. The two cases differ only in passing 2 or 1 before the position's exchange and
            // code.
            case 1:
                order = new OrderRequest((short) 2, this.selectedInstrumentCode, direction ^ 1, price, amount, 0, type, UuidUtils.randomId(), 2, this.selectedPosition.getExchange(), this.selectedPosition.getCode());
                break;
            case 2:
                order = new OrderRequest((short) 2, this.selectedInstrumentCode, direction ^ 1, price, amount, 0, type, UuidUtils.randomId(), 1, this.selectedPosition.getExchange(), this.selectedPosition.getCode());
                break;
            default:
                order = null;
                break;
        }

        // The order's quantity is set to price times the instrument's divide rate, and
        // evaluateStrategy divides it back out to recover the price: rate 10 and price 3.5 store
        // 35.
        order.setQuantity(InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate() * price);
        this.confirmOrder(order, price);
        // Moves the instrument to the front of the recent code list: [A, B, C] with C traded
        // becomes [C, A, B].
        List<String> codes = this.tradeManager.getInstrumentCodeList();
        codes.remove(this.selectedInstrumentCode);
        codes.add(0, this.selectedInstrumentCode);
        this.tradeManager.setInstrumentCodeList(codes);
    }

    private void confirmOrder(final OrderRequest order, double price) {
        // With confirmation on, the order is placed only from the dialog's confirm button, and
        // cancel just closes the dialog. With confirmation off it is placed at once.
        if (this.tradeManager.getOrderConfirm()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            View view = ((LayoutInflater) this.getActivity().getSystemService("layout_inflater")).inflate(R.layout.dialog_order_confirm, (ViewGroup) null);
            final AlertDialog dialog = builder.setView(view).show();
            TextView priceText = (TextView) view.findViewById(R.id.order_confirm_price);
            TextView directionText = (TextView) view.findViewById(R.id.order_confirm_direction);
            TextView volumeText = (TextView) view.findViewById(R.id.order_confirm_volume);
            TextView codeText = (TextView) view.findViewById(R.id.order_confirm_instrument);
            TextView actionText = (TextView) view.findViewById(R.id.order_confirm_action);
            TextView typeText = (TextView) view.findViewById(R.id.order_confirm_type);
            final CheckBox confirmSwitch = (CheckBox) view.findViewById(R.id.order_confirm_switch);
            Button cancelButton = (Button) view.findViewById(R.id.order_cancel);
            Button confirmButton = (Button) view.findViewById(R.id.order_confirm);
            // The price text is the order price, while the value passed to colorizeBySignText is
            // the last price minus the reference, not the order price.
            priceText.setText(TradeTextFormat.colorizeBySignText(this.quote.getPrice() - this.quote.getCommission(), this.priceFormat.format(price)));
            directionText.setText(TradeTextFormat.colorizeBuyOrSell(order.getDirection(), ""));
            // getTimeInForce is what this class reads as the order volume; commitOrder and
            // placeOrder use it the same way.
            volumeText.setText(String.valueOf(order.getTimeInForce()));
            codeText.setText(order.getAccountId().toUpperCase(Locale.US));
            // The action and type labels come from the spinner and checkbox state at this moment,
            // not from the order object.
            actionText.setText(TradeTextFormat.positionLabel(this.actionTypeSpinner.getSelectedItemPosition()));
            typeText.setText(TradeTextFormat.hedgeOrSpeculate(this.taobaoCheckBox.isChecked()));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    TradeFragment.this.placeOrder(order);
                    // Ticking the dialog's checkbox turns confirmation off through the settings
                    // switch, whose listener saves the setting. Before the settings popup has been
                    // opened that switch does not exist, and the tick has no effect.
                    if (confirmSwitch.isChecked() && TradeFragment.this.orderConfirmSwitch != null) {
                        TradeFragment.this.orderConfirmSwitch.setChecked(false);
                    }

                }
            });
        } else {
            this.placeOrder(order);
        }

    }

    private void showErrorMessage(String errorMessage) {
        // Used by placeOrder when a strategy check rejects an order: shows the message with a
        // fixed suffix in a plain alert, and placeOrder then returns without sending.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage("" + errorMessage
                + ",\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01bd\ufffd\ufffd, \ufffd\ufffd\ufffd\u0235\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b5\ufffd\ufffd");
        builder.create().show();
    }

    private String evaluateStrategy(TradeStrategy strategy, OrderRequest newOrder) {
        // Returns a non-null message when the strategy's limits conflict with the order and null
        // when the order may go ahead; placeOrder treats any non-null result, even an empty one,
        // as a conflict. The order price is recovered as quantity divided by the divide rate.
        double orderPrice = newOrder.getQuantity() / InstrumentCache.getInstrumentByCode(newOrder.getAccountId()).getDivideRate();
        // For a buy (direction 1) the reference is the lower of best sell and order price: a
        // non-zero profit limit at or below it, or a loss limit at or above it, conflicts.
        // Example: order 100 and best sell 101 give min 100, and a profit limit of 99 is at or
        // below 100, so it conflicts.
        if (newOrder.getDirection() == 1) {
            if (strategy.getProfitLimit() <= Math.min(this.quote.getFirstAmount(), orderPrice) && strategy.getProfitLimit() != 0.0F) {
                return this.quote.getFirstAmount() <= orderPrice ? ""
                        : "";
            }
            if (strategy.getLossLimit() >= Math.min(this.quote.getFirstAmount(), orderPrice)) {
                return this.quote.getFirstAmount() >= orderPrice ? ""
                        : "";
            }
        } else {
            // A sell mirrors this with the higher of best buy and order price: a profit limit at
            // or above it, or a non-zero loss limit at or below it, conflicts.
            if (strategy.getProfitLimit() >= Math.max(this.quote.getFirstPrice(), orderPrice)) {
                return this.quote.getFirstPrice() >= orderPrice ? ""
                        : "";
            }
            if (strategy.getLossLimit() <= Math.max(this.quote.getFirstPrice(), orderPrice) && strategy.getLossLimit() != 0.0F) {
                return this.quote.getFirstPrice() <= orderPrice ? ""
                        : "";
            }
        }
        return null;
    }

    private void placeOrder(final OrderRequest order) {
        // Strategy checks apply only when the strategy switch is on for the selected instrument
        // and order.getSide() is 1; every other order goes straight to commitOrder.
        if (this.tradeManager.getStrategySwitch(this.selectedInstrumentCode) && order.getSide() == 1) {
            // The unsaved strategy from the settings dialog wins when it belongs to the order's
            // instrument; otherwise the stored strategy for that instrument is used.
            TradeStrategy strategy = this.tradeStrategy != null && order.getAccountId().equals(this.tradeStrategy.getInstrument()) ? this.tradeStrategy : this.tradeManager.getTradeStrategy(order.getAccountId());
            if (strategy != null) {
                if (strategy.getStrategyType() == 0) {
                    String errorMessage = this.evaluateStrategy(strategy, order);
                    if (errorMessage != null) {
                        // A conflicting order is blocked, except for general exchange codes that
                        // have an opposite position holding at least the order volume. The
                        // opposite key flips direction with ^ 1 and keeps the offset and hedge
                        // flags.
                        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
                            this.showErrorMessage(errorMessage);
                            return;
                        }

                        TradeOrder oppositePosition = this.positionMap.get(order.getAccountId() + (order.getDirection() ^ 1) + order.getOffsetFlag() + order.getHedgeFlag());
                        if (oppositePosition == null || oppositePosition.getQuantity() < order.getTimeInForce()) {
                            this.showErrorMessage(errorMessage);
                            return;
                        }
                    }
                } else if (strategy.getStrategyType() == 1) {
                }

                // The strategy is registered for the order before the order is committed.
                TradeServiceHolder.getInstance().addStrategyAction(order, strategy);

                // If a position in the same direction already carries a buy or sell strategy, the
                // user is asked. Both answers commit the order, but only the positive one also
                // applies the once rule and switches to display mode 1; without such a position
                // both are applied directly.
                TradeOrder samePosition = this.positionMap.get(order.getAccountId() + order.getDirection() + order.getOffsetFlag() + order.getHedgeFlag());
                if (samePosition != null && (samePosition.getBuyStrategy() != null || samePosition.getSellStrategy() != null)) {
                    DialogHelper.showConfirmDialog(this.getActivity(), "", this.selectedInstrumentCode + TradeTextFormat.colorizeBuyOrSell(samePosition.getDirection(), "") + "", "\ufffd\ufffd", "\ufffd\ufffd", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (TradeFragment.this.tradeManager.getStrategyLifeType() == 0) {
                                TradeFragment.this.strategySwitch.setChecked(false);
                            }

                            TradeFragment.this.setDisplayMode(1);
                            TradeFragment.this.commitOrder(order);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TradeFragment.this.commitOrder(order);
                        }
                    });
                } else {
                    // Life type 0 means the strategy is used once, so the switch turns off after
                    // this order.
                    if (this.tradeManager.getStrategyLifeType() == 0) {
                        this.strategySwitch.setChecked(false);
                    }

                    this.setDisplayMode(1);
                    this.commitOrder(order);
                }
            } else {
                // The switch is on but no strategy exists, so it is turned off and the order is
                // committed unchanged.
                this.strategySwitch.setChecked(false);
                this.commitOrder(order);
            }
        } else {
            this.commitOrder(order);
        }

    }

    /**
     * Turns a level offset into a price from the quote's depth list (getFills). Pricing type 2
     * takes the buy price from getAmount and the sell price from getPrice, and type 3 swaps them.
     * An empty depth list returns 0.0.
     */
    private double calculateStrategyPrice(int offset, int labelType, int direction) {
        double strategyPrice = 0.0D;
        List<DepthLevel> depthLevels = this.quote.getFills();
        if (depthLevels.size() != 0) {
            switch (labelType) {
                case 2:
                    // A positive offset inside the list takes that level; past the end it extends
                    // the last level by one tick per extra step. Example: 5 levels, offset 7, a
                    // buy, last amount 100 and tick 0.5 give 100 + (7 - 5 + 1) * 0.5 = 101.5, and
                    // a sell subtracts instead. A zero or negative offset shifts the best price by
                    // offset ticks: a buy at offset -2 from 100 gives 99.
                    if (offset > 0) {
                        if (offset >= depthLevels.size()) {
                            if (direction == 1) {
                                strategyPrice = depthLevels.get(depthLevels.size() - 1).getAmount() + (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick();
                            } else {
                                strategyPrice = depthLevels.get(depthLevels.size() - 1).getPrice() - (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick();
                            }
                        } else if (direction == 1) {
                            strategyPrice = depthLevels.get(offset).getAmount();
                        } else {
                            strategyPrice = depthLevels.get(offset).getPrice();
                        }
                    } else if (direction == 1) {
                        strategyPrice = this.quote.getFirstAmount() + offset * this.selectedInstrument.getPriceTick();
                    } else {
                        strategyPrice = this.quote.getFirstPrice() - offset * this.selectedInstrument.getPriceTick();
                    }
                    break;
                case 3:
                    if (offset > 0) {
                        if (offset >= depthLevels.size()) {
                            if (direction == 1) {
                                strategyPrice = depthLevels.get(depthLevels.size() - 1).getPrice() + (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick();
                            } else {
                                strategyPrice = depthLevels.get(depthLevels.size() - 1).getAmount() - (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick();
                            }
                        } else if (direction == 1) {
                            strategyPrice = depthLevels.get(offset).getPrice();
                        } else {
                            strategyPrice = depthLevels.get(offset).getAmount();
                        }
                    } else if (direction == 1) {
                        strategyPrice = this.quote.getFirstPrice() + offset * this.selectedInstrument.getPriceTick();
                    } else {
                        strategyPrice = this.quote.getFirstAmount() + offset * this.selectedInstrument.getPriceTick();
                    }
                    break;
                default:
                    break;
            }
        }

        return strategyPrice;
    }

    /**
     * Shows on the buy and sell buttons the prices calculateStrategyPrice gives for this level, by
     * the same depth rules; with empty depth the labels are left unchanged.
     */
    private void updateStrategyPriceLabels(int offset) {
        String sellLabel = "";
        String buyLabel = "";
        List<DepthLevel> depthLevels = this.quote.getFills();
        switch (this.pricingTypeSpinner.getSelectedItemPosition()) {
            case 2:
                if (depthLevels.size() == 0) {
                    return;
                }

                if (offset > 0) {
                    if (offset >= depthLevels.size()) {
                        sellLabel = this.priceFormat.format(depthLevels.get(depthLevels.size() - 1).getAmount() + (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick());
                        buyLabel = this.priceFormat.format(depthLevels.get(depthLevels.size() - 1).getPrice() - (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick());
                    } else {
                        sellLabel = this.priceFormat.format(depthLevels.get(offset).getAmount());
                        buyLabel = this.priceFormat.format(depthLevels.get(offset).getPrice());
                    }
                } else {
                    sellLabel = this.priceFormat.format(this.quote.getFirstAmount() + offset * this.selectedInstrument.getPriceTick());
                    buyLabel = this.priceFormat.format(this.quote.getFirstPrice() - offset * this.selectedInstrument.getPriceTick());
                }
                break;
            case 3:
                if (depthLevels.size() == 0) {
                    return;
                }

                if (offset > 0) {
                    if (offset >= depthLevels.size()) {
                        sellLabel = this.priceFormat.format(depthLevels.get(depthLevels.size() - 1).getPrice() + (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick());
                        buyLabel = this.priceFormat.format(depthLevels.get(depthLevels.size() - 1).getAmount() - (offset - depthLevels.size() + 1) * this.selectedInstrument.getPriceTick());
                    } else {
                        sellLabel = this.priceFormat.format(depthLevels.get(offset).getPrice());
                        buyLabel = this.priceFormat.format(depthLevels.get(offset).getAmount());
                    }
                } else {
                    sellLabel = this.priceFormat.format(this.quote.getFirstPrice() + offset * this.selectedInstrument.getPriceTick());
                    buyLabel = this.priceFormat.format(this.quote.getFirstAmount() + offset * this.selectedInstrument.getPriceTick());
                }
                break;
            default:
                break;
        }

        this.buyButton.setText(this.getResources().getString(R.string.action_buy) + sellLabel);
        this.sellButton.setText(this.getResources().getString(R.string.action_sell) + buyLabel);
    }

    private void switchInstrument(String previousCode, String instrumentCode) {
        // Looks the code up in InstrumentCache; an unknown code shows a message and changes
        // nothing. Otherwise the selected code, instrument, price format and a fresh quote are set
        // together before the form is reset and parameter set 1 is loaded, because those steps
        // read them.
        Instrument instrument = InstrumentCache.getInstrumentByCode(instrumentCode);
        if (instrument == null) {
            this.tradeManager.showMessage(this.getResources().getString(R.string.trade_instrument_not_exist));
        } else {
            this.selectedInstrumentCode = instrumentCode;
            // selectedInstrumentCode is assigned first, so when this setChecked fires the switch
            // listener, that listener writes the saved state back under the new code.
            this.strategySwitch.setChecked(this.tradeManager.getStrategySwitch(this.selectedInstrumentCode));
            this.tradeManager.setSelectedInstrument(instrumentCode);
            this.selectedInstrument = InstrumentCache.getInstrumentByCode(instrumentCode);
            this.priceFormat = TradeTextFormat.getPrecisionFormat(instrumentCode);
            this.quote = new Order(instrumentCode);
            this.resetOrderForm();
            if (this.pricingTypeSpinner.getSelectedItemPosition() == 1) {
                this.priceDirty = true;
            }

            this.applyTradeParams(this.tradeManager.getInstrumentParams(this.selectedInstrument.getProductCode(), 1), true);
            // For general exchange instruments the action type spinner, taobaoContainer and its
            // border are hidden; other instruments show them again.
            if (InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
                this.actionTypeSpinner.setVisibility(View.GONE);
                this.taobaoContainer.setVisibility(View.GONE);
                this.taobaoBorderLeft.setVisibility(View.GONE);
            } else {
                this.actionTypeSpinner.setVisibility(View.VISIBLE);
                this.taobaoContainer.setVisibility(View.VISIBLE);
                this.taobaoBorderLeft.setVisibility(View.VISIBLE);
            }

            SessionManager session = SessionManager.getInstance();

            try {
                // The previous code is unsubscribed only when no trade records depend on it, and
                // the new code is subscribed only when it is not a record key, since record keys
                // are already in the subscription set. Example: switching from A, which has no
                // records, to B, which has records, unsubscribes A and subscribes nothing new.
                // Minute data is requested either way.
                if (previousCode != null && !this.tradeDocMap.containsKey(previousCode)) {
                    this.subscribedInstruments.remove(previousCode);
                    session.unsubscribeCode(previousCode, new MarketErrorHandler());
                }

                session.requestMinuteData(instrumentCode, 1, null);
                if (!this.tradeDocMap.containsKey(instrumentCode)) {
                    this.subscribedInstruments.add(instrumentCode);
                    session.subscribeCode(instrumentCode, new MarketErrorHandler());
                }
            } catch (Exception e) {
                this.tradeManager.showError(this.getResources().getString(R.string.trade_instrument_switch), e);
            }

        }
    }

    private void applyTradeParams(final VarietyTradeParams varietyTradeParams, final boolean refreshAmount) {
        // Selecting the saved pricing type runs onPricingTypeSelected, which writes its own
        // default into the price field. The delayed task then writes the saved value: "0" for type
        // 0, the best buy for type 1 and the saved level for types 2 and 3. The amount is restored
        // only when refreshAmount is true.
        this.pricingTypeSpinner.setSelection(varietyTradeParams.getPriceType());
        // Applied after the spinner selection has been processed
        this.pricingTypeSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (TradeFragment.this.pricingTypeSpinner.getSelectedItemPosition()) {
                    case 0:
                        TradeFragment.this.orderPriceText.setText("0");
                        TradeFragment.this.increasePriceButton.setText(TradeFragment.this.priceFormat.format(TradeFragment.this.selectedInstrument.getPriceTick()));
                        TradeFragment.this.decreasePriceButton.setText(TradeFragment.this.priceFormat.format(TradeFragment.this.selectedInstrument.getPriceTick()));
                        break;
                    case 1:
                        TradeFragment.this.orderPriceText.setText(TradeTextFormat.colorizeBySignText(TradeFragment.this.quote.getPrice() - TradeFragment.this.quote.getCommission(), TradeFragment.this.priceFormat.format(TradeFragment.this.quote.getFirstPrice())));
                        TradeFragment.this.increasePriceButton.setText(TradeFragment.this.priceFormat.format(TradeFragment.this.selectedInstrument.getPriceTick()));
                        TradeFragment.this.decreasePriceButton.setText(TradeFragment.this.priceFormat.format(TradeFragment.this.selectedInstrument.getPriceTick()));
                        break;
                    case 2:
                    case 3:
                        TradeFragment.this.orderPriceText.setText(String.valueOf(varietyTradeParams.getPriceLevel()));
                        TradeFragment.this.increasePriceButton.setText("1");
                        TradeFragment.this.decreasePriceButton.setText("1");
                        break;
                    default:
                        break;
                }

            }
        }, 100L);
        if (refreshAmount) {
            this.orderAmountText.setText(String.valueOf(varietyTradeParams.getVolume()));
        }

    }

    private void refreshAll() {
        // Refreshes the capital widget, and the capital dialog too when it is showing.
        this.updateCapitalDisplay();
        if (this.capitalDialog != null && this.capitalDialog.isVisible()) {
            this.capitalDialog.updateBaseCapital();
        }

    }

    private void updateCapitalDisplay() {
        // Reads the "BASE" portfolio; without it the widget keeps its old text. Equity shows
        // getTotalAmount, available shows getCloseProfit plus getMargin, and the third figure is
        // margin plus deposit minus commission, e.g. 500 + 100 - 20 = 580, passed with its text to
        // colorizeBySignText.
        Portfolio portfolio = this.capitalMap.get("BASE");
        NumberFormat format = TradeTextFormat.getPriceFormat();
        if (portfolio != null) {
            this.equityText.setText(format.format(portfolio.getTotalAmount()));
            this.availableText.setText(format.format(portfolio.getCloseProfit() + portfolio.getMargin()));
            double balance = portfolio.getMargin() + portfolio.getDeposit() - portfolio.getCommission();
            this.profitLossText.setText(TradeTextFormat.colorizeBySignText(balance, format.format(balance)));
        }

    }

    private void onCapitalChanged(String currencyName) {
        // Called per currency after a profit change. Only "BASE" updates the widget and the
        // open-available volume, and the volume only in open mode or on the general exchange; an
        // open capital dialog is updated for every currency.
        if (currencyName.equals("BASE")) {
            this.updateCapitalDisplay();
        }

        if (this.capitalDialog != null && this.capitalDialog.isVisible()) {
            this.capitalDialog.updateCurrency(currencyName);
        }

        if ((InstrumentCache.isGeneralExchange(this.selectedInstrument) || this.actionTypeSpinner.getSelectedItemPosition() == 0) && currencyName.equals("BASE")) {
            this.amountLimitText.setText("" + this.computeMaxVolume(this.quote));
            this.amountLimitDirectionText.setText(this.getResources().getString(R.string.open_available));
        }

    }

    private void refreshPositionList(boolean refresh) {
        // refresh false only rebinds the existing rows; true rebuilds the list and restores the
        // selection.
        if (!refresh) {
            this.positionAdapter.notifyDataSetChanged();
        } else {
            // The selected position is looked up again with the key the current display mode's map
            // uses, so the selection points at the instance now held in that map; working orders
            // are appended after the positions.
            TradeOrder selected = null;
            List<TradeRecord2> records = new ArrayList<>();
            switch (this.displayMode) {
                case 0:
                    records.addAll(this.positionMap.values());
                    if (this.selectedPosition != null) {
                        selected = this.positionMap.get(this.selectedPosition.getAccountId() + this.selectedPosition.getDirection() + this.selectedPosition.getOffsetFlag() + this.selectedPosition.getHedgeFlag());
                    }
                    break;
                case 1:
                    records.addAll(this.positionByOrderMap.values());
                    if (this.selectedPosition != null) {
                        selected = this.positionByOrderMap.get(this.selectedPosition.getCode());
                    }
                    break;
                case 2:
                    records.addAll(this.positionByContractMap.values());
                    if (this.selectedPosition != null) {
                        selected = this.positionByContractMap.get(this.selectedPosition.getExchange());
                    }
                    break;
                default:
                    break;
            }

            records.addAll(this.orderMap.values());
            this.updatePositionList(records);
            // A position found again is reselected without resetting the amount. Otherwise a
            // selected order is reselected through getAccount, and when it has left orderMap, or
            // nothing was selected, the form resets.
            if (selected != null) {
                this.selectPosition(selected, false);
            } else if (this.selectedOrder != null) {
                OrderRequest order = this.orderMap.get(this.selectedOrder.getAccount());
                if (order != null) {
                    this.selectOrder(order);
                } else {
                    this.resetOrderForm();
                }
            } else {
                this.resetOrderForm();
            }

        }
    }

    private void updatePositionList(Collection<TradeRecord2> records) {
        // An empty collection hides the list. Records are sorted with RecordComparator on a new
        // list, so the caller's collection keeps its order.
        this.positionAdapter.clearItems();
        if (records.size() == 0) {
            this.positionList.setVisibility(View.GONE);
        } else {
            this.positionList.setVisibility(View.VISIBLE);
            List sortedRecords = new ArrayList<>();
            sortedRecords.addAll(records);
            Collections.sort(sortedRecords, new RecordComparator());
            this.positionAdapter.addItems(sortedRecords);
        }

        this.positionAdapter.notifyDataSetChanged();
    }

    private void updateQuoteDisplay(Order quote) {
        // Every row passes its value minus getCommission to colorizeBySignText, and its volume
        // cell passes the same value; only the best sell and best buy rows show a real volume, the
        // others show "0".
        double commission = quote.getCommission();
        this.priceBestSell.setText(TradeTextFormat.colorizeBySignText(quote.getFirstAmount() - commission, this.priceFormat.format(quote.getFirstAmount())));
        this.volumeBestSell.setText(TradeTextFormat.colorizeBySignText(quote.getFirstAmount() - quote.getCommission(), String.valueOf(quote.getFirstOrders())));
        this.priceBestBuy.setText(TradeTextFormat.colorizeBySignText(quote.getFirstPrice() - commission, this.priceFormat.format(quote.getFirstPrice())));
        this.volumeBestBuy.setText(TradeTextFormat.colorizeBySignText(quote.getFirstPrice() - quote.getCommission(), String.valueOf(quote.getFirstVolume())));
        this.priceLast.setText(TradeTextFormat.colorizeBySignText(quote.getPrice() - commission, this.priceFormat.format(quote.getPrice())));
        this.volumeLast.setText(TradeTextFormat.colorizeBySignText(quote.getPrice() - commission, "0"));
        this.priceHighest.setText(TradeTextFormat.colorizeBySignText(quote.getStopPrice() - commission, this.priceFormat.format(quote.getStopPrice())));
        this.volumeHighest.setText(TradeTextFormat.colorizeBySignText(quote.getStopPrice() - commission, "0"));
        this.priceLowest.setText(TradeTextFormat.colorizeBySignText(quote.getFilledPrice() - commission, this.priceFormat.format(quote.getFilledPrice())));
        this.volumeLowest.setText(TradeTextFormat.colorizeBySignText(quote.getFilledPrice() - commission, "0"));
        this.priceUpperLimit.setText(TradeTextFormat.colorizeBySignText(quote.getMargin() - commission, this.priceFormat.format(quote.getMargin())));
        this.volumeUpperLimit.setText(TradeTextFormat.colorizeBySignText(quote.getMargin() - commission, "0"));
        this.priceLowerLimit.setText(TradeTextFormat.colorizeBySignText(quote.getFee() - commission, this.priceFormat.format(quote.getFee())));
        this.volumeLowerLimit.setText(TradeTextFormat.colorizeBySignText(quote.getFee() - commission, "0"));
    }

    private void resetOrderForm() {
        // In open mode, or on the general exchange, the buttons return to buy and sell. The
        // spinner then goes back to 0 and both selections are cleared, the position first.
        if (this.actionTypeSpinner.getSelectedItemPosition() == 0 || InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
            this.buyButton.setVisibility(View.VISIBLE);
            this.sellButton.setVisibility(View.VISIBLE);
            this.reverseButton.setVisibility(View.GONE);
            this.clearButton.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.GONE);
            this.cancelAllButton.setVisibility(View.GONE);
        }

        this.actionTypeSpinner.setSelection(0);
        this.refreshPositionSelectionState();
        this.clearOrderSelection();
    }

    private void onQuoteUpdated(Order quote) {
        // Runs after the selected instrument's quote changes. An open price keypad gets the new
        // data. In pricing type 1 the field follows the last price only while priceDirty is set;
        // type 0 shows "0" with plain labels; types 2 and 3 relabel the buttons from the current
        // level, using 0 when the field is not a number.
        if (this.numberInputDialog.isAdded()) {
            this.numberInputDialog.setPriceData(quote);
            this.numberInputDialog.refreshPrices();
        }

        if (this.pricingTypeSpinner.getSelectedItemPosition() == 1) {
            if (this.priceDirty) {
                this.orderPriceText.setText(TradeTextFormat.colorizeBySignText(this.quote.getPrice() - this.quote.getCommission(), this.priceFormat.format(this.quote.getPrice())));
                this.sellButton.setText(this.getResources().getString(R.string.action_sell) + this.priceFormat.format(this.quote.getPrice()));
                this.buyButton.setText(this.getResources().getString(R.string.action_buy) + this.priceFormat.format(this.quote.getPrice()));
            }
        } else if (this.pricingTypeSpinner.getSelectedItemPosition() == 0) {
            this.orderPriceText.setText("0");
            this.sellButton.setText(this.getResources().getString(R.string.action_sell));
            this.buyButton.setText(this.getResources().getString(R.string.action_buy));
        } else {
            int level = 0;

            try {
                level = Integer.parseInt(this.orderPriceText.getText().toString());
            } catch (NumberFormatException e) {
            }

            this.updateStrategyPriceLabels(level);
        }

        // The open-available volume is recomputed on every quote because computeMaxVolume depends
        // on the last price.
        if (InstrumentCache.isGeneralExchange(this.selectedInstrument) || this.actionTypeSpinner.getSelectedItemPosition() == 0) {
            this.amountLimitText.setText("" + this.computeMaxVolume(this.quote));
            this.amountLimitDirectionText.setText(this.getResources().getString(R.string.open_available));
        }

        this.updateQuoteDisplay(quote);
    }

    private void cancelOrder(final OrderRequest order) {
        // Runs through tradeManager.execute and passes the order to SessionManager.placeOrder with
        // an OrderErrorHandler; an exception is reported with the cancel-order message.
        this.tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().placeOrder(order, new OrderErrorHandler(null));
                } catch (Exception e) {
                    TradeFragment.this.tradeManager.showError(TradeFragment.this.getResources().getString(R.string.trade_cancel_order), e);
                }
            }
        });
    }

    private void cancelAllOrders() {
        // Runs through tradeManager.execute and calls SessionManager.requestDeals; an exception is
        // reported with the cancel-all message.
        this.tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().requestDeals(null);
                } catch (Exception e) {
                    TradeFragment.this.tradeManager.showError(TradeFragment.this.getResources().getString(R.string.trade_cancel_order_all), e);
                }
            }
        });
    }

    private void reverseSelectedPosition(final TradeOrder position) {
        // Runs through tradeManager.execute and passes the position to queryOrdersByCriteria. An
        // unsuccessful response shows its message after a fixed prefix, and an exception thrown by
        // the call is reported separately.
        this.tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().queryOrdersByCriteria(position, new BaseResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (!response.isSuccess()) {
                                TradeFragment.this.tradeManager.showMessage(TradeFragment.this.getResources().getString(R.string.trade_reserve_open) + response.getMessage());
                            }

                        }
                    });
                } catch (Exception e) {
                    TradeFragment.this.tradeManager.showError(TradeFragment.this.getResources().getString(R.string.trade_reserve_open_fail), e);
                }
            }
        });
    }

    private void confirmClearAll() {
        // Nothing is sent until the user confirms; confirming calls SessionManager.requestOrders
        // through tradeManager.execute, and the cancel button has no listener.
        DialogHelper.showConfirmDialog(this.getActivity(), "", this.getResources().getString(R.string.dialog_clearance_message), this.getResources().getString(R.string.action_confirm), this.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TradeFragment.this.tradeManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SessionManager.getInstance().requestOrders(null);
                        } catch (Exception e) {
                            TradeFragment.this.tradeManager.showError(TradeFragment.this.getResources().getString(R.string.trade_clearance), e);
                        }
                    }
                });
            }
        }, (DialogInterface.OnClickListener) null);
    }

    private int computeMaxVolume(Order quote) {
        // Estimates how many lots the "BASE" available funds cover at the last price: available /
        // (initial margin * rate * volume multiple * price). Example: 100000 available, rate 1,
        // multiple 10, price 4000 and initial margin 0.1 give 100000 / 4000 = 25. An unknown
        // instrument, a missing "BASE" portfolio, a zero price or an exception inside the try
        // gives 0.
        Instrument instrument = InstrumentCache.getInstrumentByCode(this.selectedInstrumentCode);
        if (instrument == null) {
            return 0;
        }
        Portfolio portfolio = this.capitalMap.get("BASE");
        double currencyRate = (Double) this.tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(instrument.getCurrency());
        if (portfolio != null) {
            int amount = 0;

            try {
                if (quote.getPrice() != 0.0D) {
                    double available = portfolio.getAvailable();
                    double fare = currencyRate * instrument.getVolumeMultiple() * quote.getPrice();
                    return (int) (available / (InstrumentCache.getInitialMargin(this.selectedInstrumentCode, 1) * fare));
                }
            } catch (Exception e) {
                return amount;
            }
        }
        return 0;
    }

    private TradeOrder findPosition(String instrumentCode, int direction, int type) {
        // Tries four keys in order and returns the first hit: the given type with "1" and then "0"
        // after the code, then the same two with type "3". For code X, direction 2 and type 1 that
        // is X121, X021, X123, X023. Returns null when all four miss.
        TradeOrder position = this.positionMap.get(instrumentCode + "1" + direction + type);
        if (position == null) {
            position = this.positionMap.get(instrumentCode + "0" + direction + type);
            if (position == null) {
                position = this.positionMap.get(instrumentCode + "1" + direction + "3");
                if (position == null) {
                    position = this.positionMap.get(instrumentCode + "0" + direction + "3");
                }
            }
        }

        return position;
    }

    private void commitOrder(OrderRequest order) {
        // Hands the order to TradeServiceHolder, then records it locally: status 0, stored in the
        // order map under getAccount, a creation time in Unix seconds, remaining quantity equal to
        // the volume, and a rebuilt list. If placeOrderAction throws, nothing is recorded and an
        // error is shown.
        try {
            TradeServiceHolder.getInstance().placeOrderAction(order);
            order.setOrderStatus((short) 0);
            this.tradeGear.getOrderMap().put(order.getAccount(), order);
            order.setCreateTime(TimeUtils.toUnixSeconds(new Date()));
            order.setRemainQty(order.getTimeInForce());
            this.refreshPositionList(true);
        } catch (Exception e) {
            this.tradeManager.showError(this.getResources().getString(R.string.trade_order), e);
        }
    }

    private void placeOrderFromPosition(TradeOrder position) {
        // Loads a tapped position into the form. Outside the general exchange the action spinner
        // moves to close mode: 1 when the offset flag is 2, otherwise 2. skipPositionSelect is set
        // first so the spinner listener does not search again and replace the position just
        // selected.
        if (InstrumentCache.getInstrumentByCode(position.getAccountId()) == null) {
            this.tradeManager.showMessage(this.getResources().getString(R.string.trade_instrument_not_exist));
        } else {
            this.selectPosition(position, true);
            if (!InstrumentCache.isGeneralExchange(this.selectedInstrument)) {
                this.skipPositionSelect = true;
                if (this.selectedPosition.getOffsetFlag() == 2) {
                    this.actionTypeSpinner.setSelection(1);
                } else {
                    this.actionTypeSpinner.setSelection(2);
                }
            }

        }
    }

    private void showStrategyMenu() {
        // Without a selected position only a message is shown. The popup is built once at 80 by
        // 114, scaled, and its four entries route back through onClick.
        if (this.selectedPosition == null) {
            this.tradeManager.showMessage(this.getResources().getString(R.string.trade_select_position));
        } else if (this.strategyPopup == null) {
            View view = ((LayoutInflater) this.getActivity().getSystemService("layout_inflater")).inflate(R.layout.dialog_strategy_management, (ViewGroup) null);
            this.strategyPopup = new PopupWindow(view, (int) (80.0F * this.tradeManager.getScale()), (int) (114.0F * this.tradeManager.getScale()), true);
            this.strategyPopup.setTouchable(true);
            this.strategyPopup.setAnimationStyle(android.R.style.Animation_Toast);
            this.strategyPopup.setBackgroundDrawable(new ColorDrawable(0));
            TextView deleteText = (TextView) view.findViewById(R.id.strategy_delete);
            TextView profitDeleteText = (TextView) view.findViewById(R.id.profit_strategy_delete);
            TextView lossDeleteText = (TextView) view.findViewById(R.id.loss_strategy_delete);
            TextView editText = (TextView) view.findViewById(R.id.strategy_edit);
            deleteText.setOnClickListener(this);
            profitDeleteText.setOnClickListener(this);
            lossDeleteText.setOnClickListener(this);
            editText.setOnClickListener(this);
        }
    }

    private void putStrategyArguments(boolean edit) {
        // Fills the shared dialog's Bundle, so strategyDialog must already exist with arguments
        // set. Edit mode passes the selected position's profit and loss strategies; new mode
        // passes null for both.
        Bundle args = this.strategyDialog.getArguments();
        args.putDouble("com.hc.hctrader.strategy_dialog_price_tick", this.selectedInstrument.getPriceTick());
        args.putSerializable("com.hc.hctrader.strategy_dialog_number_format", this.priceFormat);
        args.putSerializable("com.hc.hctrader.strategy_dialog_last_market", this.quote);
        args.putBoolean("com.hc.hctrader_strategy_edit", edit);
        args.putSerializable("com.hc.hctrader.strategy_profit_limit", edit ? StrategyHelper.buildProfitStrategy(this.selectedPosition) : null);
        args.putSerializable("com.hc.hctrader.strategy_loss_limit", edit ? StrategyHelper.buildLossStrategy(this.selectedPosition) : null);
    }

    private void setDisplayMode(int mode) {
        // Does nothing when the mode is unchanged. Otherwise it saves the mode, rebuilds the list,
        // checks the matching radio if the settings popup has been built, and resets the form,
        // dropping any selection.
        if (mode != this.displayMode) {
            if (this.displayModeRadios != null) {
                this.displayModeRadios.get(mode).setChecked(true);
            }

            this.tradeManager.setPositionDisplayMode(mode);
            this.displayMode = mode;
            this.refreshPositionList(true);
            switch (mode) {
                case 0:
                    if (this.defaultRadio != null) {
                        this.defaultRadio.setChecked(true);
                    }
                    break;
                case 1:
                    if (this.orderRadio != null) {
                        this.orderRadio.setChecked(true);
                    }
                    break;
                default:
                    break;
            }

            this.resetOrderForm();
        }

    }

    /**
     * The four getters fill InstrumentInfo with fixed values; getCount2 returns a string resource
     * id and getIndex a drawable resource id.
     */
    @Override
    public String getLabel() {
        return "TYPE_TRADE";
    }

    @Override
    public int getCount2() {
        return R.string.navigation_drawer_trade;
    }

    @Override
    public int getIndex() {
        return R.drawable.selector_navigation_drawer_trade;
    }

    @Override
    public short getKind() {
        return 90;
    }

    /**
     * Navigation supplied by the host activity; onAttach rejects any host without it.
     */
    public interface TradeCallback {
        void openInstrument(String instrumentCode);

        void openGlobalMarket();

        void openQuery();
    }

    private interface OnPriceLevelSelectedListener {
        void onIndexSelected(int index);
    }

    /**
     * Adapter for the order feedback dropdown. The first row gets the up selector, the last row
     * the down selector and the rest the mid one; with a single item only the first-row rule
     * applies.
     */
    private class FeedbackAdapter extends ArrayAdapter<String> {
        private String[] items;

        public FeedbackAdapter(Context context, int layoutResourceId, String[] data) {
            super(context, layoutResourceId, data);
            this.items = data;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TradeFragment.FeedbackAdapter.ViewHolder holder;
            if (view == null) {
                // A newly inflated row keeps its holder as a tag, so recycled rows skip
                // findViewById.
                holder = new TradeFragment.FeedbackAdapter.ViewHolder();
                view = LayoutInflater.from(this.getContext()).inflate(R.layout.item_list, (ViewGroup) null);
                holder.text = (TextView) view.findViewById(R.id.adapter_text);
                holder.container = (LinearLayout) view.findViewById(R.id.adapter_view_group);
                // Gravity 17 is CENTER.
                holder.text.setGravity(17);
                view.setTag(holder);
            } else {
                holder = (TradeFragment.FeedbackAdapter.ViewHolder) view.getTag();
            }

            if (position == 0) {
                holder.container.setBackgroundDrawable(TradeFragment.this.getResources().getDrawable(R.drawable.selector_pricing_up));
            } else if (position == this.items.length - 1) {
                holder.container.setBackgroundDrawable(TradeFragment.this.getResources().getDrawable(R.drawable.selector_pricing_down));
            } else {
                holder.container.setBackgroundDrawable(TradeFragment.this.getResources().getDrawable(R.drawable.selector_pricing_mid));
            }

            holder.text.setText(this.items[position]);
            return view;
        }

        class ViewHolder {
            private TextView text;
            private LinearLayout container;
        }
    }

    /**
     * A PopupWindow around a ListView: choosing a row writes its text into targetText, reports the
     * index to the listener and closes the popup. The view passed in must be a ListView.
     */
    private class PriceLevelPopup extends PopupWindow {
        public PriceLevelPopup(View view, int width, int height, boolean focusable, final TextView targetText, final String[] itemData, final TradeFragment.OnPriceLevelSelectedListener listener) {
            super(view, width, height, focusable);
            ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    targetText.setText(itemData[position]);
                    listener.onIndexSelected(position);
                    TradeFragment.PriceLevelPopup.this.dismiss();
                }
            });
        }
    }

    /**
     * Handles streamed binary quotes for every subscribed code. A payload that fails to parse
     * shows a message and is dropped.
     */
    private class RealtimeMarketListener implements ResponseCallback {
        @Override
        public void onResponse(Response response) {
            Order quote;

            try {
                quote = ResponseParser.parseBinaryTrade(response.getPayload());
            } catch (RuntimeException e) {
                TradeFragment.this.tradeManager.showMessage(TradeFragment.this.getResources().getString(R.string.trade_realtime_market_response));
                return;
            }

            // 513 marks a full quote; other messages carry depth updates only
            if (quote.getCloseCount() == 513) {
                // Codes missing from InstrumentCache are ignored. Each trade record of the symbol
                // adds its profit change for this quote and repaints its row.
                Instrument instrument = InstrumentCache.getInstrumentByCode(quote.getSymbol());
                if (instrument != null) {
                    Portfolio currencyCapital = TradeFragment.this.capitalMap.get(instrument.getCurrency());
                    Portfolio baseCapital = TradeFragment.this.capitalMap.get("BASE");
                    List<TradeRecord2> records = TradeFragment.this.tradeDocMap.get(quote.getSymbol());
                    if (records != null) {
                        double profitChange = 0.0D;

                        for (TradeRecord2 record : records) {
                            profitChange += record.calculateProfit(quote);
                            TradeFragment.this.positionAdapter.notifyItemChanged(record.getIndex());
                        }

                        // A non-zero change is split: half is added to the currency's margin, and
                        // half, converted by that currency's exchange rate, to the "BASE" margin.
                        // Example: a change of 40 at rate 7 adds 20 and 140. Both capitals are
                        // then refreshed.
                        if (profitChange != 0.0D) {
                            currencyCapital.setMargin(currencyCapital.getMargin() + profitChange / 2.0D);
                            baseCapital.setMargin(profitChange * ((Double) TradeFragment.this.tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(instrument.getCurrency())).doubleValue() / 2.0D + baseCapital.getMargin());
                            TradeFragment.this.onCapitalChanged(instrument.getCurrency());
                            TradeFragment.this.onCapitalChanged("BASE");
                        }
                    }

                    // Only the selected instrument updates the form; the data is copied into the
                    // shared quote object rather than replacing it.
                    if (quote.getSymbol().equals(TradeFragment.this.selectedInstrumentCode)) {
                        TradeFragment.this.quote.copyFrom(quote);
                        TradeFragment.this.onQuoteUpdated(TradeFragment.this.quote);
                    }
                }
            } else if (quote.getSymbol().equals(TradeFragment.this.selectedInstrumentCode)) {
                // Depth update for the selected instrument. An empty depth list first gets one
                // level. Executions with a sequence of at most 0 update the level at that index:
                // fillQty 1 writes price and volume, anything else writes amount and orders. Only
                // the best sell and best buy rows and an open keypad are refreshed.
                List<Order.Execution> executions = quote.getExecutions();
                if (TradeFragment.this.quote.getFills().size() == 0) {
                    TradeFragment.this.quote.getFills().add(new DepthLevel());
                }

                List<DepthLevel> depthLevels = TradeFragment.this.quote.getFills();
                for (Order.Execution execution : executions) {
                    if (execution.getSequence() <= 0) {
                        DepthLevel depthLevel = depthLevels.get(execution.getSequence());
                        if (execution.getFillQty() == 1) {
                            depthLevel.setPrice(execution.getFillPrice());
                            depthLevel.setVolume(execution.getFillType());
                            continue;
                        }
                        depthLevel.setAmount(execution.getFillPrice());
                        depthLevel.setOrders(execution.getFillType());
                    }
                }

                double commission = TradeFragment.this.quote.getCommission();
                TradeFragment.this.priceBestSell.setText(TradeTextFormat.colorizeBySignText(TradeFragment.this.quote.getFirstAmount() - commission, TradeFragment.this.priceFormat.format(TradeFragment.this.quote.getFirstAmount())));
                TradeFragment.this.volumeBestSell.setText(TradeTextFormat.colorizeBySignText(TradeFragment.this.quote.getFirstAmount() - quote.getCommission(), String.valueOf(TradeFragment.this.quote.getFirstOrders())));
                TradeFragment.this.priceBestBuy.setText(TradeTextFormat.colorizeBySignText(TradeFragment.this.quote.getFirstPrice() - commission, TradeFragment.this.priceFormat.format(TradeFragment.this.quote.getFirstPrice())));
                TradeFragment.this.volumeBestBuy.setText(TradeTextFormat.colorizeBySignText(TradeFragment.this.quote.getFirstPrice() - quote.getCommission(), String.valueOf(TradeFragment.this.quote.getFirstVolume())));
                if (TradeFragment.this.numberInputDialog.isAdded()) {
                    TradeFragment.this.numberInputDialog.setPriceData(TradeFragment.this.quote);
                    TradeFragment.this.numberInputDialog.refreshPrices();
                }
            }

        }

        @Override
        public boolean parseStatus(Response response) {
            return false;
        }
    }

    /**
     * Handles recent-market replies parsed from text content, ignoring a null parse result; its
     * name string is passed to the base class.
     */
    private class RecentMarketListener extends AbstractNamedCallback {
        public RecentMarketListener() {
            super(TradeFragment.this.getResources().getString(R.string.trade_recent_market_response));
        }

        @Override
        public void processBody(Response response) throws Exception {
            Order quote = ResponseParser.parseTrade(response.getContent());
            if (quote != null) {
                // For the selected instrument the data is copied into quote first, so
                // onQuoteUpdated and the labels it writes see the new values.
                if (quote.getSymbol().equals(TradeFragment.this.selectedInstrumentCode)) {
                    TradeFragment.this.quote.copyFrom(quote);
                    TradeFragment.this.onQuoteUpdated(quote);
                }

                // Profit is applied as in RealtimeMarketListener, but even when the change is
                // zero, and "BASE" is refreshed before the instrument's currency.
                double profitChange = 0.0D;
                Instrument instrument = InstrumentCache.getInstrumentByCode(quote.getSymbol());
                if (instrument != null) {
                    Portfolio currencyCapital = TradeFragment.this.capitalMap.get(instrument.getCurrency());
                    Portfolio baseCapital = TradeFragment.this.capitalMap.get("BASE");
                    List<TradeRecord2> records = TradeFragment.this.tradeDocMap.get(quote.getSymbol());
                    if (records != null) {
                        for (TradeRecord2 record : records) {
                            profitChange += record.calculateProfit(quote);
                            TradeFragment.this.positionAdapter.notifyItemChanged(record.getIndex());
                        }

                        currencyCapital.setMargin(currencyCapital.getMargin() + profitChange / 2.0D);
                        baseCapital.setMargin(profitChange * ((Double) TradeFragment.this.tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(instrument.getCurrency())).doubleValue() / 2.0D + baseCapital.getMargin());
                        TradeFragment.this.onCapitalChanged("BASE");
                        TradeFragment.this.onCapitalChanged(instrument.getCurrency());
                    }
                }

            }
        }

        @Override
        public void onError(String reason, Exception cause) {
            // Errors raised while processing a reply are shown through tradeManager.
            TradeFragment.this.tradeManager.showError(reason, cause);
        }
    }
}
