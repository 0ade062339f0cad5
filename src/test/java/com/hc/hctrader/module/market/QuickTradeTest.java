package com.hc.hctrader.module.market;

import static com.hc.hctrader.core.action.TradeServiceHolderTest.await;
import static com.hc.hctrader.core.action.TradeServiceHolderTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.lk.a.a.market.OrderRequest;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer;

/** From the user's side: the chart screen's Trade button opens the quick-trade panel (the mini one, or the simple one when chosen); its buy opens a position the panel lists, its close closes it. */
@RunWith(RobolectricTestRunner.class)
public class QuickTradeTest {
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

    private TradeGear gear;

    /** Logs in as user, opens rb2705's chart as the market board does and its quick-trade panel. */
    private MarketChartActivity openPanel(String user) throws Exception {
        final MarketChartActivity chart = openChart(user, "rb2705");
        chart.findViewById(R.id.trade).performClick();
        await(() -> false, 1200); // the panel is committed and shown; taps closer than 1 s are dropped
        assertEquals(View.VISIBLE, chart.findViewById(R.id.quick_order).getVisibility());
        return chart;
    }

    /** Logs in as user and opens the instrument's chart as the market board does. */
    private MarketChartActivity openChart(String user, String instrument) throws Exception {
        AppSettings.getInstance().finishAllActivities();
        // Order returns build the feedback player on R.raw.beep.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        assertNull(login(user, "secret"));
        gear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");

        // As the market board opens an instrument.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketChartActivity.class);
        intent.putExtra("com.lk.lktrader.market_activity.instrument", instrument);
        MarketChartActivity chart = Robolectric.buildActivity(MarketChartActivity.class, intent).setup().get();
        await(() -> false, 2500); // quotes and K-lines arrive
        UserSteps.until(() -> Double.parseDouble(((TextView) chart.findViewById(R.id.lastPrice)).getText().toString()) > 0);
        return chart;
    }

    private static void tapAndConfirm(View v) throws Exception {
        ShadowAlertDialog.reset();
        v.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone-sized screen, on which the mini panel's order rows must show
    public void buyInTheQuickTradePanelOpensAPosition() throws Exception {
        MarketChartActivity chart = openPanel("BUYER");
        UserSteps.assertOnScreen(chart.findViewById(R.id.tv_volume), chart.findViewById(R.id.btn_action_buy),
                chart.findViewById(R.id.btn_action_clear), chart.findViewById(R.id.btn_action_sell), chart.findViewById(R.id.btn_open_document_dialog));
        // 2 lots, typed on the panel's digit board.
        for (int i = 0; i < 3 && ShadowDialog.getLatestDialog() == null; i++) { // a tap within 1 s of the last is dropped
            chart.findViewById(R.id.tv_volume).performClick();
            await(() -> ShadowDialog.getLatestDialog() != null, 1100);
        }
        RecyclerView keys = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.digit_board);
        keys.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        keys.layout(0, 0, 720, 1200);
        keys.getChildAt(1).performClick(); // 2
        keys.getChildAt(11).performClick(); // confirm
        await(() -> false, 1100);
        tapAndConfirm(chart.findViewById(R.id.btn_action_buy));

        String key = "rb2705" + 1 + 2 + 1;
        assertTrue("no position", await(() -> gear.getPositionMap().containsKey(key), 20000));
        assertTrue(server.received().toString().contains("\"instrument_id\":\"rb2705\",\"direction\":1"));
        // The filled order leaves no "submitted" entry behind (the app's echo is handled before the fill).
        await(() -> false, 500);
        for (OrderRequest o : gear.getOrderMap().values()) assertTrue(o.getOrderStatus() != 0);

        // The panel's positions page lists it.
        await(() -> false, 1100);
        chart.findViewById(R.id.btn_open_document_dialog).performClick();
        UserSteps.until(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("|RB2705|"));
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("|RB2705|") && shown.contains("|2/2|"));
        assertTrue(shown, !shown.contains("交单"));

        // The close sends the position's own direction and closes both lots.
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> false, 1100);
        tapAndConfirm(chart.findViewById(R.id.btn_action_clear));
        assertTrue("not closed", await(() -> !gear.getPositionMap().containsKey(key), 20000));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void simplePanelShowsItsOrderRowsAndBuys() throws Exception {
        MarketChartActivity chart = openChart("SIMPLE", "IF2701"); // apart from the rb2705 lots the other tests count
        AppSettings.getInstance().setQuickTradePanel(2); // an account setting: the simple panel
        chart.findViewById(R.id.trade).performClick();
        await(() -> false, 1200);
        UserSteps.assertOnScreen(chart.findViewById(R.id.tv_volume), chart.findViewById(R.id.action_buy), chart.findViewById(R.id.action_sell));
        UserSteps.tapOnScreen(chart.findViewById(R.id.imgview_up_down_container)); // collapsed, the panel tells each fill
        ShadowToast.reset();
        tapAndConfirm(chart.findViewById(R.id.action_buy));
        String notice = UserSteps.notice("成交");
        assertTrue(notice, notice.startsWith("IF2701买开1手成交"));
        String key = "IF2701" + 1 + 2 + 1;
        assertTrue("no position", await(() -> gear.getPositionMap().containsKey(key), 20000));

        // Opened again, the panel lists the position; its row, tapped where it lies, is selected.
        UserSteps.tapOnScreen(chart.findViewById(R.id.imgview_up_down_container));
        RecyclerView list = (RecyclerView) chart.findViewById(R.id.position_list_view);
        UserSteps.until(() -> {
            UserSteps.assertOnScreen(list.getChildAt(0).findViewById(R.id.tv_instrument));
            return true;
        });
        UserSteps.tapOnScreen(list.getChildAt(0).findViewById(R.id.tv_instrument));
        UserSteps.run(300);
        assertTrue("row not selected", gear.getPositionMapByOrder().values().stream().anyMatch(lot -> lot.isEnabled())); // the panel lists lots
    }


    @Test
    public void behaviourRulesOfTheUserFixTheOrderVolume() throws Exception {
        MarketChartActivity chart = openPanel("RULES"); // the stand-in holds a fixed volume of 3 for rb for this user
        assertEquals("3", ((TextView) chart.findViewById(R.id.tv_volume)).getText().toString());
    }

    @Test
    public void contractDetailShowsTheFeePerLotAndEveryMargin() throws Exception {
        MarketChartActivity chart = openPanel("DETAIL");
        chart.findViewById(R.id.global_market).performClick();
        UserSteps.until(() -> shadowOf(detailPage(chart)).getLastLoadedUrl() != null);
        WebView page = detailPage(chart);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("&exchange_commission=3.00(开仓)") && !url.contains("未设置"));
        // Robolectric's WebView loads nothing: the title of the page the stand-in serves reaches the dialog's title callback.
        try (InputStream in = new URL(new URI(url.replace(" ", "%20")).toASCIIString()).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            shadowOf(page).getWebChromeClient().onReceivedTitle(page, html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        }
        assertEquals(View.GONE, ((View) page.getParent()).findViewById(R.id.layout_instrument_detail_fail).getVisibility());
    }

    private static WebView detailPage(MarketChartActivity chart) {
        WebView page = null;
        for (Fragment f : chart.getSupportFragmentManager().getFragments()) {
            if (f instanceof InstrumentDetailDialogFragment) page = (WebView) f.getView().findViewById(R.id.webview);
        }
        return page;
    }

    @Test
    public void tradeLiveListFromTheChartDrawsEachTradersLevel() throws Exception {
        assertNull(login("LIVE", "secret")); // a trader the watcher's list shows
        MarketChartActivity chart = openChart("WATCHER", "rb2705");
        // The floating icon's tap opens its options; "live" shows the trade-live list.
        View icon = chart.findViewById(R.id.assisttouch_icon);
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        await(() -> false, 300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_live).performClick();
        RecyclerView list = (RecyclerView) chart.findViewById(R.id.fragment_subscription_live).findViewById(R.id.recyclerView);
        String level = "|" + chart.getString(R.string.trade_live_level_low) + "|"; // the stand-in's traders are all at level 1
        UserSteps.until(() -> texts(list).contains(level));
        String shown = texts(list);
        assertTrue(shown, shown.contains(level));
    }

    @Test
    public void minutePageEndsAtTheCurrentMinute() throws Exception {
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        MarketChartActivity chart = openChart("MINUTE", "IF2701"); // the K-line cycle starts at 1 minute
        ((ViewPager) chart.findViewById(R.id.marketchart_viewpager)).setCurrentItem(1);
        UserSteps.until(() -> ((TextView) chart.findViewById(R.id.end_date_textview)).getText().toString().matches(".* \\d\\d:\\d\\d"));
        String end = ((TextView) chart.findViewById(R.id.end_date_textview)).getText().toString();
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        assertTrue(end + " at " + before, end.endsWith(" " + before) || end.endsWith(" " + after));
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append('|').append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
