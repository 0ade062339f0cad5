/*
 * A single facade over MarketSubscriber, OrderActions and PushSender. Quote calls go to one
 * MarketSubscriber kept for the holder's lifetime. Order, strategy, parameter and push calls each
 * build a fresh OrderActions or PushSender and forward their arguments. init must be called before
 * getInstance, which returns null until then; calling init again replaces the holder and its
 * MarketSubscriber.
 */
package com.hc.hctrader.core.action;

import android.support.annotation.NonNull;

import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyTradeParams;
import com.lk.base.quote.MarketListener;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;

/**
 * Callers can conveniently call all the available services through this holder.
 */
public class TradeServiceHolder {

    /**
     * Set only by init, with no locking; getInstance reads it directly.
     */
    private static TradeServiceHolder instance;
    /**
     * Created together with the holder, so it captures the AppSettings instance that exists when
     * init runs.
     */
    private MarketSubscriber handler = new MarketSubscriber();

    private TradeServiceHolder() {
    }

    public static void init() {
        instance = new TradeServiceHolder();
    }

    public static TradeServiceHolder getInstance() {
        return instance;
    }

    // 行情消息

    public void subscribeQuote(final String contract, final MarketListener callback) {
        handler.subscribeQuote(contract, callback);
    }

    public void subscribeQuoteWithFlag(final String contract, final MarketListener callback, final boolean isPrefix) {
        handler.subscribeQuoteWithFlag(contract, callback, isPrefix);
    }

    public void unsubscribeQuote(final String contract, final MarketListener callback) {
        handler.unsubscribeQuote(contract, callback);
    }

    public void initQuote(final String marketTopic, final int timerType) {
        handler.initQuote(marketTopic, timerType);
    }

    // 线上交易下单信息

    public void cancelOrderAction(@NonNull final OrderRequest cancelOrder) {
        // OrderActions keeps no fields, so a new instance per call shares nothing between calls.
        new OrderActions().cancelOrderAction(cancelOrder);
    }

    public void cancelAllAction() {
        new OrderActions().cancelAllAction();
    }

    public void openReserveAction(final TradeOrder queryContext) {
        new OrderActions().openReserveAction(queryContext);
    }

    public void placeOrderAction(OrderRequest order) {
        new OrderActions().placeOrderAction(order);
    }

    public void editOrderAction(OrderRequest cancelOrder) {
        new OrderActions().editOrderAction(cancelOrder);
    }

    public void addStrategyAction(TradeRecord2 pos, TradeStrategy trdStgy) {
        new OrderActions().addStrategyAction(pos, trdStgy);
    }

    public void createStrategyAction(TradeStrategy trdStgy, TradeOrder pos) {
        new OrderActions().createStrategyAction(trdStgy, pos);
    }

    public void fetchLimitsAction(TradeOrder pos, BaseTradeGear gear) {
        new OrderActions().fetchLimitsAction(pos, gear);
    }

    /**
     * 删除止盈策略
     *
     * @param pos 持仓数据
     */
    public void deleteProfitStrategy(TradeOrder pos) {
        // Take-profit only: deleteProfitStrategy passes (true, false), deleteLossStrategy passes
        // (false, true) and deleteAllStrategies passes (true, true).
        new OrderActions().deleteStrategyAction(pos, true, false);
    }


    /**
     * 删除止损策略
     *
     * @param pos 持仓数据
     */
    public void deleteLossStrategy(TradeOrder pos) {
        new OrderActions().deleteStrategyAction(pos, false, true);
    }


    /**
     * 删除止损止盈策略
     *
     * @param pos 持仓数据
     */
    public void deleteAllStrategies(TradeOrder pos) {
        new OrderActions().deleteStrategyAction(pos, true, true);
    }


    public void clearanceAction() {
        new OrderActions().clearanceAction();
    }

    // 止损止盈参数
    public void sendVarietyAction(String instrument, int index, VarietyTradeParams params, int code) {
        // index is passed as the priority and code as the data source of the stored parameters.
        new OrderActions().sendVarietyAction(instrument, index, params, code);
    }

    public VarietyTradeParams getVarietyAction(String instrument, int index) {
        // Read synchronously from AppSettings on the caller's thread.
        return new OrderActions().getVarietyAction(instrument, index);
    }

    // 推送消息

    public void sendPushMessage(String accountId, String clientPlatform, String rangeMsg) {
        // Each push call builds its own PushSender, which looks up AppSettings again.
        new PushSender().sendPushMessage(accountId, clientPlatform, rangeMsg);
    }

    public void sendNeedPushMessage(String accountId, String clientPlatform, String rangeMsg) {
        new PushSender().sendNeedPushMessage(accountId, clientPlatform, rangeMsg);
    }
}
