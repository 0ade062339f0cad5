/*
 * Serves as the single entry point for login and for every request: each request method lazily
 * gets one of four cached session objects from SessionFactory, built with ConnectionManager's
 * current Session, and forwards its arguments. The four getters and the close methods are
 * synchronized on this object, so each field is filled at most once until its close method nulls
 * it and the next getter opens another. Login calls go to a LoginService from SessionFactory and
 * leave the cached sessions alone. closeAll closes all four and then shuts ConnectionManager down.
 */
package com.lk.trade.order;

import com.hc.hctrader.model.BaseTradeGear;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.quote.market.error.MarketException;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;

/**
 * 和服务器会话的主入口类
 * 
 */
public class SessionManager {
    /**
     * volatile, so the unlocked read in getInstance sees a fully built object.
     */
    private static volatile SessionManager instance;
    /**
     * Opened through openAccountSession; it serves subscriptions, minute data, market status,
     * session info and heartbeats.
     */
    private MarketSession   marketSession;
    /**
     * Opened through openSubscriptionSession; it backs the order, position, account and
     * trade-history methods below.
     */
    private TradeOrderService   tradeSession;
    /**
     * Opened through openTradeSession; it backs the requestQuote and cancelQuote methods.
     */
    private TradeSession    quoteSession;
    /**
     * Opened through openMarketSession; only the two history requests use it.
     */
    private HistorySession historySession;

    private SessionManager() {
    }

    /**
     * The outer check skips the lock once the object exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Always throws, so clone cannot produce a second SessionManager.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * 市场session.
     * 
     * @return
     * @throws IOException
     */
    private synchronized MarketSession getMarketSession() throws IOException {
        // The Session is read only when the field is null; if ConnectionManager has none yet, null
        // is passed to the factory.
        if (marketSession == null) {
            Session session = ConnectionManager.getInstance().getSession();
            marketSession = SessionFactory.getInstance().openAccountSession(session);
        }
        return marketSession;
    }

    private synchronized HistorySession getHistorySession() throws IOException {

        // Same lazy pattern as getMarketSession, for the history field.
        if (historySession == null) {
            Session session = ConnectionManager.getInstance().getSession();
            historySession = SessionFactory.getInstance().openMarketSession(session);
        }
        return historySession;
    }

    /**
     * 交易session.
     * 
     * @return
     * @throws IOException
     */
    private synchronized TradeOrderService getTradeSession() throws IOException {
        // Same lazy pattern, for the trade field; the first trade request therefore pays for
        // opening it.
        if (tradeSession == null) {
            Session session = ConnectionManager.getInstance().getSession();
            tradeSession = SessionFactory.getInstance().openSubscriptionSession(session);
        }
        return tradeSession;
    }

    private synchronized TradeSession getQuoteSession() throws IOException {

        // Same lazy pattern, for the quote field, which connect() opens ahead of time.
        if (quoteSession == null) {
            Session session = ConnectionManager.getInstance().getSession();
            quoteSession = SessionFactory.getInstance().openTradeSession(session);
        }
        return quoteSession;
    }

    /**
     * 预先打开quote和history session.
     * 
     * @throws IOException
     */
    public void connect() throws IOException {
        // Only the quote and history sessions are opened here; market and trade sessions wait for
        // their first request. If the first open throws, the second is not attempted.
        instance.getQuoteSession();
        instance.getHistorySession();
    }

    /**
     * 关闭交易session.
     */
    public synchronized void closeTradeSession() {
        // Nulling the field after close lets the next getTradeSession open a fresh one.
        if (tradeSession != null) {
            tradeSession.close();
            tradeSession = null;
        }
    }

    /**
     * 关闭quote session.
     */
    public synchronized void closeQuoteSession() {
        if (quoteSession != null) {
            quoteSession.close();
            quoteSession = null;
        }
    }

    /**
     * 关闭市场session.
     */
    public synchronized void closeMarketSession() {
        if (marketSession != null) {
            // MarketSession.close also cancels its heartbeat thread and clears MarketSession's
            // static instance when it still points there.
            marketSession.close();
            marketSession = null;
        }
    }

    /**
     * 关闭历史session.
     */
    public synchronized void closeHistorySession() {
        if (historySession != null) {
            // HistorySession.close likewise clears its own static instance when it still points
            // there.
            historySession.close();
            historySession = null;
        }
    }

    /**
     * 登录服务.
     * 
     * @return
     * @throws IOException
     */
    private LoginService getLoginService() throws IOException {
        // Not synchronized and not cached here; whatever getConnectionPool returns handles each
        // login call.
        return SessionFactory.getInstance().getConnectionPool();
    }

    /**
     * 关闭所有session.
     */
    public synchronized void closeAll() {
        // The nested synchronized close methods reuse this lock. ConnectionManager shuts down only
        // after all four sessions close; if one close throws an unchecked exception, the later
        // ones and the shutdown are skipped.
        closeTradeSession();
        closeQuoteSession();
        closeMarketSession();
        closeHistorySession();
        ConnectionManager.getInstance().shutdown();
    }

    /**
     * 交易session
     * 
     * @throws IOException
     */
    public Response login(String address, String accountId, String accountCode, String branch, String host, boolean active, boolean extra) throws IOException,
            MarketException {
        // Opens no cached session; a login updates ConnectionManager's Session, which the getters
        // read only when they next create a session.
        return getLoginService().login(address, accountId, accountCode, branch, host, active, extra);
    }

    /**
     * 行情session
     * 
     * @throws IOException
     */
    public Response loginSimple(String address, String accountId, String role, String branch, String host) throws IOException, MarketException {
        // Like login, this touches none of the four cached sessions.
        return getLoginService().loginSimple(address, accountId, role, branch, host);
    }

    /**
     * 批量订阅.
     * 
     * @param codes
     * @throws IOException
     */
    public void subscribeCodes(Set<String> codes, ResponseCallback callback) throws IOException {
        // The Set is passed as a Collection, so codes go out in the set's iteration order, and an
        // empty set sends an empty array.
        getMarketSession().subscribeCodes(codes, callback);
    }

    /**
     * 批量取消订阅。
     * 
     * @param codes
     * @throws IOException
     */
    public void unsubscribeCodes(Set<String> codes, ResponseCallback callback) throws IOException {
        getMarketSession().unsubscribeCodes(codes, callback);
    }

    /**
     * 订阅行情.
     * 
     * @param code
     * @throws IOException
     */
    public void subscribeCode(String code, ResponseCallback callback) throws IOException {
        // The lock covers only fetching or creating the session; the call on it runs outside the
        // lock, so a concurrent closeMarketSession can close it between the two steps.
        getMarketSession().subscribeCode(code, callback);
    }

    /**
     * 取消订阅.
     * 
     * @param code
     * @param callback
     * @throws IOException
     */
    public void unsubscribeCode(String code, ResponseCallback callback) throws IOException {
        getMarketSession().unsubscribeCode(code, callback);
    }

    /**
     * 获取分时数据.
     * 
     * @param code
     * @param chartType
     * @throws IOException
     */
    public void requestMinuteData(String code, int chartType, ResponseCallback callback) throws IOException {
        // chartType is written into the body as a bare number, next to the quoted code.
        getMarketSession().requestMinuteData(code, chartType, callback);
    }

    /**
     * 获取市场状态.
     * 
     * @throws IOException
     */
    public void requestMarketStatus(ResponseCallback callback) throws IOException {
        getMarketSession().requestMarketStatus(callback);
    }

    /**
     * 获取会话状态.
     * 
     * @throws IOException
     */
    public void requestSessionInfo(ResponseCallback callback) throws IOException {
        getMarketSession().requestSessionInfo(callback);
    }

    /**
     * 发送心跳消息.
     * 
     * @throws IOException
     */
    public void sendHeartbeat() throws IOException {
        // Sends one heartbeat on top of those from the market session's own thread; if no market
        // session is cached, this first opens one, which also starts that thread.
        getMarketSession().sendHeartbeat();
    }

    /**
     * 历史记录 按日期
     * 
     * @param code
     * @param startDate
     * @param endDate
     * @throws IOException
     */
    public void requestHistoryByDate(String code, String startDate, String endDate, ResponseCallback callback) throws IOException {
        // Goes through the session opened by openMarketSession, as requestHistoryByOffset below
        // does.
        getHistorySession().requestHistoryByDate(code, startDate, endDate, callback);
    }

    /**
     * 历史记录 按指定日期和偏移
     * 
     * @param code
     * @param startDate
     * @param offsetType
     * @throws IOException
     */
    public void requestHistoryByOffset(String code, String startDate, int offsetType, ResponseCallback callback) throws IOException {
        // offsetType arrives at the history session as before_after and is written as a bare
        // number.
        getHistorySession().requestHistoryByOffset(code, startDate, offsetType, callback);
    }

    /**
     * 获取账户信息
     * 
     * @throws IOException
     */
    public void queryAccount(ResponseCallback callback) throws IOException {
        getTradeSession().queryAccount(callback);
    }

    public void queryGearOrder(ResponseCallback callback, BaseTradeGear tradeGear, TradeOrder tradeOrder) throws IOException {
        // Arguments are reordered for the target: tradeOrder, then tradeGear, then callback.
        getTradeSession().queryPeakValue(tradeOrder, tradeGear, callback);

    }

    public void requestQuoteByDate(ResponseCallback callback, Date startDate, Date endDate) throws IOException, JSONException {
        // The current Session's investor id is passed as the category. A Session must already
        // exist, because getSession() can return null.
        getQuoteSession().requestHistory(callback, startDate, endDate, ConnectionManager.getInstance().getSession().getInvestorId());
    }

    public void requestQuoteByDateRange(ResponseCallback callback, Date startDate, Date endDate, int category) throws IOException, JSONException {
        // Takes the category from the caller and does not read ConnectionManager's Session.
        getQuoteSession().requestHistory(callback, startDate, endDate, category);
    }

    public void requestQuote(ResponseCallback callback, int category) throws IOException, JSONException {
        // Sends through the TradeSession's requestAccountInfo with the given category.
        getQuoteSession().requestAccountInfo(callback, category);
    }

    public void cancelQuote(ResponseCallback callback, int category) throws IOException {
        // Sends through the TradeSession's requestOrders with the given category.
        getQuoteSession().requestOrders(callback, category);
    }

    public void requestQuoteRange(ResponseCallback callback, int category) throws IOException, JSONException {
        // Explicit-category variant of requestQuoteLatest; no Session lookup is made.
        getQuoteSession().requestHoldings(callback, category);
    }

    public void requestQuoteLatest(ResponseCallback callback) throws IOException, JSONException {
        // Same rule: the category comes from the current Session's investor id, so a login must
        // have happened first.
        getQuoteSession().requestHoldings(callback, ConnectionManager.getInstance().getSession().getInvestorId());
    }

    public void requestQuoteHistoryLatest(ResponseCallback callback, Date startDate, Date endDate) throws IOException, MarketException,
            JSONException {
        // The category comes from the current Session's investor id; that Session must not be null.
        getQuoteSession().requestTradeRecords(callback, startDate, endDate, ConnectionManager.getInstance().getSession().getInvestorId());
    }

    public void requestQuoteHistory(ResponseCallback callback, Date startDate, Date endDate, int category) throws IOException, MarketException,
            JSONException {
        // Explicit-category variant of requestQuoteHistoryLatest.
        getQuoteSession().requestTradeRecords(callback, startDate, endDate, category);
    }

    /**
     * 报单.
     * 
     * @param request
     * @param callback
     * @throws IOException
     * @throws JSONException
     */
    public void submitOrder(OrderRequest request, ResponseCallback callback) throws IOException, JSONException {
        // The OrderRequest and callback pass to placeOrder on the TradeOrderService unchanged;
        // nothing here checks the order.
        getTradeSession().placeOrder(request, callback);
    }

    public void sendOrder(OrderRequest order) throws IOException, JSONException {
        // Takes no callback, so nothing from the reply reaches the caller through this method.
        getTradeSession().updateConditionOrder(order);
    }

    /**
     * @param order
     * @param flag
     * 
     * @throws IOException
     * @throws JSONException
     */
    public void sendOrderWithFlag(OrderRequest order, boolean flag) throws IOException, JSONException {
        // flag is passed as is to editPositionStrategy.
        getTradeSession().editPositionStrategy(order, flag);
    }

    /**
     * @param order
     *            订单对象
     * @throws IOException
     * @throws JSONException
     */
    public void queryOrders(TradeOrder order, boolean flag, boolean extraFlag) throws IOException, JSONException {
        // Both booleans go to removeStrategy in the same order, and no callback is passed.
        getTradeSession().removeStrategy(order, flag, extraFlag);
    }

    /**
     * @param order
     * @throws IOException
     */
    public void queryOrdersByCriteria(TradeOrder order, ResponseCallback callback) throws IOException {
        // Goes to closeSinglePosition with the caller's callback.
        getTradeSession().closeSinglePosition(order, callback);
    }

    public void placeOrder(OrderRequest orderRequest, ResponseCallback callback) throws IOException {
        // Unlike submitOrder, this goes to sendCloseOrder and declares no JSONException.
        getTradeSession().sendCloseOrder(orderRequest, callback);
    }

    /**
     * @param callback
     * @param startDate
     * @param endDate
     * @param category
     * @throws IOException
     */
    public void requestTradeHistory(ResponseCallback callback, Date startDate, Date endDate, int category) throws IOException {
        // Explicit-category variant of requestTradeHistoryLatest; no Session is read here.
        getTradeSession().queryHistory(callback, startDate, endDate, category);
    }

    public void requestTradeHistoryLatest(ResponseCallback callback, Date startDate, Date endDate) throws IOException {
        // The category comes from the current Session's investor id; a Session must exist.
        getTradeSession().queryHistory(callback, startDate, endDate, ConnectionManager.getInstance().getSession().getInvestorId());
    }

    public void queryByCode(ResponseCallback callback, String code, String direction) throws IOException {
        // code and direction are passed as strings without checks.
        getTradeSession().queryOrdersByRange(callback, code, direction);
    }

    public void requestQuoteByCode(ResponseCallback callback, String accountId, String accountCode, String code) throws IOException, MarketException {
        // Needs no current Session, since accountId and accountCode come from the caller.
        getQuoteSession().requestSettlement(callback, accountId, accountCode, code);
    }

    public void requestTradeByDate(String code, String startDate, String endDate, ResponseCallback callback) throws IOException {
        // Same arguments as requestTradeByRange, but sent through sendWithoutPush instead of
        // sendPush.
        getTradeSession().sendWithoutPush(code, startDate, endDate, callback);
    }

    public void requestTradeByRange(String code, String startDate, String endDate, ResponseCallback callback) throws IOException {
        getTradeSession().sendPush(code, startDate, endDate, callback);
    }

    /**
     * @param callback
     * @param category
     * @throws IOException
     */
    public void queryPositions(ResponseCallback callback, int category) throws IOException {
        // category is passed unchanged to queryByIds.
        getTradeSession().queryByIds(callback, category);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestAccountInfo(ResponseCallback callback) throws IOException {
        // Forwards only the callback, to queryPosition; the request methods from here on follow
        // the same one-call pattern, each to the target on its line, which does not always match
        // its own name.
        getTradeSession().queryPosition(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestPositions(ResponseCallback callback) throws IOException {
        getTradeSession().queryOrders(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestOrders(ResponseCallback callback) throws IOException {
        // Goes to cancelAllOrders on the TradeOrderService, opening that session first if none is
        // cached.
        getTradeSession().cancelAllOrders(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestDeals(ResponseCallback callback) throws IOException {
        // Goes to forceCloseAll, again with only the callback.
        getTradeSession().forceCloseAll(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestCashFlow(ResponseCallback callback) throws IOException {
        // Goes to queryTradeQuota.
        getTradeSession().queryTradeQuota(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestHoldings(ResponseCallback callback) throws IOException {
        getTradeSession().queryFunds(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestTradeRecords(ResponseCallback callback) throws IOException {
        // Goes to queryMarginInfo.
        getTradeSession().queryMarginInfo(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestFundFlow(ResponseCallback callback) throws IOException {
        getTradeSession().queryTaggedOrders(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestOrderHistory(ResponseCallback callback) throws IOException {
        // Goes to queryTradeRecords on the trade session, not to the TradeSession's
        // requestTradeRecords used by requestQuoteHistory.
        getTradeSession().queryTradeRecords(callback);
    }

    /**
     * @param callback
     * @throws IOException
     */
    public void requestDealHistory(ResponseCallback callback) throws IOException {
        // Goes to queryAlternateSession with only the callback; like every trade request, the
        // first call may also throw an IOException from opening the trade session.
        getTradeSession().queryAlternateSession(callback);
    }
}
