/*
 * Builds one human-readable line per trading action and writes it to the file log through
 * FileLogger. Each public report method fills a StringBuilder in the same order: a Chinese action
 * label, the investor id of the session held in the static field, bracketed order fields rendered
 * by TradeTextFormat, and finally the device block from appendDeviceInfo. No state changes besides
 * the log, and the methods can be called in any order. Each method reads its fields directly from
 * the order passed in, so a null order or a null code throws before anything is written.
 */
package com.hc.hctrader.util;

import com.hc.hctrader.base2.AppSettings;
import com.lk.base.quote.Session;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;

import java.util.Locale;

public class OrderNotifier {

    /**
     * Resolved once when the class is first initialized, using the settings context available at
     * that moment. Every later report reuses this same Session object rather than looking it up
     * again.
     */
    private static Session account = AppSettings.getInstance()
                                                .checkSession(AppSettings.getInstance().getContext());

    /**
     * Appends the bracketed device block: four labeled values read from the session,
     * comma-separated, with the closing bracket after the last one. Each report calls it as its
     * final step, right before writing.
     */
    private static void appendDeviceInfo(StringBuilder stringBuilder) {
        stringBuilder.append("[publicIp:" + account.getBranch() + ",");
        stringBuilder.append("localIp:" + account.getHost() + ",");
        stringBuilder.append("MAC:" + account.getToken() + ",");
        stringBuilder.append("HDSN:" + account.getServerName() + "]");
    }

    /**
     * Logs a plain order placement inside one bracket: the code, direction, optional operation
     * text, hedge flag, today/yesterday offset, lot count and price. Upper-casing with Locale.US
     * keeps the code independent of the device locale, such as the Turkish dotless i.
     */
    public static void reportNormalOrder(OrderRequest order) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("普通下单:");
        stringBuilder.append("[" + account.getInvestorId() + "]");
        stringBuilder.append("[" + order.getAccountId().toUpperCase(Locale.US) + ",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "") + ",");
        // The operation text is omitted when InstrumentCache reports the code as a
        // general-exchange code, so those records have one field fewer.
        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            stringBuilder.append(TradeTextFormat.operationText(order.getSide()) + ",");
        }
        // hedgeOrSpeculate receives true only for a hedge flag of exactly 3; every other value,
        // including 0, takes the false branch.
        stringBuilder.append(TradeTextFormat.hedgeOrSpeculate(order.getHedgeFlag()==3) + ",");
        stringBuilder.append(TradeTextFormat.todayOrYesterday(order.getOffsetFlag()) + ",");

        // The lot field is read from getTimeInForce() and the price field from getQuantity().
        // reportOrderResponse logs these two fields the same way.
        stringBuilder.append("手数:" + order.getTimeInForce() + ",");
        stringBuilder.append("价格:" + (order.getQuantity()) + "]");

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs creation of a conditional order. getOffsetFlag2() selects the trigger segment: 1
     * formats getFilledQty() as a time through TimeUtils, 2 prints getAveragePrice() as a market
     * trigger, and any other value writes no trigger segment.
     */
    public static void reportConditionalOrder(OrderRequest order) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("条件单:");
        stringBuilder.append("[账号:").append(account.getInvestorId()).append("]");
        if (order.getOffsetFlag2() == 1) {
            stringBuilder.append("[时间:")
                         .append(TimeUtils.toTimeString(order.getFilledQty()))
                         .append(",");
        } else if (order.getOffsetFlag2() == 2) {
            stringBuilder.append("[行情:").append(order.getAveragePrice()).append(",");
        }

        stringBuilder.append(order.getAccountId().toUpperCase(Locale.US)).append(",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(),
                                                               "")).append(",");
        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            stringBuilder.append(TradeTextFormat.operationText(order.getSide())).append(",");
        }

        stringBuilder.append("手数:" + order.getTimeInForce() + ",");

        // getRemainQty() picks the execution price text: 0 writes market price, and 1 writes limit
        // price followed by getQuantity(). Any other value appends nothing, so both the price
        // field and its closing bracket are absent.
        switch (order.getRemainQty()) {
            case 0:
                // market price
                stringBuilder.append("执行价:市价]");
                break;
            case 1:
                // limit price
                stringBuilder.append("执行价:限价：" + order.getQuantity() + "]");
                break;
            default:
                break;
        }

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Same layout as reportConditionalOrder, except the trigger segment is labeled as an updated
     * condition. A change to the shared field order has to be made in both methods.
     */
    public static void reportConditionalUpdate(OrderRequest order) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("条件单:");
        stringBuilder.append("[账号:").append(account.getInvestorId()).append("]");
        if (order.getOffsetFlag2() == 1) {
            stringBuilder.append("[更新条件：时间:")
                         .append(TimeUtils.toTimeString(order.getFilledQty()))
                         .append(",");
        } else if (order.getOffsetFlag2() == 2) {
            stringBuilder.append("[更新条件：行情:").append(order.getAveragePrice()).append(",");
        }

        stringBuilder.append(order.getAccountId().toUpperCase(Locale.US)).append(",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(),
                                                               "")).append(",");
        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            stringBuilder.append(TradeTextFormat.operationText(order.getSide())).append(",");
        }

        stringBuilder.append("手数:" + order.getTimeInForce() + ",");

        switch (order.getRemainQty()) {
            case 0:
                // market price
                stringBuilder.append("执行价:市价]");
                break;
            case 1:
                // limit price
                stringBuilder.append("执行价:限价：" + order.getQuantity() + "]");
                break;
            default:
                break;
        }

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs a single cancellation: the order number comes from getAccount() and the document id
     * from getSymbol2(). No instrument or price fields are written.
     */
    public static void reportCancelOrder(OrderRequest order) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("撤单:");
        stringBuilder.append("[账号:" + account.getInvestorId() + "]");
        stringBuilder.append("[单号:" + order.getAccount() + ",");
        stringBuilder.append("单据ID:" + order.getSymbol2() + "]");

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs a cancel-all request with no action prefix and no order data: only the investor id, a
     * fixed marker and the device block.
     */
    public static void reportCancelAll() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("[账号:" + account.getInvestorId() + "]");
        stringBuilder.append("[全撤单]");

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs a close-all-positions request in the same fixed shape as reportCancelAll.
     */
    public static void reportClosePositions() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("[账号:" + account.getInvestorId() + "]");
        stringBuilder.append("[清仓]");

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs a reverse-position action from the closing TradeOrder. Unlike the OrderRequest reports,
     * it writes no lot count, price or operation text.
     */
    public static void reportReverseOrder(TradeOrder closeOrder) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("反手:");
        stringBuilder.append("[账号:" + account.getInvestorId() + "]");
        stringBuilder.append("[" + closeOrder.getCode().toUpperCase(Locale.US) + ",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(closeOrder.getDirection(), "") +
                             ",");
        stringBuilder.append(TradeTextFormat.hedgeOrSpeculate(closeOrder.getHedgeFlag()==3) + ",");
        stringBuilder.append(TradeTextFormat.todayOrYesterday(closeOrder.getOffsetFlag()) + "]");

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    public static void reportStrategyDelete(TradeOrder order,
                                            boolean deleteStopWin,
                                            boolean deleteStopLoss) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("策略删除:");
        stringBuilder.append("[账号:" + account.getInvestorId() + "]");
        stringBuilder.append("[" + order.getCode().toUpperCase(Locale.US) + ",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "") + ",");
        stringBuilder.append(TradeTextFormat.hedgeOrSpeculate(order.getHedgeFlag()==3) + ",");
        stringBuilder.append(TradeTextFormat.todayOrYesterday(order.getOffsetFlag()) + ",");
        // The two flags pick the suffix: both true removes both strategies, only deleteStopWin
        // removes take-profit, and only deleteStopLoss removes stop-loss. When both are false,
        // neither a suffix nor a closing bracket is written.
        if (deleteStopWin && deleteStopLoss) {
            stringBuilder.append("删除止盈止损策略]");
        } else if (deleteStopWin && !deleteStopLoss) {
            stringBuilder.append("删除止盈策略]");
        } else if (!deleteStopWin && deleteStopLoss) {
            stringBuilder.append("删除止损策略]");
        }

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs a strategy order and labels it by kind. positionStrategy with a non-null getSymbol2()
     * is order-level position editing, positionStrategy with a null getSymbol2() is position-level
     * editing, and false means a strategy created together with the order.
     */
    public static void reportStrategyOrder(OrderRequest order, boolean positionStrategy) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("策略:");
        stringBuilder.append("[" + account.getInvestorId() + "]");
        if (positionStrategy) {
            if (order.getSymbol2() != null) {
                stringBuilder.append("[委托级别持仓编辑策略:[");
            } else {
                stringBuilder.append("[持仓级别持仓编辑策略:[");
            }
        } else {
            stringBuilder.append("[报单创建策略:[");
        }

        stringBuilder.append(TradeTextFormat.strategyTypeText(order.getMaxLevel()) + ",");
        // The execution-mode source starts empty. It becomes getTag() when getBrokerName() is set,
        // and is then replaced by getSymbol() when that is set, so with both present the stop-loss
        // side wins. With neither present, an empty string is formatted.
        String takeProfitMode = "";
        // The instrument lookup runs before either optional field is checked, so it happens even
        // when no take-profit or stop-loss is present.
        int priceDecimals = InstrumentCache.getInstrumentByCode(order.getAccountId()).getDecInPrice();
        if (order.getBrokerName() != null) {
            takeProfitMode = order.getTag();
            // formatUpLevel takes the strategy type, the take-profit value and the code. The
            // stop-loss branch below calls it the same way, passing getNote().
            stringBuilder.append("止盈：" + TradeTextFormat.formatUpLevel(order.getMaxLevel(),
                                                                       order.getBrokerName(),
                                                                       order.getAccountId()) + ",");
        }
        if (order.getSymbol() != null) {
            takeProfitMode = order.getSymbol();
            stringBuilder.append("止损：" + TradeTextFormat.formatUpLevel(order.getMaxLevel(),
                                                                       order.getNote(),
                                                                       order.getAccountId()) + ",");
        }

        stringBuilder.append("执行方式：" + TradeTextFormat.formatExecMode(takeProfitMode,
                                                                    priceDecimals) + "],");

        stringBuilder.append(order.getAccountId().toUpperCase(Locale.US) + ",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "") + ",");
        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            stringBuilder.append(TradeTextFormat.operationText(order.getSide()) + ",");
        }
        stringBuilder.append(TradeTextFormat.hedgeOrSpeculate(order.getHedgeFlag()==3) + ",");
        stringBuilder.append(TradeTextFormat.todayOrYesterday(order.getOffsetFlag()) + "]");

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs the outcome of an order action as "operation:result", converting actionType through
     * operationText and resultCode through orderResultText.
     */
    public static void reportActionResponse(short resultCode, short actionType) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("动作回报:");
        stringBuilder.append("[" + account.getInvestorId() + "]");
        stringBuilder.append("[" + TradeTextFormat.operationText(actionType) + ":");
        stringBuilder.append(TradeTextFormat.orderResultText(resultCode) + "]");

        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs an order status callback. The layout matches reportNormalOrder with the status text
     * added in front, and the status opens its own bracket before the code's bracket.
     */
    public static void reportOrderResponse(OrderRequest order) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("报单回报:");
        stringBuilder.append("[" + account.getInvestorId() + "]");
        stringBuilder.append("[" + TradeTextFormat.orderStatusText(order.getOrderStatus()) + ",");
        stringBuilder.append("[" + order.getAccountId().toUpperCase(Locale.US) + ",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "") + ",");
        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            stringBuilder.append(TradeTextFormat.operationText(order.getSide()) + ",");
        }
        stringBuilder.append(TradeTextFormat.hedgeOrSpeculate(order.getHedgeFlag()==3) + ",");
        stringBuilder.append(TradeTextFormat.todayOrYesterday(order.getOffsetFlag()) + ",");
        stringBuilder.append("手数:" + order.getTimeInForce() + ",");
        stringBuilder.append("价格:" + (order.getQuantity()) + "]");
        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }

    /**
     * Logs a fill. The prefix matches reportOrderResponse, but the lot count comes from
     * getHedgeFlag2(), and profit/loss and commission are appended from getTriggerPrice() and
     * getMarginCall().
     */
    public static void reportTradeResponse(OrderRequest order) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("成交回报:");
        stringBuilder.append("[" + account.getInvestorId() + "]");
        stringBuilder.append("[" + TradeTextFormat.orderStatusText(order.getOrderStatus()) + ",");
        stringBuilder.append("[" + order.getAccountId().toUpperCase(Locale.US) + ",");
        stringBuilder.append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "") + ",");
        if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            stringBuilder.append(TradeTextFormat.operationText(order.getSide()) + ",");
        }
        stringBuilder.append(TradeTextFormat.hedgeOrSpeculate(order.getHedgeFlag()==3) + ",");
        stringBuilder.append(TradeTextFormat.todayOrYesterday(order.getOffsetFlag()) + ",");
        stringBuilder.append("手数:" + order.getHedgeFlag2() + ",");
        stringBuilder.append("价格:" + (order.getQuantity()) + ",");
        stringBuilder.append("盈亏:" + order.getTriggerPrice() + ",");
        stringBuilder.append("手续费:" + order.getMarginCall() + "]");
        appendDeviceInfo(stringBuilder);

        FileLogger.getInstance().writeLog(stringBuilder.toString());
    }
}
