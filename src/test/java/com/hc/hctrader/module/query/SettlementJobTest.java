/*
 * Places a buy from the first chart, then lists settlements from today to three days ahead on the
 * query page and opens the last row. The statement screen loads a bundled HTML asset. The test
 * fires onPageFinished itself and reads the JavaScript the activity evaluated, which must contain
 * the traded instrument code and the settlement day with dots in place of dashes. setUp closes all
 * activities and sessions, so the trade and the listing belong to this test.
 */
package com.hc.hctrader.module.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.MarketChartActivity;
import com.hc.hctrader.util.FormatUtils;
import com.lk.jgjtrader.R;
import com.lk.trade.order.SessionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Date;

import standin.StandInServer;

/** After a trade, the drawer's query page finds today's settlement and opens its statement. */
@RunWith(RobolectricTestRunner.class)
public class SettlementJobTest {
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
        // Closes trading sessions left by earlier tests, so the buy below runs on a session this
        // test opens.
        SessionManager.getInstance().closeAll();
        // The order feedback beeps; the host's media player needs to be told the sound exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void settlementOfTheTradingDayShowsTheTrade() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        MarketChartActivity chart = UserSteps.openChart(navigation, 0);
        // Read before trading, so the statement can be matched to this instrument.
        String code = ((TextView) chart.findViewById(R.id.instrument_code_id)).getText().toString();
        UserSteps.buy(chart);
        // Finishing the chart hands control back to the navigation activity, whose drawer opens
        // next.
        chart.finish();
        UserSteps.openDrawerPage(navigation, NavigationActivity.QUERY_TYPE);
        navigation.findViewById(R.id.query_settle).performClick();
        QuerySettlementActivity query = Robolectric.buildActivity(QuerySettlementActivity.class,
                shadowOf(navigation).getNextStartedActivity()).setup().get();
        // From today on: after 20:00 and at weekends the trade belongs to the next trading day, the last row.
        long now = System.currentTimeMillis();
        ((TextView) query.findViewById(R.id.edit_text_start_date)).setText(FormatUtils.getQueryDateFormat().format(new Date(now)));
        ((TextView) query.findViewById(R.id.edit_text_end_date)).setText(FormatUtils.getQueryDateFormat().format(new Date(now + 3 * 86400000L)));
        query.findViewById(R.id.actionbar_query_icon_search).performClick();
        ListView list = (ListView) query.findViewById(R.id.query_list);
        // Waits until the settlement rows from the server have filled the adapter.
        UserSteps.until(() -> list.getAdapter().getCount() > 0);
        // Takes the last index, e.g. with rows for two days it picks 1.
        int last = list.getAdapter().getCount() - 1;
        assertTrue("no settlement listed", last >= 0);
        String day = ((TextView) list.getAdapter().getView(last, null, list).findViewById(R.id.settlement_trade_day)).getText().toString();
        assertTrue(day, day.matches("\\d{4}-\\d\\d-\\d\\d"));
        // Clicking the row built at the last position starts the statement activity with that
        // row's data.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        Intent started = shadowOf(query).getNextStartedActivity();
        SettlementResultActivity result = Robolectric.buildActivity(SettlementResultActivity.class, started).setup().get();
        WebView page = (WebView) result.findViewById(R.id.settlement_webview);
        assertEquals("file:///android_asset/settlement.html", shadowOf(page).getLastLoadedUrl());
        // The WebView loads no page in the test host, so the page-finished callback is called by
        // hand to make the activity feed its data.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String fed = shadowOf(page).getLastEvaluatedJavascript();
        // The data arrives as a JSON string passed to handleMessage, with the day written
        // yyyy.MM.dd where the list shows yyyy-MM-dd.
        assertTrue(fed, fed.startsWith("handleMessage(\"{") && fed.contains(code) && fed.contains(day.replace("-", ".")));
    }
}
