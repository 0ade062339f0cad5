/*
 * Process-wide client that sends account and trade queries over one ConnectionChannel. Each
 * request method builds a Request with flag 2, type 102 and a new request id, then sets a JSON
 * array body. The body holds a message code, the same id, a credentials array and the query
 * parameters. send passes the request and its callback to the channel, and any reply reaches the
 * caller only through that callback. close clears the shared instance, so the next getInstance
 * opens a new connection.
 */
package com.lk.trade.order;

import com.lk.quote.market.callback.ResponseCallback;
import com.lk.base.quote.ConnectionChannel;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.Request;
import com.lk.base.quote.Session;
import com.lk.quote.market.error.MarketException;
import com.lk.base.quote.util.TimeUtils;
import com.lk.base.quote.util.UuidUtils;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeSession {

    /**
     * The shared session, created by the first getInstance call and cleared by close.
     */
    private static TradeSession instance;
    private int port;
    private String host;
    private Session serverConfig;
    private ConnectionChannel connection;
    private String clientKey;
    private String clientToken;

    /**
     * Only the first successful call uses ip, port and config; later calls return the existing
     * session and ignore their arguments.
     */
    public static TradeSession getInstance(String ip, int port, Session config) throws IOException {
        synchronized (TradeSession.class) {
            if (instance == null)
                instance = new TradeSession(ip, port, config);
            return instance;
        }
    }

    private TradeSession(String ip, int port, Session config) throws IOException {
        this.serverConfig = config;
        this.port = port;
        this.host = ip;
        // The channel is opened in the constructor; an IOException here propagates and leaves
        // instance null.
        connection = new ConnectionChannel(ip, port, false);
        MarketTopics topicManager = ConnectionManager.getInstance().getTopics();
        // Key and token are read once here and sent unchanged in every request for the life of
        // this session.
        clientKey = topicManager.getDefaultTopic();
        clientToken = topicManager.getMarketTopic();
    }

    // Request body layout: [messageId, requestId, [credentials], parameters]
    public void requestHistory(ResponseCallback responseCallback, Date start, Date end, int uid) throws IOException, JSONException {
        Request request = new Request();
        request.setFlag((short) 2);
        request.setType((short) 102);

        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);

        long startTime = TimeUtils.toUnixSeconds(start);
        long endTime = TimeUtils.toUnixSeconds(end);

        // The credential array order is fixed: investor id, account code, key, token, remark. Every
        // request method builds it in this same order.
        JSONArray serverCode = new JSONArray().put(serverConfig.getInvestorId()).put(serverConfig.getAccountCode())
                .put(clientKey).put(clientToken)
                .put(serverConfig.getRemark());

        // The parameters are a filter object holding uid and the [start, end] seconds pair under
        // created_at, followed by an empty object.
        JSONArray userInfo = new JSONArray()
                .put(new JSONObject().put("uid", uid).put("created_at", new JSONArray().put(startTime).put(endTime)))
                .put(new JSONObject());


        // Message code 2013 is also used by requestAccountInfo, whose filter differs only in
        // having no created_at range.
        JSONArray json = new JSONArray()
                .put(2013)
                .put(requestId)
                .put(serverCode).put(userInfo);

        request.setBody(json.toString());

        send(request, responseCallback);

    }

    public void requestAccountInfo(ResponseCallback responseCallback, int uid) throws IOException, JSONException {
        Request request = new Request();
        request.setFlag((short) 2);
        request.setType((short) 102);

        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);
        JSONArray serverCode = new JSONArray().put(serverConfig.getInvestorId()).put(serverConfig.getAccountCode())
                .put(clientKey).put(clientToken)
                .put(serverConfig.getRemark());

        JSONArray userInfo = new JSONArray()
                .put(new JSONObject().put("uid", uid))
                .put(new JSONObject());

        JSONArray json = new JSONArray()
                .put(2013)
                .put(requestId)
                .put(serverCode).put(userInfo);

        request.setBody(json.toString());

        send(request, responseCallback);
    }


    public void requestHoldings(ResponseCallback responseCallback, int uid) throws IOException, JSONException {
        Request request = new Request();
        request.setFlag((short) 2);
        request.setType((short) 102);

        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);

        String json = "[2041,\"" + requestId + "\",["
                + serverConfig.getInvestorId() + ", \"" + serverConfig.getAccountCode() + "\", \"" + clientKey + "\",\"" + clientToken + "\",\"" + serverConfig.getRemark() + "\"]"
                + ",[{\"uid\":" + serverConfig.getInvestorId() + "},{}]]";

        JSONArray serverCode = new JSONArray().put(serverConfig.getInvestorId()).put(serverConfig.getAccountCode())
                .put(clientKey).put(clientToken)
                .put(serverConfig.getRemark());


        JSONArray userInfo = new JSONArray()
                .put(new JSONObject().put("uid", uid))
                .put(new JSONObject());

        // Message code 2041 is also used by requestTradeRecords, which adds a trading_day range to
        // the filter.
        JSONArray jsonArray = new JSONArray()
                .put(2041)
                .put(requestId)
                .put(serverCode).put(userInfo);

        request.setBody(jsonArray.toString());

        send(request, responseCallback);
    }

    public void requestSettlement(ResponseCallback responseCallback, String currency, String start, String end)
            throws IOException {
        Request request = new Request();
        request.setFlag((short) 2);
        request.setType((short) 102);

        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);

        // The body is built by concatenation. The investor id is written unquoted, and the
        // parameters are a single object rather than a [filter, {}] pair, with currency and a
        // [start, end] trading_day pair inserted as given.
        String text = "[9506,\"" + requestId + "\",["
                + serverConfig.getInvestorId() + ", \"" + serverConfig.getAccountCode() + "\", \"" + clientKey + "\",\"" + clientToken + "\",\"" + serverConfig.getRemark() + "\"]"
                + ",{\"currency\":\"" + currency + "\",\"trading_day\":[\"" + start + "\",\"" + end + "\"]}]";
        request.setBody(text);

        send(request, responseCallback);
    }

    public void requestTradeRecords(ResponseCallback responseCallback, Date start, Date end, int uid)
            throws IOException, MarketException, JSONException {
        Request request = new Request();

        request.setFlag((short) 2);
        request.setType((short) 102);

        String requestId = UuidUtils.randomId();
        request.setRequestId(requestId);


        JSONArray serverCode = new JSONArray().put(serverConfig.getInvestorId()).put(serverConfig.getAccountCode())
                .put(clientKey).put(clientToken)
                .put(serverConfig.getRemark());


        // The filter holds trading_day as a [start, end] pair of converted seconds, followed by
        // uid.
        JSONArray userInfo = new JSONArray()
                .put(new JSONObject()
                        .put("trading_day", new JSONArray().put(TimeUtils.toUnixSeconds(start)).put(TimeUtils.toUnixSeconds(end)))
                        .put("uid", uid))
                .put(new JSONObject());


        JSONArray json = new JSONArray()
                .put(2041)
                .put(requestId)
                .put(serverCode).put(userInfo);

        request.setBody(json.toString());

        send(request, responseCallback);
    }

    public void requestOrders(ResponseCallback responseCallback, int uid) throws IOException {
        Request request = new Request();
        request.setFlag((short) 2);
        request.setType((short) 102);

        String clientId = UuidUtils.randomId();
        request.setRequestId(clientId);


        JSONArray serverCode = new JSONArray().put(serverConfig.getInvestorId()).put(serverConfig.getAccountCode())
                .put(clientKey).put(clientToken)
                .put(serverConfig.getRemark());


        // For this message code the parameters are a bare [uid] array, not filter objects.
        JSONArray userInfo = new JSONArray().put(uid);

        // Message code 2195 is sent only by this method.
        JSONArray json = new JSONArray()
                .put(2195)
                .put(clientId)
                .put(serverCode).put(userInfo);

        request.setBody(json.toString());

        send(request, responseCallback);
    }

    private void send(Request request, ResponseCallback responseCallback) throws IOException {
        // Sending is asynchronous; the result is handled by responseCallback, not returned here.
        connection.sendAsync(request, responseCallback);
    }

    public void close() {
        synchronized (TradeSession.class) {
            // The shared instance is cleared only if it still refers to this session, so closing
            // an older session cannot discard a newer one.
            if (instance == this)
                instance = null;
        }
        // The channel is closed outside the lock, after the shared instance has been released.
        connection.close();
    }
}
