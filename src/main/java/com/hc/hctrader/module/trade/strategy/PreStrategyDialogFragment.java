/*
 * Builds the strategy dialog for a pre-strategy, which is stored per product rather than per
 * symbol. The instrument passed to newInstance supplies the price tick, the precision format and
 * the product code used to look up the existing pre-strategy. Both applyStrategy and saveStrategy
 * store the result under the product code of the strategy's instrument.
 */
package com.hc.hctrader.module.trade.strategy;

import android.os.Bundle;

import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Instrument;
import com.lk.base.quote.util.InstrumentCache;

import java.text.NumberFormat;

public class PreStrategyDialogFragment extends AbsStrategyDialogFragment{

    public static PreStrategyDialogFragment newInstance(Instrument instrument) {
        PreStrategyDialogFragment fragment = new PreStrategyDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.hc.hctrader_strategy_instrument", instrument);
        fragment.setArguments(bundle);
        return fragment;
    }

    private Instrument loadStrategyData(){
        return (Instrument) getArguments().getSerializable("com.hc.hctrader_strategy_instrument");
    }

    private NumberFormat handleCancel(){
        return TradeTextFormat.getPrecisionFormat(loadStrategyData().getCode());
    }

    private double handleConfirm(){
        return loadStrategyData().getPriceTick();
    }

    private TradeStrategy setupScrollbars(){
        return messenger.getPreStrategy(loadStrategyData().getProductCode());
    }

    @Override
    public StrategyDialogParams createStrategyProvider() {
        // Passing an Instrument picks the constructor that sets instrument and leaves market null;
        // true flags a pre-strategy.
        return new StrategyDialogParams(setupScrollbars(), loadStrategyData(), handleConfirm(), handleCancel(), true);
    }

    @Override
    public void applyStrategy(TradeStrategy strategy) {
        // Requires InstrumentCache to know the strategy's instrument code.
        messenger.savePreStrategy(InstrumentCache.getInstrumentByCode(strategy.getInstrument()).getProductCode(), strategy);
    }

    @Override
    public void saveStrategy(TradeStrategy strategy) {
        messenger.savePreStrategy(InstrumentCache.getInstrumentByCode(strategy.getInstrument()).getProductCode(), strategy);
    }

}
