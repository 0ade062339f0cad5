/*
 * Runs market screens end to end against a local server that is started once for the class and
 * records the messages it receives. Each test first closes activities left open by earlier tests
 * and then logs in through UserSteps. It drives the board, the chart and their dialogs, and waits
 * for asynchronous quotes by polling with until or by running for a fixed time. Board rows, cells
 * and open dialogs are read back through small static helpers. Tests that change a stored setting
 * restore it in a finally block so later tests start from the same value.
 */
package com.hc.hctrader.module.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.SearchUnit;
import com.hc.hctrader.module.express.CapitalInFragment;
import com.hc.hctrader.module.express.ExpressDialogFragment;
import com.hc.hctrader.module.general.MarketDetailsDialogFragment;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/** Market jobs: board tabs, favourites order, search, a row opening the chart with its quote, K-line day bars,
 * the depth dialog, pre-orders, trade records, the chart's capital dialog and a second chart's trade panel. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
    /**
     * Shared by all tests; its received messages accumulate across them, so tests that count new
     * messages record the size first.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The pre-order panel resets its order-type spinner on selection; Robolectric's own spinner
        // calls the listener on every setSelection (the platform only on a change) and would loop.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = new StandInServer();
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void closeScreensOfEarlierTests() {
        // Screens from earlier tests would otherwise stay open and could answer to lookups by view
        // id.
        AppSettings.getInstance().finishAllActivities();
    }

    /**
     * Reads only rows the list has laid out as children, not every adapter item.
     */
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
        // Clicking the tab does not update the list at once; until polls for the new codes.
        UserSteps.until(() -> boardCodes(navigation).equals(Arrays.asList("IC2701", "IF2701")));
        assertEquals(Arrays.asList("IC2701", "IF2701"), boardCodes(navigation));
        navigation.findViewById(R.id.global_market_title_czce).performClick();
        UserSteps.until(() -> boardCodes(navigation).equals(Arrays.asList("MA2705", "SR2705", "TA2705")));
        assertEquals(Arrays.asList("MA2705", "SR2705", "TA2705"), boardCodes(navigation));
        // Each column shows what its header names: 成交量 the lots traded (as 总手), 成交额 their money,
        // an average price within the day's range.
        View row = ((ListView) navigation.findViewById(R.id.fav_list)).getChildAt(0);
        // A turnover of "0" means the quote has not arrived yet.
        UserSteps.until(() -> !cell(row, R.id.table_row_turn_over).equals("0"));
        // The turnover column is read as a lot count, and the total-volume column must show the
        // same number.
        long lots = Long.parseLong(cell(row, R.id.table_row_turn_over));
        assertEquals(cell(row, R.id.table_row_total_volume), String.valueOf(lots));
        // Average price is money / lots / multiple; for example, 6,000,000 over 200 lots with a
        // multiple of 10 gives 3000.
        double average = Long.parseLong(cell(row, R.id.table_row_trade_amount)) / (double) lots
                / InstrumentCache.getInstrumentByCode("MA2705").getVolumeMultiple();
        // The average must lie within the row's low and high.
        assertTrue(average + "", average >= Double.parseDouble(cell(row, R.id.table_row_lowerest_price))
                && average <= Double.parseDouble(cell(row, R.id.table_row_hightest_price)));
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void boardRowOpensChartWithItsQuote() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        // The code is read before opening, so it can be compared with the chart's header.
        String code = boardCodes(navigation).get(0);
        MarketChartActivity chart = UserSteps.openChart(navigation, 0);
        assertEquals(code, ((TextView) chart.findViewById(R.id.instrument_code_id)).getText().toString());
        // Upper-casing the log lets the match hold whatever case the request used for the code,
        // with 30 beside it.
        assertTrue(server.received().toString().toUpperCase().contains("[\"" + code + "\", 30]"));
        // A last price above zero shows that a quote reached the chart.
        assertTrue(Double.parseDouble(((TextView) chart.findViewById(R.id.lastPrice)).getText().toString()) > 0);
    }

    @Test
    public void kLinePageShowsDayBarsFromHistory() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        // -1 is the day cycle; the finally block sets 1 again for the tests that follow.
        AppSettings.getInstance().setKlineCycle(-1);
        try {
            MarketChartActivity chart = UserSteps.openChart(navigation, 0);
            ((ViewPager) chart.findViewById(R.id.marketchart_viewpager)).setCurrentItem(1);
            // The start date appears only once history has been loaded and drawn.
            UserSteps.until(() -> ((TextView) chart.findViewById(R.id.start_date_textview)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));
            // The history request carries a start_date field.
            assertTrue(server.received().toString().contains("{\"start_date\":"));
            String first = ((TextView) chart.findViewById(R.id.start_date_textview)).getText().toString();
            assertTrue("no day bars shown: " + first, first.matches("\\d{4}-\\d\\d-\\d\\d"));
            // Gives live ticks time to reach the chart, since a tick must not add a minute-stamped
            // bar.
            UserSteps.run(3000);
            String last = ((TextView) chart.findViewById(R.id.end_date_textview)).getText().toString();
            assertTrue("a tick made a bar that is no day: " + last, last.matches("\\d{4}-\\d\\d-\\d\\d"));
            // The bar series is private, so it is reached through reflection on both classes.
            Field fragment = MarketChartActivity.class.getDeclaredField("kLineChartFragment");
            Field series = KLineChartFragment.class.getDeclaredField("klineSeries");
            fragment.setAccessible(true);
            series.setAccessible(true);
            KLineSeries bars = (KLineSeries) series.get(fragment.get(chart));
            Set<String> days = new HashSet<>();
            // HashSet.add returns false for a day already seen, so two bars on one date fail here.
            for (int i = 0; i < bars.getItemCount(); i++) {
                assertTrue("two bars for " + bars.getKLine(i).getSymbol(), days.add(bars.getKLine(i).getSymbol()));
            }
        } finally {
            AppSettings.getInstance().setKlineCycle(1);
        }
    }

    @Test
    public void searchFindsUpperCaseCodesTypedInLowerCase() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        navigation.findViewById(R.id.actionbar_icon_search).performClick();
        View search = navigation.getSupportFragmentManager().findFragmentById(R.id.instrument_fragment).getView();
        ListView results = (ListView) search.findViewById(R.id.instrument_search_list);
        // Each pair is the typed text and the one code expected back.
        String[][] typedAndFound = {{"if2701", "IF2701"}, {"sr", "SR2705"}};
        for (String[] pair : typedAndFound) {
            ((EditText) search.findViewById(R.id.instrument_search_edit)).setText(pair[0]);
            assertEquals(pair[0], 1, results.getAdapter().getCount());
            assertEquals(pair[1], ((SearchUnit) results.getAdapter().getItem(0)).getCode());
        }
    }

    @Test
    public void quoteHeaderOpensDepthDialogWithOpenPriceAndPosition() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        ListView board = (ListView) navigation.findViewById(R.id.fav_list);
        // The board's open price is taken before the chart opens, as the expected value.
        String open = ((TextView) board.getChildAt(0).findViewById(R.id.table_row_current_open)).getText().toString();
        MarketChartActivity chart = UserSteps.openChart(navigation, 0);
        chart.findViewById(R.id.instrument_info).performClick();
        // The dialog fills its fields asynchronously, so this waits until the open price matches.
        UserSteps.until(() -> open.equals(((TextView) details(chart).findViewById(R.id.open_price)).getText().toString()));
        View details = details(chart);
        assertEquals(open, ((TextView) details.findViewById(R.id.open_price)).getText().toString());
        String position = ((TextView) details.findViewById(R.id.position)).getText().toString();
        // Position must be filled in and must differ from the total volume, so the two fields do
        // not show the same number.
        assertNotEquals("0", position);
        assertNotEquals(position, ((TextView) details.findViewById(R.id.total_volume)).getText().toString());
        // Readable on the phone-sized test screen: the dialog spans most of its width, not a column of single characters.
        assertTrue(String.valueOf(details.getWidth()), details.getWidth() > details.getResources().getDisplayMetrics().widthPixels / 2);
    }

    private static View details(MarketChartActivity chart) {
        View details = null;
        // Returns the view of the last details dialog found, or null if none is open.
        for (Fragment fragment : chart.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MarketDetailsDialogFragment) {
                details = fragment.getView();
            }
        }
        return details;
    }

    @Test
    @Config(qualifiers = "xxxhdpi") // the move-to-top mark is a few pixels wide at the default density
    public void favouriteMovedToTopStaysOnTopAfterTheNextLogin() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        // The third row's code is the one to be moved to the top.
        String third = boardCodes(navigation).get(2);
        navigation.findViewById(R.id.actionbar_icon_edit).performClick();
        // Edit mode shows the move-to-top marks after the list redraws.
        UserSteps.run(1500);
        ListView board = (ListView) navigation.findViewById(R.id.fav_list);
        View top = board.getChildAt(2).findViewById(R.id.item_top);
        int[] at = new int[2];
        top.getLocationOnScreen(at);
        // Taps 11 pixels inside the mark's right edge, at the row's vertical middle.
        float x = at[0] + top.getWidth() - 11;
        float y = board.getChildAt(2).getTop() + board.getChildAt(2).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        UserSteps.run(1000);
        assertEquals(third, boardCodes(navigation).get(0));
        // A fresh login reloads the board, so the new order must have been kept.
        assertEquals(third, boardCodes(UserSteps.login()).get(0));
    }

    @Test
    public void tradeOnASecondChartOpensItsPanel() throws Exception {
        // Order returns build the feedback player on R.raw.beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NavigationActivity navigation = UserSteps.login();
        String secondCode = boardCodes(navigation).get(1);
        ListView board = (ListView) navigation.findViewById(R.id.fav_list);
        // The click only records an intent to start the chart; the next line builds the activity
        // from it.
        board.performItemClick(board.getChildAt(0), 0, 0);
        ActivityController<MarketChartActivity> first =
                Robolectric.buildActivity(MarketChartActivity.class, shadowOf(navigation).getNextStartedActivity()).setup();
        UserSteps.until(() -> Double.parseDouble(((TextView) first.get().findViewById(R.id.lastPrice)).getText().toString()) > 0);
        first.get().findViewById(R.id.trade).performClick();
        UserSteps.run(1500);
        // Closes the panel and then runs the first chart through destroy, as leaving the screen
        // would.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        // As the board opens its next row once the user is back on it.
        Intent intent = new Intent(navigation, MarketChartActivity.class);
        // The instrument code travels in this extra.
        intent.putExtra("com.lk.lktrader.market_activity.instrument", secondCode);
        MarketChartActivity second = Robolectric.buildActivity(MarketChartActivity.class, intent).setup().get();
        UserSteps.until(() -> Double.parseDouble(((TextView) second.findViewById(R.id.lastPrice)).getText().toString()) > 0);
        // Only messages sent after this count are checked, since the log holds all earlier ones.
        int sent = server.received().size();
        UserSteps.buy(second);
        // The new order must name the second chart's instrument.
        assertTrue(server.received().subList(sent, server.received().size()).toString().contains("\"instrument_id\":\"" + secondCode));
    }

    @Test
    public void tradeRecordsEntertainmentButtonShowsAndOpensItsDialog() throws Exception {
        MarketChartActivity chart = UserSteps.openChart(UserSteps.login(), 0);
        View button = chart.findViewById(R.id.btn_trade_record_entertainment);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        UserSteps.run(500);
        boolean shown = false;
        for (Fragment fragment : chart.getSupportFragmentManager().getFragments()) {
            // Any open fragment of the dialog's type is enough.
            shown |= fragment instanceof TradeRecordEntertainmentDialogFragment;
        }
        assertTrue(shown);
    }

    @Test
    public void expressButtonOpensTheCapitalDialogOnItsDepositPage() throws Exception {
        MarketChartActivity chart = UserSteps.openChart(UserSteps.login(), 0);
        chart.findViewById(R.id.btn_express).performClick();
        UserSteps.run(500);
        ExpressDialogFragment dialog = null;
        for (Fragment fragment : chart.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ExpressDialogFragment) dialog = (ExpressDialogFragment) fragment;
        }
        // A fragment that exists but is not showing fails too.
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        boolean depositShown = false;
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            // The deposit page must be the visible child page, not only one that was added.
            depositShown |= page instanceof CapitalInFragment && page.isVisible();
        }
        assertTrue(depositShown);
    }

    /** Picks a spinner item; the platform spinner tells its listener on the next layout. */
    private static void choose(Spinner spinner, int position) throws Exception {
        // A fixed 300 by 60 layout gives the spinner the layout pass it needs to call its
        // listener.
        spinner.setSelection(position);
        spinner.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 300, 60);
        // Lets the posted selection callback and any panel update run.
        UserSteps.run(300);
    }

    @Test
    public void preOrderWithEmptyTriggerPriceIsRefusedWithAMessage() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        // Panel 1 is set before the chart opens; the finally block sets 0 again.
        AppSettings.getInstance().setQuickTradePanel(1);
        try {
            MarketChartActivity chart = UserSteps.openChart(navigation, 0);
            chart.findViewById(R.id.trade).performClick();
            UserSteps.run(1500);
            // The second order type is chosen, then the second condition-control item, in that
            // order.
            choose((Spinner) chart.findViewById(R.id.spinner_order_type), 1);
            choose((Spinner) chart.findViewById(R.id.spinner_condition_control), 1);
            // The pre-order amount starts at 1 lot.
            assertEquals("1", ((TextView) chart.findViewById(R.id.tv_amount_pre_order)).getText().toString());
            ((TextView) chart.findViewById(R.id.tv_condition_time)).setText("");
            // Clears older toasts, so the latest one comes from this buy.
            ShadowToast.reset();
            chart.findViewById(R.id.action_buy).performClick();
            UserSteps.run(300);
            assertEquals("行情条件的价格不能为空", ShadowToast.getTextOfLatestToast());
        } finally {
            AppSettings.getInstance().setQuickTradePanel(0);
        }
    }
}
