/*
 * Feeds canned account and K-line replies to JsonParser's static methods and checks the keys of
 * the returned maps and which source field each model getter returns. Capitals are keyed by
 * account name, positions by label and orders by order id. A reply whose status slot holds only
 * 10004, the end frame of a streamed reply, decodes to an empty collection.
 */
package com.lk.trade.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lk.a.a.market.KLine;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/**
 * The replies the account load (AccountLoader: 2012 capital, 2195 positions, 2013 orders) and the
 * K-line chart (KLineLoader, MarketChartActivity: 505 bars) decode, laid out as in ResponseParser's
 * class comment, with the end frames of the streamed replies.
 */
public class JsonParserTest {
    /**
     * Tolerance for decimal values read as doubles.
     */
    private static final double EPS = 1e-9;

    @Test
    public void accountLoadRepliesKeyCapitalPositionsAndOrders() throws Exception {
        // The second row has only four fields; it is still decoded and kept.
        Map<String, Portfolio> capitals = JsonParser.parseCapitals("[2012,\"id\",[10000,[{\"account_name\":\"BASE\","
                + "\"balance\":1000000,\"pre_balance\":1000000,\"close_profit\":0,\"position_profit\":120,"
                + "\"open_profit\":0,\"deposit\":0,\"withdraw\":0,\"commission\":3,\"margin\":4214.4,"
                + "\"position_margin\":4214.4,\"available\":995902.6,\"equity\":1000117},"
                + "{\"account_name\":\"CNY\",\"balance\":1000000,\"available\":995902.6,\"equity\":1000117}]]]");
        // Two rows with different account names give two entries.
        assertEquals(2, capitals.size());
        assertEquals(1000117.0, capitals.get("BASE").getEquity(), EPS);
        assertEquals(995902.6, capitals.get("BASE").getAvailable(), EPS);
        // Stored as the screens read them: equity and available of the capital card, position profit, margin.
        assertEquals(1000117.0, capitals.get("BASE").getTotalAmount(), 1e-6);
        assertEquals(995902.6, capitals.get("BASE").getTotalCost(), 1e-6);
        // The margin getter holds position_profit, and withdraw holds margin.
        assertEquals(120.0, capitals.get("BASE").getMargin(), EPS);
        assertEquals(4214.4, capitals.get("BASE").getWithdraw(), EPS);
        assertEquals(1000000.0, capitals.get("CNY").getBalance(), EPS);

        // Status 10003, a frame that still has rows, decodes like 10000.
        Map<String, TradeOrder> lots = JsonParser.parsePositions("[2195,\"id\",[10003,[{\"label\":\"100001\","
                + "\"instrument\":\"rb2705\",\"direction\":1,\"pos_type\":2,\"hedge_flag\":1,\"volume\":1,"
                + "\"open_price\":3512.0,\"margin\":4214.4,\"commission\":3,\"open_time\":1797339900000,"
                + "\"trading_day\":\"2026-12-16\",\"currency\":\"CNY\",\"last_price\":3524.0,\"position_profit\":120}]]]");
        TradeOrder lot = lots.get("100001"); // keyed by the label closing legs name
        assertEquals("rb2705", lot.getAccountId());
        assertEquals(1, lot.getDirection()); // a long: 1 buy, 0 sell
        // OffsetFlag holds pos_type, 2 here.
        assertEquals(2, lot.getOffsetFlag());
        assertEquals(1, lot.getQuantity());
        assertEquals(3512.0, lot.getPrice(), EPS);
        assertEquals(3524.0, lot.getMargin(), EPS); // the latest price
        assertEquals(120.0, lot.getProfit(), EPS);
        assertTrue(JsonParser.parsePositions("[2195,\"id\",[10004]]").isEmpty());

        // The map key is order_id, not request_id.
        Map<String, OrderRequest> orders = JsonParser.parseOrders("[2013,\"id\",[10000,[{\"order_type\":3003,"
                + "\"initiator\":8001,\"investor_id\":8001,\"order_id\":\"100002\",\"request_id\":\"a1b2c3\","
                + "\"instrument_id\":\"rb2705\",\"direction\":1,\"offset_flag\":1,\"pos_type\":2,\"hedge_flag\":1,"
                + "\"status\":2,\"price\":3530.0,\"vol_total_original\":2,\"insert_time\":1797382860000}]]]");
        assertEquals(1, orders.size());
        assertEquals("rb2705", orders.get("100002").getAccountId());
        // Multiplier holds vol_total_original, the ordered volume 2.
        assertEquals(2, orders.get("100002").getMultiplier());
    }

    @Test
    public void kLineRepliesAndTheirEndFrame() throws Exception {
        // Symbol carries the trading day and period the instrument, in the row and in the decoded
        // bar.
        List<KLine> bars = JsonParser.parseDayKLines("[505,\"id\",[10003,[{\"symbol\":\"2026-12-15\",\"period\":\"rb2705\","
                + "\"sequence\":20802,\"open\":3490.0,\"close\":3500.0,\"high\":3512.0,\"low\":3480.0,\"average\":3500.0,"
                + "\"volume\":80000,\"trade_count\":0,\"open_interest\":54000}]]]");
        assertEquals(1, bars.size());
        KLine bar = bars.get(0);
        assertEquals("2026-12-15", bar.getSymbol());
        assertEquals("rb2705", bar.getPeriod());
        assertEquals(20802, bar.getSequence());
        assertEquals(3490.0, bar.getStartPrice(), EPS);
        assertEquals(3512.0, bar.getHighestPrice(), EPS);
        assertEquals(3480.0, bar.getLowestPrice(), EPS);
        assertEquals(3500.0, bar.getEndPrice(), EPS);
        assertEquals(80000, bar.getVolume());
        // The minute parser gives the same empty result for the end frame as the position parser
        // does.
        assertTrue(JsonParser.parseMinuteKLines("[505,\"id\",[10004]]").isEmpty());
    }
}
