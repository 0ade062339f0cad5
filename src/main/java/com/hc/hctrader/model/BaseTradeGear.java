/*
 * Keeps a trading session's in-memory state and updates it from market ticks: positions under
 * three keyings, capital per currency, orders, trade records per instrument and trailing
 * strategies per product. As a MarketListener it receives ticks in onMarket and onRecentMarket,
 * and both feed updateWithMarket, which sums record profits, adjusts capital and then moves
 * trailing strategies. Subscription changes are queued on the AppSettings executor, so they finish
 * after turnOnMarket, shutDownMarket or the instrument hooks have returned. Registered
 * BaseTradeGearCallback objects are told of profit, capital and strategy-line changes, and the
 * getters return the live collections rather than copies.
 */
package com.hc.hctrader.model;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.StrategyHelper;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.InstrumentCache;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseTradeGear implements MarketListener, Serializable {
    /**
     * Shared settings singleton; its execute method runs the subscription tasks queued below.
     */
    protected AppSettings appConfig = AppSettings.getInstance();

    /**
     * Keyed by one string made of tradeNo, direction, offset flag and hedge flag, which is how
     * initTradeStrategy looks entries up.
     */
    protected Map<String, TradeOrder> positionMap = new HashMap<>();//交易策略列表
    /**
     * Keyed by an order's symbol2 value; initTradeStrategy and applyStrategyOnEntryOrderTraded
     * find strategies here.
     */
    Map<String, TradeOrder> positionMapByOrder = new HashMap<>();//成交后交易策略列表
    private Map<String, TradeOrder> positionMapByContract = new HashMap<>();//根据合约号
    /**
     * Keyed by currency code plus a "BASE" entry; updateWithMarket dereferences both the
     * instrument's currency entry and BASE whenever profit is non-zero.
     */
    private Map<String, Portfolio> capitalMap = new HashMap<>();

    protected Map<String, OrderRequest> orderMap = new HashMap<>();//下单列表

    /**
     * updateWithMarket reads it by the tick's symbol, turnOnMarket resubscribes every key, and
     * onInstrumentExit checks whether it has become empty.
     */
    private Map<String, List<TradeRecord2>> instrumentTradeDocMap = new HashMap<>();//用于市价查询，key为合约号

    private List<OrderRequest> orderCacheList = new ArrayList<>();//订单缓存过滤
    private Set<BaseTradeGearCallback> callbackSet = new HashSet<BaseTradeGearCallback>();

    /**
     * Set by turnOnMarket and cleared by shutDownMarket; the instrument hooks queue subscription
     * changes only while it is true.
     */
    protected boolean marketOn;

    /**
     * Trailing strategies grouped by product code; addMarketListener and removeMarketListener
     * maintain it, and updateTraceStrategy reads it on each tick.
     */
    private Map<String, List<TradeOrder>> traceMarketListeners = new java.util.HashMap<>();

    private int mode;

    private int userId;

    /**
     * Empties the state so the gear can be loaded again; positionMapByContract keeps its entries,
     * and since callbacks are cleared too, callers must register theirs again.
     */
    public void clearUp() {
        positionMap.clear();
        positionMapByOrder.clear();
        capitalMap.clear();
        orderMap.clear();
        instrumentTradeDocMap.clear();
        orderCacheList.clear();
        callbackSet.clear();
        traceMarketListeners.clear();
    }

    /**
     * The recent-market listener is added right away, but subscribing runs later on the settings
     * executor. marketOn becomes true before the subscriptions are done.
     */
    public void turnOnMarket(final String excludedInstrumentCode) {
        ConnectionManager.getInstance().addRecentListener(BaseTradeGear.this);
        appConfig.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Set<String> codeList = new HashSet();
                    codeList.addAll(getInstrumentTradeDocMap().keySet());
                    // The excluded code is taken out of the bulk set and subscribed on its own
                    // with false as the last argument, while the rest go through subscribeAll with
                    // true; a null code skips this step.
                    if (excludedInstrumentCode != null) {
                        codeList.remove(excludedInstrumentCode);
                        ConnectionManager.getInstance().subscribe(excludedInstrumentCode, BaseTradeGear.this, false);
                    }

                    // 重新订阅当前有持仓的合约
                    ConnectionManager.getInstance().subscribeAll(codeList, BaseTradeGear.this, true);
                } catch (Exception e) {
                    // Failures only reach the log; marketOn is already true at this point.
                    AppLog.error(e.getMessage());
                }
            }
        });

        marketOn = true;
    }

    public void shutDownMarket() {
        // A second call while the market is off does nothing.
        if (marketOn) {
            ConnectionManager.getInstance().removeRecentListener(BaseTradeGear.this);
            appConfig.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ConnectionManager.getInstance().unsubscribe(BaseTradeGear.this);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            marketOn = false;
        }
    }

    /**
     * The recent-market listener is added even when the market is off, but a subscription is
     * queued only while marketOn is true.
     */
    public void onInstrumentEntry(final String instrument) {
        ConnectionManager.getInstance().addRecentListener(BaseTradeGear.this);
        if (marketOn) {
            appConfig.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnectionManager.getInstance().subscribe(instrument, BaseTradeGear.this, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void onInstrumentExit(final String instrument) {
        // Once no instrument has trade records left, the gear stops listening to recent-market
        // replies.
        if (getInstrumentTradeDocMap().size() == 0) {
            ConnectionManager.getInstance().removeRecentListener(BaseTradeGear.this);
        }

        // Unsubscribing is queued on the settings executor and happens only while the market is
        // on.
        if (marketOn) {
            appConfig.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnectionManager.getInstance().unsubscribe(instrument, BaseTradeGear.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void notifyCapitalChange() {
        for (BaseTradeGearCallback c : callbackSet) {
            c.updateCapital();
        }
    }

    /**
     * Sums calculateProfit over every trade record of the tick's symbol and returns the sum, or 0
     * when the symbol has no records. The callback test inside the loop uses the running total, so
     * once the sum is non-zero each later record is reported; a record with zero margin is
     * reported regardless. Example: a total of 10 with the currency margin at 100 gives 105, and a
     * BASE margin of 50 with the first record's balance 7 gives 7*10/2+50 = 85.
     */
    public double updateWithMarket(Order order) {
        double profit = 0;
        // The symbol must be in InstrumentCache; the instrument's currency selects the capital
        // entry.
        Instrument instrument = InstrumentCache.getInstrumentByCode(order.getSymbol());

        Portfolio currencyCapital = getCapitalMap().get(instrument.getCurrency());
        Portfolio baseCapital = capitalMap.get("BASE");

        List<TradeRecord2> tradeDocList = getInstrumentTradeDocMap().get(order.getSymbol());

        if (tradeDocList != null) {
            for (TradeRecord2 doc : tradeDocList) {
                double margin = doc.getMargin();
                profit += doc.calculateProfit(order);

                if (profit != 0 || margin == 0) {
                    for (BaseTradeGearCallback c : callbackSet) {
                        c.onPositionProfitChanged(doc);
                    }
                }
            }

            /************* 更新资金 **************/
            if (profit != 0) {
                currencyCapital.setMargin(currencyCapital.getMargin() + profit / 2);

                double margin = baseCapital.getMargin();
                baseCapital.setMargin(tradeDocList.get(0).getBalance() * profit / 2 + margin);

                for (BaseTradeGearCallback c : callbackSet) {
                    c.updateCapital();
                }
            }

            // Trailing strategies move only for symbols that have trade records.
            updateTraceStrategy(order);
        }

        return profit;
    }

    /**
     * Looks strategies up by the product code of the tick's instrument, so a tick reaches
     * strategies of every contract under that product. Sequence 0 passes the strategy to
     * fetchLimitsAction; sequence 2 trails, with the weight following the price upward for
     * direction 1 and downward otherwise. Example: direction 1, weight 98 and a tick at 100 move
     * the weight to 100, while a tick at 97 leaves it; other sequence values are ignored.
     */
    private void updateTraceStrategy(Order order) {
        String productCode = InstrumentCache.getInstrumentByCode(order.getSymbol()).getProductCode();
        List<TradeOrder> strategies = traceMarketListeners.get(productCode);

        if (strategies != null && strategies.size() > 0) {
            for (TradeOrder tradeOrder : strategies) {
                switch (tradeOrder.getSequence()) {
                    case 0:
                        TradeServiceHolder.getInstance().fetchLimitsAction(tradeOrder, this);
                        break;
                    case 2:
                        if (tradeOrder.getDirection() == 1) {
                            if (tradeOrder.getWeight() < order.getPrice()) {
                                populatePositionWithTraceStrategy(tradeOrder, order.getPrice());
                            }
                        } else {
                            if (tradeOrder.getWeight() > order.getPrice()) {
                                populatePositionWithTraceStrategy(tradeOrder, order.getPrice());
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Sets the weight to the given price and, for maxLevel 4 or 5, derives an offset price from
     * it: weight minus targetPrice for direction 1, plus it otherwise, stored in stopPrice for 4
     * and in fee for 5. Example: maxLevel 4, direction 1, price 100 and targetPrice 5 give
     * stopPrice 95; the other direction gives 105. Callbacks are notified for every maxLevel; a
     * null position is ignored.
     */
    public void populatePositionWithTraceStrategy(TradeOrder position, double realPrice) {
        if (position != null) {
            position.setWeight(realPrice);

            if (position.getMaxLevel() == 4) {
                if (position.getDirection() == 1) {
                    position.setStopPrice(position.getWeight() - position.getTargetPrice());
                } else {
                    position.setStopPrice(position.getWeight() + position.getTargetPrice());
                }
            } else if (position.getMaxLevel() == 5) {
                if (position.getDirection() == 1) {
                    position.setFee(position.getWeight() - position.getTargetPrice());
                } else {
                    position.setFee(position.getWeight() + position.getTargetPrice());
                }
            }

            for (BaseTradeGearCallback c : callbackSet)//更新界面显示首末点
            {
                c.onPositionTraceStrategyChange(position);//画策略线、开仓线数据，时间等
                c.drawStrategyLine(position);
            }
        }
    }

    /**
     * Finds the strategy by the order's symbol2 and lets StrategyHelper recompute its price
     * levels; a null order or unknown key is ignored.
     */
    public void applyStrategyOnEntryOrderTraded(OrderRequest order) {
        if (order != null) {
            TradeOrder tradeDoc = positionMapByOrder.get(order.getSymbol2());

            if (tradeDoc != null) {
                StrategyHelper.updatePriceLevels(order, tradeDoc);
            }
        }
    }

    /**
     * Uses the same getAccountId-to-product-code lookup as addMarketListener, removes by identity
     * rather than equals, and drops the list once it is empty so updateTraceStrategy finds no
     * entry.
     */
    public void removeMarketListener(TradeOrder tradeDoc) {
        Instrument instrument = InstrumentCache.getInstrumentByCode(tradeDoc.getAccountId());
        String productCode = instrument.getProductCode();
        List<TradeOrder> StrategyList = traceMarketListeners.get(productCode);
        if (StrategyList != null) {
            Iterator<TradeOrder> iterator = StrategyList.iterator();
            while (iterator.hasNext()) {
                TradeOrder doc = iterator.next();
                if (tradeDoc == doc) {
                    iterator.remove();
                    if (StrategyList.size() == 0) {
                        traceMarketListeners.remove(productCode);
                    }
                }
            }
        }
    }

    /**
     * Reapplies StrategyHelper price levels to loaded strategies: priority 7 orders find theirs in
     * positionMap by the four-part key, priority 8 orders with a non-zero hedgeFlag2 find theirs
     * in positionMapByOrder by symbol2; other orders and missing strategies are skipped.
     */
    public void initTradeStrategy() {
        Collection<OrderRequest> orderList = orderMap.values();
        for (OrderRequest order : orderList) {
            if (order.getPriority() == 7) {//条件单尚未成交，只加载策略
                TradeOrder tradeDoc = positionMap.get(order.getTradeNo() + order.getDirection() + order.getOffsetFlag() + order.getHedgeFlag());

                if (tradeDoc != null) {
                    StrategyHelper.updatePriceLevels(order, tradeDoc);
                }

            } else if (order.getPriority() == 8 && order.getHedgeFlag2() != 0) {
                TradeOrder tradeDoc = positionMapByOrder.get(String.valueOf(order.getSymbol2()));

                if (tradeDoc != null) {
                    StrategyHelper.updatePriceLevels(order, tradeDoc);
                }
            }
        }
    }

    /**
     * Creates the product's list on first use; adding the same strategy twice keeps two entries,
     * and a later removeMarketListener removes both.
     */
    public void addMarketListener(TradeOrder tradeDoc) {
        Instrument instrument = InstrumentCache.getInstrumentByCode(tradeDoc.getAccountId());
        String productCode = instrument.getProductCode();
        List<TradeOrder> StrategyList = traceMarketListeners.get(productCode);

        if (StrategyList == null) {
            StrategyList = new ArrayList<>();
            traceMarketListeners.put(productCode, StrategyList);
        }

        StrategyList.add(tradeDoc);
    }


    /**
     * True when the id equals the session's investor id, or when it is 0; the session lookup runs
     * before the 0 test.
     */
    public static boolean isLoginUser(int userId) {
        return AppSettings.getInstance().checkSession(AppSettings.getInstance().getContext()).getInvestorId() == userId || userId == 0/*默认值*/;
    }

    @Override
    public void onFailure(String message, Exception cause) {}

    @Override
    public void onMarket(Order order) {
        updateWithMarket(order);
    }

    @Override
    public void onRecentMarket(List<Order> marketLog) {
        // Only the last entry of the batch is applied; an empty list throws
        // IndexOutOfBoundsException.
        updateWithMarket(marketLog.get(marketLog.size() - 1));
    }

    public void registerBaseTradeGearCallBack(BaseTradeGearCallback callBack) {
        callbackSet.add(callBack);
    }

    public void removeBaseTradeGearCallBack(BaseTradeGearCallback callBack) {
        callbackSet.remove(callBack);
    }

    public void removeAllBackTradeGearCallBack() {
        callbackSet.clear();
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Set<BaseTradeGearCallback> getCallbackSet() {
        return callbackSet;
    }

    public Map<String, TradeOrder> getPositionMap() {
        return positionMap;
    }

    public Map<String, TradeOrder> getPositionMapByOrder() {
        return positionMapByOrder;
    }

    public Map<String, TradeOrder> getPositionMapByContract() {
        return positionMapByContract;
    }

    public Map<String, Portfolio> getCapitalMap() {
        return capitalMap;
    }

    public Map<String, OrderRequest> getOrderMap() {
        return orderMap;
    }

    public Map<String, List<TradeRecord2>> getInstrumentTradeDocMap() {
        return instrumentTradeDocMap;
    }

    public List<OrderRequest> getOrderCacheList() {
        return orderCacheList;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only onPositionProfitChanged, updateCapital, onPositionTraceStrategyChange and
     * drawStrategyLine are invoked in this class; the other methods are not called here.
     */
    public interface BaseTradeGearCallback {

        void onPositionStrategyChange(TradeOrder order);

        void onPositionCostChange(TradeOrder order, int volume);

        void onPositionEntry(TradeOrder order, int volume);

        void onPositionExit(TradeOrder order, int volume);

        void onTradeCompleted(MarketQuote trade);

        void onOrderUpdated(OrderRequest order);

        void updatePosition(boolean gainOrLost);

        void onInstrumentExit(String instrument);

        void onInstrumentEntry(String instrument);

        void onOrderExit(OrderRequest order);

        void onOrderEntry(OrderRequest order);

        void onPositionProfitChanged(TradeRecord2 position);

        void updateCapital();

        void drawStrategyLine(TradeOrder position);//画跟踪策略线

        void onPositionTraceStrategyChange(TradeOrder position);//记录跟踪的开始价

    }

    /**
     * No-op implementation of every callback method, so a subclass overrides only the events it
     * needs.
     */
    public static class DefaultBaseTradeGearCallBack implements BaseTradeGearCallback {

        @Override
        public void onPositionStrategyChange(TradeOrder order) {

        }

        @Override
        public void onPositionCostChange(TradeOrder order, int volume) {

        }

        @Override
        public void onPositionEntry(TradeOrder order, int volume) {

        }

        @Override
        public void onPositionExit(TradeOrder order, int volume) {

        }

        @Override
        public void onTradeCompleted(MarketQuote trade) {

        }

        @Override
        public void onOrderUpdated(OrderRequest order) {

        }

        @Override
        public void updatePosition(boolean gainOrLost) {

        }

        @Override
        public void onInstrumentExit(String instrument) {

        }

        @Override
        public void onInstrumentEntry(String instrument) {

        }

        @Override
        public void onOrderExit(OrderRequest order) {

        }

        @Override
        public void onOrderEntry(OrderRequest order) {

        }

        @Override
        public void onPositionProfitChanged(TradeRecord2 position) {

        }

        @Override
        public void updateCapital() {

        }

        @Override
        public void drawStrategyLine(TradeOrder position) {

        }

        @Override
        public void onPositionTraceStrategyChange(TradeOrder position) {

        }
    }

}
