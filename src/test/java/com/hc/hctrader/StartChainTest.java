/*
 * Checks the app's start chain under Robolectric: the Application built from the manifest, the
 * welcome screen handing over to the login portal, the portal's own input check and tab cursor,
 * and a real login whose NavigationActivity fills its board with quotes from a local
 * StandInServer. The static run helper, also used by the other test classes, is how every test
 * lets time pass for replies handled on the main looper. Screens left open by an earlier test are
 * finished before each test.
 */
package com.hc.hctrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.base2.CrashHandler;
import com.hc.hctrader.module.general.CrashHandlerActivity;
import com.hc.hctrader.module.push.PushController;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

/** The start chain: the Application from the manifest, Welcome, Portal and the login. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void closeScreensOfEarlierTests() {
        AppSettings.getInstance().finishAllActivities();
    }

    /**
     * Each step idles 50 ms of looper time and then sleeps 50 ms of real time, so replies read on
     * other threads have time to arrive and the callbacks they post get run; run(100) makes about
     * two steps, and the last may end up to 50 ms past millis.
     */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void applicationStartsAndRegistersItsParts() throws Exception {
        // Robolectric creates the Application class named in the manifest before the test;
        // run(200) gives its startup work time before its effects are checked.
        assertTrue(RuntimeEnvironment.getApplication() instanceof HCTraderApplication);
        run(200);
        assertNotNull(PushController.getInstance().getPushId());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(System.getProperty("social.url").startsWith("http://127.0.0.1:9702/"));
    }

    @Test
    public void crashBeforeLoginReachesTheCrashScreen() throws Exception {
        // Clearing the session makes the crash report take its not-logged-in form, which the
        // session extra below is checked for.
        com.lk.base.quote.ConnectionManager.getInstance().setSession(null);
        // The crash screen is started from the application, which is why the application's shadow,
        // not an activity's, is asked for the started intent.
        assertTrue(CrashHandler.getInstance().reportCrash(new RuntimeException("boom")));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashHandlerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("com.lk.lktrader.session").startsWith("[Not Login Yet]"));
    }

    @Test
    public void welcomeLeadsToTheLoginScreen() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 800 ms gives the welcome screen time to start the portal.
        run(800);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyUserNameShowsTheMessageAndStays() throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ((EditText) portal.findViewById(R.id.password)).setText("secret");
        // Clicks login with only the password filled in, leaving the user name empty.
        portal.findViewById(R.id.action_login).performClick();
        run(200);
        assertEquals(portal.getString(R.string.user_name_request), ShadowToast.getTextOfLatestToast());
        // No started activity means the portal stayed put after showing the request for a user
        // name.
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    @Test
    public void underlineSlidesUnderTheChosenAccountTab() throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        // Clicks the firm tab and then the simu tab, checking each time where the cursor view's
        // animation leaves it.
        for (int tab : new int[] {R.id.firm, R.id.simu}) {
            portal.findViewById(tab).performClick();
            run(300);
            Animation slide = portal.findViewById(R.id.view_cursor).getAnimation();
            Transformation end = new Transformation();
            // The transformation is read at a very late time; the matrix's x translation must
            // equal the clicked tab's left edge within one pixel.
            slide.getTransformation(Long.MAX_VALUE / 2, end);
            float[] values = new float[9];
            end.getMatrix().getValues(values);
            assertEquals(portal.findViewById(tab).getLeft(), values[Matrix.MTRANS_X], 1);
        }
    }

    @Test
    public void loginReachesNavigationWithQuotes() throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ((EditText) portal.findViewById(R.id.username)).setText("demo");
        ((EditText) portal.findViewById(R.id.password)).setText("secret");
        portal.findViewById(R.id.action_login).performClick();
        Intent next = null;
        // Up to 200 polls of 100 ms, about 20 s, for the login reply and the started intent.
        for (int i = 0; i < 200 && next == null; i++) {
            run(100);
            next = shadowOf(portal).getNextStartedActivity();
        }
        assertNotNull("login did not finish", next);
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        ListView board = (ListView) navigation.findViewById(R.id.fav_list);
        // Waits up to 20 s for the first board row to show a last price above zero; until treats
        // an exception, such as no row yet or text that does not parse as a number, as not yet.
        UserSteps.until(() -> Double.parseDouble(((TextView) board.getChildAt(0).findViewById(R.id.table_row_last_price)).getText().toString()) > 0);
        assertTrue(board.getChildCount() > 0);
        TextView lastPrice = (TextView) board.getChildAt(0).findViewById(R.id.table_row_last_price);
        assertTrue("no quote shown", Double.parseDouble(lastPrice.getText().toString()) > 0);
    }
}
