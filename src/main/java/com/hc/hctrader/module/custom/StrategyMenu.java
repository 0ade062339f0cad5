/*
 * Shows a small popup menu next to a view for deleting or editing the stop-profit and stop-loss
 * strategies attached to a trade order. It first rejects a null order and, for source 1, an order
 * whose label shows it has no order number, then reads the session's trade gear and rule set once
 * and places the popup. The three delete entries each pass the same behavior-control check before
 * calling the trade service. The edit entry opens one of two strategy dialogs depending on that
 * check. Its confirm callback stamps the order's identity onto the strategy and sends it to the
 * trade service.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.module.general.UserBehaviorStrategyDialogFragment;
import com.hc.hctrader.module.trade.strategy.AbsStrategyDialogFragment;
import com.hc.hctrader.module.trade.strategy.EditStrategyDialogFragment;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.util.Locale;

public class StrategyMenu {

    /**
     * source 1 links the new strategy to the order's code and requires its position to still
     * exist; any other value sends it with no order or contract number. lastMarket is mutated by
     * the edit entry, and listener may be null.
     */
    public static void showStrategyMenu(final FragmentManager fragmentManager, final View parent, final TradeOrder order, final int source, final Order lastMarket, final OnStrategyDoneListener listener, boolean display_beneath) {

        // empty order
        if (order == null) {
            AppSettings.getInstance().showMessage(parent.getContext().getResources().getString(R.string.trade_select_position));
            return;
        }
        // The label test compares it with
        // getAccountId()+getDirection()+getOffsetFlag()+getHedgeFlag()+"order". For example,
        // values "A", "0", "1", "2" build "A012order"; an order labelled that way is turned away
        // with a message.
        if (source == 1) {
            if (order.getLabel().equals(order.getAccountId() + order.getDirection() + order.getOffsetFlag() + order.getHedgeFlag() + "order")) {
                AppSettings.getInstance().showMessage("该笔持仓无委托号， 无法设置委托级别策略");
                return;
            }
        }
        // Read when the menu opens and used only later, in the source-1 confirm path, to look up
        // whether the position is still open.
        final TradeGear tradeGear = (TradeGear) AppSettings.getInstance().checkSession(AppSettings.getInstance().getContext()).getAttribute("com.lk.lktrader.trade_gear");

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view_popup = inflater.inflate(R.layout.dialog_strategy_management, null);
        // The popup is 80 by 114 units multiplied by the app's scale, for example 160 by 228
        // pixels at scale 2.
        int popupWidth = (int) (80 * AppSettings.getInstance().getScale());
        int popupHeight = (int) (114 * AppSettings.getInstance().getScale());
        final PopupWindow popupWindow = new PopupWindow(view_popup, popupWidth, popupHeight, true);
        popupWindow.setTouchable(true);

        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));

        if (display_beneath) {

            // Shifts left by two thirds of the anchor width and up by the anchor height plus the
            // popup height. For a 150 by 60 anchor and a 228 high popup, the offsets are -100 and
            // -288, so the popup sits above and left of the anchor.
            popupWindow.showAsDropDown(parent, (int) (-parent.getWidth() / 1.5), -(parent.getHeight() + popupWindow.getHeight()));
        } else {

            // Shifts right by two thirds of the anchor width (100 for a 150-wide anchor) and keeps
            // the popup directly below it.
            popupWindow.showAsDropDown(parent, (int) (parent.getWidth() / 1.5), 0);
        }

        TextView delete = (TextView) view_popup.findViewById(R.id.strategy_delete);

        // The rule set and exchange key are captured once here and shared by every click handler
        // below.
        final TradeRuleSet tradeRuleSet = AppSettings.getInstance().checkSession(AppSettings.getInstance().getContext()).getPolicy();
        // getAccountId() is used as the instrument code; the rule key is that instrument's
        // exchange id, upper-cased with Locale.US so the result does not depend on the device
        // locale.
        final String varietyKey = InstrumentCache.getInstrumentByCode(order.getAccountId()).getExchangeId().toUpperCase(Locale.US);
        // The popup is dismissed before the check, so it closes whether or not deletion is
        // blocked. Deletion is blocked only when the rule set exists, is enabled, has a rule for
        // this exchange, and that rule has edit enabled.
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                popupWindow.dismiss();
                if (tradeRuleSet != null) {
                    if (tradeRuleSet.isEnabled()) {
                        if (tradeRuleSet.getRules().get(varietyKey) != null) {
                            if (tradeRuleSet.getRules().get(varietyKey).isEditEnabled()) {
                                AppSettings.getInstance().showMessage("行为控制合约不允许删除策略");
                                return;
                            }
                        }
                    }
                }
                // Removes every strategy on the order, as opposed to the profit-only and loss-only
                // entries below.
                TradeServiceHolder.getInstance().deleteAllStrategies(order);
            }
        });

        TextView profit_delete = (TextView) view_popup.findViewById(R.id.profit_strategy_delete);
        // Uses the same guard as the delete-all entry but removes only the profit strategy.
        profit_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                if (tradeRuleSet != null) {
                    if (tradeRuleSet.isEnabled()) {
                        if (tradeRuleSet.getRules().get(varietyKey) != null) {
                            if (tradeRuleSet.getRules().get(varietyKey).isEditEnabled()) {
                                AppSettings.getInstance().showMessage("行为控制合约不允许删除策略");
                                return;
                            }
                        }
                    }
                }
                TradeServiceHolder.getInstance().deleteProfitStrategy(order);
            }
        });

        TextView loss_delete = (TextView) view_popup.findViewById(R.id.loss_strategy_delete);
        // Uses the same guard again and removes only the loss strategy.
        loss_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                popupWindow.dismiss();
                if (tradeRuleSet != null) {
                    if (tradeRuleSet.isEnabled()) {
                        if (tradeRuleSet.getRules().get(varietyKey) != null) {
                            if (tradeRuleSet.getRules().get(varietyKey).isEditEnabled()) {
                                AppSettings.getInstance().showMessage("行为控制合约不允许删除策略");
                                return;
                            }
                        }
                    }
                }
                TradeServiceHolder.getInstance().deleteLossStrategy(order);
            }
        });

        TextView edit = (TextView) view_popup.findViewById(R.id.strategy_edit);
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                popupWindow.dismiss();

                // Both dialogs need market data; without it the edit entry only shows a message.
                if (lastMarket == null) {
                    AppSettings.getInstance().showMessage("没有行情行情，暂时不支持编辑策略");
                    return;
                }
                // Overwrites the caller's market object with the order's price, so both dialogs
                // receive the order price as the starting market price.
                lastMarket.setPrice(order.getPrice());
                // An exchange whose rule has edit enabled gets the behavior-controlled dialog; any
                // other case gets the regular edit dialog.
                if (tradeRuleSet != null && tradeRuleSet.isEnabled() && tradeRuleSet.getRules().get(varietyKey) != null
                        && tradeRuleSet.getRules().get(varietyKey).isEditEnabled()) {
                    // These checks repeat the enclosing condition, so inside this branch they
                    // always pass.
                    if (tradeRuleSet.getRules().get(varietyKey) != null) {
                        if (tradeRuleSet.getRules().get(varietyKey).isEditEnabled()) {
                            // 编辑模式
                            UserBehaviorStrategyDialogFragment userBehaviorStrategyDialogFragment = new UserBehaviorStrategyDialogFragment();
                            // The price tick and precision format are looked up by the market
                            // symbol, not by the order's instrument code.
                            Bundle bundle = new Bundle();
                            bundle.putDouble("com.hc.hctrader.strategy_dialog_price_tick", InstrumentCache.getInstrumentByCode(lastMarket.getSymbol())
                                    .getPriceTick());
                            bundle.putSerializable("com.hc.hctrader.strategy_dialog_number_format", TradeTextFormat.getPrecisionFormat(lastMarket
                                    .getSymbol()));
                            bundle.putSerializable("com.hc.hctrader.strategy_dialog_last_market", lastMarket);
                            // StrategyHelper builds the existing loss strategy from the order; a
                            // null result is stored explicitly, so the dialog sees the key present
                            // with a null value.
                            if (StrategyHelper.buildLossStrategy(order) != null) {
                                bundle.putSerializable("com.hc.hctrader.strategy_loss_limit", StrategyHelper.buildLossStrategy(order));
                            } else {
                                bundle.putSerializable("com.hc.hctrader.strategy_loss_limit", null);
                            }
                            if (StrategyHelper.buildProfitStrategy(order) != null) {
                                bundle.putSerializable("com.hc.hctrader.strategy_profit_limit", StrategyHelper.buildProfitStrategy(order));
                            } else {
                                bundle.putSerializable("com.hc.hctrader.strategy_profit_limit", null);
                            }
                            // Tells the behavior-controlled dialog it is editing existing
                            // strategies rather than creating new ones.
                            bundle.putBoolean("com.hc.hctrader_strategy_edit", true);
                            userBehaviorStrategyDialogFragment.setArguments(bundle);
                            // The listener is attached after show(); it only fires later on user
                            // action, so confirm events are not lost.
                            userBehaviorStrategyDialogFragment.show(fragmentManager, null);
                            userBehaviorStrategyDialogFragment.setListener(new UserBehaviorStrategyDialogFragment.StrategyCallback() {


                                @Override
                                public void onStrategyConfirmed(TradeStrategy strategy) {
                                    // Copies the order's instrument, direction, hedge flag and
                                    // offset flag onto the strategy. These same four values, in
                                    // the order instrument, direction, offset, hedge, form the
                                    // position-map key below.
                                    strategy.setInstrument(order.getAccountId());
                                    strategy.setDirection(order.getDirection());
                                    strategy.setVorh(order.getHedgeFlag());
                                    strategy.setPosType(order.getOffsetFlag());
                                    // With source 1 the strategy carries the order's code and no
                                    // contract number.
                                    if (source == 1) {
                                        strategy.setOrderNo(order.getCode());
                                        strategy.setContractNo(null);

                                        // the selected position may have been closed in the meantime
                                        TradeOrder tradeOrder = tradeGear.getPositionMap().get(strategy.getInstrument() + strategy.getDirection()
                                                + strategy.getPosType() + strategy.getVorh());
                                        // If the position has gone from the session map, the
                                        // method returns early, so no strategy is created and
                                        // listener.onDone is not called.
                                        if (tradeOrder == null) {
                                            AppSettings.getInstance().showMessage("选中的持仓已被平，策略未创建.");
                                            return;
                                        }
                                        TradeServiceHolder.getInstance().createStrategyAction(strategy, order);

                                    } else {
                                        // For other sources both numbers are cleared, and the
                                        // strategy is created without any position lookup.
                                        strategy.setContractNo(null);
                                        strategy.setOrderNo(null);
                                        TradeServiceHolder.getInstance().createStrategyAction(strategy, order);
                                    }
                                    // onDone fires only when both limits are zero; a strategy with
                                    // either limit set does not notify the listener.
                                    if ((strategy.getProfitLimit() == 0) && (strategy.getLossLimit() == 0) && listener != null) {

                                        listener.onDone();
                                    }
                                }

                                @Override
                                public void onStrategyDismissed(boolean isClick) {
                                    // 无操作

                                }
                            });


                        }
                    }
                } else {
                    // Used when there is no rule set, it is disabled, or this exchange's rule does not have edit enabled.
                    EditStrategyDialogFragment dialog = EditStrategyDialogFragment.newInstance(lastMarket, order);
                    // Reached when there is no rule set, it is disabled, there is no rule for this
                    // exchange, or that rule has edit disabled. This dialog gets the market and
                    // order directly, with no bundle.
                    dialog.show(fragmentManager, null);
                    dialog.setListener(new AbsStrategyDialogFragment.StrategyListener() {

                        @Override
                        public void onStrategyConfirmed(TradeStrategy strategy) {
                            strategy.setInstrument(order.getAccountId());
                            strategy.setDirection(order.getDirection());
                            strategy.setVorh(order.getHedgeFlag());
                            strategy.setPosType(order.getOffsetFlag());
                            // Same identity stamping and source-1 position check as the
                            // behavior-controlled path, so changes here should be mirrored there.
                            if (source == 1) {
                                strategy.setOrderNo(order.getCode());
                                strategy.setContractNo(null);

                                // the selected position may have been closed in the meantime
                                TradeOrder tradeOrder = tradeGear.getPositionMap().get(
                                        strategy.getInstrument() + strategy.getDirection() + strategy.getPosType()
                                                + strategy.getVorh());
                                if (tradeOrder == null) {
                                    AppSettings.getInstance().showMessage("选中的持仓已被平，策略未创建.");
                                    return;
                                }
                                TradeServiceHolder.getInstance().createStrategyAction(strategy, order);

                            } else {
                                strategy.setContractNo(null);
                                strategy.setOrderNo(null);
                                TradeServiceHolder.getInstance().createStrategyAction(strategy, order);
                            }
                            // As above, only a strategy with zero profit and zero loss limits
                            // triggers onDone.
                            if ((strategy.getProfitLimit() == 0) && (strategy.getLossLimit() == 0) && listener != null) {

                                listener.onDone();
                            }
                        }

                        @Override
                        public void onStrategyCancelled(boolean click) {
                        }
                    });

                }
            }
        });


    }

    /**
     * Callback passed to showStrategyMenu; called only after a confirmed edit whose profit and
     * loss limits are both zero.
     */
    public interface OnStrategyDoneListener {

        void onDone();

    }


}
