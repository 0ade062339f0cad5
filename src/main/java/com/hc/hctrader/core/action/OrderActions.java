/*
 * Carries out trading requests: cancelling, placing and editing orders, reserve-order queries,
 * stop-profit and stop-loss strategy changes and price-limit lookups. Most calls wrap a
 * SessionManager call in a Runnable handed to AppSettings.execute and report any exception through
 * the AppSettings error display. The class holds no state, and TradeServiceHolder builds a new
 * instance per call, so each method depends only on its arguments and the shared singletons.
 * placeOrderAction also feeds the local order-reply handler: it echoes the order before submission
 * and again with status 6 if the report query fails.
 */
package com.hc.hctrader.core.action;

import android.support.annotation.NonNull;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.handler.OrderErrorHandler;
import com.hc.hctrader.handler.OrderReturnHandler;
import com.hc.hctrader.handler.PeakTraceTask;
import com.hc.hctrader.handler.ReportQueryTask;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.util.OrderNotifier;
import com.hc.hctrader.util.StrategyHelper;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.util.Date;

/**
 * Order and strategy requests behind TradeServiceHolder.
 */
public class OrderActions {


    /**
     * 撤单
     * @param cancelOrder 被撤单的委托信息
     */
    void cancelOrderAction(@NonNull final OrderRequest cancelOrder) {
        final AppSettings settings = AppSettings.getInstance();

        settings.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    SessionManager sessionManager = SessionManager.getInstance();
                    // A cancel is sent through placeOrder with an OrderErrorHandler built on null.
                    sessionManager.placeOrder(cancelOrder, new OrderErrorHandler(null));
                } catch (Exception e) {
                    // An offsetFlag2 of 0 selects the ordinary cancel message; any other value
                    // selects the pre-order cancel message.
                    if (cancelOrder.getOffsetFlag2() == 0) {
                        settings.showErrorRes(R.string.trade_cancel_order, e);
                    } else {
                        settings.showErrorRes(R.string.trade_cancel_pre_order, e);
                    }
                }
            }
        });
    }

    /**
     * 一键撤单
     */
    void cancelAllAction() {
        final AppSettings settings = AppSettings.getInstance();
        settings.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager sessionManager = SessionManager.getInstance();
                    // The one-key cancel is issued as requestDeals with a null argument.
                    sessionManager.requestDeals(null);
                } catch (Exception e) {
                    settings.showErrorRes(R.string.trade_cancel_order_all, e);
                }
            }
        });
    }

    /**
     * 查询预埋单
     * @param order 查询条件
     */
    void openReserveAction(final TradeOrder order) {
        final AppSettings settings = AppSettings.getInstance();
        settings.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager sessionManager = SessionManager.getInstance();
                    sessionManager.queryOrdersByCriteria(order, new BaseResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            // Only failed responses produce a message; a successful query shows
                            // nothing here.
                            if (!response.isSuccess()) {
                                settings.showMessage("2131231542" + response.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    settings.showErrorRes(R.string.trade_reserve_open_fail, e);
                }
            }
        });
    }

    /**
     * 报单
     * @param order 委托单信息
     */
    void placeOrderAction(final OrderRequest order) {
        final AppSettings settings = AppSettings.getInstance();
        settings.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Modify order status. The echo is posted before the order goes out, so that the
                    // server's answers to it are handled after it.
                    order.setOrderStatus((short) 0);
                    order.setTimestamp(TimeUtils.toUnixSeconds(new Date()));
                    order.setCreateTime(order.getTimestamp());
                    ConnectionManager connectionManager = ConnectionManager.getInstance();
                    Session session = connectionManager.getSession();
                    // The reply handler is fetched from the current session under this key and
                    // captured for the dispatched echo.
                    final OrderReturnHandler handler = (OrderReturnHandler) session.getHandler("com.lk.cheetah.connector.order_reply");
                    connectionManager.dispatch(new Runnable() {

                        @Override
                        public void run() {
                            handler.handleOrderUpdate(order);
                        }
                    });
                    SessionManager sessionManager = SessionManager.getInstance();
                    // If the report query fails, the order is marked with status 6, re-stamped and
                    // passed straight to the reply handler, looked up again from the session.
                    sessionManager.submitOrder(order, new ReportQueryTask(new ReportQueryTask.ReportCallback() {
                        @Override
                        public void onFailure() {
                            order.setOrderStatus((short) 6);
                            order.setTimestamp(TimeUtils.toUnixSeconds(new Date()));
                            order.setCreateTime(order.getTimestamp());
                            ConnectionManager connectionManager = ConnectionManager.getInstance();
                            Session session = connectionManager.getSession();
                            OrderReturnHandler handler = (OrderReturnHandler) session.getHandler("com.lk.cheetah.connector.order_reply");
                            handler.handleOrderUpdate(order);
                        }

                        @Override
                        public void onSuccess() {
                        }
                    }));
                    // After submission this same order object has its quantity rewritten: a seqNo
                    // of 6 sets it to 0, otherwise it is divided by the instrument's volume
                    // multiple, so 50 with a multiple of 10 becomes 5.
                    if (order.getSeqNo() == 6) {
                        order.setQuantity(0.0);
                    } else {
                        order.setQuantity(order.getQuantity() / InstrumentCache.getInstrumentByCode(order.getAccountId()).getVolumeMultiple());
                    }
                } catch (Exception e) {
                    settings.showErrorRes(R.string.trade_order, e);
                }
            }
        });
    }

    void clearanceAction() {
        final AppSettings settings = AppSettings.getInstance();
        settings.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager sessionManager = SessionManager.getInstance();
                    // The clearance request is issued as requestOrders with a null argument.
                    sessionManager.requestOrders(null);
                } catch (Exception e) {
                    settings.showErrorRes(R.string.trade_clearance, e);
                }
            }
        });
    }

    void editOrderAction(final OrderRequest order) {
        final AppSettings settings = AppSettings.getInstance();

        settings.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager sessionManager = SessionManager.getInstance();
                    // Edits go out through sendOrder with the caller's order unchanged.
                    sessionManager.sendOrder(order);
                } catch (Exception e) {
                    settings.showErrorRes(R.string.trade_edit_pre_order, e);
                }
            }
        });
    }


    /**
     * 添加止盈止损策略
     * @param pos 持仓信息
     * @param trdStgy 止盈止损设置参数
     */
    void addStrategyAction(TradeRecord2 pos, TradeStrategy trdStgy) {
        // A null strategy leaves the record untouched. This method runs on the caller's thread and
        // sends nothing to the server except through OrderNotifier, which is called for an
        // OrderRequest whose multiplier is 3.
        if (trdStgy != null) {
            pos.setPriority(8);
            StrategyHelper.applyStrategyType(trdStgy, pos);
            if (pos instanceof OrderRequest) {
                if (pos.getMultiplier() == 3) {
                    OrderNotifier.reportStrategyOrder((OrderRequest) pos, false);
                }
            }
        }
    }

    void createStrategyAction(TradeStrategy strategy, TradeOrder pos) {
        final AppSettings settings = AppSettings.getInstance();
        final TradeStrategy trdStgy = strategy;
        final TradeOrder posn = pos;

        settings.execute(new Runnable() {
            @Override
            public void run() {
                // Builds a fresh request for the position. With a label, only the label and
                // priority are copied; without one, priority, direction, offset flag and hedge
                // flag are copied.
                OrderRequest trdStgyPosn = new OrderRequest();
                trdStgyPosn.setAccountId(posn.getAccountId());
                if (posn.getLabel() != null) {
                    trdStgyPosn.setSymbol2(posn.getLabel());
                    trdStgyPosn.setPriority(posn.getPriority());
                } else {
                    trdStgyPosn.setPriority(posn.getPriority());
                    trdStgyPosn.setDirection(posn.getDirection());
                    trdStgyPosn.setOffsetFlag(posn.getOffsetFlag());
                    trdStgyPosn.setHedgeFlag(posn.getHedgeFlag());
                }
                StrategyHelper.applyStrategyType(trdStgy, trdStgyPosn);
                // True when the position already has a profit or a loss strategy; it is passed to
                // sendOrderWithFlag alongside the new request.
                boolean hasStgy = StrategyHelper.buildProfitStrategy(posn) != null || StrategyHelper.buildLossStrategy(posn) != null;
                SessionManager sessionManager = SessionManager.getInstance();
                try {
                    sessionManager.sendOrderWithFlag(trdStgyPosn, hasStgy);
                } catch (Exception e) {
                    settings.showError("持仓创建策略失败", e);
                }
            }
        });

    }

    void deleteStrategyAction(final TradeOrder pos, final boolean deleteTakeProfit, final boolean deleteStopLoss) {
        final AppSettings settings = AppSettings.getInstance();
        // These checks run on the caller's thread and stop the request with a message. A maxLevel
        // of 0 always stops it; take-profit presence is read from getBrokerName and stop-loss
        // presence from getNote. With both flags false, no check matches and the request is sent.
        if (pos.getMaxLevel() == 0) {
            settings.showMessage("该持仓没有止赢止损策略");
        } else if (deleteTakeProfit && !deleteStopLoss && pos.getBrokerName() == null) {
            settings.showMessage("该持仓没有止盈策略");
        } else if (!deleteTakeProfit && deleteStopLoss && pos.getNote() ==  null) {
            settings.showMessage("该持仓没有止损策略");
        } else if (deleteTakeProfit && deleteStopLoss && pos.getBrokerName() ==  null && pos.getNote() == null) {
            settings.showMessage("该持仓没有止赢止损策略");
        } else {
            // Sends the request.
            settings.execute(new Runnable() {
                @Override
                public void run() {
                    SessionManager sessionManager = SessionManager.getInstance();
                    try {
                        sessionManager.queryOrders(pos, deleteTakeProfit, deleteStopLoss);
                    } catch (Exception e) {
                        settings.showError("删除策略异常", e);
                    }
                }
            });
        }
    }

    void fetchLimitsAction(final TradeOrder order, final BaseTradeGear dataTrader) {
        AppSettings.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sequence is set to 1 before the query; only IOException is caught, so
                    // other exceptions are not shown here.
                    order.setSequence(1);
                    SessionManager sessionManager = SessionManager.getInstance();
                    sessionManager.queryGearOrder(new PeakTraceTask(order, dataTrader), dataTrader, order);
                } catch (IOException e) {
                    AppSettings.getInstance().showError("获取合约峰值错误：", e);
                }
            }
        });

    }

    void sendVarietyAction(String instrument, int priority, VarietyTradeParams params, int dataSource) {
        // Saved through AppSettings synchronously on the caller's thread, with no server request.
        AppSettings.getInstance().saveInstrumentParams(instrument, priority, params, dataSource);
    }

    VarietyTradeParams getVarietyAction(String instrument, int priority) {
        return AppSettings.getInstance().getInstrumentParams(instrument, priority);
    }


}
