package com.hc.hctrader.module.trade;

import static com.hc.hctrader.core.action.TradeServiceHolderTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.market.MarketChartActivity;
import com.lk.a.a.market.TradeOrder;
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

import standin.StandInServer;

/** The flash panel (with its parameters) and panel C, picked in the chart's setting popup and traded from the chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone-sized screen, on which the panels must leave the quotes in view
public class FlashAndPanelCTest {
    private static StandInServer server;
    private static TradeGear gear;
    private static String account; // the user logged in
    private MarketChartActivity chart;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as in QuickTradePanelATest
        server = new StandInServer();
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Logs in, opens rb2705's chart as the market board does and opens the panel below the quote rows with its buttons on the screen: first on the fresh chart, then after a switch from the standard panel. */
    private void openPanel(String user, String panel, int... buttons) throws Exception {
        AppSettings.getInstance().finishAllActivities();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        if (gear == null) { // one login for the class, as in QuickTradePanelATest
            assertNull(login(user, "secret"));
            account = user;
            gear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketChartActivity.class);
        intent.putExtra("com.lk.lktrader.market_activity.instrument", "rb2705");
        chart = Robolectric.buildActivity(MarketChartActivity.class, intent).setup().get();
        UserSteps.until(() -> Double.parseDouble(((TextView) chart.findViewById(R.id.lastPrice)).getText().toString()) > 0);
        show(panel, buttons);
        show("标准面板");
        show(panel, buttons);
    }

    /** Closes the panel shown, if any, picks the panel by name in the setting popup and opens it. */
    private void show(String panel, int... buttons) throws Exception {
        if (chart.findViewById(R.id.quick_order).isShown()) chart.findViewById(R.id.img_pull_down).performClick();
        UserSteps.until(() -> { // the chart opens its own setting popup once its recent quotes are in
            chart.findViewById(R.id.setting).performClick();
            return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getContext() == chart;
        });
        RadioGroup panels = (RadioGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.trade_panel_items);
        for (int i = 0; i < panels.getChildCount(); i++) {
            RadioButton item = (RadioButton) panels.getChildAt(i).findViewById(R.id.rb);
            if (panel.equals(item.getText().toString())) item.setChecked(true);
        }
        chart.findViewById(R.id.trade).performClick();
        UserSteps.run(1200);
        int[] panelAt = new int[2], quotesAt = new int[2];
        chart.findViewById(R.id.quick_order).getLocationOnScreen(panelAt);
        View quotes = chart.findViewById(R.id.viewgroup_instrument_info);
        quotes.getLocationOnScreen(quotesAt);
        assertTrue("the panel covers the quote rows", panelAt[1] >= quotesAt[1] + quotes.getHeight());
        for (int id : buttons) UserSteps.assertOnScreen(chart.findViewById(id));
    }

    /** Taps a view where it lies on the screen, confirms what it asks (flash prompt, order, clear) and waits past the panels' double-tap guard. */
    private static void tap(View v) throws Exception {
        ShadowAlertDialog.reset();
        UserSteps.tapOnScreen(v);
        for (int i = 0; i < 2; i++) {
            UserSteps.run(100);
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            if (asked == null || !asked.isShowing()) break;
            ShadowAlertDialog.reset();
            View ok = asked.findViewById(R.id.order_confirm) != null ? asked.findViewById(R.id.order_confirm) : asked.findViewById(R.id.clear_confirm);
            if (ok != null) ok.performClick(); else asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        UserSteps.run(1100);
    }

    /** The panel's position/order list, as it lies on the screen. */
    private RecyclerView list() {
        return (RecyclerView) chart.findViewById(R.id.position_list_view);
    }

    /** Slides a row to the right from its left edge, in steps as small as a finger's, across the swipe width. */
    private static void swipeRight(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f, step = 4 * row.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 50; i++) {
            row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x + step * i, y, 0));
        }
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 510, MotionEvent.ACTION_UP, x + step * 50, y, 0));
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) sb.append('|').append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String sent(String part) {
        for (String r : server.received()) if (r.contains(part)) return r;
        return "";
    }

    @Test
    public void flashPanelOpensAndClosesAtItsParameterPrices() throws Exception {
        openPanel("FLASH", "闪电面板", R.id.btn_flash_buy_open, R.id.btn_flash_sell_open, R.id.btn_flash_buy_close, R.id.btn_flash_sell_close);
        // A new account's capital bar: all of its equity is available.
        UserSteps.until(() -> ((TextView) chart.findViewById(R.id.capital_widget_equity)).getText().length() > 0);
        assertEquals(((TextView) chart.findViewById(R.id.capital_widget_equity)).getText().toString(),
                ((TextView) chart.findViewById(R.id.capital_widget_available)).getText().toString());
        // The parameters keep opening at the opposite price one tick beyond; closing stays at market.
        AppSettings.getInstance().saveFlashTradePriceType("com.lk.lktrader.user_default_", 1, "1:1");
        View buyOpen = chart.findViewById(R.id.btn_flash_buy_open);
        buyOpen.performLongClick();
        UserSteps.run(300);
        Dialog params = ShadowDialog.getLatestDialog();
        assertTrue(texts(params.getWindow().getDecorView()).contains("|对手价|"));
        params.dismiss();
        UserSteps.run(1100);

        tap(buyOpen);
        String longKey = "rb2705" + 1 + 2 + 1;
        UserSteps.until(() -> gear.getPositionMap().containsKey(longKey));
        assertTrue("no position", gear.getPositionMap().containsKey(longKey));
        assertTrue(sent("\"offset_flag\":1,").contains("\"direction\":1,") && sent("\"offset_flag\":1,").contains("\"order_type\":0,"));
        UserSteps.until(() -> texts(list()).contains("|RB2705|"));
        assertTrue(!texts(list()).contains("交单"));

        // Selling to close sends the long's own direction, at market, and the stand-in closes it.
        tap(chart.findViewById(R.id.btn_flash_sell_close));
        UserSteps.until(() -> !gear.getPositionMap().containsKey(longKey));
        assertTrue("not closed", !gear.getPositionMap().containsKey(longKey));
        assertTrue(sent("\"offset_flag\":2,").contains("\"direction\":1,") && sent("\"offset_flag\":2,").contains("\"order_type\":6,"));
        UserSteps.until(() -> !texts(list()).contains("|RB2705|"));
        assertTrue(!texts(list()).contains("|RB2705|"));

        // Bought again: its row, slid to the right, uncovers the row's buttons, and 清仓 there clears the position.
        tap(buyOpen);
        UserSteps.until(() -> texts(list()).contains("|RB2705|"));
        View row = list().getChildAt(0);
        UserSteps.assertOnScreen(row.findViewById(R.id.tv_instrument));
        swipeRight(row);
        tap(row.findViewById(R.id.btn_clear));
        UserSteps.until(() -> gear.getPositionMap().isEmpty());
        assertTrue("not cleared", gear.getPositionMap().isEmpty());
    }

    @Test
    public void panelCBuysWithAStrategyTheRowShowsAndClears() throws Exception {
        openPanel("PANELC", "策略面板", R.id.action_buy, R.id.action_sell, R.id.action_clear);
        tap(chart.findViewById(R.id.strategy_switch));
        tap(chart.findViewById(R.id.layout_strategy_info));
        Dialog strategy = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 30; i++) strategy.findViewById(R.id.profit_limit_increase).performClick();
        for (int i = 0; i < 20; i++) strategy.findViewById(R.id.loss_limit_increase).performClick();
        strategy.findViewById(R.id.strategy_confirm).performClick();
        UserSteps.run(1100);

        tap(chart.findViewById(R.id.action_buy));
        UserSteps.until(() -> lotWithStrategy() != null);
        assertTrue("strategy not on the lot", lotWithStrategy() != null);
        assertTrue(sent("\"stop_type\":1,").contains("\"up_level\":30,\"down_level\":20"));
        // Its row, selected, shows the stop-profit and stop-loss prices.
        UserSteps.until(() -> texts(list()).contains("|RB2705|"));
        View held = null;
        for (int i = list().getChildCount() - 1; i >= 0; i--) if (texts(list().getChildAt(i)).contains("(持)")) held = list().getChildAt(i);
        tap(held);
        String shown = texts(chart.findViewById(R.id.selected_position_strategy));
        assertTrue(shown, shown.matches(".*\\|止盈\\|\\|\\d+\\|\\|止损\\|\\|\\d+\\|.*"));

        // Logged in again, the account's load gives the lot its strategy back, and the position none; the panels list it.
        gear = null;
        openPanel(account, "策略面板", R.id.action_buy, R.id.action_sell, R.id.action_clear);
        TradeOrder lot = lotWithStrategy();
        assertTrue("strategy not loaded", lot != null && lot.getPriority() == 8 && lot.getTag() != null && lot.getSymbol() != null);
        assertNull(gear.getPositionMap().get("rb2705" + 1 + 2 + 1).getBrokerName());
        UserSteps.until(() -> texts(list()).contains("|RB2705|"));

        UserSteps.run(2000); // clearing waits 3 s after the last
        tap(chart.findViewById(R.id.action_clear));
        UserSteps.until(() -> gear.getPositionMap().isEmpty());
        assertTrue(gear.getPositionMap().isEmpty());
        UserSteps.until(() -> !texts(list()).contains("|RB2705|"));
        assertTrue(!texts(list()).contains("|RB2705|"));
    }

    private static TradeOrder lotWithStrategy() {
        for (TradeOrder lot : gear.getPositionMapByOrder().values()) if (lot.getMaxLevel() == 1 && lot.getNote() != null) return lot;
        return null;
    }
}
