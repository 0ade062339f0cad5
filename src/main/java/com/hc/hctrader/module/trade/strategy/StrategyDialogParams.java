/*
 * Holds the inputs a strategy dialog needs: the starting strategy, either the order or the
 * instrument it concerns, the price step, the number format, and whether it edits a pre-strategy.
 * There are no setters, so values are fixed at construction.
 */
package com.hc.hctrader.module.trade.strategy;

import com.hc.hctrader.model.TradeStrategy;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;

import java.text.NumberFormat;

public class StrategyDialogParams {
    private TradeStrategy strategy;
    private Instrument instrument;
    private double priceStep;
    private NumberFormat numberFormat;
    private boolean preStrategy;
    private Order market;
    /**
     * Only market is set here, so getInstrument returns null for objects built by this
     * constructor.
     */
    public StrategyDialogParams(TradeStrategy tradeStrategy, Order order, double priceTick,NumberFormat format, boolean isPre){
        strategy = tradeStrategy;
        market = order;
        priceStep = priceTick;
        numberFormat = format;
        preStrategy = isPre;
    }

    /**
     * Mirrors the order constructor: instrument is set and getMarket returns null.
     */
    public StrategyDialogParams(TradeStrategy tradeStrategy, Instrument _instrument, double priceTick,NumberFormat format, boolean isPre){
        strategy = tradeStrategy;
        instrument = _instrument;
        priceStep = priceTick;
        numberFormat = format;
        preStrategy = isPre;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public boolean isPreStrategy(){
        return preStrategy;
    }

    public NumberFormat getNumberFormat(){
        return numberFormat;
    }

    public double getPriceStep(){
        return priceStep;
    }

    public Order getMarket(){
        return market;
    }

    public TradeStrategy getStrategy(){
        return strategy;
    }
}
