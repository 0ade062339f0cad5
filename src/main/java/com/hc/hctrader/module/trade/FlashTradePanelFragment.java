/*
 * Drives a one-tap trading panel: a capital summary, a two-page pager with a combined
 * position/working-order list and a trade-record list, and buttons that open, close or cancel
 * orders for the current instrument. Quotes arrive through the MarketListener callbacks and are
 * cached per symbol in quoteMap; submitOrder reads that cache to price an order, builds an
 * OrderRequest and either shows a confirm dialog or hands it straight to TradeServiceHolder.
 * Position, order and capital events come from a TradeGear callback that is registered in onResume
 * and removed in onPause, and each list event rebuilds the list from tradeGear's maps. A single
 * selected position or order, flagged on the record itself, decides which buttons are visible. A
 * 30-second repeating task stops the market feed when the network is down while the market is
 * active.
 */
package com.hc.hctrader.module.trade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.handler.OrderErrorHandler;
import com.hc.hctrader.handler.OrderReturnHandler;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.custom.LeftSwipeRecyclerView;
import com.hc.hctrader.module.custom.StrategyMenu;
import com.hc.hctrader.module.general.BaseTradePanel;
import com.hc.hctrader.module.general.PositionOrderAdapter;
import com.hc.hctrader.module.market.FlashTradeParameterDialogFragment;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeRecord2;
import com.lk.a.a.market.TradeOrder;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.OrderComparator;
import com.lk.base.quote.util.RecordComparator;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.base.quote.util.UuidUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;

//inflate 时传入 null 根布局，这里做一个抑制
@SuppressLint("InflateParams")
public class FlashTradePanelFragment extends BaseTradePanel implements
        View.OnClickListener, MarketListener {

    /**
     * Built in onCreate, registered with tradeGear only between onResume and onPause; its handlers
     * turn capital, profit, position and order events into panel refreshes.
     */
    private BaseTradeGear.BaseTradeGearCallback tradeGearCallback;

    /**
     * Set in onAttach; told about instrument changes from row clicks and about tradeGear readiness
     * after a mode change or reload.
     */
    private TradePanelHost host;//宿主Activity回调
    /**
     * AppSettings singleton used for stored preferences, user messages, background execution
     * through execute() and the repeating timer.
     */
    private AppSettings tradeManager;
    /**
     * Read from the session attribute in onCreate; it supplies the position, order and capital
     * maps that every refresh reads.
     */
    private TradeGear tradeGear;
    private NumberFormat priceFormat;
    private ViewPager pager;
    private List<View> pageViews;
    private TextView tradeRecordNull;// 历史成交为空提示信息
    private ListView queryList;
    private TradeRecordAdapter tradeRecordAdapter;
    private List<MarketQuote> trades;
    private LeftSwipeRecyclerView positionList;// 正在办理列表视图
    private PositionOrderAdapter positionAdapter;// 正在办理列表视图适配器
    private BaseCapitalDialogFragment capitalDialog;// 资金情况对话框
    private TextView positionNull;// 正在办理为空提示
    private TextView equityText;// 权益
    private TextView availableText;// 可用资金
    private TextView profitLossText;// 持仓盈亏

    /**
     * 1 builds the list from positionMapByOrder and finds the selection by label; any other value
     * uses positionMap; 0 also makes onPositionStopClick do nothing.
     */
    private int positionMode;// 头寸显示方式
    /**
     * Filled by updateOrder only while marketActive is true; submitOrder refuses to build an order
     * for a code that has no entry here.
     */
    private Map<String, Order> quoteMap;// 行情映射表

    private Map<String, TradeOrder> positionMap;// 头寸表，key=代码+方向+投保标志+开平标志，由外部数据管理
    private Map<String, TradeOrder> positionMapByOrder;// 头寸表，由外部数据管理
    private Map<String, OrderRequest> orderMap;// 委托表，由外部数据管理

    /**
     * Selection is marked on the record with setEnabled(true) and unmarked with setEnabled(false);
     * at most one position is kept here, and selecting one clears selectedOrder.
     */
    private TradeOrder selectedPosition;// 被选中的头寸
    /**
     * Marked on the record with setDone(true); selectOrder clears any selected position, so
     * position and order selection exclude each other.
     */
    private OrderRequest selectedOrder;// 选中的委托
    /**
     * Rebuilt on every long press and handed to the parameter dialog as its arguments.
     */
    private Bundle parameterArgs;

    /**
     * Set only by showMessage, which updateQuote calls when a quote for a different symbol
     * arrives; selectPosition and selectOrder call equals on it, so a quote must have arrived
     * before rows are clicked.
     */
    private String instrumentCode;// 当前选中合约的代码
    private Instrument instrument;// 当前选中合约的合约对象
    /**
     * A fresh Order per instrument switch; updateOrder copies incoming quotes for the current code
     * into this same object.
     */
    private Order quote;// 当前选中合约的最新报价

    private Button buyOpenButton;// 多开按钮
    private Button sellOpenButton;// 空开按钮
    private Button buyCloseButton;// 空平按钮
    private Button sellCloseButton;// 多平按钮
    private Button cancelButton;// 撤消按钮
    private Button cancelAllButton;// 全撤按钮

    private OrderReturnHandler orderReplyListener;// 交易委托解析器
    /**
     * A new timer is scheduled in every onResume and cancelled in onPause, so only one runs while
     * the fragment is resumed.
     */
    private ScheduledFuture<?> marketTimer;// 检查行情连接状态计时器
    private Runnable marketTask;// 行情任务调度器
    /**
     * True from the first updateQuote until reset(); it gates updateOrder, the network check and
     * the market restart in reloadTradeGear.
     */
    private boolean marketActive;

    //当activity接受Fragment必须实现该接口以达到数据同步的目的
    public interface TradePanelHost {
        void onTradeGearReady(TradeGear tradeGear);//TradeGear初始化方法
        /**
         * Called with the code of a clicked row when it differs from instrumentCode; this path
         * does not change instrumentCode itself.
         */
        void onInstrumentChanged(String instrumentCode);//合约改变方法
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach time so every later host call can rely on the activity type; a
        // non-implementing activity fails here with a localized ClassCastException message.
        if (!(activity instanceof TradePanelHost)) {
            throw new ClassCastException(getResources().getString(R.string.trade_flash_trade_panel_class_cast));
        }
        host = (TradePanelHost) activity;
    }

    //数据初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tradeManager = AppSettings.getInstance();
        // The session attribute must hold a TradeGear; the cast fails on any other type, and the
        // maps below are read from it once here.
        tradeGear = (TradeGear) tradeManager
                .checkSession(getContext())
                .getAttribute("com.lk.lktrader.trade_gear");//根据名字获取服务
        positionMap = tradeGear.getPositionMap();
        positionMapByOrder = tradeGear.getPositionMapByOrder();
        // Starts empty for each fragment instance, so after recreation no order can be placed
        // until quotes arrive again.
        quoteMap = new HashMap<>();
        orderMap = tradeGear.getOrderMap();//获取订单对象map
        orderReplyListener = (OrderReturnHandler) ConnectionManager//获得交易委托解析器
                .getInstance().getHandler("com.lk.cheetah.connector.order_reply");
        // Taken from stored settings, so the list layout chosen through changePositionMode
        // persists across instances.
        positionMode = tradeManager.getPositionDisplayMode();//获取显示模式
        tradeGear.initTradeStrategy();//初始化交易策略配置

        LoadListener listener = new LoadListener() {

            @Override
            public void onSuccess(Object data) {
                reloadTradeGear();
            }

            @Override
            public void onError(String message, Exception error) {
                tradeManager.showError(message, error);
                //显示错误信息
            }
        };

        // Handler() binds to the looper of the thread running onCreate, so the check posted below
        // runs on the UI thread even if the scheduler runs marketTask elsewhere.
        final Handler handler = new Handler();

        // Scheduled in onResume with a 30-second delay and period; it only posts the real check to
        // the handler.
        marketTask = new Runnable() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // 网络未就绪且行情已激活时停止行情
                        if (!tradeManager.isNetworkReady() && marketActive) {
                            tradeGear.shutDownMarket();
                        }
                    }
                });
            }
        };//监听网络状况并据此关闭市场

        // Each list-changing event rebuilds the whole list with refreshPositionList(true), which
        // also reselects whatever was selected before.
        tradeGearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {

            @Override
            public void updateCapital() {
                // Only the "BASE" capital updates the panel text; the capital dialog, when
                // visible, gets the same code through onCapitalChanged.
                onCapitalChanged("BASE");
                //资产变化
            }

            @Override
            public void onPositionProfitChanged(TradeRecord2 record) {
                // Redraws a single row, which relies on the record's index matching its adapter
                // position from the last rebuild.
                positionAdapter.notifyItemChanged(record.getIndex());
                //持仓利润变化
            }

            @Override
            public void updatePosition(boolean traded) {
                // The traded flag is ignored; every position update rebuilds the list.
                refreshPositionList(true);
            }

            @Override
            public void onOrderEntry(OrderRequest order) {
                refreshPositionList(true);
            }

            @Override
            public void onOrderExit(OrderRequest order) {
                refreshPositionList(true);
            }
        };//资产、持仓利润、成交后的头寸与委托的变化
    }

    //界面显示
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle args) {
        super.onCreateView(inflater, container, args);
        View view = inflater.inflate(R.layout.fragment_flashtrade_panel,container, false);
        // This fills pageViews, which PagePagerAdapter reads for its count and pages, so it has to
        // run before the adapter is set on the pager.
        initCapitalViews(view);//初始化资金栏与分页
        pager = (ViewPager) view.findViewById(R.id.flash_trade_pager);//初始化viewPager
        pager.setAdapter(new PagePagerAdapter());//设置viewPager的适配器(数据以及方法)
        // buttons
        buyOpenButton = (Button) view.findViewById(R.id.btn_flash_buy_open);
        sellOpenButton = (Button) view.findViewById(R.id.btn_flash_sell_open);
        buyCloseButton = (Button) view.findViewById(R.id.btn_flash_buy_close);
        sellCloseButton = (Button) view.findViewById(R.id.btn_flash_sell_close);
        cancelButton = (Button) view.findViewById(R.id.action_cancel);
        cancelAllButton = (Button) view.findViewById(R.id.action_cancel_all);
        buyOpenButton.setOnClickListener(this);
        sellOpenButton.setOnClickListener(this);
        buyCloseButton.setOnClickListener(this);
        sellCloseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        cancelAllButton.setOnClickListener(this);
        // One instance serves all four buttons and tells them apart by view id.
        ParameterLongClickListener listener = new ParameterLongClickListener();//创建监听器
        buyOpenButton.setOnLongClickListener(listener);//设置监听器对应的按钮
        sellOpenButton.setOnLongClickListener(listener);
        buyCloseButton.setOnLongClickListener(listener);
        sellCloseButton.setOnLongClickListener(listener);
        return view;
    }

    //启动定时器
    @Override
    public void onResume() {
        super.onResume();
        // 30000 ms delay and period: the first network check happens 30 seconds after resuming,
        // then every 30 seconds.
        marketTimer = tradeManager.scheduleRepeating(marketTask, 30000L, 30000L);
        // Events raised while the fragment is paused are not delivered; the list is brought up to
        // date on the next event that arrives after resuming.
        tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The callback is removed before the timer is cancelled; cancel(true) may interrupt a
        // running check.
        tradeGear.removeBaseTradeGearCallBack(tradeGearCallback);
        marketTimer.cancel(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The selection flags live on records taken from tradeGear's maps, which outlive this
        // view, so they are cleared here rather than left set for a later view.
        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
        }
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
        }
    }


    /**
     * 资金浮窗及交易按钮点击
     */
    @Override
    public void onClick(View v) {
        // Trading buttons pass (direction, offset): buy-open (1,1), sell-open (0,1), buy-close
        // (1,2), sell-close (0,2). For sell-close, submitOrder flips direction 0 to 1, looks up
        // the position keyed code + "1" + "21" and builds the close order with direction 1.
        switch (v.getId()) {
            case R.id.position_list_header:
                // The header uses isRepeatedTap while the trading buttons use isDoubleTap as their
                // throttle.
                if (!ClickThrottle.isRepeatedTap()) {
                    // Created lazily once and reused for every later tap.
                    if (capitalDialog == null) {
                        capitalDialog = new BaseCapitalDialogFragment();
                    }
                    capitalDialog.show(getFragmentManager(), null);
                }
                break;
            case R.id.btn_flash_buy_open:
                if (!ClickThrottle.isDoubleTap()) {
                    orderWithConfirm(1, 1, null);
                }
                break;
            case R.id.btn_flash_sell_close:
                if (!ClickThrottle.isDoubleTap()) {
                    orderWithConfirm(0, 2, null);
                }
                break;
            case R.id.btn_flash_sell_open:
                if (!ClickThrottle.isDoubleTap()) {
                    orderWithConfirm(0, 1, null);
                }
                break;
            case R.id.btn_flash_buy_close:
                if (!ClickThrottle.isDoubleTap()) {
                    orderWithConfirm(1, 2, null);
                }
                break;
            case R.id.action_cancel:
                if (!ClickThrottle.isDoubleTap()) {
                    // The cancel request runs in the background; the buttons and selection are
                    // reset right away, before any reply.
                    cancelOrder(selectedOrder);
                    refreshButtons(instrumentCode);
                    refresh();
                }
                break;
            case R.id.action_cancel_all:
                if (!ClickThrottle.isDoubleTap()) {
                    cancelAllOrders();
                    refreshButtons(instrumentCode);
                    refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 闪电下单提示>调用下单方法
     */
    private void orderWithConfirm(final int direction, final int offset,
                                  final TradeOrder position) {
        // While flash trading is disabled, each tap first asks for consent; accepting stores the
        // setting as enabled and submits the order, declining (null listener) only closes the
        // dialog.
        if (!tradeManager.getFlashTradeEnabled()) {
            DialogHelper.showConfirmDialog(getActivity(), "",//显示提示信息
                    getResources().getString(R.string.dialog_flash_message),
                    getResources().getString(R.string.dialog_flash_positive),
                    getResources().getString(R.string.dialog_flash_negative),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tradeManager.setFlashTradeEnabled(true);
                            submitOrder(direction, offset, position);
                        }
                    }, null);
        } else {
            submitOrder(direction, offset, position);
        }
    }

    /**
     * 下单 初始化参数
     */
    private void submitOrder(int direction, int offset, TradeOrder position) {
        // A position row supplies its getAccountId() as the instrument code, as other row handlers
        // in this class do; otherwise the current instrument is used.
        String code;//合约代码
        if (position == null) {
            code = instrumentCode;
        } else {
            code = position.getAccountId();
        }
        Instrument instrument = InstrumentCache.getInstrumentByCode(code);
        int priceType;//价格类型
        int priceLevel = 0;//买卖价档位
        int volume;//下单数量
        double placePrice;//委托下单根据不同的报价类型及买卖方向报单价格
        // From a position row the price type is forced to 0, which the switch below turns into
        // price 0 with order price type 6, and the volume is the position's open count.
        if (position != null) {//从持仓列表下单则取持仓列表对应的值
            priceType = 0;
            volume = position.getOpenCount();
        } else {
            // Shifts the stored type: 0 stays 0, 1 becomes 2, 2 becomes 3. Buttons label with the
            // unshifted value through directionSuffix, and the save calls below shift it back
            // before storing.
            priceType = getPriceType(instrument, offset) == 0 ? getPriceType(instrument, offset) : getPriceType(instrument, offset) + 1;
            priceLevel = getPriceLevel(instrument, offset);
            volume = getVolume(instrument, offset);
        }
        placePrice = 0;
        OrderRequest order = null;
        Order quote = quoteMap.get(code);//从行情地图获取当前合约的行情
        // Without a cached quote for the code, nothing is built, saved or reordered; only the
        // message in the else branch appears.
        if (quote != null) {//没有当前合约的实时行情则报错
            int orderPriceType;//报单价格类型
            // Case 0 sends price 0 with type 6; case 1 uses the last price; cases 2 and 3 add tick
            // offsets through calcPriceByTick; any other value keeps price 0 with type 0.
            switch (priceType) {
                case 0://市价
                    placePrice = 0;
                    orderPriceType = 6;
                    break;
                case 1:
                    placePrice = quote.getPrice();
                    orderPriceType = 0;
                    break;
                case 2://对价加减档位
                    placePrice = calcPriceByTick(priceLevel, 2, direction, instrument, quote);
                    orderPriceType = 0;
                    break;
                case 3://同价加减档位
                    placePrice = calcPriceByTick(priceLevel, 3, direction, instrument, quote);
                    orderPriceType = 0;
                    break;
                default:
                    orderPriceType = 0;
                    break;
            }
            // Only offsets 1 and 2 build an order; every caller in this class passes one of those
            // two.
            switch (offset) {
                case 1:
                    // Opening order built with the caller's direction, computed price and volume
                    // and a random id; the other constructor arguments are fixed values.
                    order = new OrderRequest((short) 1,
                            code, direction, placePrice, volume, 0,
                            1,
                            UuidUtils.randomId(),
                            2);
                    // For a general-exchange code, an open against the opposite direction of the
                    // selected position carries that position's size and label. Example: a
                    // selected direction-1 position holding 3, then sell-open (direction 0) sets
                    // remain quantity 3 and the position's label as client reference.
                    if (InstrumentCache.isGeneralExchangeCode(code)) {
                        if (selectedPosition != null) {
                            // 方向不同则是逆向开仓
                            if (direction != selectedPosition.getDirection()) {
                                // 从头寸列表开仓则为普通开仓无需平仓
                                if (position == null) {
                                    order.setRemainQty(selectedPosition.getOpenCount());
                                    order.setClientOrderRef(selectedPosition.getLabel());
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    // Key for the position on the other side: direction 0 looks up code + "1" +
                    // "21", direction 1 looks up code + "0" + "21".
                    TradeOrder counterPosition = positionMap.get(code
                            + (direction ^ 1) + "21");
                    // With no matching position the method shows a message and returns before
                    // confirm, parameter saving or instrument reordering.
                    if (counterPosition == null) {
                        tradeManager.showMessage(getResources().getString(R.string.trade_no_corresponding_position));
                        return;
                    }
                    // From the quote buttons the volume is the selected position's size if one is
                    // selected, else the configured volume capped at the held size: configured 5
                    // with 2 held gives 2.
                    if (position == null) {
                        // 从行情列表平仓则平当前设定的手数
                        if (selectedPosition != null) {
                            volume = selectedPosition.getOpenCount();
                        } else {
                            volume = Math.min(volume, counterPosition.getOpenCount());
                        }
                    }
                    // The closing order uses the flipped direction plus the exchange and label of
                    // the position being closed.
                    order = new OrderRequest((short) 2, code, direction ^ 1,
                            placePrice, volume, 0, 1,
                            UuidUtils.randomId(),
                            2, counterPosition.getExchange(),
                            counterPosition.getLabel());
                    break;
            }
            // The price type chosen in the first switch is written into the order through
            // setSeqNo.
            order.setSeqNo(orderPriceType);
            // Divide rate times price: rate 10 at price 3500 gives 35000; a market order with
            // price 0 gives 0. The lookup uses the order's code, which is the code chosen above.
            order.setQuantity(InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate() * placePrice);
            // The dialog does not block, so the parameter save and list reordering below run
            // whether or not the user later confirms.
            showOrderConfirm(order, placePrice, offset, quote);
            // The last flag records whether the instrument is on a general exchange. The price
            // type saved here is the stored value, before the shift used by the switch above.
            if (InstrumentCache.isGeneralExchange(instrument)) {
                // The volume saved is order.getTimeInForce(), the same value the confirm dialog
                // shows as the volume.
                tradeManager.saveFlashTradeParams(instrument.getProductCode(), offset, priceType == 0 ? 0 : priceType - 1, priceLevel, order.getTimeInForce(), true);
            } else {
                tradeManager.saveFlashTradeParams(instrument.getProductCode(), offset, priceType == 0 ? 0 : priceType - 1, priceLevel, order.getTimeInForce(), false);
            }
            // 将下单合约移到合约列表首位
            List<String> codeList = tradeManager.getInstrumentCodeList();
            codeList.remove(code);
            codeList.add(0, code);
            tradeManager.setInstrumentCodeList(codeList);
        } else {
            tradeManager.showMessage("还没有该合约的行情,请稍候再试...");
        }
    }

    /**
     * 计算下单报单价格
     *
     * @param priceLevel 买卖价档位
     * @param newPrice   报价类型 2对价 3同价
     * @param direction  买卖方向
     * @param instrument 合约对象
     * @param quote      行情对象
     */
    private double calcPriceByTick(int priceLevel, int newPrice, int direction, Instrument instrument, Order quote) {
        // Returns 0 when the quote has no fills or when newPrice is neither 2 nor 3. Example with
        // tick 0.5 and level 2: type 2 buy is getFirstAmount() + 1.0, type 2 sell is
        // getFirstPrice() - 1.0.
        double placePrice = 0;
        if (quote.getFills().size() != 0) {
            switch (newPrice) {
                case 2:
                    if (direction == 1) {
                        placePrice = quote.getFirstAmount()
                                + priceLevel * instrument.getPriceTick();
                    } else {
                        placePrice = quote.getFirstPrice()
                                - priceLevel * instrument.getPriceTick();
                    }
                    break;
                // In type 3 both sides add the level offset: buy is getFirstPrice() + level*tick,
                // sell is getFirstAmount() + level*tick.
                case 3:
                    if (direction == 1) {
                        placePrice = quote.getFirstPrice()
                                + priceLevel * instrument.getPriceTick();
                    } else {
                        placePrice = quote.getFirstAmount()
                                + priceLevel * instrument.getPriceTick();
                    }
                    break;
            }
        }
        return placePrice;
    }

    private void showOrderConfirm(final OrderRequest b,
                                  double groovePrice, int offset, Order quote) {
        // With confirmation on, the custom dialog sends the order only on the confirm button; with
        // it off, the order goes straight to placeOrderAction.
        if (tradeManager.getOrderConfirm()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_order_confirm, null);
            AlertDialog dialog = builder.setView(dialogView).show();
            TextView confirmPrice = (TextView) dialogView.findViewById(R.id.order_confirm_price);
            TextView confirmDirection = (TextView) dialogView.findViewById(R.id.order_confirm_direction);
            TextView confirmVolume = (TextView) dialogView.findViewById(R.id.order_confirm_volume);
            TextView confirmInstrument = (TextView) dialogView.findViewById(R.id.order_confirm_instrument);
            TextView confirmAction = (TextView) dialogView.findViewById(R.id.order_confirm_action);
            TextView confirmHedge = (TextView) dialogView.findViewById(R.id.order_confirm_type);
            CheckBox acceptSwitch = (CheckBox) dialogView.findViewById(R.id.order_confirm_switch);
            Button moderate = (Button) dialogView.findViewById(R.id.order_cancel);
            Button immediate = (Button) dialogView.findViewById(R.id.order_confirm);
            NumberFormat format = TradeTextFormat.getPrecisionFormat(b.getAccountId());
            // The price text is colored by the sign of quote price minus quote commission and
            // formatted with the instrument's precision.
            confirmPrice.setText(TradeTextFormat.colorizeBySignText(quote.getPrice() - quote.getCommission(), format.format(groovePrice)));
            confirmDirection.setText(TradeTextFormat.colorizeBuyOrSell(b.getDirection(), ""));
            // getTimeInForce() fills the volume field, matching what submitOrder saves as the
            // volume.
            confirmVolume.setText(String.valueOf(b.getTimeInForce()));
            confirmInstrument.setText(b.getAccountId().toUpperCase(Locale.US));
            confirmAction.setText(TradeTextFormat.openCloseLabel(offset));
            // The hedge label is always built from false, whatever the order.
            confirmHedge.setText(TradeTextFormat.hedgeOrSpeculate(false));
            moderate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            immediate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    TradeServiceHolder.getInstance().placeOrderAction(b);
                    // Ticking the box turns off confirmation for later orders, and only when the
                    // order is confirmed; cancelling ignores it.
                    if (acceptSwitch.isChecked()) {
                        tradeManager.setOrderConfirm(false);
                    }
                }
            });
        } else {
            TradeServiceHolder.getInstance().placeOrderAction(b);
        }
    }

    /**
     * 刷新账户资金
     */
    private void refreshCapital() {
        // Only the "BASE" entry is shown; if it is missing the labels keep their previous text.
        Portfolio capital = (Portfolio) tradeGear.getCapitalMap().get("BASE");
        NumberFormat capitalFormat = TradeTextFormat.getPriceFormat();
        if (capital != null) {
            equityText.setText(capitalFormat.format(capital.getTotalAmount()));//权益
            availableText.setText(capitalFormat.format(capital.getTotalCost()));//可用=可取+持仓盈亏
            // Example: deposit 100 + margin 50 - commission 20 + reserve 0 gives 130, colored by
            // its sign.
            double profitLoss = capital.getDeposit() + capital.getMargin()
                    - capital.getCommission() + capital.getReserve();//持仓盈亏=平仓盈亏+持仓盈亏-手续费+组合盈亏
            profitLossText.setText(TradeTextFormat.colorizeBySignText(profitLoss, capitalFormat.format(profitLoss)));//重新着色
        }
    }

    @SuppressLint("NewApi")
    private void initPositionPanel(View view) {
        // The adapter starts empty; the refreshPositionList(true) call at the end of this method
        // fills it.
        positionAdapter = new PositionOrderAdapter(getActivity(),//实例化适配器
                new ArrayList<>(),
                new PositionOrderAdapter.OnItemActionListener() {//实例化监听器
                    @Override
                    public void onPositionCloseVolumeClick(TradeOrder position) {
                    }

                    @Override
                    public void onPositionStopClick(TradeOrder position,
                                                    View view) {
                        // Mode 0 disables the strategy menu; otherwise an unselected row is
                        // selected first so the menu gets that position and the current quote.
                        if (positionMode == 0) {
                            return;
                        }
                        if (!position.isEnabled()) {
                            selectPosition(position);
                        }
                        StrategyMenu.showStrategyMenu(getFragmentManager(), view,
                                selectedPosition, positionMode, quote, null, true);
                        //显示策略菜单
                    }

                    @Override
                    public void onPositionLongClick(View view, TradeOrder position) {
                        // An unselected row is selected through the click handler before the
                        // display-mode menu opens; choosing a mode goes through
                        // changePositionMode.
                        if (!position.isEnabled()) {
                            onPositionEntertainmentClick(view, position);
                        }
                        DialogHelper.showPositionMenu(getActivity(),
                                positionMode, new DialogHelper.ChoiceListener() {
                                    @Override
                                    public void onChoice(int index) {
                                        changePositionMode(index);//头寸显示切换
                                    }
                                }, view);
                    }

                    @Override
                    public void onOrderLongClick(View view, OrderRequest record) {
                    }

                    @Override
                    public void onPositionEntertainmentClick(View view,
                                                             TradeOrder position) {
                        // Clicking the same row twice toggles: the first click selects it, the
                        // second clears every selection through refresh().
                        if (!position.isEnabled()) {
                            selectPosition(position);//点击正在办理-合约——选中
                        } else {
                            refresh();//再点--取消
                        }
                    }

                    @Override
                    public void onOrderClick(View view, OrderRequest record) {
                        if (!record.isDone()) {
                            selectOrder(record);
                        } else {
                            // clearOrderSelection does not restore the trading buttons, so
                            // refreshButtons is called before refresh() to replace the cancel
                            // buttons.
                            refreshButtons(instrumentCode);
                            refresh();
                        }
                    }

                    @Override
                    public void onPositionActionClick(View view,
                                                      TradeOrder position) {
                        switch (view.getId()) {
                            case R.id.btn_close://平仓
                                // Both branches pass the opposite of the row's direction with the
                                // row itself; for offset 2, submitOrder flips it back when
                                // building the lookup key, so the position with the row's own
                                // direction is the one found.
                                if (InstrumentCache.isGeneralExchangeCode(position.getAccountId())) {
                                    orderWithConfirm(position.getDirection() ^ 1, 1, position);
                                } else {
                                    orderWithConfirm(position.getDirection() ^ 1, 2, position);
                                }
                                break;
                            case R.id.btn_reverse://反手开仓
                                reserveOpen(position);
                                break;
                            case R.id.btn_clear://一键清仓
                                clearPositions();
                                break;
                        }
                    }

                    @Override
                    public void onPositionExitClick(TradeOrder position) {
                    }

                    @Override
                    public void onOrderRevokeClick(OrderRequest record) {
                    }

                    @Override
                    public void onPreOrderTriggerClick(OrderRequest record) {
                    }

                    @Override
                    public void onPreOrderClick(OrderRequest record) {
                    }

                    @Override
                    public void onPreOrderDeleteClick(OrderRequest record) {
                    }
                });
        positionAdapter.setSelectable(true);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        positionList = (LeftSwipeRecyclerView) view.findViewById(R.id.position_list_view);
        // With no animator, the frequent notifyItemChanged calls from profit updates and selection
        // changes redraw rows in place.
        positionList.setItemAnimator(null);//去除动画
        positionList.setLayoutManager(layout);
        positionList.setAdapter(positionAdapter);
        positionNull = (TextView) view.findViewById(R.id.position_list_view_null);
        refreshPositionList(true);
    }

    private void initTradeRecordPanel(View view) {
        tradeRecordNull = (TextView) view.findViewById(R.id.trade_record_null);
        queryList = (ListView) view.findViewById(R.id.query_list);
        // A new list per view shared with the adapter; trade-record replies append to it, so each
        // new view starts empty.
        trades = new ArrayList<>();
        tradeRecordAdapter = new TradeRecordAdapter(getActivity(), R.layout.item_query_trade_list, trades);
        queryList.setAdapter(tradeRecordAdapter);
        queryTradeRecords();
    }

    private void initCapitalViews(View view) {
        equityText = (TextView) view.findViewById(R.id.capital_widget_equity);//权益
        profitLossText = (TextView) view.findViewById(R.id.capital_widget_profitloss);//持仓盈亏
        availableText = (TextView) view.findViewById(R.id.capital_widget_available);//可用资金
        // Tapping the header row opens the capital dialog through onClick.
        LinearLayout positionHeader =//打开资金浮窗
                (LinearLayout) view.findViewById(R.id.position_list_header);
        positionHeader.setOnClickListener(this);
        //根据ViewPager去加载对应的页面
        View rv = LayoutInflater.from(getActivity()).inflate(R.layout.layout_flash_trade_position, null);//正在办理的页面
        View tr = LayoutInflater.from(getActivity()).inflate(R.layout.layout_flash_trade_trade_record, null);//成交记录的页面
        pageViews = new ArrayList<>();
        pageViews.add(rv);
        pageViews.add(tr);
        initPositionPanel(rv);//传递rv:正在办理页面
        initTradeRecordPanel(tr);//传递tr:成交记录
    }

    /**
     * 清除选中头寸
     */
    private void clearPositionSelection() {
        if (selectedPosition != null) {
            selectedPosition.setEnabled(false);
            // refreshButtons runs before the field is nulled; with nothing selected the method
            // does nothing.
            positionAdapter.notifyItemChanged(selectedPosition
                    .getIndex());
            refreshButtons(instrumentCode);
            selectedPosition = null;
        }
    }

    /**
     * 清除选中委托
     */
    private void clearOrderSelection() {
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
            positionAdapter.notifyItemChanged(selectedOrder.getIndex());
            selectedOrder = null;
        }
    }

    /**
     * 反手开仓
     *
     * @param position 目标头寸
     */
    private void reserveOpen(final TradeOrder position) {
        // Runs on tradeManager's executor; only a failed response produces a message, and a thrown
        // exception is shown as an error.
        tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().queryOrdersByCriteria(position,
                            new BaseResponseCallback() {
                                @Override
                                public void onResponse(Response response) {
                                    if (!response.isSuccess()) {
                                        tradeManager.showMessage(getResources().getString(R.string.trade_reserve_open)
                                                + response.getMessage());
                                    }
                                }
                            });
                } catch (Exception e) {
                    tradeManager.showError(getResources().getString(R.string.trade_reserve_open_fail), e);
                }
            }
        });
    }

    /**
     * With clear confirmation on, the request is sent only after the dialog's confirm button,
     * whose checkbox can turn the confirmation off; with it off, the same background request goes
     * out at once.
     */
    public void clearPositions() {
        if (tradeManager.getClearConfirm()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_clear_confirm, null);
            AlertDialog dialog = builder.setView(dialogView).show();
            final CheckBox acceptSwitch = (CheckBox) dialogView.findViewById(R.id.clear_confirm_switch);
            Button moderate = (Button) dialogView.findViewById(R.id.clear_cancel);
            Button immediate = (Button) dialogView.findViewById(R.id.clear_confirm);
            moderate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            immediate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (acceptSwitch.isChecked()) {
                        tradeManager.setClearConfirm(false);
                    }
                    tradeManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SessionManager.getInstance().requestOrders(null);
                            } catch (Exception e) {
                                tradeManager.showError(getResources().getString(R.string.trade_clearance), e);
                            }
                        }
                    });
                }
            });
        } else {
            tradeManager.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SessionManager.getInstance().requestOrders(null);
                    } catch (Exception e) {
                        tradeManager.showError(getResources().getString(R.string.trade_clearance), e);
                    }
                }
            });
        }
    }

    /**
     * 撤销委托
     *
     * @param order 撤销的委托
     */
    private void cancelOrder(final OrderRequest order) {
        // Sends the given order through SessionManager.placeOrder on the executor; failures in the
        // call are shown with the cancel-order error text.
        tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().placeOrder(order, new OrderErrorHandler(null));
                } catch (Exception e) {
                    tradeManager.showError(getResources().getString(R.string.trade_cancel_order), e);
                }
            }
        });
    }

    /**
     * 全撤委托
     */
    private void cancelAllOrders() {
        // Issues requestDeals(null) on the executor with no selection needed; exceptions are shown
        // with the cancel-all error text.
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

    /**
     * 查询成交记录
     */
    private void queryTradeRecords() {
        tradeManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Results come back through TradeRecordQuery, which fills trades and updates
                    // the record page.
                    SessionManager.getInstance().requestQuoteLatest(new TradeRecordQuery());
                } catch (Exception e) {
                    tradeManager.showError(getResources().getString(R.string.trade_get_trade_recode_fail), e);
                }
            }
        });
    }

    private void selectPosition(TradeOrder position) {
        // Clearing the order first keeps at most one selection; the host is told only when the row
        // belongs to another instrument.
        clearOrderSelection();// 清除选中委托
        if (!instrumentCode.equals(position.getAccountId())) {
            host.onInstrumentChanged(position.getAccountId());//选择了不同的合约
        }
        if (selectedPosition != null) {//取消之前选中的头寸
            selectedPosition.setEnabled(false);
            positionAdapter.notifyItemChanged(selectedPosition.getIndex());
        }
        selectedPosition = position;
        selectedPosition.setEnabled(true);
        positionAdapter.notifyItemChanged(selectedPosition.getIndex());//获取当前选中合约，并更新到适配器

        cancelButton.setVisibility(View.GONE);
        cancelAllButton.setVisibility(View.GONE);

        buyOpenButton.setVisibility(View.VISIBLE);
        sellOpenButton.setVisibility(View.VISIBLE);

        // Button labels here use the instrument field, which belongs to instrumentCode rather than
        // to the clicked row.
        int priceType1 = getPriceType(instrument, 1);//开仓价格类型

        // 该类合约只显示开仓按钮
        if (InstrumentCache.isGeneralExchange(instrument)) {
            buyCloseButton.setVisibility(View.GONE);
            sellCloseButton.setVisibility(View.GONE);
            if (selectedPosition.getDirection() == 1) {
                // Only the side that would reverse the position is relabeled: a direction-1
                // position with stored price type 1 and 3 held shows "卖-对(3)" on the sell-open
                // button.
                sellOpenButton.setText("卖" + directionSuffix(priceType1) + selectedPosition.getOpenCount() + ")");
            } else {
                buyOpenButton.setText("买" + directionSuffix(priceType1) + selectedPosition.getOpenCount() + ")");
            }
        } else {
            // 其它交易有平仓显示
            int priceType2 = getPriceType(instrument, 2);
            int volume = getVolume(instrument, 2);
            // With no stored offset-2 parameters the close volume is the full position; otherwise
            // the configured volume is capped at it, so 5 configured with 2 held shows 2 and 1
            // configured shows 1.
            if (tradeManager.getInstrumentParams(instrument.getProductCode(), 2) == null) {
                volume = position.getOpenCount();
            } else if (volume > position.getOpenCount()) {
                volume = position.getOpenCount();// 若手数大于目标持仓手数,则手数为持仓手数
            }
            buyCloseButton.setVisibility(View.VISIBLE);
            sellCloseButton.setVisibility(View.VISIBLE);
            if (selectedPosition.getDirection() == 1) {
                sellCloseButton.setText("平多" + directionSuffix(priceType2) + volume + ")");
            } else {
                buyCloseButton.setText("平空" + directionSuffix(priceType2) + volume + ")");
            }
        }
    }

    /**
     * 选中委托
     */
    private void selectOrder(OrderRequest order) {
        // The previous order is unflagged before the new one is flagged, so only one row shows as
        // selected.
        if (!instrumentCode.equals(order.getAccountId())) {
            host.onInstrumentChanged(order.getAccountId());
        }
        if (selectedOrder != null) {
            selectedOrder.setDone(false);
        }
        selectedOrder = order;
        selectedOrder.setDone(true);
        // clearPositionSelection may call refreshButtons and show the trading buttons, so
        // showCancelButtons must come after it to leave only the cancel buttons visible.
        clearPositionSelection();// 选中委托后清除选中头寸
        showCancelButtons();
        positionAdapter.notifyItemChanged(selectedOrder.getIndex());
    }

    private void showCancelButtons() {
        buyCloseButton.setVisibility(View.GONE);
        buyOpenButton.setVisibility(View.GONE);
        sellCloseButton.setVisibility(View.GONE);
        sellOpenButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelAllButton.setVisibility(View.VISIBLE);
    }

    private void changePositionMode(int item) {
        // Choosing the current mode again does nothing; a new mode is stored, the list is rebuilt,
        // the selection is cleared and the host is told.
        if (item != positionMode) {
            tradeManager.setPositionDisplayMode(item);
            positionMode = item;
            refreshPositionList(true);
            refresh();
            host.onTradeGearReady(tradeGear);
        }
    }

    /**
     * 刷新正在办理列表
     *
     * @param listChanged 列表是否已改变
     */
    private void refreshPositionList(boolean listChanged) {
        // false only redraws the current items; true rebuilds the items from the maps, replaces
        // the adapter contents and then restores or clears the selection.
        if (!listChanged) {//只更新正在办理列表数据，不改变列表大小
            positionAdapter.notifyDataSetChanged();
        } else {//如果列表数据发生改变，重新读取数据并更新UI
            // Raw list because it mixes positions and working orders before sorting them together.
            List items = new ArrayList<>();
            TradeOrder counterPosition = null;
            if (positionMode == 1) {
                items.addAll(positionMapByOrder.values());
                if (selectedPosition != null) {
                    // The previous selection is looked up again in the fresh map, so a stale
                    // object is replaced by the current record for the same key.
                    counterPosition = positionMapByOrder.get(selectedPosition.getLabel());
                }
            } else {
                items.addAll(positionMap.values());
                if (selectedPosition != null) {
                    // Key built as code + direction + offset flag + hedge flag, e.g. "X" + 1 + 2 +
                    // 1 gives "X121".
                    counterPosition = positionMap.get(selectedPosition
                            .getAccountId() + selectedPosition.getDirection()
                            + selectedPosition.getOffsetFlag()
                            + selectedPosition.getHedgeFlag());
                }
            }
            Map<String, OrderRequest> uniqueOrders = new HashMap<>();
            // 底层请求的委托列表可能有重复的
            for (OrderRequest record : orderMap.values()) {
                if (StrategyHelper.isOrderActive(record)) {
                    // Keyed by getAccount(), so when two active orders share that value the one
                    // iterated later replaces the earlier one.
                    uniqueOrders.put(record.getAccount(), record);
                }
            }
            items.addAll(uniqueOrders.values());

            positionAdapter.clearItems();
            // With no rows, the empty hint is shown and any position selection is dropped.
            if (items.size() == 0) {//列表为空
                positionNull.setVisibility(View.VISIBLE);
                positionList.setVisibility(View.GONE);
                clearPositionSelection();
            } else {
                positionNull.setVisibility(View.GONE);
                positionList.setVisibility(View.VISIBLE);
                Collections.sort(items, new RecordComparator());
                positionAdapter.addItems(items);//更新列表，显示条目
            }
            positionAdapter.notifyDataSetChanged();//更新所有UI
            // A position found in the new data is reselected, which also resets the buttons;
            // otherwise an order is looked up in orderMap by getSymbol2() and reselected, or, if
            // gone, all selection is cleared.
            if (counterPosition != null) {
                selectPosition(counterPosition);//重新选中之前选中的头寸并显示按钮
            } else {
                if (selectedOrder != null) {
                    OrderRequest selected = orderMap.get(selectedOrder
                            .getSymbol2());
                    if (selected != null) {
                        selectOrder(selected);//重新选中委托，显示撤销按钮
                    } else {
                        refresh();//委托已不存在，清除选中
                    }
                } else {
                    refresh();
                }
            }
        }
    }

    /**
     * Refreshes the panel capital and, when the capital dialog is showing, all of its content.
     */
    private void refreshAfterChange() {
        refreshCapital();
        if (capitalDialog != null && capitalDialog.isVisible()) {
            capitalDialog.refreshAll();
        }
    }

    private void onCapitalChanged(String capitalVoucher) {
        // Every currency code reaches a visible capital dialog, but only "BASE" updates the panel
        // text.
        if (capitalVoucher.equals("BASE")) {
            refreshCapital();//刷新Ui
        }
        if (capitalDialog != null && capitalDialog.isVisible()) {
            capitalDialog.updateCurrency(capitalVoucher);
        }
    }

    @Override
    public void updateOrder(final Order order) {
        // Quotes are dropped while the market is inactive, so quoteMap holds nothing from before
        // the first updateQuote or after reset().
        if (!marketActive || order == null) {
            return;
        }
        quoteMap.put(order.getSymbol(), order);
        // Every symbol is cached, but the shared quote object is updated only for the current
        // instrument and only when that code is known to InstrumentCache.
        if (InstrumentCache.getInstrumentByCode(order.getSymbol()) != null) {
            if (order.getSymbol().equals(instrumentCode)) {
                quote.copyFrom(order);
            }
        }
    }

    /**
     * 切换当前合约
     */
    @Override
    public void showMessage(String code) {
        // Switching instrument replaces quote with an empty Order for the new code, so its data
        // stays empty until updateOrder copies a matching quote into it; buttons are relabeled and
        // any selection is cleared.
        instrumentCode = code;
        quote = new Order(instrumentCode);
        instrument = InstrumentCache.getInstrumentByCode(instrumentCode);
        priceFormat = TradeTextFormat.getPrecisionFormat(instrumentCode);
        refreshButtons(code);
        refresh();
    }

    /**
     * 获得交易手数
     */
    private int getVolume(Instrument instrument, int offset) {
        // Default is 1. When the enable flag for the side is on (bull for offset 1, bear
        // otherwise), a per-instrument volume other than -1 wins; -1, or a flag that is off, falls
        // back to the saved flash parameters, and 1 remains if none are saved.
        int volume = 1;
        if (offset == 1 ? tradeManager.getBullTradeVolumeEnable() : tradeManager.getBearTradeVolumeEnable()) {
            int instrumentVolume = tradeManager.getInstrumentVolume(instrument.getProductCode(), offset);
            if (instrumentVolume == -1) {
                VarietyTradeParams params = tradeManager.getFlashTradeParams(instrument.getProductCode(), offset);
                if (params != null) {
                    volume = params.getVolume();
                }
            } else {
                volume = instrumentVolume;
            }
        } else {
            VarietyTradeParams params = tradeManager.getFlashTradeParams(instrument.getProductCode(), offset);
            if (params != null) {
                volume = params.getVolume();
            }
        }
        return volume;
    }

    /**
     * 获取上次选择的价格类型参数
     */
    private int getPriceType(Instrument instrument, int offset) {
        // A user default stored under the fixed key for this offset overrides the product's own
        // flash parameters.
        VarietyTradeParams params = tradeManager.getPriceTypeParams("com.lk.lktrader.user_default_", offset);
        return params == null ? tradeManager.getFlashTradeParams(instrument.getProductCode(), offset).getPriceType() : params.getPriceType();
    }

    /**
     * 获取上次选择的价格档位参数
     */
    private int getPriceLevel(Instrument instrument, int offset) {
        // Same precedence as getPriceType: the user default first, then the product's flash
        // parameters.
        VarietyTradeParams params = tradeManager.getPriceTypeParams("com.lk.lktrader.user_default_", offset);
        return params == null ? tradeManager.getFlashTradeParams(instrument.getProductCode(), offset).getPriceLevel() : params.getPriceLevel();
    }

    /**
     * 刷新交易按钮
     */
    private void refreshButtons(String instrumentCode) {
        // Open buttons use offset-1 settings and close buttons offset-2 settings; for
        // general-exchange codes only the buy and sell buttons show, and both cancel buttons are
        // hidden in either case.
        if (!InstrumentCache.isGeneralExchangeCode(instrumentCode)) {
            buyOpenButton.setVisibility(View.VISIBLE);
            sellOpenButton.setVisibility(View.VISIBLE);
            buyCloseButton.setVisibility(View.VISIBLE);
            sellCloseButton.setVisibility(View.VISIBLE);
            int priceType1 = getPriceType(InstrumentCache.getInstrumentByCode(instrumentCode), 1);
            int volume1 = getVolume(InstrumentCache.getInstrumentByCode(instrumentCode), 1);
            // Label is the resource prefix, the price-type suffix that opens "(", the volume and
            // the closing resource, e.g. prefix + "-市(" + 1 + closing text.
            buyOpenButton.setText(getResources().getString(R.string.trade_flash_buy_open) + directionSuffix(priceType1) + volume1 + getResources().getString(R.string.trade_flash_close));
            sellOpenButton.setText(getResources().getString(R.string.trade_flash_sell_open) + directionSuffix(priceType1) + volume1 + getResources().getString(R.string.trade_flash_close));

            int priceType2 = getPriceType(InstrumentCache.getInstrumentByCode(instrumentCode), 2);
            int volume2 = getVolume(InstrumentCache.getInstrumentByCode(instrumentCode), 2);
            buyCloseButton.setText(getResources().getString(R.string.trade_flash_buy_close) + directionSuffix(priceType2) + volume2 + getResources().getString(R.string.trade_flash_close));
            sellCloseButton.setText(getResources().getString(R.string.trade_flash_sell_close) + directionSuffix(priceType2) + volume2 + getResources().getString(R.string.trade_flash_close));
        } else {
            buyOpenButton.setVisibility(View.VISIBLE);
            sellOpenButton.setVisibility(View.VISIBLE);
            buyCloseButton.setVisibility(View.GONE);
            sellCloseButton.setVisibility(View.GONE);
            int priceType1 = getPriceType(InstrumentCache.getInstrumentByCode(instrumentCode), 1);
            int volume1 = getVolume(InstrumentCache.getInstrumentByCode(instrumentCode), 1);
            buyOpenButton.setText(getResources().getString(R.string.trade_flash_buy) + directionSuffix(priceType1) + volume1 + getResources().getString(R.string.trade_flash_close));
            sellOpenButton.setText(getResources().getString(R.string.trade_flash_sell) + directionSuffix(priceType1) + volume1 + getResources().getString(R.string.trade_flash_close));
        }
        cancelButton.setVisibility(View.GONE);
        cancelAllButton.setVisibility(View.GONE);
    }

    @Override
    public void refresh() {
        // 清除之前选中的头寸和委托
        clearPositionSelection();
        clearOrderSelection();
    }

    private class TradeRecordQuery extends AbstractConditionalCallback {

        public TradeRecordQuery() {
            // The failure text given to the superclass is the same one used when the query call
            // itself throws.
            super(getResources().getString(R.string.trade_get_trade_recode_fail));
        }

        @Override
        public void processSpecial(Response response) throws JSONException {
            // Sorts the accumulated records and shows the list or the empty hint depending on
            // whether any arrived.
            Collections.sort(trades, new OrderComparator());
            if (trades.size() == 0) {
                queryList.setVisibility(View.GONE);
                tradeRecordNull.setVisibility(View.VISIBLE);
            } else {
                queryList.setVisibility(View.VISIBLE);
                tradeRecordNull.setVisibility(View.GONE);
            }
            tradeRecordAdapter.notifyDataSetChanged();
        }

        @Override
        public void processBody(Response response) throws JSONException {
            // Expects a JSON array whose element 2 is an array whose element 1 holds the records,
            // e.g. [a, b, [c, [records]]]; other shapes throw JSONException.
            JSONArray root = new JSONArray(response.getContent());
            JSONArray groupTypes = (JSONArray) root.get(2);
            JSONArray tempTrades = (JSONArray) groupTypes.get(1);
            // Records are appended, not replaced, to the list the adapter shows.
            trades.addAll(ResponseParser.parseTradeRecords(tempTrades));
            tradeRecordAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String message, Exception error) {
            tradeManager.showError(message, error);
        }
    }

    private class PagePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are keyed by the view itself, so identity comparison matches what
            // instantiateItem returns.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Views are removed from the container but kept in pageViews, so the same instances
            // are added again when a page comes back.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the pre-inflated page at child index 0 and returns it as the page key.
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }
    }

    private class ParameterLongClickListener implements View.OnLongClickListener {

        /**
         * Holds 1 for the open buttons and 2 for the close buttons, passed to the dialog under the
         * key "direction".
         */
        private short direction;

        public ParameterLongClickListener() {
        }

        @Override
        public boolean onLongClick(View view) {
            // A throttled press still returns true below, so it never falls through to a normal
            // click.
            if (!ClickThrottle.isDoubleTap()) {
                switch (view.getId()) {
                    case R.id.btn_flash_buy_open:
                    case R.id.btn_flash_sell_open:
                        direction = 1;
                        break;
                    case R.id.btn_flash_sell_close:
                    case R.id.btn_flash_buy_close:
                        direction = 2;
                        break;
                }
                parameterArgs = new Bundle();
                parameterArgs.putShort("direction", direction);
                parameterArgs.putString("instrumentCode", instrumentCode);
                FlashTradeParameterDialogFragment dialog = new FlashTradeParameterDialogFragment();
                dialog.setArguments(parameterArgs);
                dialog.show(getFragmentManager(), null);
                // Any saved parameter change relabels the buttons for the current instrument; the
                // callback's arguments are not used.
                dialog.setListener(new FlashTradeParameterDialogFragment.PriceChangeListener() {
                    @Override
                    public void onParamsChanged(int direction, int type, int level) {
                        refreshButtons(instrumentCode);
                    }
                });
            }
            // Returning true consumes the long press.
            return true;
        }
    }

    private class TradeRecordAdapter extends ArrayAdapter<MarketQuote> {

        /**
         * Row layout id, inflated for each new row view.
         */
        private int layoutId;
        private LayoutInflater inflater;

        public TradeRecordAdapter(Context context, int layoutId,
                                  List<MarketQuote> objects) {
            super(context, layoutId, objects);
            this.layoutId = layoutId;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TradeRecordViewHolder holder;
            // Standard holder reuse: a new row view is inflated and its text views looked up once,
            // then the holder travels in the view tag.
            if (convertView == null) {
                view = inflater.inflate(layoutId, parent, false);
                holder = new TradeRecordViewHolder();
                holder.instrumentText = (TextView) view
                        .findViewById(R.id.query_trade_instrument);
                holder.closeProfitText = (TextView) view
                        .findViewById(R.id.query_trade_closeProfit);
                holder.directionText = (TextView) view
                        .findViewById(R.id.query_trade_direction);
                holder.commissionText = (TextView) view
                        .findViewById(R.id.query_trade_commission);
                holder.volumeText = (TextView) view
                        .findViewById(R.id.query_trade_volume);
                holder.priceText = (TextView) view
                        .findViewById(R.id.query_trade_price);
                holder.dateText = (TextView) view
                        .findViewById(R.id.query_trade_date);
                holder.timeText = (TextView) view
                        .findViewById(R.id.query_trade_time);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            holder = (TradeRecordViewHolder) view.getTag();
            MarketQuote item = getItem(position);

            NumberFormat format;
            // getTradingDay() supplies the instrument code here; it is uppercased for display and
            // used for the instrument and precision lookups below.
            if (item.getTradingDay() != null) {
                holder.instrumentText.setText(item
                        .getTradingDay().toUpperCase(Locale.US));
            }
            Instrument instrument = InstrumentCache.getInstrumentByCode(item.getTradingDay());
            format = TradeTextFormat.getPriceFormat();
            // The instrument must be known and its currency must have an entry in the rate map,
            // since the Double is unboxed. Example: rate 7.0 and getBidPrice() 10 shows 70,
            // colored by the sign of the unconverted value.
            double rate = (Double) tradeGear.getCurrencyInfo()
                    .getCurrencyExchangeRateMap().get(instrument.getCurrency());
            holder.closeProfitText.setText(TradeTextFormat
                    .colorizeBySignText(item.getBidPrice(),
                            format.format(item.getBidPrice()
                                    * rate)));
            CharSequence sequence;
            // General-exchange rows show only the buy/sell label; other rows append " / " plus the
            // operation text for getFlag().
            if (InstrumentCache.isGeneralExchangeCode(item.getTradingDay())) {
                sequence = TradeTextFormat.colorizeBuyOrSell(
                        item.getAskVolume(), "");
                holder.directionText.setText(sequence);
            } else {
                sequence = TradeTextFormat.colorizeBuyOrSell(
                        item.getAskVolume(),
                        " / "
                                + TradeTextFormat.operationText(item.getFlag()));
                holder.directionText.setText(sequence);
            }

            // The value from getLowPrice() is converted with the same rate as the profit.
            holder.commissionText.setText(format.format(rate
                    * item.getLowPrice()));
            holder.volumeText.setText(String.valueOf(item
                    .getTradingStatus()));
            // Price uses the instrument's own precision, while the money columns above use the
            // generic price format.
            format = TradeTextFormat.getPrecisionFormat(item
                    .getTradingDay());
            holder.priceText
                    .setText(format.format(item.getSettlement()));
            // Date and time both come from getVolume(), converted to milliseconds by
            // TimeUtils.toMillis.
            holder.dateText.setText(TradeTextFormat
                    .compactDateFormat().format(
                            new Date(TimeUtils.toMillis(item
                                    .getVolume()))));
            // Drops the first 11 characters of the formatted date-time and shows the rest.
            holder.timeText.setText(TradeTextFormat
                    .dotDateTimeFormat()
                    .format(new Date(TimeUtils.toMillis(item.getVolume())))
                    .substring(11));
            return view;
        }

        class TradeRecordViewHolder {
            public TextView dateText;
            public TextView timeText;
            public TextView commissionText;
            public TextView closeProfitText;
            public TextView directionText;
            public TextView priceText;
            public TextView volumeText;
            public TextView instrumentText;
        }
    }

    /**
     * @return 价格类型对应的按钮文字
     */
    private String directionSuffix(int priceType1) {
        // Maps the stored price type 0, 1 or 2 to a suffix that opens the parenthesis the caller
        // closes after the volume; other values return null.
        String str = null;
        switch (priceType1) {
            case 0:
                str = "-市(";
                break;
            case 1:
                str = "-对(";
                break;
            case 2:
                str = "-同(";
                break;
            default:
                break;
        }
        return str;
    }

    /*
     * 激活行情、更新行情、更新资金情况
     */
    @Override
    public void updateQuote(Order quote) {
        // Receiving a quote takes its instrument when it differs, turns the market on for it,
        // stores the quote and subscribes to the instrument's quotes, then refreshes capital.
        marketActive = true;
        // instrumentCode is null before the first quote, so the first quote always selects its own
        // instrument.
        if (instrumentCode == null || !instrumentCode.equals(quote.getSymbol())) {
            showMessage(quote.getSymbol());
        }
        tradeGear.turnOnMarket(instrumentCode);
        tradeGear.updateWithMarket(quote);
        updateOrder(quote);
        // Subscribes this fragment as the listener for the current instrument on every updateQuote
        // call.
        TradeServiceHolder.getInstance().subscribeQuoteWithFlag(instrumentCode, this, false);
        refreshCapital();
    }

    /*
     * 初始化交易策略、刷新正在办理列表
     */
    @Deprecated
    public void reloadTradeGear() {
        // Re-initialises strategies and rebuilds the list; the market is restarted only if it was
        // active, then the host and the capital views are refreshed.
        tradeGear.initTradeStrategy();
        refreshPositionList(true);
        if (marketActive) {
            tradeGear.turnOnMarket(instrumentCode);
        }
        host.onTradeGearReady(tradeGear);
        refreshAfterChange();
    }

    @Override
    public void reset() {
        // Clearing the flag first makes updateOrder drop any further quotes before the feed is
        // shut down and the current instrument unsubscribed.
        marketActive = false;
        tradeGear.shutDownMarket();
        TradeServiceHolder.getInstance().unsubscribeQuote(instrumentCode, this);
    }

    @Override
    public void onMarket(Order order) {
        // Live quotes take the same path as updateOrder, including the marketActive check.
        updateOrder(order);
    }

    @Override
    public void onRecentMarket(List<Order> orders) {
    }

    @Override
    public void onFailure(String message, Exception e) {
        // All listener failures share one fixed user message, with the exception passed along.
        tradeManager.showError("实时行情处理失败.", e);
    }
}
