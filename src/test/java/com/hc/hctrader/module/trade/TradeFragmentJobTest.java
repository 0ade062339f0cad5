package com.hc.hctrader.module.trade;

import static com.hc.hctrader.core.action.TradeServiceHolderTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.market.MarketChartActivity;
import com.lk.a.a.market.OrderRequest;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/** The trade page of the drawer (TradeFragment) on a phone-sized screen: trade, cancel, reverse, clear, a strategy on the position, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TradeFragmentJobTest {
    private static StandInServer server;
    private NavigationActivity navigation;

    @BeforeClass
    public static void startServer() throws Exception {
        // Makes Robolectric's Spinner call its selection listener only when the selection changes,
        // as the platform does, since the test sets the page's spinners directly.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = new StandInServer();
        // One server for both tests, so received() also holds messages sent by the other test.
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void closeScreensOfEarlierTests() {
        // Runs before each test, so only the screens this test opens are left to find views in.
        AppSettings.getInstance().finishAllActivities();
    }

    @Test
    public void drawerTradePageTradesCancelsReversesClearsAndKeepsTheStrategy() throws Exception {
        // Robolectric's MediaPlayer shadow needs media info for each data source. This provider
        // answers every source with a 100 ms clip that is ready at once, so any sound the page
        // plays does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        navigation = UserSteps.login();
        TradeGear gear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_TRADE);
        View instrumentField = navigation.findViewById(R.id.tv_instrument);
        // On a 360dp-wide screen the instrument field must be at least as wide as the query button
        // next to it.
        assertTrue("instrument field squeezed", instrumentField.getWidth() >= navigation.findViewById(R.id.btn_query).getWidth());
        for (int id : new int[] {R.id.action_buy, R.id.action_sell}) { // scrolled to, as a user does
            View button = navigation.findViewById(id);
            // With immediate set to true, the enclosing scroll views move at once, so the
            // on-screen check that follows sees the scrolled position.
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            UserSteps.assertOnScreen(button);
        }

        // Picks rb2705 in the instrument popup.
        tap(R.id.tv_instrument);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.instrument_search_edit)).setText("rb2705");
        ListView found = (ListView) popup.findViewById(R.id.instrument_search_list);
        // Builds the first search result through the adapter and clicks that view directly.
        found.getAdapter().getView(0, null, found).performClick();
        // The upper limit price parses above 0 only once quotes for the picked instrument have
        // reached the page.
        UserSteps.until(() -> Double.parseDouble(((TextView) navigation.findViewById(R.id.price_upper_limit)).getText().toString()) > 0);

        // Buy at market; the confirm dialog shows one lot, the position row appears and "available" follows.
        CharSequence available = ((TextView) navigation.findViewById(R.id.capital_widget_available)).getText().toString();
        // Turned on here so that the buy opens the dialog that confirm() reads and clicks.
        AppSettings.getInstance().setOrderConfirm(true);
        tap(R.id.action_buy);
        assertEquals("1", confirm());
        // Position keys are the instrument code followed by three digits. The long one here is
        // "rb2705121", and after the reverse below the short one is "rb2705021".
        assertTrue("no position", await(() -> gear.getPositionMap().containsKey("rb2705" + 1 + 2 + 1), 20000));
        row(R.id.layout_position);
        assertNotEquals(available, ((TextView) navigation.findViewById(R.id.capital_widget_available)).getText().toString());

        // Sell at the upper limit: a working order, listed, then cancelled.
        ((Spinner) navigation.findViewById(R.id.pricing_type)).setSelection(1);
        // Lets the page react to the new pricing type before the upper-limit container is tapped.
        UserSteps.run(300);
        tap(R.id.upper_limit_price_container);
        tap(R.id.action_sell);
        confirm();
        assertTrue("order not working", await(() -> working(gear) == 1, 20000));
        tap(row(R.id.tv_submit_time));
        tap(R.id.action_cancel);
        assertTrue("not cancelled", await(() -> working(gear) == 0, 20000));

        // Reverse the long, then clear.
        tap(row(R.id.layout_position));
        tap(R.id.action_reverse);
        assertTrue("not reversed", await(() -> gear.getPositionMap().containsKey("rb2705" + 0 + 2 + 1)
                && !gear.getPositionMap().containsKey("rb2705" + 1 + 2 + 1), 20000));
        tap(row(R.id.layout_position));
        tap(R.id.action_clear);
        // Close all asks first, and only the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("not cleared", await(() -> gear.getPositionMap().isEmpty(), 20000));

        // A tick strategy (type 1), 20 ticks each way, set in the strategy dialog travels with the next buy and shows on its lot's row.
        ((Spinner) navigation.findViewById(R.id.pricing_type)).setSelection(0);
        ((CheckBox) navigation.findViewById(R.id.strategy_switch)).setChecked(true);
        tap(R.id.strategy_settings);
        Dialog strategy = ShadowDialog.getLatestDialog();
        ((Spinner) strategy.findViewById(R.id.strategy_type)).setSelection(1);
        // Gives the dialog time to switch to the tick type before the increase buttons are
        // clicked.
        UserSteps.run(300);
        for (int i = 0; i < 20; i++) {
            strategy.findViewById(R.id.profit_limit_increase).performClick();
            strategy.findViewById(R.id.loss_limit_increase).performClick();
        }
        strategy.findViewById(R.id.strategy_confirm).performClick();
        tap(R.id.action_buy);
        confirm();
        // Twenty clicks on the profit increase give an up_level of 20 in the order message that
        // carries the strategy.
        assertTrue("no strategy sent", await(() -> server.received().toString().contains("\"stop_type\":1,\"up_level\":20,"), 20000));
        assertTrue("no lot", await(() -> !gear.getPositionMapByOrder().isEmpty(), 20000));
        UserSteps.until(() -> Double.parseDouble(((TextView) row(R.id.tv_profit_limit)).getText().toString()) > 0);
        double profit = Double.parseDouble(((TextView) row(R.id.tv_profit_limit)).getText().toString());
        // With 20 ticks each way, the profit and loss levels shown on the row differ by 40.
        assertEquals("strategy not on the position row", 40, profit - Double.parseDouble(((TextView) row(R.id.tv_loss_limit)).getText().toString()), 0.001);

        // The row's strategy menu: edit raises the stop-profit by 2 ticks, then the stop-loss is deleted.
        tap(row(R.id.tv_profit_limit));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.strategy_edit).performClick();
        UserSteps.run(500);
        strategy = ShadowDialog.getLatestDialog();
        strategy.findViewById(R.id.profit_limit_increase).performClick();
        strategy.findViewById(R.id.profit_limit_increase).performClick();
        strategy.findViewById(R.id.strategy_confirm).performClick();
        // The (int) cast drops any fraction, so a profit of 3620.0 expects "3622". The row must
        // therefore show the new level as a whole number.
        assertEquals("not edited", String.valueOf((int) profit + 2), rowText(R.id.tv_profit_limit, String.valueOf((int) profit + 2)));
        tap(row(R.id.tv_loss_limit));
        // The stop-loss row's menu has its own delete entry, which removes only the loss side. The
        // row then shows "--".
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.loss_strategy_delete).performClick();
        assertEquals("not deleted", "--", rowText(R.id.tv_loss_limit, "--"));
    }

    /** Quotes of a position held before any instrument is picked on the page update its capital. */
    @Test
    public void heldPositionsQuotesReachThePageBeforeAnInstrumentIsPicked() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        navigation = UserSteps.login();
        // The position is bought on a chart screen and that screen is closed, so the trade page
        // opens with a held position and no picked instrument.
        MarketChartActivity chart = UserSteps.openChart(navigation, 0);
        UserSteps.buy(chart);
        UserSteps.until(() -> !UserSteps.gear().getPositionMap().isEmpty());
        chart.finish();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_TRADE);
        UserSteps.run(3000);
        // After 3 seconds the page's amount limit reads "0". This value is only filled once the
        // held position's quotes reach the page.
        assertEquals("0", ((TextView) navigation.findViewById(R.id.amount_limit)).getText().toString());
    }

    /** Taps a view of the page and waits past its repeated-tap guard. */
    private void tap(int id) throws Exception {
        tap(navigation.findViewById(id));
    }

    private void tap(View v) throws Exception {
        ShadowAlertDialog.reset();
        // Clicks the view directly, without checking where it lies on the screen. The 1100 ms that
        // follow outlast the page's repeated-tap guard.
        v.performClick();
        UserSteps.run(1100);
    }

    /** Confirms the page's order dialog and returns the volume it showed. */
    private String confirm() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Read before the confirm click, while the dialog still shows the volume.
        String volume = ((TextView) dialog.findViewById(R.id.order_confirm_volume)).getText().toString();
        dialog.findViewById(R.id.order_confirm).performClick();
        UserSteps.run(300);
        return volume;
    }

    /** The first row of the page's position list that holds a view with this id, once the list shows one. */
    private View row(int id) throws Exception {
        UserSteps.run(500);
        UserSteps.until(() -> shownRow(id) != null);
        View row = shownRow(id);
        if (row == null) throw new AssertionError("no row with " + navigation.getResources().getResourceEntryName(id));
        return row;
    }

    private View shownRow(int id) {
        RecyclerView list = (RecyclerView) navigation.findViewById(R.id.position_list_view);
        // Measured and laid out at 1080 by 1600 pixels, with the width matching 360dp at xxhdpi's
        // 3x. This makes the RecyclerView create its children even when the page has not laid it
        // out yet.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            // For tv_submit_time the whole row is returned, because an order is selected by
            // tapping its row. For any other id the matching view itself is returned, which
            // callers tap or read.
            if (v != null) return id == R.id.tv_submit_time ? list.getChildAt(i) : v;
        }
        return null;
    }

    /** Waits for a text on the position row and returns the last one seen. */
    private String rowText(int id, String expected) throws Exception {
        // Returns only after the wanted text shows. A wait that runs out leaves the later
        // assertEquals to report the text seen instead.
        UserSteps.until(() -> expected.contentEquals(((TextView) shownRow(id)).getText()));
        return ((TextView) row(id)).getText().toString();
    }

    private static int working(TradeGear gear) {
        int n = 0;
        // Status 2 is counted as a working order. The tests wait for this count to rise after an
        // order and fall after a cancel.
        for (OrderRequest o : gear.getOrderMap().values()) if (o.getOrderStatus() == 2) n++;
        return n;
    }
}
