/*
 * Drives a logged-in NavigationActivity into four other parts of the app, each test starting from
 * a fresh login through PortalActivity's fields against a local StandInServer. The server is
 * started once before the first test and stopped after the last. Tests observe effects through
 * Robolectric shadows: the next started activity, the latest toast, a WebView's last loaded URL,
 * and the messages the server logs as received. Server replies are handled on the main looper, so
 * every wait goes through StartChainTest.run or UserSteps.until, which idle the looper between
 * real sleeps.
 */
package com.hc.hctrader;

import static com.hc.hctrader.StartChainTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.tradeSocial.SocialBaseActivity;
import com.hc.hctrader.util.Rc4Cipher;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;
import com.lk.trade.order.SessionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** The trade-live page from the drawer, the social center, the forced logout and the network coming back (a connection check), from a logged-in NavigationActivity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndNetworkJoinsTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        // Later test classes in this JVM start logged out, as the crash test expects.
        SessionManager.getInstance().closeAll();
        ConnectionManager.getInstance().setSession(null);
        server.stop();
    }

    @Before
    public void closeScreensOfEarlierTests() {
        // Finishes screens still open from an earlier test, so each test begins with none of them
        // around.
        AppSettings.getInstance().finishAllActivities();
    }

    /** Logs in through PortalActivity's fields and opens the NavigationActivity it starts. */
    private static NavigationActivity logIn() throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ((EditText) portal.findViewById(R.id.username)).setText("joiner");
        ((EditText) portal.findViewById(R.id.password)).setText("secret");
        portal.findViewById(R.id.action_login).performClick();
        Intent next = null;
        // Polls up to 200 times with 100 ms of run each, about 20 s, and stops as soon as the
        // portal has started its next activity, since the login answer arrives asynchronously.
        for (int i = 0; i < 200 && next == null; i++) {
            run(100);
            next = shadowOf(portal).getNextStartedActivity();
        }
        assertNotNull("login did not finish", next);
        // Builds the activity from the exact intent the portal started, so it gets the extras the
        // login put there; run(500) then lets its startup work be handled.
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        run(500);
        return navigation;
    }

    @Test
    public void grantedTradeLiveRowOpensTheTradeLivePage() throws Exception {
        NavigationActivity navigation = logIn(); // the stand-in's login (H1002) grants trade_live
        ListView drawer = (ListView) navigation.findViewById(R.id.navigation_drawer_list);
        String label = navigation.getString(R.string.navigation_drawer_trade_live);
        int row = -1;
        // Renders each drawer row with a fresh view and compares its drawer_text to the label; if
        // several rows match, the last index wins, and -1 remains when none does.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View v = drawer.getAdapter().getView(i, null, drawer);
            if (label.equals(((TextView) v.findViewById(R.id.drawer_text)).getText().toString())) row = i;
        }
        assertTrue("no trade-live row in the drawer", row >= 0);
        // Passes no view, only the row index as both position and id.
        drawer.performItemClick(null, row, row);
        run(300);
        assertEquals(label, ((TextView) navigation.findViewById(R.id.actionbar_title_text)).getText().toString());
        assertNotNull(navigation.findViewById(R.id.trade_live));
    }

    @Test
    public void networkBackAfterScreenOffTestsTheConnection() throws Exception {
        logIn(); // the logged-in main screen is up, its connection checks armed
        // Takes a count before the broadcasts, so the assertion needs an increase rather than a
        // total that earlier messages could already satisfy.
        int before = count("[2005,");
        // The screen-off broadcast goes first and gets 100 ms of run before the connectivity
        // change, the order the test's name describes.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // until returns quietly after 20 s, so the assertion below is what fails when no new
        // message arrived.
        UserSteps.until(() -> count("[2005,") > before);
        assertTrue("no connection test reached the server", count("[2005,") > before);
    }

    @Test
    public void socialCenterRowOpensTheSocialCenterPageOfTheSocialServer() throws Exception {
        NavigationActivity navigation = logIn();
        UserSteps.openDrawerPage(navigation, "trade_master_priv");
        SocialBaseActivity social = Robolectric.buildActivity(SocialBaseActivity.class,
                shadowOf(navigation).getNextStartedActivity()).setup().get();
        // The shadow's record of the last loaded URL shows which page the WebView was asked to
        // load.
        String url = shadowOf((WebView) social.findViewById(R.id.social_wrapper)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:9702/websocial/social_center.win", url);
        // Fetches the same URL over real HTTP from the server; the page must hold the user name in
        // upper case, JOINER, although joiner was typed.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("JOINER"));
        }
    }

    @Test
    public void loginOfTheSameUserOnAnotherDeviceLogsThisAppOut() throws Exception {
        NavigationActivity navigation = logIn();
        // The same user logs in on another device (the app's own login service, another device id).
        SessionManager.getInstance().login(Rc4Cipher.decrypt(AppSettings.getInstance().getSimuServerUrl()),
                "JOINER", "secret", "other phone", "other-device", false, false);
        // Waits for both signs of the forced logout, the screen finishing and some toast being
        // shown; the toast's exact text is checked next.
        UserSteps.until(() -> navigation.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您的账号已在其他设备登录，本机已下线", ShadowToast.getTextOfLatestToast());
        assertTrue(navigation.isFinishing());
    }

    private static int count(String part) {
        int n = 0;
        for (String r : server.received()) if (r.contains(part)) n++;
        return n;
    }
}
