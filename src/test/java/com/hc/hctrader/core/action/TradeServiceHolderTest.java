/*
 * Exercises the app's network jobs through its own classes, with no screens, against a local
 * StandInServer: login through LoginRetry, quote subscription, K-line loading, orders, a cancel
 * and closing all positions. One login is shared: the @Before method logs in only while the static
 * gear is null, and the two wrong-password tests set it to null so the next test logs in again.
 * Results arrive as callbacks on the main looper, so every check waits with await, which the other
 * test classes also use. Effects are checked both in the session's state and trade gear and in the
 * raw messages the server logs as received.
 */
package com.hc.hctrader.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseArray;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.data.callback.KLineLoader;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.data.callback.TradeConfig;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.KLine;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.base.quote.Session;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.UuidUtils;
import com.lk.trade.order.SessionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The network jobs through the app's own classes against the stand-in server, sharing one login. */
@RunWith(RobolectricTestRunner.class)
public class TradeServiceHolderTest {
    /**
     * Started once for the class; its received() log is what reached and countReceived search.
     */
    private static StandInServer server;
    /**
     * The logged-in session's trade gear, reused across tests; null means the next test must log
     * in first.
     */
    private static TradeGear gear;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Idles the main looper (where every socket callback lands) until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        // The do-while idles at least one 20 ms step even when done already holds, and the result
        // is one more check after the loop, so a condition met on the last step still counts. With
        // a condition that never holds, as in await(() -> false, 300), the call just runs the
        // looper for about 300 ms and returns false.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        return done.getAsBoolean();
    }

    /** Logs in through LoginRetry as the login screen does; returns the error message, or null on success. */
    public static String login(String user, String password) throws InterruptedException {
        // Closes any open session first, so the session afterwards is the one this login made.
        if (ConnectionManager.getInstance().getSession() != null) {
            SessionManager.getInstance().closeAll();
        }
        AppSettings.getInstance().loadAccount(user);
        // null means no answer yet; success stores the empty string, so the wait can end on either
        // outcome and the two stay apart.
        final AtomicReference<String> outcome = new AtomicReference<>();
        new LoginRetry().login(RuntimeEnvironment.getApplication(), user, password, new LoadListener() {
            @Override
            public void onSuccess(Object result) {
                outcome.set("");
            }

            @Override
            public void onError(String message, Exception e) {
                // Appends the exception after " / " when one is given, so an exact-message
                // assertion only matches a failure reported without one.
                outcome.set(message + (e == null ? "" : " / " + e));
            }
        }, true);
        assertTrue("login did not finish", await(() -> outcome.get() != null, 30000));
        // Maps the empty-string success marker to null, so assertNull(login(...)) means the login
        // succeeded.
        return outcome.get().isEmpty() ? null : outcome.get();
    }

    @Before
    public void loggedIn() throws Exception {
        // Order returns build the feedback player on R.raw.beep.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        if (gear == null) {
            assertNull(login("TESTER", "secret"));
            gear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");
        }
    }

    private static boolean reached(String prefix) {
        for (String r : server.received()) if (r.startsWith(prefix)) return true;
        return false;
    }

    private static int countReceived(String part) {
        int n = 0;
        for (String r : server.received()) if (r.contains(part)) n++;
        return n;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginLeavesASessionWithInstrumentsMarginsAndCapital() {
        Session s = ConnectionManager.getInstance().getSession();
        assertNotNull(s);
        assertEquals("TESTER", s.getUserId());
        assertTrue(s.getInvestorId() > 0);
        Map<String, Instrument> instruments = (Map<String, Instrument>) s.getAttribute("com.lk.lktrader.instrument_map");
        assertEquals(10, instruments.size());
        assertEquals(10, ((SparseArray<?>) s.getAttribute("com.lk.lktrader.instrument_id_map")).size());
        assertTrue(((Map<String, ?>) s.getAttribute("com.lk.lktrader.exchange_instrument_map")).containsKey("SHFE"));
        assertFalse(((Map<?, ?>) s.getAttribute("com.lk.lktrader.margin_map")).isEmpty());
        assertFalse(((Map<?, ?>) s.getAttribute("com.lk.lktrader.commission_map")).isEmpty());
        assertNotNull(s.getSubject());
        assertNotNull(s.getAccount());
        assertEquals(s.getInvestorId(), gear.getUserId());
        assertTrue(BaseTradeGear.isLoginUser(s.getInvestorId()));
        assertTrue(gear.getCapitalMap().get("BASE").getEquity() > 0);
        assertNotNull(gear.getCapitalMap().get("CNY"));
        assertTrue(reached("102 [2013")); // AccountLoader's capital request
    }

    @Test
    public void wrongPasswordReportsTheServersMessage() throws Exception {
        // The failed login below closes the shared session, so gear is cleared for the next test
        // to log in afresh.
        gear = null; // the next test logs in again
        String message = login("TESTER", "wrong");
        assertEquals("登录失败1： 用户名或密码错误", message);
        // A refused login must leave no session behind.
        assertNull(ConnectionManager.getInstance().getSession());
    }

    @Test
    public void reconnectLoginWithAWrongPasswordEndsInAnError() throws Exception {
        gear = null; // the next test logs in again
        // loginWithDefaults is called directly rather than through login(), so the open session is
        // closed here by hand.
        SessionManager.getInstance().closeAll();
        final AtomicReference<String> outcome = new AtomicReference<>();
        // The reconnect path logs in with forceRelogin: a failure is retried once, then reported.
        new LoginRetry().loginWithDefaults(RuntimeEnvironment.getApplication(), "TESTER", "wrong", new LoadListener() {
            @Override
            public void onSuccess(Object result) {
                outcome.set("");
            }

            @Override
            public void onError(String message, Exception e) {
                outcome.set(message);
            }
        }, true);
        assertTrue("the reconnect login never ended", await(() -> outcome.get() != null, 30000));
        assertEquals("登录失败1： 用户名或密码错误", outcome.get());
    }

    private static MarketListener collecting(final List<Order> ticks) {
        return new MarketListener() {
            @Override
            public void onMarket(Order trade) {
                ticks.add(trade);
            }

            @Override
            public void onRecentMarket(List<Order> trades) {
            }

            @Override
            public void onFailure(String message, Exception e) {
            }
        };
    }

    @Test
    public void subscribingACodeDeliversTicks() throws Exception {
        final List<Order> ticks = new CopyOnWriteArrayList<>();
        MarketListener listener = collecting(ticks);
        TradeServiceHolder.getInstance().subscribeQuoteWithFlag("cu2702", listener, false);
        // Two ticks show that delivery goes on beyond a single reply.
        assertTrue("no tick", await(() -> ticks.size() >= 2, 20000));
        assertEquals("cu2702", ticks.get(0).getSymbol());
        assertTrue(ticks.get(0).getPrice() > 0);

        TradeServiceHolder.getInstance().unsubscribeQuote("cu2702", listener);
        // The unsubscribe must produce a message starting with "111 " at the server.
        assertTrue(await(() -> reached("111 "), 20000));
        // 300 ms more lets ticks already under way be handled before the count is taken; it must
        // not grow over the following 2.5 s.
        await(() -> false, 300);
        int seen = ticks.size();
        await(() -> false, 2500);
        assertEquals(seen, ticks.size());
    }

    @Test
    public void kLineLoaderReturnsDayAndMinuteBars() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        String day = InstrumentCache.getInstrumentByCode("rb2705").getTradingDay();
        AppSettings.getInstance().execute(new KLineLoader(new LoadListener() {
            @Override
            public void onSuccess(Object r) {
                result.set(r);
            }

            @Override
            public void onError(String message, Exception e) {
                result.set(message);
            }
        }, "rb2705", day, RuntimeEnvironment.getApplication()));
        assertTrue(await(() -> result.get() != null, 20000));
        TradeConfig k = (TradeConfig) result.get();
        List<KLine> days = k.getPositions();
        assertFalse(days.isEmpty());
        // Each adjacent pair of day bars is checked: the later symbol has the yyyy-MM-dd form and
        // sorts strictly after the earlier, which for that fixed-width form means a later day and
        // no day twice.
        for (int i = 1; i < days.size(); i++) {
            assertTrue(days.get(i).getSymbol().matches("\\d{4}-\\d{2}-\\d{2}"));
            assertTrue(days.get(i - 1).getSymbol().compareTo(days.get(i).getSymbol()) < 0);
        }
        List<KLine> minutes = k.getOrders();
        assertFalse(minutes.isEmpty());
        // Minute bars may share a sequence number but never go backwards.
        for (int i = 1; i < minutes.size(); i++) {
            assertTrue(minutes.get(i - 1).getSequence() <= minutes.get(i).getSequence());
        }
        assertTrue(k.getBalance() > 0);
    }

    private static TradeOrder position(String code) {
        // Left-to-right string concatenation appends the digits instead of adding them:
        // position("IF2701") looks up "IF2701021", not "IF27013". A missing entry makes quantity()
        // return 0.
        return gear.getPositionMap().get(code + 0 + 2 + 1);
    }

    private static int quantity(String code) {
        TradeOrder p = position(code);
        return p == null ? 0 : p.getQuantity();
    }

    @Test
    public void marketOrderComesBackAsAPosition() throws Exception {
        final int before = quantity("IF2701");
        double marginBefore = gear.getCapitalMap().get("BASE").getPositionMargin();
        // An order for IF2701 with price 0.0 and a fresh random id, which getAccount returns, as
        // the cancel test also relies on.
        OrderRequest o = new OrderRequest((short) 1, "IF2701", 0, 0.0, 1, 0, 1, UuidUtils.randomId(), 2);
        o.setSeqNo(6);
        TradeServiceHolder.getInstance().placeOrderAction(o);
        assertTrue("no position", await(() -> quantity("IF2701") == before + 1, 20000));
        // The id must appear in exactly one received message, so the order reached the server
        // once.
        assertEquals(1, countReceived(o.getAccount()));
        // The BASE capital's position margin must rise above its value from before the order.
        assertTrue(await(() -> gear.getCapitalMap().get("BASE").getPositionMargin() > marginBefore, 20000));
    }

    @Test
    public void cancelReachesTheServerAndComesBack() throws Exception {
        Instrument rb = InstrumentCache.getInstrumentByCode("rb2705");
        // A buy limit 5 % under the last price does not fill while the test runs.
        final List<Order> ticks = new CopyOnWriteArrayList<>();
        MarketListener listener = collecting(ticks);
        TradeServiceHolder.getInstance().subscribeQuoteWithFlag("rb2705", listener, false);
        assertTrue(await(() -> !ticks.isEmpty(), 20000));
        TradeServiceHolder.getInstance().unsubscribeQuote("rb2705", listener);
        // Rounds 95 % of the first tick's price to a whole number of price ticks, then scales by
        // the divide rate: a price of 3500 with a tick of 1 gives 3325 before scaling.
        double price = Math.round(ticks.get(0).getPrice() * 0.95 / rb.getPriceTick()) * rb.getPriceTick() * rb.getDivideRate();

        final String id = UuidUtils.randomId();
        OrderRequest o = new OrderRequest((short) 1, "rb2705", 1, price, 1, 0, 1, id, 2);
        o.setSeqNo(0);
        TradeServiceHolder.getInstance().placeOrderAction(o);
        final AtomicReference<OrderRequest> working = new AtomicReference<>();
        // Scans the order map on each check for this id with status 2 and a non-null second
        // symbol, the state the cancel needs.
        assertTrue("order not working", await(() -> {
            for (OrderRequest r : gear.getOrderMap().values()) {
                if (id.equals(r.getAccount()) && r.getOrderStatus() == 2 && r.getSymbol2() != null) working.set(r);
            }
            return working.get() != null;
        }, 20000));

        TradeServiceHolder.getInstance().cancelOrderAction(working.get());
        // The same order object must reach status 6 and leave the order map, and the server must
        // have received a message starting with "105 [2044".
        assertTrue("cancel not returned", await(() -> working.get().getOrderStatus() == 6, 20000));
        assertFalse(gear.getOrderMap().containsValue(working.get()));
        assertTrue(reached("105 [2044"));
    }

    @Test
    public void closeAllReachesTheServerAndClosesThePositions() throws Exception {
        OrderRequest o = new OrderRequest((short) 1, "IC2701", 0, 0.0, 1, 0, 1, UuidUtils.randomId(), 2);
        o.setSeqNo(6);
        TradeServiceHolder.getInstance().placeOrderAction(o);
        assertTrue("no position", await(() -> quantity("IC2701") > 0, 20000));

        TradeServiceHolder.getInstance().clearanceAction();
        // The position map must end up empty, not only IC2701's entry, and the server log must
        // show a message starting with "102 [3001" and, joined into one string, contain ", [4, [".
        assertTrue("positions not closed", await(() -> gear.getPositionMap().isEmpty(), 20000));
        assertTrue(reached("102 [3001") && server.received().toString().contains(", [4, ["));
    }
}
