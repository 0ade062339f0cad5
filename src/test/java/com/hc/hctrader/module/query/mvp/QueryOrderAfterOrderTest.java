package com.hc.hctrader.module.query.mvp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/** Job E2: after an order, the drawer's query page opens today's orders and lists it from the server. */
@RunWith(RobolectricTestRunner.class)
public class QueryOrderAfterOrderTest {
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
    public void setUp() {
        AppSettings.getInstance().finishAllActivities();
        // The order feedback beeps; the host's media player needs to be told the sound exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void todaysOrderQueryListsTheOrder() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        MarketChartActivity chart = UserSteps.openChart(navigation, 0);
        String code = ((TextView) chart.findViewById(R.id.instrument_code_id)).getText().toString();
        UserSteps.buy(chart);
        chart.finish();
        UserSteps.openDrawerPage(navigation, NavigationActivity.QUERY_TYPE);
        navigation.findViewById(R.id.query_order_present).performClick();
        Intent started = shadowOf(navigation).getNextStartedActivity();
        QueryActivity query = Robolectric.buildActivity(QueryActivity.class, started).setup().get();
        UserSteps.run(1500);
        ListView list = (ListView) query.findViewById(R.id.query_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(code, ((TextView) list.getChildAt(0).findViewById(R.id.query_order_instrument)).getText().toString());
    }
}
