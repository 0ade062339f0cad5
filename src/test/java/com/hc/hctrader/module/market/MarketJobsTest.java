package com.hc.hctrader.module.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/** Market jobs B1 (board tabs), B4 (a row opens the chart with its quote) and B6 (K-line day bars). */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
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

    private static List<String> boardCodes(NavigationActivity navigation) {
        ListView board = (ListView) navigation.findViewById(R.id.fav_list);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            codes.add(((TextView) board.getChildAt(i).findViewById(R.id.table_row_instrument_code)).getText().toString());
        }
        return codes;
    }

    @Test
    public void exchangeTabShowsThatExchangesInstruments() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        navigation.findViewById(R.id.global_market_title_cffex).performClick();
        UserSteps.run(500);
        assertEquals(Arrays.asList("IC2701", "IF2701"), boardCodes(navigation));
        navigation.findViewById(R.id.global_market_title_czce).performClick();
        UserSteps.run(500);
        assertEquals(Arrays.asList("MA2705", "SR2705", "TA2705"), boardCodes(navigation));
    }

    @Test
    public void boardRowOpensChartWithItsQuote() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        String code = boardCodes(navigation).get(0);
        MarketChartActivity chart = UserSteps.openChart(navigation, 0);
        assertEquals(code, ((TextView) chart.findViewById(R.id.instrument_code_id)).getText().toString());
        assertTrue(server.received().toString().toUpperCase().contains("[\"" + code + "\", 30]"));
        assertTrue(Double.parseDouble(((TextView) chart.findViewById(R.id.lastPrice)).getText().toString()) > 0);
    }

    @Test
    public void kLinePageShowsDayBarsFromHistory() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        AppSettings.getInstance().setKlineCycle(-1);
        try {
            MarketChartActivity chart = UserSteps.openChart(navigation, 0);
            ((ViewPager) chart.findViewById(R.id.marketchart_viewpager)).setCurrentItem(1);
            UserSteps.run(1000);
            assertTrue(server.received().toString().contains("{\"start_date\":"));
            String first = ((TextView) chart.findViewById(R.id.start_date_textview)).getText().toString();
            assertTrue("no day bars shown: " + first, first.matches("\\d{4}-\\d\\d-\\d\\d"));
            UserSteps.run(3000);
            String last = ((TextView) chart.findViewById(R.id.end_date_textview)).getText().toString();
            assertTrue("a tick made a bar that is no day: " + last, last.matches("\\d{4}-\\d\\d-\\d\\d"));
            Field fragment = MarketChartActivity.class.getDeclaredField("kLineChartFragment");
            Field series = KLineChartFragment.class.getDeclaredField("klineSeries");
            fragment.setAccessible(true);
            series.setAccessible(true);
            KLineSeries bars = (KLineSeries) series.get(fragment.get(chart));
            Set<String> days = new HashSet<>();
            for (int i = 0; i < bars.getItemCount(); i++) {
                assertTrue("two bars for " + bars.getKLine(i).getSymbol(), days.add(bars.getKLine(i).getSymbol()));
            }
        } finally {
            AppSettings.getInstance().setKlineCycle(1);
        }
    }
}
