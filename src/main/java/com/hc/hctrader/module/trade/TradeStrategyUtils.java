/*
 * Resolves, validates and shows the stop-profit/stop-loss strategy for an instrument, and edits or
 * reports conditional orders. updateStrategy picks between the user's saved strategies and a
 * control strategy built from the session's rule set. Its results are checked against order and
 * quote prices by getStrategyWarning and drawn into text views by bindStrategyViews. Shared state
 * lives in the AppSettings singleton and in the session's TradeGear attribute, which the conflict
 * check and the display-mode resolver both read. Order edits go through dialogs whose callbacks
 * write back into the given OrderRequest before handing it to TradeServiceHolder.
 */
package com.hc.hctrader.module.trade;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.NumberInputDialogFragment;
import com.hc.hctrader.module.general.SecondTimePickerDialogFragment;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.Session;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TradeStrategyUtils {

    /**
     * With no enabled rule set or no rule, the user's own strategy is returned, which may be null.
     * When pre-strategy confirmation is off, that is the per-instrument strategy. When it is on,
     * the product-level pre-strategy is used, falling back to the per-instrument one. Otherwise a
     * control strategy is returned and saved, so the next call finds it.
     */
    public static TradeStrategy updateStrategy(String inst, TradeRuleSet ruleSet, TradeRuleSet.TradeRule policy) {
        TradeStrategy controlStrategy;
        AppSettings appPreferences = AppSettings.getInstance();
        if (ruleSet == null || !ruleSet.isEnabled() || policy == null) {
            if (!appPreferences.getPreStrategyConfirm()) {
                TradeStrategy strategy = appPreferences.getTradeStrategy(inst);
                controlStrategy = strategy != null ? strategy : null;
            } else {
                TradeStrategy preStrategy = appPreferences.getPreStrategy(InstrumentCache.getInstrumentByCode(inst).getProductCode());
                if (preStrategy == null) {
                    TradeStrategy strategy = appPreferences.getTradeStrategy(inst);
                    controlStrategy = strategy != null ? strategy : null;
                } else {
                    controlStrategy = preStrategy;
                }
            }
        } else {
            // Rule limits are counted in ticks and turned into price distances here; e.g. tick 0.2
            // and a fixed loss of 10 give a loss limit of 2.0.
            float priceTick = (float) InstrumentCache.getInstrumentByCode(inst).getPriceTick();
            TradeStrategy strategy = appPreferences.getControlStrategy(inst);
            if (strategy != null) {
                // A saved control strategy is kept only when fixed limits are enabled and its
                // values pass isWithinLimits; otherwise both limits are overwritten with the fixed
                // values and saved again.
                if (!policy.isFixedLimitEnabled() || !isWithinLimits(policy, strategy, priceTick)) {
                    strategy.setLossLimit(policy.getFixedLossLimit() * priceTick);
                    strategy.setProfitLimit(priceTick * policy.getFixedProfitLimit());
                    appPreferences.saveControlStrategy(inst, strategy);
                }
                controlStrategy = strategy;
            } else {
                // No control strategy is saved yet: build one as type 1 with threshold and pricing
                // type 0, then persist it.
                controlStrategy = new TradeStrategy();
                controlStrategy.setLossLimit(policy.getFixedLossLimit() * priceTick);
                controlStrategy.setProfitLimit(priceTick * policy.getFixedProfitLimit());
                controlStrategy.setStrategyType(1);
                controlStrategy.setInstrument(inst);
                controlStrategy.setStrategyThreshold(0);
                controlStrategy.setPricingType(0);
                appPreferences.saveControlStrategy(inst, controlStrategy);
            }
        }
        return controlStrategy;
    }

    /**
     * Every bound is inclusive and scaled by the tick; e.g. tick 0.5 with a profit upper bound of
     * 20 accepts a profit limit of 10.0 but rejects 10.5.
     */
    private static boolean isWithinLimits(TradeRuleSet.TradeRule policy, TradeStrategy strategy, float priceTick) {
        return !(strategy.getProfitLimit() > policy.getProfitUpper() * priceTick)
                && !(strategy.getProfitLimit() < policy.getProfitLowerLimit() * priceTick)
                && !(strategy.getLossLimit() > policy.getLossUpperLimit() * priceTick)
                && !(strategy.getLossLimit() < policy.getLossLowerLimit() * priceTick);
    }

    /**
     * Returns true whenever no enabled rule set exists. With one enabled, returns false if the
     * product has no rule, or if the instrument already has a position, an active order or a
     * strategy entry; otherwise returns true.
     */
    public static boolean hasNoConflictingPositions(String inst, Context context) {
        Session session = AppSettings.getInstance().checkSession(context);
        // The gear is only dereferenced inside the enabled-rule-set branch, so a disabled rule set
        // returns before it is touched.
        TradeGear gear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
        TradeRuleSet ruleSet = session.getPolicy();
        if (ruleSet != null && ruleSet.isEnabled()) {
            Instrument instrument = InstrumentCache.getInstrumentByCode(inst);
            // Rules are keyed by the product code upper-cased with Locale.US, so a lower-case
            // product code still matches.
            TradeRuleSet.TradeRule policy = ruleSet.getRules().get(instrument.getProductCode().toUpperCase(Locale.US));
            if (policy == null) {
                return false;
            }
            for (TradeOrder position : gear.getPositionMap().values()) {
                // Positions and orders are tied to the instrument through getAccountId, which is
                // compared with the instrument code.
                if (inst.equals(position.getAccountId())) {
                    return false;
                }
            }
            for (OrderRequest order : gear.getOrderMap().values()) {
                if (inst.equals(order.getAccountId()) && StrategyHelper.isOrderActive(order)) {
                    return false;
                }
            }
            // Strategy entries come from the same order map but are matched without the
            // active-order test used above.
            Map<String, OrderRequest> strategyMap = StrategyHelper.filterStrategyEntries(gear.getOrderMap());
            for (OrderRequest strategyOrder : strategyMap.values()) {
                if (inst.equals(strategyOrder.getAccountId())) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    public static void showStrategyWarning(Context context, String inst) {
        // The instrument code is prefixed to the message body; passing null gives the dialog no
        // callback.
        DialogHelper.showMessageDialog(context, "策略设置有误!", inst + ",可能造成立即平仓。", null);
    }

    /**
     * Returns a warning text when a limit would trigger at once, or null when neither limit
     * conflicts. The reference price is the higher of the order price and one quote side:
     * getFirstAmount for direction 1, getFirstPrice otherwise. The message names whichever of the
     * two is higher. A zero limit counts as unset only for the profit side on direction 1 and the
     * loss side otherwise.
     */
    public static String getStrategyWarning(TradeStrategy strategy, OrderRequest order, Order quote) {
        // The stored quantity is a scaled price; e.g. 35000 with divide rate 10 gives an order
        // price of 3500.0.
        double orderPrice = order.getQuantity() / InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate();
        if (order.getDirection() == 1) {
            // E.g. direction 1, first amount 3501, order price 3500 and profit limit 3500: 3500 ≤
            // 3501, and since 3501 > 3500 the quote-price message is returned.
            if (strategy.getProfitLimit() <= Math.max(quote.getFirstAmount(), orderPrice) && strategy.getProfitLimit() != 0) {
                return quote.getFirstAmount() > orderPrice ? "止盈值小于卖一价" : "止盈值小于委托价";
            } else if (strategy.getLossLimit() >= Math.max(quote.getFirstAmount(), orderPrice)) {
                return quote.getFirstAmount() < orderPrice ? "止损值大于委托价" : "止损值大于卖一价";
            }
        } else {
            if (strategy.getProfitLimit() >= Math.max(quote.getFirstPrice(), orderPrice)) {
                return quote.getFirstPrice() >= orderPrice ? "止盈值大于买一价" : "止盈值大于委托价";
            } else if (strategy.getLossLimit() <= Math.max(quote.getFirstPrice(), orderPrice) && strategy.getLossLimit() != 0) {
                return quote.getFirstPrice() <= orderPrice ? "止损值小于委托价" : "止损值小于买一价";
            }
        }
        return null;
    }

    /**
     * A null strategy shows "- -" placeholders with the type and rule rows hidden. Types 0 and 1
     * show formatted limits, and a zero limit shows as "- -". Type 2 appends a percent sign to the
     * raw value. Type 3 also shows the threshold, always formats the profit and uses "--" for a
     * zero loss. Type 4 hides the profit views and shows only the loss. Any other type leaves the
     * views unchanged.
     */
    public static void bindStrategyViews(TextView strategyTypeTextView, TextView strategyRuleTextView, TextView profitStrategyTextView, TextView profitLabelTextView, TextView lossStrategyTextView, TradeStrategy strategy, NumberFormat format) {
        if (strategy == null) {
            strategyTypeTextView.setVisibility(View.GONE);
            strategyRuleTextView.setVisibility(View.GONE);
            profitStrategyTextView.setVisibility(View.VISIBLE);
            profitLabelTextView.setVisibility(View.VISIBLE);
            profitStrategyTextView.setText("- -");
            lossStrategyTextView.setText("- -");
        } else {
            switch (strategy.getStrategyType()) {
                case 0:
                    strategyTypeTextView.setVisibility(View.GONE);
                    strategyRuleTextView.setVisibility(View.GONE);
                    profitStrategyTextView.setVisibility(View.VISIBLE);
                    profitLabelTextView.setVisibility(View.VISIBLE);
                    profitStrategyTextView.setText(strategy.getProfitLimit() == 0 ? "- -" : format.format(strategy.getProfitLimit()));
                    lossStrategyTextView.setText(strategy.getLossLimit() == 0 ? "- -" : format.format(strategy.getLossLimit()));
                    break;
                case 1:
                    strategyTypeTextView.setVisibility(View.GONE);
                    strategyRuleTextView.setVisibility(View.GONE);
                    profitStrategyTextView.setVisibility(View.VISIBLE);
                    profitLabelTextView.setVisibility(View.VISIBLE);
                    profitStrategyTextView.setText(strategy.getProfitLimit() == 0 ? "- -" : format.format(strategy.getProfitLimit()));
                    lossStrategyTextView.setText(strategy.getLossLimit() == 0 ? "- -" : format.format(strategy.getLossLimit()));
                    break;
                case 2:
                    strategyTypeTextView.setVisibility(View.GONE);
                    strategyRuleTextView.setVisibility(View.GONE);
                    profitStrategyTextView.setVisibility(View.VISIBLE);
                    profitLabelTextView.setVisibility(View.VISIBLE);
                    profitStrategyTextView.setText(strategy.getProfitLimit() == 0 ? "- -" : strategy.getProfitLimit() + "%");
                    lossStrategyTextView.setText(strategy.getLossLimit() == 0 ? "- -" : strategy.getLossLimit() + "%");
                    break;
                case 3:
                    strategyTypeTextView.setVisibility(View.VISIBLE);
                    strategyRuleTextView.setVisibility(View.VISIBLE);
                    profitStrategyTextView.setVisibility(View.VISIBLE);
                    profitLabelTextView.setVisibility(View.VISIBLE);
                    strategyTypeTextView.setText(format.format(strategy.getStrategyThreshold()));
                    profitStrategyTextView.setText(format.format(strategy.getProfitLimit()));
                    lossStrategyTextView.setText(strategy.getLossLimit() == 0 ? "--" : format.format(strategy.getLossLimit()));
                    break;
                case 4:
                    strategyTypeTextView.setVisibility(View.GONE);
                    strategyRuleTextView.setVisibility(View.GONE);
                    profitLabelTextView.setVisibility(View.GONE);
                    profitStrategyTextView.setVisibility(View.GONE);
                    lossStrategyTextView.setText(format.format(strategy.getLossLimit()));
                    break;
            }
        }
    }

    /**
     * The message reads: upper-cased code, coloured direction, operation text, lot count from
     * getTimeInForce, then the price from getQuantity formatted with the instrument's precision.
     */
    public static void logEntrustSuccess(OrderRequest order) {
        StringBuilder builder = new StringBuilder();
        builder.append(order.getAccountId().toUpperCase(Locale.US));
        // A close carries the position's direction: it is shown flipped, as the order rows show it.
        builder.append(TradeTextFormat.colorizeBuyOrSell(order.getSide() == 1 ? order.getDirection() : order.getDirection() ^ 1, ""));
        // The operation text for getSide() is left out for codes the cache reports as
        // general-exchange codes.
        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            builder.append(TradeTextFormat.operationText(order.getSide()));
        }
        builder.append(order.getTimeInForce() + "手").append("委托成功, 价格:" + TradeTextFormat.getPrecisionFormat(order.getAccountId()).format(order.getQuantity()));
        AppSettings.getInstance().showMessage(builder.toString());
    }

    /**
     * Same message layout as logEntrustSuccess, for a fill. The code comes from getTradingDay, the
     * direction from getAskVolume without flipping, the lot count from getTradingStatus and the
     * price from getSettlement.
     */
    public static void logTradeSuccess(MarketQuote trade) {
        StringBuilder builder = new StringBuilder();
        builder.append(trade.getTradingDay().toUpperCase(Locale.US));
        builder.append(TradeTextFormat.colorizeBuyOrSell(trade.getAskVolume(), ""));
        if (!InstrumentCache.isGeneralExchangeCode(trade.getTradingDay())) {
            builder.append(TradeTextFormat.operationText(trade.getFlag()));
        }
        builder.append(trade.getTradingStatus() + "手").append("成交, 价格:" + TradeTextFormat.getPrecisionFormat(trade.getTradingDay()).format(trade.getSettlement()));
        AppSettings.getInstance().showMessage(builder.toString());
    }

    /**
     * Returns 0.0 when the quote is null, has no fills, or the type is neither 2 nor 3. Otherwise
     * it offsets one quote side by offset ticks. E.g. tick 0.2, offset 5, type 2, direction 1 and
     * first amount 100 give 101.0.
     */
    public static double calcStrategyPrice(int offset, int type, int direction, Order quote) {
        double startPrice = 0.0;
        if (quote != null) {
            double priceTick = InstrumentCache.getInstrumentByCode(quote.getSymbol()).getPriceTick();
            if (quote.getFills().size() != 0) {
                switch (type) {
                    case 2:
                        startPrice = direction == 1 ? quote.getFirstAmount() + (priceTick * offset) : quote.getFirstPrice() - (priceTick * offset);
                        break;
                    case 3:
                        // Unlike type 2, type 3 adds the offset for both directions and swaps
                        // which quote side each direction uses.
                        startPrice = direction == 1 ? quote.getFirstPrice() + (priceTick * offset) : quote.getFirstAmount() + (priceTick * offset);
                        break;
                }
            }
        }
        return startPrice;
    }

    /**
     * direction selects the mode: 0 yields 0.0, 1 returns level unchanged, and 2 treats level as a
     * tick offset. Type 0 maps to price type 2 and any other type to 3, and volume is passed on as
     * the direction. Any other mode yields 0.0.
     */
    public static double calcStrategyValue(int direction, double level, int type, int volume, Order strategy) {
        double profitValue = 0.0;
        switch (direction) {
            case 0:
                break;
            case 1:
                profitValue = level;
                break;
            case 2:
                // The cast truncates, so a level of 3.7 becomes an offset of 3 ticks.
                profitValue = calcStrategyPrice((int) level, type == 0 ? 2 : 3, volume, strategy);
                break;
        }
        return profitValue;
    }

    /**
     * getOffsetFlag2 picks the editor: 1 opens a time picker and 2 a price input, and any other
     * value opens nothing. Each callback changes the given order in place and then sends it
     * through editOrderAction.
     */
    public static void editOrder(final OrderRequest order, FragmentManager manager, final Order cachedQuote) {
        switch (order.getOffsetFlag2()) {
            case 1:
                SecondTimePickerDialogFragment timePickerDialogFragment = new SecondTimePickerDialogFragment();
                Bundle args = new Bundle();
                // The order's trigger time is kept in getFilledQty as seconds of the day, and
                // converted to a Calendar to seed the picker.
                args.putSerializable("original_time", TimeUtils.toCalendar(order.getFilledQty()));
                timePickerDialogFragment.setArguments(args);
                timePickerDialogFragment.show(manager, "");
                timePickerDialogFragment.setListener(new SecondTimePickerDialogFragment.OnTimePickedListener() {
                    @Override
                    public void onTimePicked(Calendar selectedTime) {
                        // The picked time is stored back as seconds of the day before the edit is
                        // sent.
                        order.setFilledQty(TimeUtils.toSecondOfDay(selectedTime));
                        TradeServiceHolder.getInstance().editOrderAction(order);
                    }
                });
                break;
            case 2:
                // The instrument is looked up once, outside the callback, and kept final so the
                // price callback can round with it.
                final Instrument instrument = InstrumentCache.getInstrumentByCode(order.getAccountId());
                NumberInputDialogFragment priceInputFragment = new NumberInputDialogFragment();
                priceInputFragment.setPriceData(cachedQuote);
                priceInputFragment.show(manager, "");
                priceInputFragment.setCallback(new NumberInputDialogFragment.InputCallback() {
                    @Override
                    public void onInputEntered(String inputText) {

                    }
                    @Override
                    public void onPriceSelected(double price) {
                        // Round up to a whole multiple of the instrument's price tick, compared
                        // after scaling by the divide rate, as the panel's own price input does
                        if (Math.round(price * instrument.getDivideRate()) % Math.round(instrument.getPriceTick() * instrument.getDivideRate()) > 0) {
                            AppSettings.getInstance().showMessage("必须输入该合约最小变动价位的整数倍，已向上取整");
                            // E.g. tick 0.2 and divide rate 10: 100.3 scales to 1003, and 1003 % 2
                            // = 1, so the price becomes ceil(501.5) × 0.2 = 100.4.
                            price = Math.ceil(price / instrument.getPriceTick()) * instrument.getPriceTick();
                        }
                        // The auto-close flag is set only when the new price is above the cached
                        // quote price.
                        order.setAutoClose(price > cachedQuote.getPrice());
                        order.setAveragePrice(price);
                        TradeServiceHolder.getInstance().editOrderAction(order);
                    }
                });
                break;
        }
    }

    /**
     * Returns the position display mode after scanning every trade record in the gear. A record
     * counts only when it yields a profit or a loss strategy. Priority 8 marks one kind and
     * priority 7 the other, and any other priority is ignored.
     */
    public static int resolveStrategyMode(Context context) {
        Session session = AppSettings.getInstance().checkSession(context);
        boolean isChinaStrategy = false;
        boolean isOtherStrategy = false;
        TradeGear gear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
        for (List<TradeRecord2> records : gear.getInstrumentTradeDocMap().values()) {
            for (TradeRecord2 strategy : records) {
                TradeStrategy strategyEntryForProfit = StrategyHelper.buildProfitStrategy(strategy);
                TradeStrategy strategyEntryForLoss = StrategyHelper.buildLossStrategy(strategy);
                if (strategyEntryForProfit != null || strategyEntryForLoss != null) {
                    if (strategy.getPriority() == 8) {
                        if (!isChinaStrategy) {
                            isChinaStrategy = true;
                        }
                    } else if (strategy.getPriority() == 7 && !isOtherStrategy) {
                        isOtherStrategy = true;
                    }
                }
            }
        }
        // Switch the display mode only when all strategy records share one priority
        int mode = AppSettings.getInstance().getPositionDisplayMode();
        // Only priority 8 stores and returns mode 1, and only priority 7 mode 0. Mixed records, or
        // none, keep the stored mode.
        if (isChinaStrategy && !isOtherStrategy) {
            if (mode != 1) {
                AppSettings.getInstance().setPositionDisplayMode(1);
                mode = 1;
            }
        } else if (!isChinaStrategy && isOtherStrategy && mode != 0) {
            AppSettings.getInstance().setPositionDisplayMode(0);
            mode = 0;
        }
        return mode;
    }
}
