/*
 * Builds history requests for a stock code and sends them asynchronously over one
 * ConnectionChannel, with replies going to the caller's ResponseCallback. Each body is a
 * hand-built JSON array: a leading number, the request id, a public block from the held Session
 * and two topic strings, then the business data. A single instance lives in a static field,
 * created by getInstance and cleared by close, both under the class lock.
 */
package com.lk.trade.order;

import com.lk.base.quote.ConnectionChannel;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.Request;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.base.quote.util.UuidUtils;

import java.io.IOException;

public class HistorySession {
    /**
     * Read at every request, so each body carries the status, investor id and remark this Session
     * holds at send time.
     */
    private Session           account;
    private String            host;
    private int               port;
    private ConnectionChannel connection;
    private static HistorySession instance;
    /**
     * userToken and clientKey are taken once from ConnectionManager's topics in the constructor
     * and reused in every body.
     */
    private String            userToken;
    private String            clientKey;

    private HistorySession(String host, int port, Session account) throws IOException {
        this.account = account;
        this.port = port;
        this.host = host;
        connection = new ConnectionChannel(host, port, false);
        MarketTopics marketTopics = ConnectionManager.getInstance().getTopics();
        this.userToken = marketTopics.getDefaultTopic();
        this.clientKey = marketTopics.getMarketTopic();
    }

    /**
     * Creates an instance of {@link HistorySession}.
     * 
     * @param host
     *            行情服务IP地址
     * @param port
     *            行情服务端口
     * @param account
     *            登录后获得的Session
     * @return
     * @throws IOException
     */
    static HistorySession getInstance(String host, int port, Session account) throws IOException {
        // Only the first call, or the first after close, builds a session; while one exists, the
        // host, port and account of later calls are ignored. Creating it inside the lock stops two
        // first callers from each opening a channel.
        synchronized (HistorySession.class) {
            if (instance == null) {
                instance = new HistorySession(host, port, account);
            }
            return instance;
        }
    }

    /** 关闭 */
    public void close() {
        synchronized (HistorySession.class) {
            // The channel is closed even if this object is no longer the stored one, but the
            // static field is cleared only when it still points here, so closing a stale instance
            // leaves a newer one in place.
            this.connection.close();
            if (instance == this)
                instance = null; // 清空
        }
    }

    /** 发送历史 按日期 请求 */
    public void requestHistoryByDate(String code, String startDate, String endDate, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 0x3);
        request.setType((short) 0x67); // Type=103
        request.setRequestId(UuidUtils.randomId());
        // The body is [504, "id", [status, investorId, "remark", "userToken", "clientKey"],
        // ["code", {"start_date", "end_date"}]]. Values go between quotes without escaping, so
        // they must not contain a double quote or a backslash.
        StringBuilder sb = new StringBuilder(200);
        sb.append("[");
        sb.append("504,");
        sb.append("\"").append(request.getRequestId()).append("\"");

        // 公共数据
        sb.append(",[");
        // Status and investor id go in as bare numbers and the other three as quoted strings:
        // status 1, investor 42, remark r, token t and key k give [1,42,"r","t","k"].
        sb.append(account.getStatus());
        sb.append(",").append(account.getInvestorId());
        sb.append(",\"").append(account.getRemark()).append("\"");
        sb.append(",\"").append(this.userToken).append("\"");
        sb.append(",\"").append(this.clientKey).append("\"");
        sb.append("]"); // 公共结束

        // 业务数据
        sb.append(",[");
        sb.append("\"").append(code).append("\"");
        sb.append(",{\"start_date\":\"").append(startDate).append("\"");
        sb.append(",\"end_date\":\"").append(endDate).append("\"");
        sb.append("}]"); // 业务数据结束

        sb.append("]");

        request.setBody(sb.toString());

        send(request, callback);
    }

    /** 发送历史 按指定日期 请求 */
    public void requestHistoryByOffset(String code, String startDate, int before_after, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 0x3);
        request.setType((short) 0x67); // Type=103
        request.setRequestId(UuidUtils.randomId());
        StringBuilder sb = new StringBuilder(200);
        sb.append("[");
        sb.append("505,");
        sb.append("\"").append(request.getRequestId()).append("\"");

        // 公共数据
        sb.append(",[");
        sb.append(account.getStatus());
        sb.append(",").append(account.getInvestorId());
        sb.append(",\"").append(account.getRemark()).append("\"");
        sb.append(",\"").append(this.userToken).append("\"");
        sb.append(",\"").append(this.clientKey).append("\"");
        sb.append("]"); // 公共结束

        // 业务数据
        sb.append(",[");
        sb.append("\"").append(code).append("\"");
        sb.append(",{\"start_date\":\"").append(startDate).append("\"");
        sb.append(",\"offset\":").append(before_after);
        sb.append("}]"); // 业务数据结束

        sb.append("]");

        request.setBody(sb.toString());

        send(request, callback);
    }

    /**
     * Both request methods end here; an IOException from the channel reaches their caller, and the
     * reply is left to the callback.
     */
    private void send(Request request, ResponseCallback callback) throws IOException {
        connection.sendAsync(request, callback);
    }
}
