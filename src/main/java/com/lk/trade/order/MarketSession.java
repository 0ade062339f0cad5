/*
 * Keeps one long-lived market connection: construction connects a ConnectionChannel and starts a
 * heartbeat thread. Subscribe, unsubscribe, market status, session info and minute-data requests
 * each hand-build a body from the Session's status, investor id and remark plus request data, set
 * a random request id and send it asynchronously with the caller's callback. The inner
 * HeartbeatThread calls sendHeartbeat on the same connection until cancelled or a send fails;
 * close stops it, closes the connection and clears the static instance.
 */
package com.lk.trade.order;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppLog;
import com.lk.base.quote.ConnectionChannel;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.Request;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.base.quote.util.UuidUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/* 会话 市场 发送 Session */
public class MarketSession {
    /**
     * Read at each request, so bodies reflect this Session's values at send time.
     */
    private Session           account;
    private ConnectionChannel connection;
    /**
     * Set to null by close, so a second close skips the cancel.
     */
    private HeartbeatThread   heartbeat;
    /**
     * Guarded by the MarketSession class lock in getInstance and close.
     */
    private static MarketSession     instance;
    private String            userToken;
    private String            clientKey;

    private MarketSession(String host, int port, Session account) throws IOException {
        this.account = account;
        // account and connection are assigned, and the channel connected, before the heartbeat
        // starts, because the thread's first pass calls sendHeartbeat, which reads both. If
        // connect throws, no thread is started and no instance is stored.
        this.connection = new ConnectionChannel(host, port, true);
        this.connection.connect();
        heartbeat = new HeartbeatThread();
        heartbeat.start();

        MarketTopics marketTopics = ConnectionManager.getInstance().getTopics();
        this.userToken = marketTopics.getDefaultTopic();
        this.clientKey = marketTopics.getMarketTopic();
    }

    /**
     * Creates an instance of {@link MarketSession}.
     * 
     * @param host
     *            行情服务IP地址
     * @param port
     *            行情服务端口
     * @param account
     *            帐号
     * @throws IOException
     */
    static MarketSession getInstance(String host, int port, Session account) throws IOException {
        // Only the first call, or the first after close, builds a session; while one exists, the
        // host, port and account of later calls are ignored. Building inside the lock keeps
        // concurrent first callers from opening two connections and two heartbeat threads.
        synchronized (MarketSession.class) {
            if (instance == null) {
                instance = new MarketSession(host, port, account);
            }
            return instance;
        }
    }

    /** 取得市场状态 */
    public void requestMarketStatus(ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 0x3);
        // With flag 0x3, the body is ["id",[1, 42, "r"], []] for status 1, investor 42 and remark
        // r, with an empty business array.
        request.setType((short) 511); // Type=511
        request.setRequestId(UuidUtils.randomId());

        StringBuilder sb = new StringBuilder(100);
        sb.append("[");
        sb.append("\"").append(request.getRequestId()).append("\"");
        sb.append(",[");
        sb.append(account.getStatus());
        sb.append(", ").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        sb.append(", []");

        sb.append("]");

        request.setBody(sb.toString());

        send(request, callback);
    }

    /** 取得 行情服务器 会话 状态 */
    public void requestSessionInfo(ResponseCallback callback) throws IOException {
        Request request = new Request();
        // Flag is 0 here, unlike the status request. The id goes into the body first and is then
        // set on the Request, so both carry the same value.
        request.setFlag((short) 0);
        request.setType((short) 0x9); // Type=9
        String sessionId = UuidUtils.randomId();
        StringBuilder sb = new StringBuilder(100);
        sb.append("[");
        sb.append("\"").append(sessionId).append("\"");
        sb.append(",  [");
        sb.append(account.getStatus());
        sb.append(", ").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        sb.append(", []");

        sb.append("]");

        request.setBody(sb.toString());
        request.setRequestId(sessionId);
        send(request, callback);
    }

    /** 订阅股票 */
    public void subscribeCode(String code, ResponseCallback callback) throws IOException {
        // Sends a single quoted code: code C gives a business array of ["C"].
        Request request = new Request();
        request.setFlag((short) 0);
        request.setType((short) 0x6e); // Type=110
        String sessionId = UuidUtils.randomId();
        StringBuilder sb = new StringBuilder(120);
        sb.append("[");
        sb.append("\"").append(sessionId).append("\"");
        sb.append(", [");
        sb.append(account.getStatus());
        sb.append(", ").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        sb.append(", [\"").append(code).append("\"]");

        sb.append("]");

        request.setBody(sb.toString());
        request.setRequestId(sessionId);
        send(request, callback);
    }

    /** 批量订阅股票 */
    public void subscribeCodes(Collection<String> codes, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 0);
        request.setType((short) 0x6e); // Type=110
        String sessionId = UuidUtils.randomId();
        StringBuilder sb = new StringBuilder(120);
        sb.append("[");
        sb.append("\"").append(sessionId).append("\"");
        sb.append(", [");
        sb.append(account.getStatus());
        sb.append(", ").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        // Codes are joined as "A", "B", and the trailing comma and space (two characters) are cut,
        // giving ["A", "B"]. An empty collection leaves codeStr at length 0, so the body sends [].
        // Order follows the collection's iterator.
        Iterator<String> it = codes.iterator();
        String codeStr = "";
        while (it.hasNext()) {
            codeStr = codeStr + "\"" + it.next() + "\", ";
        }
        if (codeStr.length() > 1) {
            codeStr = codeStr.substring(0, codeStr.length() - 2);
        }
        sb.append(", [").append(codeStr).append("]");

        sb.append("]");

        request.setBody(sb.toString());
        request.setRequestId(sessionId);
        send(request, callback);
    }

    /** 取消订阅股票 */
    public void unsubscribeCode(String code, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 0);
        request.setType((short) 0x6f); // Type=111
        String sessionId = UuidUtils.randomId();
        StringBuilder sb = new StringBuilder(120);
        sb.append("[");
        sb.append("\"").append(sessionId).append("\"");
        sb.append(", [");
        sb.append(account.getStatus());
        sb.append(", ").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        sb.append(", [\"").append(code).append("\"]");

        sb.append("]");

        request.setBody(sb.toString());
        request.setRequestId(sessionId);
        send(request, callback);
    }

    /** 批量取消订阅股票 */
    public void unsubscribeCodes(Collection<String> codes, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 0);
        request.setType((short) 0x6f); // Type=111
        String sessionId = UuidUtils.randomId();
        StringBuilder sb = new StringBuilder(120);
        sb.append("[");
        sb.append("\"").append(sessionId).append("\"");
        sb.append(", [");
        sb.append(account.getStatus());
        sb.append(", ").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        Iterator<String> it = codes.iterator();
        String codeStr = "";
        while (it.hasNext()) {
            // The separator here is a comma with no space, so only one character is trimmed: A and
            // B give "A","B". An empty collection sends [].
            codeStr = codeStr + "\"" + it.next() + "\",";
        }

        if (codeStr.length() > 1) {
            codeStr = codeStr.substring(0, codeStr.length() - 1);
        }
        sb.append(", [").append(codeStr).append("]");

        sb.append("]");

        request.setBody(sb.toString());
        request.setRequestId(sessionId);
        send(request, callback);
    }

    /**
     * 请求股票分时数据
     * @param code 股票代码
     * @param chartType 
     * @throws IOException
     */
    public void requestMinuteData(String code, int chartType, ResponseCallback callback) throws IOException {
        Request request = new Request();
        request.setFlag((short) 0x3);
        request.setType((short) 0x01fb); // Type=507
        String sessionId = UuidUtils.randomId();
        StringBuilder sb = new StringBuilder(150);
        sb.append("[");
        // This body starts with the number 507 and carries no request id; the random id is set
        // only on the Request. The business data is ["C", 5] for code C and chartType 5, with
        // chartType as a bare int.
        sb.append("507"); // Type=507
        sb.append(",[");
        sb.append(account.getStatus());
        sb.append(", ").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        sb.append(", [\"").append(code).append("\", ").append(chartType).append("]"); // 业务数据
        sb.append("]");

        request.setBody(sb.toString());
        request.setRequestId(sessionId);
        send(request, callback);
    }

    /**
     * Sends heartbeat.
     * 
     * @throws IOException
     */
    public void sendHeartbeat() throws IOException {
        // Type 10, flag 0; the fresh id is written only into the body, and a null callback is
        // passed. It is called by the heartbeat thread and also publicly through SessionManager.
        Request request = new Request();
        request.setFlag((short) 0);
        request.setType((short) 10);

        StringBuilder sb = new StringBuilder(100);

        sb.append("[");
        sb.append("\"").append(UuidUtils.randomId()).append("\"");
        sb.append(", [");
        sb.append(account.getStatus());
        sb.append(",").append(account.getInvestorId());
        sb.append(", \"").append(account.getRemark()).append("\"");
        sb.append("]"); // 公共数据
        sb.append(", []");

        sb.append("]");

        request.setBody(sb.toString());

        send(request, null);
    }

    /* 发送 */
    private void send(Request request, ResponseCallback callback) throws IOException {
        // Every request in this class goes through here onto the one channel, so sendAsync can be
        // called from the heartbeat thread and from caller threads at the same time.
        connection.sendAsync(request, callback);
    }

    /** 关闭 */
    public void close() {
        // The heartbeat is cancelled before the connection is closed and the instance cleared.
        // cancel() only sets a flag, so the thread leaves its loop after its current sleep, up to
        // 15 s later.
        if (heartbeat != null) {
            heartbeat.cancel();
            heartbeat = null;
        }

        this.connection.close(); // 关闭连接
        synchronized (MarketSession.class) {
            // Only clearing the static field takes the class lock, and it is cleared only if it
            // still refers to this object, so a newer instance is left alone.
            if (instance == this)
                instance = null; // 清空自已
        }
    }

    /** 心跳 线程 */
    private class HeartbeatThread extends Thread {
        private int     failureCount; // 失败次数
        /**
         * volatile, so cancel() from another thread is seen by the loop check without locking.
         */
        private volatile boolean stopped = false;

        public HeartbeatThread() {
            failureCount = 0;
        }

        @Override
        public void run() {
            // Each pass records an attempt in AppSettings, sends, then sleeps 15 s, so the first
            // heartbeat goes out right after start. After a failure the thread still sleeps once
            // before the loop ends.
            while (!stopped) {
                AppLog.debug("Delivering Market Service Heart Beat, SerialFailureTick:" + failureCount);
                try {
                    AppSettings.getInstance().getHeartBeat().increaseMarketHeartFailTime();
                    sendHeartbeat();
                } catch (IOException e) {
                    // A send error stops the thread for good, with no retry. The error is passed
                    // to the connection manager unless the thread was already cancelled.
                    if (!stopped) {
                        ConnectionManager.getInstance().reportError("行情发送心跳异常.", e);
                    }
                    stopped = true;
                }
                try {
                    // An interrupt during the sleep is only logged and the loop continues, so only
                    // the stopped flag ends the thread.
                    Thread.sleep(15*1000); // 15秒
                } catch (InterruptedException e) {
                    AppLog.errorWithThrowable("", e);
                }
            }
        }

        /**
         * Does not interrupt or wait for the thread.
         */
        public void cancel() {
            stopped = true;
        }
    }
}
