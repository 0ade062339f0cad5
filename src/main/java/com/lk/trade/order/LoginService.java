/*
 * Performs the two login exchanges against a server given as "ip:port". Each call opens its own
 * ConnectionChannel, sends one request and takes the reply from sendSync, then closes the channel
 * in a finally block and returns the server's Response marked as success or failure. On a success
 * code it fills the Session held by ConnectionManager, reusing the existing one or creating and
 * registering a new one, so later sessions read the login results from there.
 */
package com.lk.trade.order;

import com.lk.base.quote.ConnectionChannel;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.Request;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.error.MarketException;
import com.lk.base.quote.util.TimeUtils;
import com.lk.base.quote.util.UuidUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 登录服务类
 */
public class LoginService {
    /**
     * userToken and clientKey are read from ConnectionManager's topics when the object is built;
     * login sends both, loginSimple sends only clientKey.
     */
    private String              userToken;
    private String              clientKey;
    private String              deviceKey;

    private LoginService() throws IOException {
        MarketTopics topics = ConnectionManager.getInstance().getTopics();
        userToken = topics.getDefaultTopic();
        clientKey = topics.getMarketTopic();
        deviceKey = topics.getRecentMarketTopic();
    }

    // 创建LoginService实例
    static LoginService create() throws IOException {
        // Each call builds a new object and so reads the topics again.
        return new LoginService();
    }

    /**
     * 交易session，账号登录，获取交易session.
     * 
     * @param address
     *            证券地址
     * @param branch
     *            营业部code
     * @param host
     *            营业部ip
     * @throws IOException
     * @throws MarketException
     */
    public Response login(String address, String accountId, String accountCode, String branch, String host, boolean active, boolean extra) throws IOException, MarketException {
        // address must contain a colon: without one, pair[1] throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException,
        // both before any connection opens. "host:8000" gives ip "host" and port 8000; in "a:1:2"
        // anything after the second colon is ignored.
        String[] pair = address.split(":");
        String ip = pair[0];
        int port = Integer.parseInt(pair[1]);

        // conn stays null if the constructor throws, which is why the finally block checks it
        // before closing.
        ConnectionChannel conn = null;
        Response response = null;
        try {
            conn = new ConnectionChannel(ip, port, false);
            conn.connect();
            Request request = new Request();
            request.setFlag((short) 0x3);
            request.setType((short) 0x69);
            request.setRequestId(UuidUtils.randomId());
            // The body is [1001, id, [accountId, accountCode, userToken, clientKey, branch, host],
            // [five fixed strings, active, extra]], with the two booleans sent as 1 or 0.
            request.setBody(new JSONArray().put(1001).put(request.getRequestId()) //
                    .put(new JSONArray().put(accountId).put(accountCode).put(userToken).put(clientKey).put(branch).put(host) // 交易账号登录
                    ).put(new JSONArray().put("YOUR_APP_ID")
                            .put("YOUR_APP_KEY")
                            .put("ctc")
                            .put("android.investor").put("3.5.5.5").put(active ? 1 : 0).put(extra ? 1 : 0)
                    ).toString());

            // This Response is the object that is later marked and returned; an IOException from
            // sending propagates after the finally block closes the channel.
            response = conn.sendSync(request);
            // This nanoTime reading, taken once the reply is in hand, is the value stored later
            // with setDuration.
            long time = System.nanoTime();
            try {
                JSONArray result = new JSONArray(response.getContent());
                // The reply must be a JSON array whose third element is the result array, whose
                // first element is the status code; a missing element or a wrong type throws
                // JSONException, handled below.
                result = result.getJSONArray(2);
                int code = result.getInt(0);

                // code 10000成功
                if (code == 10000) {
                    response.setSuccess(true);
                    // 获取旧的session
                    Session session = ConnectionManager.getInstance().getSession();
                    // 创建新的session
                    if (session == null) {
                        session = new Session();
                    }

                    session.setBizType(address);
                    // 登录后更新session
                    ConnectionManager.getInstance().setSession(session);

                    // These fields are set after the Session is registered with ConnectionManager,
                    // so a JSONException part way through leaves it registered with only some
                    // fields updated while the response is switched back to failure.
                    session.setActive(active);
                    // Success layout: [code, status, investorId, remark, [environment, note,
                    // channels[], mode, timestamp]]. The status is cast to byte, so only its low
                    // eight bits are kept: 300 becomes 44.
                    session.setStatus((byte) result.getInt(1));
                    session.setInvestorId(result.getInt(2));
                    session.setRemark(result.getString(3));

                    session.setHost(host);
                    session.setBranch(branch);

                    result = result.getJSONArray(4);
                    session.setEnvironment(result.getString(0));
                    session.setMode(result.getString(3));
                    JSONArray channels = result.getJSONArray(2);
                    List<String> ceList = new ArrayList<String>();
                    for (int i = 0; i < channels.length(); i++) {
                        ceList.add(channels.getString(i));
                    }
                    session.setChannels(ceList);
                    session.setNote(result.getString(1));
                    session.setTimestamp(TimeUtils.toMillis(result.getLong(4)));

                    session.setDuration(time);

                    session.setUserId(accountId);
                    session.setAccountCode(accountCode);

                    // 本地与服务器时刻之差(秒)
                    Calendar serverCalendar = Calendar.getInstance();
                    serverCalendar.setTime(new Date(session.getTimestamp()));
                    Calendar clientCalendar = Calendar.getInstance();
                    // Positive when the local clock is ahead of the server timestamp, negative
                    // when behind. Integer division truncates toward zero: a 2,999 ms difference
                    // gives 2, and -2,999 ms gives -2.
                    int left = (int) ((clientCalendar.getTimeInMillis() - serverCalendar.getTimeInMillis()) / 1000L);
                    session.setSequence(left);
                } else {
                    // Failure replies come in two shapes: with more than two elements, index 1 is
                    // the error code and index 2 the message; otherwise index 1 is the message.
                    // optInt and optString return defaults instead of throwing when an index is
                    // absent.
                    if (result.length() > 2) {
                        response.setCode(result.optInt(1));
                        response.setMessage(result.optString(2));
                    } else {
                        response.setMessage(result.optString(1));
                    }
                    response.setSuccess(false);
                }
            } catch (JSONException e) {
                // Any parse failure, including one after success was set, ends as a failure
                // response with this fixed message; it is returned, not thrown.
                response.setMessage("登录服务解析出错.");
                response.setSuccess(false);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return response;
    }

    /**
     * 行情session，账号登录,获取行情session.
     * 
     * @param address
     *            行情地址
     * @param accountId
     *            券商账号
     * @param branch
     *            营业部code
     * @param host
     *            营业部ip
     * @throws IOException
     * @throws MarketException
     */
    public Response loginSimple(String address, String accountId, String role, String branch, String host) throws IOException, MarketException {
        // Address parsing and connection handling are the same as in login, so the same exceptions
        // apply.
        String[] pair = address.split(":");
        String ip = pair[0];
        int port = Integer.parseInt(pair[1]);
        // 返回结果
        Response response = null;
        ConnectionChannel conn = null; // TCP连接
        try {
            conn = new ConnectionChannel(ip, port, false);
            // TCP连接
            conn.connect();
            Request request = new Request();
            request.setFlag((short) 0x3);
            request.setType((short) 0x69);
            request.setRequestId(UuidUtils.randomId());

            // The body is [5014, id, [accountId, "MSC", clientKey, branch, host], [three fixed
            // strings]]; unlike login, it carries no userToken, account code or flag values.
            request.setBody(new JSONArray().put(5014) // Type
                    .put(request.getRequestId()) // RequestId
                    .put(new JSONArray().put(accountId) // 券商账号
                            .put("MSC") // 角色 MSC
                            .put(clientKey).put(branch).put(host)
                            ) // accountInfo
                    .put(new JSONArray().put("YOUR_APP_ID")
                            .put("YOUR_APP_KEY") // key
                            .put("ctc")
                            ) // auth
                    .toString());

            response = conn.sendSync(request);

            try {
                JSONArray result = new JSONArray(response.getContent());
                result = result.getJSONArray(2);
                int code = result.getInt(0);
                // A success here updates only region, mode and channels on the Session; status,
                // investor id and remark stay as an earlier login left them, or unset on a new
                // Session.
                if (code == 10000) {
                    response.setSuccess(true);
                    Session session = ConnectionManager.getInstance().getSession();

                    if (session == null) {
                        session = new Session();
                    }
                    session.setRegion(address);

                    // 登录后更新session
                    ConnectionManager.getInstance().setSession(session);

                    // Success layout: result[1] is an array whose element 1 is the mode and
                    // element 0 the channel list, so result is narrowed twice.
                    result = result.getJSONArray(1);

                    session.setMode(result.getString(1));
                    result = result.getJSONArray(0);
                    List<String> channelList = new ArrayList<String>();
                    for (int i = 0; i < result.length(); i++) {
                        channelList.add(result.getString(i));
                    }
                    session.setChannels(channelList);

                } else {
                    // Failure replies get the same two-shape handling as in login.
                    if (result.length() > 2) {
                        response.setCode(result.optInt(1));
                        response.setMessage(result.optString(2));
                    } else {
                        response.setMessage(result.optString(1));
                    }
                    response.setSuccess(false);
                }
            } catch (JSONException e) {
                response.setMessage("登录服务解析出错.");
                response.setSuccess(false);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return response;
    }
}
