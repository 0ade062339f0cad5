/*
 * Drives one user path against a StandInServer that is started once for the class: log in, open
 * the first chart, buy, then read the order back in two places. The chart's query dialog is found
 * by its fragment tag, switched to its order category and searched until its instrument column
 * matches the chart's code. The chart is then finished, and the drawer's query page starts
 * QueryActivity from the intent it recorded. That list must hold exactly one row with the same
 * code, "1" lots traded and a positive price. finishAllActivities runs before each test, so
 * screens left by earlier tests do not stay around.
 */
package com.hc.hctrader.module.query.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.MarketChartActivity;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/** After an order, the chart's query dialog and the drawer's query page list it from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // the query dialog is the screen height less 200 px
public class QueryOrderAfterOrderTest {
    /**
     * Static so that one server serves every test of the class, from startServer to stopServer.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // Every test class shown here binds ports 9701 and 9702, so the AfterClass stop frees them
        // before the next class starts its own server.
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Closes the screens an earlier test left open, so the login below starts from an empty
        // activity stack.
        AppSettings.getInstance().finishAllActivities();
        // The order feedback beeps; the host's media player needs to be told the sound exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void todaysOrderQueryListsTheFilledOrderWithItsLotsAndPrice() throws Exception {
        // This navigation screen is kept and used again after the chart is finished, to reach the
        // drawer's query page.
        NavigationActivity navigation = UserSteps.login();
        MarketChartActivity chart = UserSteps.openChart(navigation, 0);
        // The code is read before buying, so both checks compare against the instrument actually
        // traded. The dialog's column is matched ignoring case and compared with toUpperCase
        // below.
        String code = ((TextView) chart.findViewById(R.id.instrument_code_id)).getText().toString();
        UserSteps.buy(chart);
        // The chart's query dialog, order tab: the instrument column names the instrument.
        chart.findViewById(R.id.query).performClick();
        // Gives the dialog fragment looper time to attach before it is looked up by tag. Without
        // it the lookup could return null and getView would fail on it.
        UserSteps.run(500);
        View dialog = ((DialogFragment) chart.getSupportFragmentManager().findFragmentByTag("信息查询DialogFragment")).getView();
        ((RadioGroup) dialog.findViewById(R.id.radiogroup_category)).check(R.id.radiobtn_query_order);
        dialog.findViewById(R.id.search).performClick();
        // The search answer comes back from the server, so the column is polled until it names the
        // code, not read at once.
        UserSteps.until(() -> code.equalsIgnoreCase(((TextView) dialog.findViewById(R.id.query_order_instrument)).getText().toString()));
        assertEquals(code.toUpperCase(), ((TextView) dialog.findViewById(R.id.query_order_instrument)).getText().toString());
        // Finishing the chart leaves the navigation screen in front, and its drawer is driven
        // next.
        chart.finish();
        UserSteps.openDrawerPage(navigation, NavigationActivity.QUERY_TYPE);
        navigation.findViewById(R.id.query_order_present).performClick();
        // Robolectric only records the start. The recorded intent is taken from the shadow and
        // built into a QueryActivity by hand.
        Intent started = shadowOf(navigation).getNextStartedActivity();
        QueryActivity query = Robolectric.buildActivity(QueryActivity.class, started).setup().get();
        ListView list = (ListView) query.findViewById(R.id.query_list);
        // The list fills when the server's answer arrives, so its first child is waited for before
        // the rows are counted.
        UserSteps.until(() -> list.getChildAt(0) != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(code, ((TextView) row.findViewById(R.id.query_order_instrument)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.query_order_traded)).getText().toString()); // lots traded
        // Thousands separators are stripped before parsing, so "3,520.0" becomes 3520.0, which
        // must be above zero.
        assertTrue(Double.parseDouble(((TextView) row.findViewById(R.id.query_order_capital)).getText().toString().replace(",", "")) > 0); // average price
    }
}
