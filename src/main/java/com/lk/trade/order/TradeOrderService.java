/*
 * Builds trading requests and sends them over one connection channel: account, position, order,
 * history, fund and quota queries, order placement, condition-order and stop-strategy edits, bulk
 * cancel and close, and push messages. Each request carries a flag, a type and a JSON body.
 * Outside the heartbeat, the body is an array of a numeric function code, the request id, an
 * account array (session fields plus loginId and accountId) and the function's parameters. Every
 * request method hands its request to send, which passes it to connection.sendAsync with the
 * caller's callback. getInstance creates the single instance, whose constructor connects and
 * starts a heartbeat thread; close stops both and clears the instance.
 */
package com.lk.trade.order;

import android.support.annotation.NonNull;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.FileLogger;
import com.hc.hctrader.util.OrderNotifier;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.ConnectionChannel;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.Request;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.UuidUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeOrderService {

    /**
     * Source of the investor id, account code and remark written into almost every body, plus the
     * host and branch in the full account array; it is fixed by the getInstance call that creates
     * the instance.
     */
    private Session session;
    private ConnectionChannel connection;
    /**
     * Read from the default topic of ConnectionManager's topics in the constructor, and sent as
     * the third entry of every account array.
     */
    private String loginId;
    /**
     * Read from the market topic in the constructor, and sent as the fourth entry of every account
     * array.
     */
    private String accountId;
    /**
     * The shared instance; it is read and written only under the class lock, in getInstance and
     * close.
     */
    private static TradeOrderService instance;


    /**
     * Sends the application heartbeat every 15 seconds. close stops it and sets this to null, so a
     * second close skips that step.
     */
    private HeartbeatThread heartbeat;

    /**
     * Connects first and only then starts the heartbeat, since each beat writes to this
     * connection. If connect throws, the IOException reaches getInstance before the instance is
     * stored, so a later call tries again. The topics are read after the thread starts; that does
     * no harm because the heartbeat body uses only session fields, and session is assigned first.
     */
    private TradeOrderService(String host, int port, Session session) throws IOException {
        this.session = session;

        connection = new ConnectionChannel(host, port, true);
        connection.connect();

        heartbeat = new HeartbeatThread();
        heartbeat.start();
        MarketTopics topics = ConnectionManager.getInstance().getTopics();
        loginId = topics.getDefaultTopic();
        accountId = topics.getMarketTopic();
    }

    /**
     * 获得实例
     *
     * @param host
     * @param port
     * @param session
     * @return
     */
    public static TradeOrderService getInstance(String host, int port, Session session) throws IOException {
        // Host, port and session matter only on the call that creates the instance; later calls
        // return the existing one and ignore their arguments until close clears it. Holding the
        // class lock across construction keeps two threads from opening two connections.
        synchronized (TradeOrderService.class) {
            if (instance == null) {
                instance = new TradeOrderService(host, port, session);
            }
            return instance;
        }
    }

    /**
     * 查询委托单
     *
     * @param callback
     * @param orderState
     * @throws IOException
     */
    public void queryByIds(ResponseCallback callback, int orderState) throws IOException {
        Request request = new Request();
        // Flag 3 with type 102 is the common header. queryTradeRecords, sendWithoutPush and
        // sendPush use flag 2, sendCloseOrder uses type 105, queryHistory uses type 2104, and the
        // heartbeat uses flag 0 with type 3.
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        // Built with JSONArray, so toString quotes and escapes the string values itself. The
        // resulting shape is [2012, id, [investor id, account code, loginId, accountId, remark],
        // [orderState]].
        JSONArray content = new JSONArray();
        content.put(2012);
        content.put(requestId);
        content.put(new JSONArray().put(session.getInvestorId()).put(session.getAccountCode()).
                put(loginId).put(accountId).put(session.getRemark())
        );
        content.put(new JSONArray().put(orderState));//状态

        request.setBody(content.toString());
        send(request, callback);
    }

    /**
     * 查询资金账户
     *
     * @param callback
     * @throws IOException
     */
    public void queryAccount(ResponseCallback callback) throws IOException {
        // Function 2005 with the investor id as the only parameter. queryPosition (2029),
        // queryOrders (2020), queryMarginInfo (2042) and queryTradeQuota (2201) send this same
        // shape with only the code changed.
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        // Values here are pasted into the JSON text without escaping. A quote or backslash in any
        // session field, loginId or accountId would produce malformed JSON. The investor id is
        // written unquoted, so it must render as a JSON number.
        request.setBody("[2005,\"" + requestId + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [" + session.getInvestorId() + "]]");
        send(request, callback);
    }

    /**
     * 平仓
     *
     * @param order
     * @param callback
     * @throws IOException
     */
    public void sendCloseOrder(OrderRequest order, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        // Type 105 rather than 102, under function 2044. The parameters are the investor id
        // followed by order.getAccountId() and order.getAccount() as quoted strings.
        request.setType((short) 105);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        request.setBody("[2044,\"" + requestId + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\", \"" + accountId + "\", \"" + session.getRemark() + "\"], [" + session.getInvestorId() + ", \"" + order.getAccountId() +
                "\", \"" + order.getAccount() + "\"]]");
        send(request, callback);
        // The notifier is called as soon as send returns; it does not depend on the callback.
        OrderNotifier.reportCancelOrder(order);
    }

    /**
     * report order
     *
     * @param order
     * @param callback
     * @throws IOException
     */
    public void placeOrder(OrderRequest order, ResponseCallback callback) throws IOException, JSONException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        JSONArray array = new JSONArray();
        // placeOrder and the three 2203 builders use the seven-entry account array, which adds the
        // session host and branch to the usual five.
        JSONArray accountArray = buildFullAccountArray();
        JSONObject params = new JSONObject();
        // Keys are filled from OrderRequest getters exactly as written here: for example,
        // vol_total_original takes getTimeInForce and instrument_id takes getAccountId. Any change
        // on either side must keep this mapping.
        params.put("initiator", session.getInvestorId());
        params.put("offset_flag", order.getSide());//开平标志
        params.put("vol_total_original", order.getTimeInForce());//数量
        params.put("instrument_id", order.getAccountId());
        params.put("direction", order.getDirection());//买卖
        params.put("hedge_flag", order.getHedgeFlag());//保值
        params.put("pos_type", order.getOffsetFlag());//头寸
        params.put("request_id", order.getAccount());//订单号
        // Math.round drops the fraction to the nearest whole number, so 3.6 is sent as 4 and 3.4
        // as 3.
        params.put("price", Math.round(order.getQuantity()));
        params.put("order_type", order.getSeqNo());//委托类型
        // A priority of 0 leaves cond_type out of the body.
        if (order.getPriority() != 0) {
            params.put("cond_type", order.getPriority());//策略类型
        }
        // cond_order_type is always sent. Its value picks the extra fields below, and any value
        // other than 0, 1 or 2 adds none.
        params.put("cond_order_type", order.getOffsetFlag2());
        if (order.getOffsetFlag2() == 0) {
            if (order.getClientOrderRef() != null) {
                // entry_order_ref is added only when the ref parses as an int. A ref such as "12a"
                // is dropped without notice, and the order still goes out.
                try {
                    params.put("entry_order_ref", Integer.parseInt(order.getClientOrderRef()));
                } catch (Exception ignored) {
                }
            }
        } else if (order.getOffsetFlag2() == 1) {
            params.put("scheduled_time", order.getFilledQty());
        } else if (order.getOffsetFlag2() == 2) {
            // The stop is "U" when isAutoClose is true and "L" otherwise, sent together with
            // getAveragePrice as cond_order_price.
            params.put("cond_order_stop", order.isAutoClose() ? "U" : "L");
            params.put("cond_order_price", order.getAveragePrice());
        }
        // The instrument's divide rate scales the level values below; it is looked up even when no
        // stop is set. Example: a level of "1.5" with a rate of 100 is sent as 150.0.
        int multiplier = InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate();
        // A max level of 0 sends no stop fields at all, and up_price and down_price are skipped as
        // well.
        if (order.getMaxLevel() != 0) {//止损设置
            params.put("stop_type", order.getMaxLevel());
            switch (order.getMaxLevel()) {
                case 1:
                case 2:
                    // org.json's put removes the key when the value is null, so a missing level
                    // string leaves up_level or down_level out rather than sending null. A
                    // non-numeric string makes Double.valueOf throw NumberFormatException before
                    // anything is sent.
                    params.put("up_level", order.getBrokerName() == null ? null : Double.valueOf(order.getBrokerName()) * multiplier);
                    params.put("down_level", order.getNote() == null ? null : Double.valueOf(order.getNote()) * multiplier);
                    break;
                case 3:
                    // Level 3 divides by 100 instead of scaling by the rate: "5" becomes 0.05.
                    params.put("up_level", order.getBrokerName() == null ? null : Double.valueOf(order.getBrokerName()) / 100);
                    params.put("down_level", order.getNote() == null ? null : Double.valueOf(order.getNote()) / 100);
                    break;
                case 4:
                    // Level 4 sends up_level as a three-entry array: the rounded scaled tick size,
                    // the rounded scaled lot step, and 0. With tick size 0.25, lot step 0.5 and a
                    // rate of 100, it becomes [25, 50, 0].
                    JSONArray arrayUp = new JSONArray();
                    arrayUp.put(Math.round(order.getTickSize() * multiplier));
                    arrayUp.put(Math.round(order.getLotStep() * multiplier));
                    arrayUp.put(0);
                    params.put("up_level", arrayUp);
                    params.put("down_level", order.getNote() == null ? null : Double.valueOf(order.getNote()) * multiplier);
                    break;
                case 5:
                    // Level 5 sets only down_level.
                    params.put("down_level", order.getNote() == null ? null : Double.valueOf(order.getNote()) * multiplier);
                    break;
            }
            // up_price becomes an integer when the tag parses as one ("7" gives 7) and the literal
            // string last_price when it equals that. Otherwise the tag is parsed as JSON array
            // text ("[1,2]" gives an array). Text that is not an array throws JSONException out of
            // this method, so nothing is sent.
            if (order.getTag() != null) {
                try {
                    params.put("up_price", Integer.valueOf(order.getTag()));
                } catch (NumberFormatException e) {
                    if ("last_price".equals(order.getTag())) {
                        params.put("up_price", order.getTag());
                    } else {
                        params.put("up_price", new JSONArray(order.getTag()));
                    }
                }
            }
            // down_price follows the same three-way rule, using getSymbol.
            if (order.getSymbol() != null) {
                try {
                    params.put("down_price", Integer.valueOf(order.getSymbol()));
                } catch (NumberFormatException e) {
                    if ("last_price".equals(order.getSymbol())) {
                        params.put("down_price", order.getSymbol());
                    } else {
                        params.put("down_price", new JSONArray(order.getSymbol()));
                    }
                }
            }
        }
        // The request id here is order.getAccount() rather than a random id, so it carries the
        // same value that the body sends as request_id.
        request.setRequestId(order.getAccount());
        array.put(2001);
        array.put(request.getRequestId());
        array.put(accountArray);
        array.put(params);
        request.setBody(array.toString());
        // The full body is logged at error level through AppLog.
        AppLog.error("报单：" + request.getBody());
        send(request, callback);
        // After the send, a second offset flag of 0 is reported and file-logged as a normal order;
        // any other value is reported and logged as a conditional one.
        if (order.getOffsetFlag2() == 0) {
            OrderNotifier.reportNormalOrder(order);
            FileLogger.getInstance().writeLog("普通报单:" + request.getBody());
        } else {
            OrderNotifier.reportConditionalOrder(order);
            FileLogger.getInstance().writeLog("条件下单:" + request.getBody());
        }
    }

    /**
     * 更新条件订单
     *
     * @param order
     * @throws JSONException
     * @throws IOException
     */
    public void updateConditionOrder(OrderRequest order) throws JSONException, IOException {

        // Function 2203, the same code the strategy edits use, with the target named by id alone.
        // No callback is passed to send.
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        JSONArray array = new JSONArray();
        array.put(2203);
        array.put(requestId);
        JSONArray accountArray = buildFullAccountArray();
        array.put(accountArray);
        JSONObject json = new JSONObject();
        json.put("initiator", session.getInvestorId());
        json.put("cond_order_type", order.getOffsetFlag2());
        // getSymbol2 must hold a number: Double.valueOf throws on null or on other text, before
        // the send.
        json.put("id", Double.valueOf(order.getSymbol2()));
        // A condition type of 0 adds nothing beyond id and cond_order_type; types 1 and 2 add the
        // same fields as in placeOrder.
        if (order.getOffsetFlag2() == 1) {
            json.put("scheduled_time", order.getFilledQty());
        } else if (order.getOffsetFlag2() == 2) {
            json.put("cond_order_stop", order.isAutoClose() ? "U" : "L");
            json.put("cond_order_price", order.getAveragePrice());
        }
        array.put(json);
        request.setBody(array.toString());
        AppLog.error("预埋单更新" + request.getBody());
        send(request, null);
        OrderNotifier.reportConditionalUpdate(order);

    }

    /**
     * 编辑持仓止盈止损策略
     *
     * @param order
     * @param clear
     * @throws IOException
     * @throws JSONException
     */
    public void editPositionStrategy(OrderRequest order, boolean clear) throws IOException, JSONException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        JSONArray array = new JSONArray();
        array.put(2203);//编辑平仓策略
        array.put(requestId);
        JSONArray accountArray = buildFullAccountArray();

        array.put(accountArray);
        JSONObject params = new JSONObject();
        // A null or empty getSymbol2 addresses the position itself, by instrument, direction,
        // position type and hedge flag, with cond_type 7. Otherwise an existing strategy is
        // addressed by its numeric id, with cond_type 8.
        if (order.getSymbol2() == null || "".equals(order.getSymbol2())) {
            params.put("instrument_id", order.getAccountId());
            params.put("direction", order.getDirection());
            params.put("pos_type", order.getOffsetFlag());
            params.put("hedge_flag", order.getHedgeFlag());
            params.put("cond_type", 7);
        } else {
            params.put("id", Double.valueOf(order.getSymbol2()));
            params.put("cond_type", 8);
        }
        int multiplier = InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate();
        // stop_type is sent even when it is 0. That value matches no case below, so no level field
        // is added.
        params.put("stop_type", order.getMaxLevel());
        switch (order.getMaxLevel()) {
            case 1:
            case 2:
                // With clear set, a missing level is sent as false instead of being left out,
                // because put keeps a Boolean false; for example, a null broker name gives
                // "up_level":false. Without clear, only the levels that are present are sent.
                if (clear) {
                    params.put("up_level", order.getBrokerName() == null ? false : Double.valueOf(order.getBrokerName()) * multiplier);
                    params.put("down_level", order.getNote() == null ? false : Double.valueOf(order.getNote()) * multiplier);
                } else {
                    if (order.getBrokerName() != null) {
                        params.put("up_level", Double.valueOf(order.getBrokerName()) * multiplier);
                    }
                    if (order.getNote() != null) {
                        params.put("down_level", Double.valueOf(order.getNote()) * multiplier);
                    }
                }
                break;
            case 3:
                if (clear) {
                    params.put("up_level", order.getBrokerName() == null ? false : Double.valueOf(order.getBrokerName()) / 100);
                    params.put("down_level", order.getNote() == null ? false : Double.valueOf(order.getNote()) / 100);
                } else {
                    if (order.getBrokerName() != null) {
                        params.put("up_level", Double.valueOf(order.getBrokerName()) / 100);
                    }
                    if (order.getNote() != null) {
                        params.put("down_level", Double.valueOf(order.getNote()) / 100);
                    }
                }
                break;
            case 4:
                JSONArray arrayUp = new JSONArray();
                // Unlike placeOrder, level 4 sends a two-entry up_level array with no trailing 0,
                // and down_level falls back to false whether or not clear is set.
                arrayUp.put(Math.round(order.getTickSize() * multiplier));
                arrayUp.put(Math.round(order.getLotStep() * multiplier));
                params.put("up_level", arrayUp);
                params.put("down_level", order.getNote() == null ? false : Double.valueOf(order.getNote()) * multiplier);
                break;
            case 5:
                if (clear) {
                    params.put("up_level", false);
                }
                // getNote must be set for level 5, because Double.valueOf is called on it
                // unconditionally.
                params.put("down_level", Double.valueOf(order.getNote()) * multiplier);
                break;
        }
        // Here up_price and down_price are handled for every stop type, following the same
        // integer, last_price or JSON array rule as in placeOrder.
        if (order.getTag() != null) {
            try {
                params.put("up_price", Integer.valueOf(order.getTag()));
            } catch (NumberFormatException e) {
                if ("last_price".equals(order.getTag())) {
                    params.put("up_price", order.getTag());
                } else {
                    params.put("up_price", new JSONArray(order.getTag()));
                }
            }
        }
        if (order.getSymbol() != null) {
            try {
                params.put("down_price", Integer.valueOf(order.getSymbol()));
            } catch (NumberFormatException e) {
                if ("last_price".equals(order.getSymbol())) {
                    params.put("down_price", order.getSymbol());

                } else {
                    params.put("down_price", new JSONArray(order.getSymbol()));
                }
            }
        }
        array.put(params);
        request.setBody(array.toString());
        AppLog.error("持仓编辑策略" + request.getBody());
        send(request, null);
        // The notifier is called after the send, with true as its second argument.
        OrderNotifier.reportStrategyOrder(order, true);
    }

    /**
     * 删除止损策略
     *
     * @throws IOException
     * @throws JSONException
     */
    public void removeStrategy(TradeOrder order, boolean up, boolean down) throws IOException, JSONException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        JSONArray array = new JSONArray();
        array.put(2203);//编辑平仓策略
        array.put(requestId);
        JSONArray accountArray = buildFullAccountArray();
        array.put(accountArray);
        JSONObject params = new JSONObject();
        // A null label targets the position by instrument, direction, hedge flag and position
        // type, with cond_type 7. A label targets a strategy by id, parsed here with
        // Integer.valueOf rather than the Double used by the edit methods.
        if (order.getLabel() == null) {
            params.put("instrument_id", order.getAccountId());
            params.put("direction", order.getDirection());
            params.put("hedge_flag", order.getHedgeFlag());
            params.put("pos_type", order.getOffsetFlag());
            // A level is removed by sending it as false. When neither up nor down is set, the body
            // carries only the target fields and no cond_type.
            if (up && down) {
                params.put("cond_type", 7);
                params.put("up_level", false);
                params.put("down_level", false);
            } else if (up) {
                // When the up level is removed from a level-4 strategy, stop_type 1 is sent as
                // well.
                if (order.getMaxLevel() == 4) {
                    params.put("stop_type", 1);
                }
                params.put("up_level", false);
                params.put("cond_type", 7);
            } else if (down) {
                params.put("down_level", false);
                params.put("cond_type", 7);
            }
        } else {
            params.put("id", Integer.valueOf(order.getLabel()));
            if (up && down) {
                params.put("cond_type", 8);
                params.put("up_level", false);
                params.put("down_level", false);
            } else if (up) {
                if (order.getMaxLevel() == 4) {
                    params.put("stop_type", 1);
                }
                params.put("up_level", false);
                params.put("cond_type", 8);
            } else if (down) {
                params.put("down_level", false);
                params.put("cond_type", 8);
            }
        }
        array.put(params);
        request.setBody(array.toString());
        AppLog.error("删除策略：" + request.getBody());
        send(request, null);
        // Both flags are passed on to the notifier after the send.
        OrderNotifier.reportStrategyDelete(order, up, down);
    }

    /**
     * 查询持仓
     */
    public void queryPosition(ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        request.setBody("[2029,\"" + requestId + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [" + session.getInvestorId() + "]]");
        send(request, callback);
    }

    /**
     * 查询订单
     *
     * @throws IOException
     */
    public void queryOrders(ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        request.setBody("[2020,\"" + requestId + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [" + session.getInvestorId() + "]]");
        send(request, callback);
    }

    /**
     * 全部撤单
     *
     * @param callback
     * @throws IOException
     */
    public void cancelAllOrders(ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        // Function 3001 with sub-code 4. The inner eight-slot array holds the investor id, five
        // nulls, a second fresh id separate from requestId, and a final null. forceCloseAll sends
        // the same body with sub-code 5.
        request.setBody("[3001,\"" + requestId + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [4, [" + session.getInvestorId() + ",  null, null, null, null, null, \"" + UuidUtils.randomId() + "\", null]]]");
        send(request, callback);
        OrderNotifier.reportClosePositions();

    }

    /**
     * 强平（全部）
     *
     * @param callback
     * @throws IOException
     */
    public void forceCloseAll(ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        request.setBody("[3001,\"" + requestId + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [5, [" + session.getInvestorId() + ",  null, null, null, null, null, \"" + UuidUtils.randomId() + "\", null]]]");
        send(request, callback);
        OrderNotifier.reportCancelAll();
    }


    /**
     * 反手（单笔）
     *
     * @param tradeOrder
     * @param callback
     * @throws IOException
     */
    public void closeSinglePosition(TradeOrder tradeOrder, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        // Slots are filled as investor id, instrument, direction, null, null, 1, fresh id, position
        // type. The instrument id is quoted, while direction and position type are written as raw
        // numbers.
        request.setBody("[3001,\"" + requestId + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [7, [" + session.getInvestorId() + ", \"" + tradeOrder.getAccountId() + "\", " + tradeOrder.getDirection() + ", null, null,1, \"" + UuidUtils.randomId() + "\" ," + tradeOrder.getOffsetFlag() + "]]]");
        send(request, callback);
        // The position is reported through reportReverseOrder once the request has been handed to
        // send.
        OrderNotifier.reportReverseOrder(tradeOrder);
    }

    /**
     * 查询历史记录
     *
     * @param callback
     * @param from
     * @param to
     */
    public void queryHistory(ResponseCallback callback, Date from, Date to, int type) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        // Type 2104 rather than 102, the same number as the function code. Both dates pass through
        // TradeTextFormat.dateFormat, and the parameters are [type, from, to].
        request.setType((short) 2104);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        SimpleDateFormat format = TradeTextFormat.dateFormat();
        String fromTime = format.format(from);
        String toTime = format.format(to);
        JSONArray content = new JSONArray();
        content.put(2104);
        content.put(requestId);
        content.put(new JSONArray().put(session.getInvestorId()).put(session.getAccountCode()).
                put(loginId).put(accountId).put(session.getRemark())
        );
        content.put(new JSONArray().put(type).put(fromTime).put(toTime));

        request.setBody(content.toString());
        send(request, callback);
    }

    /**
     * 查询成交
     */
    public void queryTradeRecords(ResponseCallback callback) throws IOException {
        Request request = new Request();
        // Flag 2 instead of 3, under function 7032, with an empty parameter array. The account
        // code takes the second account slot, as in the other bodies.
        request.setFlag((short) 2);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        String traderId = session.getAccountCode();
        String content = "[7032,\"" + requestId + "\",[" + session.getInvestorId() + ",\"" + traderId + "\",\"" + loginId + "\"," + "\"" + accountId + "\"," +
                "\"" + session.getRemark() + "\"],[]]";
        request.setBody(content);
        send(request, callback);
    }


    /**
     * 获取普通登录的共享
     *
     * @param resp
     * @throws IOException
     */
    public void queryAlternateSession(ResponseCallback resp) throws IOException {
        // The identity fields come from ConnectionManager's current session, not from the session
        // stored at creation, while loginId and accountId stay this instance's values. The
        // function is 66003, with that session's investor id as the only parameter.
        Session currentSession = ConnectionManager.getInstance().getSession();
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        request.setBody("[66003,\"" + request.getRequestId() + "\",[" + currentSession.getInvestorId() + ",\"" +
                currentSession.getAccountCode() + "\",\"" + loginId + "\",\"" + accountId + "\",\"" +
                currentSession.getRemark() + "\"],[" + currentSession.getInvestorId() + "]]");
        send(request, resp);
    }

    /**
     * 按天查询成交
     */
    public void queryOrdersByRange(ResponseCallback resp, String start, String end) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        // Function 2048 with the investor id, start and end. The start and end strings are
        // inserted exactly as given, with no date formatting, unlike in queryHistory.
        request.setBody("[2048,\"" + request.getRequestId() + "\",[" + session.getInvestorId() + ",\"" + session.getAccountCode() + "\"," + "\"" + loginId + "\"," + "\"" + accountId + "\"," +
                "\"" + session.getRemark() + "\"],[" + session.getInvestorId() + "," + "\"" + start + "\"," + "\"" + end + "\"]]");
        send(request, resp);
    }

    /**
     * 查询不同货币出/入金
     */
    public void queryFunds(ResponseCallback resp) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        // Function 7311 with an empty parameter array.
        request.setBody("[7311,\"" + request.getRequestId() + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], []]");

        send(request, resp);
    }

    /**
     * 查询质押券情况
     *
     * @param resp
     * @throws IOException
     */
    public void queryMarginInfo(ResponseCallback resp) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        request.setBody("[2042,\"" + request.getRequestId() + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [" + session.getInvestorId() + "]]");

        send(request, resp);
    }

    /**
     * 查询tag带有tag_1标签的订单
     *
     * @param callback
     * @throws IOException
     */
    public void queryTaggedOrders(ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        // Function 2032, whose only parameter is the fixed string tag_1.
        request.setBody("[2032,\"" + request.getRequestId() + "\",[" + session.getInvestorId() + ", \"" + session.getAccountCode() + "\", \"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"], [\"tag_1\"]]");
        send(request, callback);

    }


    /**
     * 查询峰值
     *
     * @param order
     * @param gear
     * @param callback
     * @throws IOException
     */
    public void queryPeakValue(TradeOrder order, BaseTradeGear gear, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        JSONArray content = new JSONArray();
        content.put(4006);
        content.put(request.getRequestId());
        // Uses the five-entry account array, without host and branch. The parameters are the
        // gear's user id, then the order's instrument, direction, hedge flag and offset flag, plus
        // the label as an int when present, so the array holds five or six entries.
        content.put(buildAccountArray());
        JSONArray params = new JSONArray();
        params.put(gear.getUserId());
        params.put(order.getAccountId());
        params.put(order.getDirection());
        params.put(order.getHedgeFlag());
        params.put(order.getOffsetFlag());
        if (order.getLabel() != null) {
            params.put(Integer.valueOf(order.getLabel()));
        }
        content.put(params);
        request.setBody(content.toString());
        AppLog.error("获取峰值发送的json数据" + request.getBody());
        send(request, callback);
    }

    /**
     * 查询下单限制
     *
     * @param callback
     * @throws IOException
     */
    public void queryTradeQuota(ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 3);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        request.setBody("[2201,\"" + requestId + "\",[" + session.getInvestorId() + ",\"" + session
                .getAccountCode() + "\",\"" + loginId + "\",\"" + accountId + "\",\"" + session.getRemark() + "\"],[" + session.getInvestorId() + "]]");
        send(request, callback);
    }


    /**
     * 发送心跳包
     *
     * @throws IOException
     */
    public void sendHeartbeat() throws IOException {
        // The heartbeat uses flag 0 and type 3, and carries no request id, only the investor id and
        // remark from the session.
        Request request = new Request();
        request.setFlag((short) 0);
        request.setType((short) 3);
        request.setBody("[3, [" + session.getInvestorId() + ", \"" + session.getRemark() + "\"]]");
        // Sent with no callback. HeartbeatThread.beat calls this every 15 seconds.
        send(request, null);
    }

    /**
     * 发送不需要推送的消息
     *
     * @param businessId   业务标识id
     * @param businessType 交易模块下的类型 posi,order,trade ...等
     * @param data         推送的内容 json string
     * @param callback
     * @throws IOException
     */
    public void sendWithoutPush(String businessId, String businessType, String data, ResponseCallback callback) throws IOException {
        Request request = new Request();
        // Flag 2 with function 65001. sendPush is identical apart from function 65002 and its log
        // text.
        request.setFlag((short) 2);
        request.setType((short) 102);

        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        JSONArray content = new JSONArray();
        content.put(65001);
        content.put(requestId);
        content.put(new JSONArray().put(session.getInvestorId()).put(session.getAccountCode()).
                put(loginId).put(accountId).put(session.getRemark()));
        // data is added as a string, so any JSON text passed in arrives as an escaped string
        // inside the array, not as a nested object.
        content.put(new JSONArray().put(businessId).put(businessType).put(data));
        AppLog.info("不需要推送" + content.toString());
        request.setBody(content.toString());
        send(request, callback);
    }


    /**
     * 发送推送接口
     *
     * @param businessId   业务标识id
     * @param businessType 交易模块下的类型 posi,order,trade ...等
     * @param data         推送的内容 json string
     * @param callback
     * @throws IOException
     */
    public void sendPush(String businessId, String businessType, String data, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 2);
        request.setType((short) 102);
        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        JSONArray content = new JSONArray();
        content.put(65002);
        content.put(requestId);
        content.put(new JSONArray().put(session.getInvestorId()).put(session.getAccountCode()).
                put(loginId).put(accountId).put(session.getRemark()));
        content.put(new JSONArray().put(businessId).put(businessType).put(data));
        AppLog.info("需要推送" + content.toString());
        request.setBody(content.toString());
        send(request, callback);
    }


    /**
     * 发送消息给服务器
     *
     * @param request  数据包
     * @param callback 回调
     */
    private void send(Request request, ResponseCallback callback) throws IOException {
        // The single path to the channel: every public request method ends here, and any
        // IOException from the channel reaches that method's caller.
        connection.sendAsync(request, callback);
    }

    @NonNull
    private JSONArray buildFullAccountArray() {
        // Seven entries: the five of buildAccountArray followed by the session host and branch.
        // Used by placeOrder, updateConditionOrder, editPositionStrategy and removeStrategy.
        JSONArray accountArray = new JSONArray();
        accountArray.put(session.getInvestorId()).put(session.getAccountCode()).
                put(loginId).put(accountId).put(session.getRemark()).put(session.getHost()).put(session.getBranch());
        return accountArray;
    }

    private JSONArray buildAccountArray() {
        // Five entries: investor id, account code, loginId, accountId and remark. Only
        // queryPeakValue calls it.
        JSONArray accountArray = new JSONArray();
        accountArray.put(session.getInvestorId()).put(session.getAccountCode()).
                put(loginId).put(accountId).put(session.getRemark());
        return accountArray;
    }

    // 关闭连接
    public void close() {
        // The heartbeat is told to stop before the connection closes, so a beat that then fails
        // reports nothing. Clearing the singleton makes the next getInstance call open a new
        // connection.
        if (heartbeat != null) {
            heartbeat.stopHeartbeat();
            heartbeat = null;
        }
        connection.close();
        // The identity check stops an older instance that has already been replaced from clearing
        // the newer one.
        synchronized (TradeOrderService.class) {
            if (instance == this)
                instance = null;
        }
    }

    //应用层心跳连接
    protected class HeartbeatThread extends Thread {


        public HeartbeatThread() {
        }

        /**
         * Volatile because close writes it from its own thread while run reads it on the heartbeat
         * thread.
         */
        private volatile boolean stopped = false;

        private int failureCount = 0;

        /**
         * Raises the trade heartbeat fail count before every send, whatever the result. An
         * IOException is reported only if the thread is not already stopping, and it then stops
         * the loop for good. Any other exception is only logged, and the next beat still runs.
         */
        private void beat() {
            try {
                AppLog.debug("Delivering Trade Service Heart Beat, SerialFailureTick:" + failureCount);
                AppSettings.getInstance().getHeartBeat().increaseTradeHeartFailTime();
                sendHeartbeat();
            } catch (IOException e) {
                if (!stopped) {
                    ConnectionManager.getInstance().reportError("交易发送心跳异常.", e);
                }
                this.stopped = true;
            } catch (Exception e) {
                AppLog.errorWithThrowable("心跳发送异常", e);
            }
        }

        @Override
        public void run() {

            // The flag is checked before each beat, so after stopHeartbeat the thread ends within
            // one 15-second sleep without sending again. An interrupt is only logged and does not
            // end the loop.
            while (true) {
                if (stopped)
                    break;
                beat();
                try {
                    sleep(15000L);
                } catch (InterruptedException e) {
                    AppLog.errorWithThrowable("", e);
                }
            }
        }

        public void stopHeartbeat() {
            // Only sets the flag; the thread is not interrupted and exits at its next check.
            this.stopped = true;
        }
    }

}
