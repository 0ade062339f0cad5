/*
 * Builds the strategy dialog for editing an existing order's profit and loss settings. newInstance
 * stores the order and the profit and loss strategies derived from the order entry in the
 * arguments. createStrategyProvider reads them back, merges the two strategies into one, and pairs
 * it with the order, the symbol's price tick and its precision format. saveStrategy removes the
 * instrument's trade strategy through the messenger.
 */
package com.hc.hctrader.module.trade.strategy;

import android.os.Bundle;

import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.TradeOrder;
import com.lk.base.quote.util.InstrumentCache;

import java.text.NumberFormat;

public class EditStrategyDialogFragment extends AbsStrategyDialogFragment{

    public static EditStrategyDialogFragment newInstance(Order order, TradeOrder entrust) {
        EditStrategyDialogFragment fragment = new EditStrategyDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.hc.hctrader.strategy_dialog_last_market", order);
        // Each key holds the strategy StrategyHelper builds from the entry, or null when it builds
        // none; setupScrollbars handles both cases.
        bundle.putSerializable("com.hc.hctrader.strategy_profit_limit", (StrategyHelper.buildProfitStrategy(entrust)==null?null:StrategyHelper.buildProfitStrategy(entrust)));
        bundle.putSerializable("com.hc.hctrader.strategy_loss_limit", (StrategyHelper.buildLossStrategy(entrust)!=null?StrategyHelper.buildLossStrategy(entrust):null));
        fragment.setArguments(bundle);
        return fragment;
    }

    private Order loadStrategyData(){
        // Requires newInstance to have set the arguments; every other helper here reaches the
        // symbol through this.
        return (Order) getArguments().get("com.hc.hctrader.strategy_dialog_last_market");
    }

    private NumberFormat handleCancel(){
        return TradeTextFormat.getPrecisionFormat(loadStrategyData().getSymbol());
    }

    private double handleConfirm(){
        // The symbol's price tick from InstrumentCache becomes the dialog's price step.
        return InstrumentCache.getInstrumentByCode(loadStrategyData().getSymbol()).getPriceTick();
    }

    // Merges the stored profit and loss strategies into a single strategy
    private TradeStrategy setupScrollbars() {
        TradeStrategy profitLimit = (TradeStrategy) getArguments().get("com.hc.hctrader.strategy_profit_limit");
        TradeStrategy lossLimit = (TradeStrategy) getArguments().get("com.hc.hctrader.strategy_loss_limit");
        TradeStrategy strategy;
        // Example: with no profit strategy and a loss strategy of limit 5, the result is a new
        // strategy with the loss strategy's type, pricing type and price, profit 0 and loss 5;
        // with neither, it is type 1 with both limits 0.
        if (profitLimit != null) {
            strategy = profitLimit;
        } else {
            strategy = new TradeStrategy();
            strategy.setStrategyType(1);
            strategy.setProfitLimit(0f);
        }
        if (lossLimit == null) {
            strategy.setLossLimit(0f);
        } else {
            strategy.setLossLimit(lossLimit.getLossLimit());
            if (profitLimit == null) {
                strategy.setStrategyType(lossLimit.getStrategyType());
                strategy.setPricingType(lossLimit.getPricingType());
                strategy.setPrice(lossLimit.getPrice());
            }
        }
        return strategy;
    }

    @Override
    public StrategyDialogParams createStrategyProvider() {
        return new StrategyDialogParams(setupScrollbars(), loadStrategyData(), handleConfirm(), handleCancel(), false);
    }

    @Override
    public void applyStrategy(TradeStrategy strategy) {
    }

    @Override
    public void saveStrategy(TradeStrategy strategy) {
        messenger.removeTradeStrategy(strategy.getInstrument());
    }
}
