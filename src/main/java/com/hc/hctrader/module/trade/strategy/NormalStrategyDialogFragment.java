/*
 * Builds the strategy dialog for a plain order on one symbol. The starting strategy comes from the
 * messenger: when the pre-strategy confirm flag is set, the product's pre-strategy is preferred
 * and the symbol's own trade strategy is the fallback. applyStrategy stores an edited copy per
 * instrument and saveStrategy removes it.
 */
package com.hc.hctrader.module.trade.strategy;

import android.os.Bundle;

import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Order;
import com.lk.base.quote.util.InstrumentCache;

import java.text.NumberFormat;

public class NormalStrategyDialogFragment extends AbsStrategyDialogFragment {

    public static NormalStrategyDialogFragment newInstance(Order order) {
        NormalStrategyDialogFragment fragment = new NormalStrategyDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.hc.hctrader.strategy_dialog_last_market", order);
        fragment.setArguments(bundle);
        return fragment;
    }

    private Order loadStrategyData(){
        return (Order) getArguments().get("com.hc.hctrader.strategy_dialog_last_market");
    }

    private TradeStrategy handleCancel(){
        // Stays null when the lookups that run all return null.
        TradeStrategy strategy = null;
        if (messenger.getPreStrategyConfirm()){
            strategy = messenger.getPreStrategy(InstrumentCache.getInstrumentByCode(loadStrategyData().getSymbol()).getProductCode());
            if (strategy == null){
                strategy = messenger.getTradeStrategy(loadStrategyData().getSymbol());
            }
        }else {
            strategy = messenger.getTradeStrategy(loadStrategyData().getSymbol());
        }
        return strategy;
    }

    private NumberFormat handleConfirm(){
        return TradeTextFormat.getPrecisionFormat(loadStrategyData().getSymbol());
    }

    private double setupScrollbars(){
        return InstrumentCache.getInstrumentByCode(loadStrategyData().getSymbol()).getPriceTick();
    }

    @Override
    public StrategyDialogParams createStrategyProvider() {
        // false marks this as not a pre-strategy; the Order argument selects the constructor that
        // fills market.
        return new StrategyDialogParams(handleCancel(), loadStrategyData(), setupScrollbars(), handleConfirm(), false);
    }

    @Override
    public void applyStrategy(TradeStrategy strategy) {
        // Cloning leaves the caller's strategy unchanged; strategy type 0 is stored with both
        // limits at 0 whatever was entered.
        TradeStrategy tradeStrategy = strategy.clone();
        if (tradeStrategy.getStrategyType() == 0) {
            tradeStrategy.setProfitLimit(0f);
            tradeStrategy.setLossLimit(0f);
        }
        messenger.saveTradeStrategy(tradeStrategy.getInstrument(), tradeStrategy);
    }

    @Override
    public void saveStrategy(TradeStrategy strategy) {
        messenger.removeTradeStrategy(strategy.getInstrument());
    }
}
