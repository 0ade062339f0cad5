/*
 * Feeds canned JSON and binary replies to ResponseParser's static methods and checks which source
 * field lands in each getter of the returned models, many of which hold data under unrelated
 * names. Tests that need instrument, margin or fee data put parsed tables into the Session held by
 * ConnectionManager through addTo, because InstrumentCache and the binary tick decoder read them
 * from there. session() creates that Session only when none exists, and restore() clears it after
 * a test only if the same test instance created it. The default time zone is set to Asia/Shanghai
 * before every test, because the trading-day seconds are expected in the system default zone.
 */
package com.lk.base.quote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hc.hctrader.model.CurrencyInfo;
import com.hc.hctrader.module.query.model.AccountSummary;
import com.hc.hctrader.module.query.model.CapitalChange;
import com.lk.a.a.market.IndicatorSeries;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.PriceArrays;
import com.lk.a.a.market.TradeSegment;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The replies that login (LoginTask), the quote board (MarketManager), order returns
 * (OrderReturnHandler) and the settlement query (SettlementQueryTask) decode, laid out as in
 * ResponseParser's class comment, plus the malformed replies the parser rejects. Robolectric
 * because the binary tick looks its instrument up in the session (SparseArray, AppSettings).
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    /**
     * Tolerance for exact decimal values that passed through double arithmetic.
     */
    private static final double EPS = 1e-9;
    /**
     * An instrument reply whose first slot is an id string, followed by [status, rows]; rb2705 has
     * price_tick 10 and divide_rate 10, which give the decoded tick 1.0.
     */
    private static final String INSTRUMENTS = "[\"id1\",[10000,[{\"code\":\"rb2705\",\"instrument_id\":3,"
            + "\"exchange_id\":\"SHFE\",\"product_code\":\"rb\",\"product_class\":1,\"delivery_year\":2027,"
            + "\"delivery_month\":5,\"volume_multiple\":10,\"price_tick\":10,\"divide_rate\":10,\"dec_in_price\":1,"
            + "\"currency\":\"CNY\",\"sc_name\":\"rb\",\"trading_day\":\"2026-12-16\",\"expire_date\":\"2027-05-17\","
            + "\"status\":\"1\"}]]]";
    /**
     * Template order row; the trade test derives a fill from it by text replacement, so each
     * replaced fragment must match this text exactly or the field silently stays unchanged.
     */
    private static final String ORDER_ROW = "{\"order_type\":3003,\"initiator\":8001,\"investor_id\":8001,"
            + "\"order_id\":\"100002\",\"request_id\":\"a1b2c3\",\"instrument_id\":\"rb2705\",\"direction\":1,"
            + "\"offset_flag\":1,\"pos_type\":2,\"hedge_flag\":1,\"status\":2,\"cond_order_type\":0,\"status_msg\":\"\","
            + "\"cond_type\":0,\"order_price_type\":0,\"price\":3530.0,\"vol_total_original\":2,\"volume_traded\":0,"
            + "\"volume\":0,\"margin\":0,\"commission\":0,\"close_profit\":0,\"base_rate\":1,\"legs\":[],"
            + "\"insert_time\":1797382860000,\"trading_day\":\"2026-12-16\"}";
    /**
     * One settlement-day frame with status 10003 and all six sections, of which trades, positions
     * and credit changes are empty.
     */
    private static final String DAY = "[9506,\"id\",[10003,{\"trading_day\":\"2026-12-15\",\"summary\":{"
            + "\"account_name\":\"BASE\",\"balance\":1000177,\"pre_balance\":1000000,\"close_profit\":180,"
            + "\"position_profit\":0,\"deposit\":0,\"withdraw\":0,\"commission\":3,\"margin\":0,\"available\":1000177,"
            + "\"equity\":1000177,\"time\":1797318900000},\"currencies\":[{\"account_name\":\"CNY\",\"balance\":1000177,"
            + "\"pre_balance\":1000000,\"close_profit\":180,\"commission\":3}],\"capital_changes\":[{\"symbol\":\"CNY\","
            + "\"price\":5000.0,\"note\":\"deposit\",\"quantity\":1,\"time\":1797300000000,\"side\":1,\"order_id\":1}],"
            + "\"trades\":[],\"positions\":[],\"credit_changes\":[]}]]";

    /**
     * The default zone saved before each test so restore() can put it back for other test classes.
     */
    private TimeZone zone;
    /**
     * Set only when session() created the Session itself; JUnit makes a new instance per test, so
     * it starts false each time.
     */
    private boolean sessionMade;

    @Before
    public void marketTimeZone() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        if (sessionMade) { // logged out again; the maps stay for InstrumentCache, which keeps its session
            ConnectionManager.getInstance().setSession(null);
        }
    }

    /** The session login sets up (LoginService); LoginTask fills its maps, InstrumentCache reads them. */
    private Session session() {
        // Reuses a Session an earlier test or login left in place, so addTo adds to its tables
        // instead of replacing them.
        Session s = ConnectionManager.getInstance().getSession();
        if (s == null) {
            s = new Session();
            ConnectionManager.getInstance().setSession(s);
            sessionMade = true;
        }
        return s;
    }

    /** Adds the rows to the session's table of that name (a login of an earlier test may have filled it). */
    @SuppressWarnings("unchecked")
    private void addTo(String table, Map<String, ?> rows) {
        // The unchecked cast assumes every table under these names is a String-keyed map.
        Map<String, Object> map = (Map<String, Object>) session().getAttribute(table);
        if (map == null) {
            map = new HashMap<String, Object>();
            session().putAttribute(table, map);
        }
        // Rows with a key already present overwrite the earlier row.
        map.putAll(rows);
    }

    /**
     * Two hex characters per byte, so "c8" becomes 200 and the byte cast wraps it to -56; an odd
     * trailing character is ignored.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void loginRepliesFillTheTablesTheSessionKeeps() throws Exception {
        // The id slot is not checked here; only the map in the [status, map] slot is read.
        Map<String, String> expireDates = ResponseParser.parseExpireDates("[7311,\"id\",[10000,{\"rb2705\":\"2027-05-14\"}]]");
        assertEquals("2027-05-14", expireDates.get("rb2705"));
        Map<String, Instrument> instruments = ResponseParser.parseInstruments(INSTRUMENTS, expireDates);
        Instrument rb = instruments.get("rb2705");
        assertEquals("SHFE", rb.getExchangeId());
        assertEquals("rb", rb.getProductCode());
        assertEquals(10, rb.getDivideRate());
        assertEquals(1.0, rb.getPriceTick(), EPS); // 10 ticks of the divide rate 10

        // Twelve monthly rates, with 0.12 at index 4 so only delivery month 5 can read it.
        String open = "[0.1,0.1,0.1,0.1,0.12,0.1,0.1,0.1,0.1,0.1,0.1,0.1]";
        Map<String, IndicatorSeries> margins = ResponseParser.parseRateTable("[2029,\"id\",[10000,[{\"product_code\":\"rb\","
                + "\"direction\":0,\"open\":" + open + ",\"high\":" + open + "}]]]");
        // These attribute names are the table keys InstrumentCache looks up in the Session.
        addTo("com.lk.lktrader.instrument_map", instruments);
        addTo("com.lk.lktrader.margin_map", margins);
        // Delivery month 5 reads the fifth margin rate of product rb, direction 0.
        assertEquals(0.12, InstrumentCache.getInitialMargin("rb2705", 0), EPS);

        Map<String, PriceArrays> fees = ResponseParser.parseLimitTable("[2020,\"id\",[10000,[{\"product_code\":\"rb\","
                + "\"volumes\":[3,3,6],\"prices\":[0,0,0]}]]]");
        addTo("com.lk.lktrader.commission_map", fees);
        // The single product row yields six arrays keyed by product code plus a suffix; the checks
        // below show the three given volumes spread into arrays of at least twelve entries.
        assertEquals(6, fees.size());
        assertEquals(3.0, fees.get("rbentry_bear").getVolumes()[11], EPS);
        assertEquals(3.0, fees.get("rbexit_pre_bull").getVolumes()[0], EPS);
        assertEquals(6.0, fees.get("rbexit_bull").getVolumes()[0], EPS);

        List<TradeSegment> sessions = ResponseParser.parseTradingSessions("[7032,\"id\",[10000,[{\"product_code\":\"rb\","
                + "\"segments\":[[-180,-60],[540,615],[630,690],[810,900]]}]]]").get("rb");
        // Segments are minute ranges; the first spans -180 to -60, so 120 minutes.
        assertEquals(4, sessions.size());
        assertEquals(540, sessions.get(1).getSequence());
        assertEquals(615, sessions.get(1).getEndSequence());
        // StartX accumulates the lengths of the earlier segments, here only the first one's 120.
        assertEquals(120, sessions.get(1).getStartX());
        assertEquals(255, sessions.get(3).getStartX()); // 120 + 75 + 60 minutes before it

        // A single object in the rows slot rather than a list; only min_qty is checked.
        assertEquals(7, ResponseParser.parseUserInfo("[2042,\"id\",[10000,{\"contract_name\":\"DEMO\",\"market_id\":1,"
                + "\"min_qty\":7,\"max_qty\":0,\"remark\":\"r\"}]]").getMinQty());
        CurrencyInfo rates = ResponseParser.parseCurrencyInfo("[2201,\"id\",[10000,{\"rates\":{\"BASE\":1,\"USD\":7.1,\"CNY\":1}}]]");
        assertEquals("CNY", rates.getBaseCurrency()); // the first non-BASE currency at rate 1
        assertEquals(7.1, rates.getCurrencyExchangeRateMap().get("USD"), EPS);
    }

    @Test
    public void quoteBoardReplyAndBinaryTicks() throws Exception {
        // Passing null instead of an expiry map is accepted.
        addTo("com.lk.lktrader.instrument_map", ResponseParser.parseInstruments(INSTRUMENTS, null));
        // Quote-board frames carry no id string: code, then [status, rows].
        Order quote = ResponseParser.parseTrade("[507,[10000,[{\"code\":\"rb2705\",\"time\":1797382860000,\"last\":3524.0,"
                + "\"pre_settle\":3500.0,\"open\":3505.0,\"high\":3530.0,\"low\":3498.0,\"up_limit\":3815.0,"
                + "\"low_limit\":3185.0,\"volume\":1200,\"open_interest\":54000,\"turnover\":42288000,\"bids\":[[3523.0,12]],\"asks\":[[3525.0,8]]}]]]");
        assertEquals("rb2705", quote.getSymbol());
        assertEquals("2026-12-16", quote.getCode()); // the trading day, which the charts date bars by
        assertEquals(513, quote.getCloseCount());
        assertEquals(3524.0, quote.getPrice(), EPS);
        assertEquals(3500.0, quote.getCommission(), EPS); // pre-settlement
        assertEquals(3530.0, quote.getStopPrice(), EPS); // high
        assertEquals(3498.0, quote.getFilledPrice(), EPS); // low
        assertEquals(3815.0, quote.getMargin(), EPS); // upper limit
        assertEquals(3185.0, quote.getFee(), EPS); // lower limit
        assertEquals(3523.0, quote.getFirstPrice(), EPS);
        assertEquals(12, quote.getFirstVolume());
        assertEquals(3525.0, quote.getFirstAmount(), EPS);
        assertEquals(8, quote.getFirstOrders());
        assertEquals(1200, quote.getExitLots()); // total volume
        assertEquals(54000, quote.getOrderType()); // open interest
        assertEquals(42288000, quote.getTradeAmount()); // turnover
        // 9 * 60 + 1 = 541 minutes after midnight in the default zone set before the test.
        assertEquals(9 * 60 + 1, quote.getLots()); // 09:01 Beijing time as a session minute

        // Full tick a second later: prices are scaled by the divide rate 10, volume 1203, OI 54002, turnover 42393750.
        Order tick = ResponseParser.parseBinaryTrade(hex("01020600726232373035c8f05d7ca2010000b2890000b8880000ea880000"
                + "e4890000a4880000069500006a7c0000b304000000000000f2d2000000000000"
                + "96e086020000000001a88900000a000000bc89000007000000"));
        assertEquals("rb2705", tick.getSymbol());
        assertEquals("2026-12-16", tick.getCode());
        assertEquals(513, tick.getCloseCount());
        // The binary frame holds integers that are divided by the instrument's divide rate, so the
        // tick cannot be decoded without the instrument table added above.
        assertEquals(3525.0, tick.getPrice(), EPS);
        assertEquals(3530.0, tick.getStopPrice(), EPS);
        assertEquals(3185.0, tick.getFee(), EPS);
        assertEquals(3524.0, tick.getFirstPrice(), EPS);
        assertEquals(10, tick.getFirstVolume());
        assertEquals(3526.0, tick.getFirstAmount(), EPS);
        assertEquals(7, tick.getFirstOrders());
        assertEquals(3, tick.getTriggerFlag()); // volume since the 507 quote
        assertEquals(2, tick.getFlowNo()); // open interest change since then
        assertEquals(42393750, tick.getTradeAmount());

        // Depth change: level 0 bid 3524.0 x 9, level 0 ask 3526.0 x 5.
        Order depth = ResponseParser.parseBinaryTrade(hex("02020600726232373035020001a8890000090000000002bc89000005000000"));
        // One above the tick's 513.
        assertEquals(514, depth.getCloseCount());
        assertEquals(2, depth.getExecutions().size());
        Order.Execution bid = depth.getExecutions().get(0);
        Order.Execution ask = depth.getExecutions().get(1);
        // Each depth change reuses Execution: sequence is the book level, fill quantity the side
        // (1 bid, 2 ask), fill price the price and fill type the volume.
        assertEquals(0, bid.getSequence());
        assertEquals(1, bid.getFillQty());
        assertEquals(3524.0, bid.getFillPrice(), EPS);
        assertEquals(9, bid.getFillType());
        assertEquals(2, ask.getFillQty());
        assertEquals(3526.0, ask.getFillPrice(), EPS);
        assertEquals(5, ask.getFillType());
    }

    @Test
    public void orderReturnPushesTradesAndCapitalNotice() throws Exception {
        // The frame's id slot equals the row's request_id, which becomes the account field.
        OrderRequest order = ResponseParser.parseOrderDetail("[3003,\"a1b2c3\",[10000,[" + ORDER_ROW + "]]]");
        assertEquals(3003, order.getOrderType());
        // Symbol2 holds order_id and accountId holds instrument_id.
        assertEquals("100002", order.getSymbol2());
        assertEquals("a1b2c3", order.getAccount());
        assertEquals("rb2705", order.getAccountId());
        assertEquals(1, order.getDirection());
        assertEquals(1, order.getSide()); // offset flag
        assertEquals(2, order.getOffsetFlag()); // position type
        assertEquals(2, order.getOrderStatus());
        assertEquals(3530.0, order.getPriceHigh(), EPS);
        assertEquals(2, order.getMultiplier()); // ordered volume
        // insert_time 1797382860000 ms divided by 1000.
        assertEquals(1797382860L, order.getCreateTime()); // seconds

        // The fill is the same order with its type, side, offset, status, traded volume, profit
        // and closing leg changed.
        String fill = ORDER_ROW.replace("\"order_type\":3003", "\"order_type\":3000")
                .replace("\"direction\":1", "\"direction\":0") // a sell closes the long
                .replace("\"offset_flag\":1", "\"offset_flag\":2").replace("\"status\":2", "\"status\":5")
                .replace("\"volume_traded\":0,\"volume\":0", "\"volume_traded\":1,\"volume\":1")
                .replace("\"close_profit\":0", "\"close_profit\":180.0")
                .replace("\"legs\":[]", "\"legs\":[[\"100001\",1]],\"trade_id\":\"T1\"");
        OrderRequest trade = ResponseParser.parseOrderDetail("[3000,\"a1b2c3\",[10000,[" + fill + "]]]");
        assertEquals(3000, trade.getOrderType());
        assertEquals(1, trade.getHedgeFlag2()); // this trade's volume
        assertEquals(180.0, trade.getPriceLow(), EPS); // close profit
        // Each leg pair [label, volume] becomes one leg, with the volume as its rank.
        assertEquals(1, trade.getLegs().size());
        assertEquals("100001", trade.getLegs().get(0).getLabel());
        assertEquals(1, trade.getLegs().get(0).getRank());

        // Takes the trade rows as a bare array, not a reply frame.
        List<MarketQuote> trades = ResponseParser.parseTradeRecords(new JSONArray("[{\"instrument\":\"rb2705\","
                + "\"currency\":\"CNY\",\"direction\":0,\"offset_flag\":2,\"volume\":1,\"price\":3530.0,\"commission\":3,"
                + "\"close_profit\":180.0,\"time\":1797382860000,\"trade_id\":\"T1\",\"order_ref\":\"100002\","
                + "\"trading_day\":\"2026-12-16\",\"pos_type\":2,\"hedge_flag\":1}]"));
        MarketQuote t = trades.get(0);
        // TradingDay holds the instrument, exchange the currency, settlement the price and
        // bidPrice the close profit.
        assertEquals("rb2705", t.getTradingDay());
        assertEquals("CNY", t.getExchange());
        assertEquals(3530.0, t.getSettlement(), EPS);
        assertEquals(180.0, t.getBidPrice(), EPS);
        // The volume getter carries the trade time in seconds, 1797382860000 / 1000.
        assertEquals(1797382860L, t.getVolume());

        // A push notice: [10002, [code, initiator, rows]]; the initiator comes from the inner
        // array's second slot.
        String notice = "[10002,[2202,8001,[{\"account_name\":\"BASE\",\"balance\":1}]]]";
        assertEquals(8001, ResponseParser.parseInitiator(notice));
        assertEquals("BASE", ResponseParser.parseSettlementDetail(notice).get(0).getAccountName());
    }

    @Test
    public void settlementDayAndEndFrame() throws Exception {
        AccountSummary summary = ResponseParser.parseSettlementCapital(DAY);
        // The summary's currency comes from account_name.
        assertEquals("BASE", summary.getCurrency());
        assertEquals("2026-12-15", summary.getTradingDay());
        // time 1797318900000 ms divided by 1000.
        assertEquals(1797318900L, summary.getTime());
        assertEquals(1000000.0, summary.getPreBalance(), EPS);
        assertEquals(1000177.0, summary.getBalance(), EPS);
        assertEquals(180.0, summary.getCloseProfit(), EPS);
        // Midnight of trading_day as epoch seconds, which depends on the zone set in
        // marketTimeZone.
        assertEquals(LocalDate.of(2026, 12, 15).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(),
                ResponseParser.parseTradingDay(DAY));
        assertEquals("CNY", ResponseParser.parseCurrencySettlements(DAY).get(0).getCurrency());
        List<CapitalChange> changes = ResponseParser.parseCapitalChanges(DAY);
        assertEquals(1, changes.size());
        // A capital change's amount comes from its price, 5000.0 times quantity 1 giving the same
        // value, and its sid is order_id 1 as text.
        assertEquals(5000.0, changes.get(0).getAmount(), EPS);
        assertEquals("1", changes.get(0).getSid());
        assertTrue(ResponseParser.parseSettlementTrades(DAY).isEmpty());
        assertTrue(ResponseParser.parseSettlementPositions(DAY).isEmpty());
        assertTrue(ResponseParser.parseCreditChanges(DAY).isEmpty());
        // The stream's end frame has no day; SettlementQueryTask skips it.
        assertNull(ResponseParser.parseSettlementCapital("[9506,\"id\",[10004]]"));
    }

    @Test
    public void malformedRepliesAreRejected() {
        try {
            // Status 10001 with a text where the rows array should be throws rather than returning
            // an empty order.
            ResponseParser.parseOrderDetail("[3003,\"a1b2c3\",[10001,\"no such order\"]]");
            fail("an error text in place of the order rows was accepted");
        } catch (JSONException expected) {
            // OrderReturnHandler catches it and drops the push
        }
        try {
            // The third slot is an object, not the [status, rows] array.
            ResponseParser.parseKlines("[505,\"id\",{\"rows\":[]}]");
            fail("a reply whose status slot is not an array was accepted");
        } catch (JSONException expected) {
        }
    }
}
