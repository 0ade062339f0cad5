package com.hc.hctrader.module.trade;

import static com.hc.hctrader.core.action.TradeServiceHolderTest.await;
import static com.hc.hctrader.core.action.TradeServiceHolderTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.market.MarketChartActivity;
import com.lk.a.a.market.OrderRequest;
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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

/** Quick-trade panel A (the panel type 1 chosen in the settings) on the chart screen: orders, cancels, close all, reverse, strategies and pre-orders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone-sized screen, on which the panel's order rows must show
public class QuickTradePanelATest {
    private static StandInServer server;
    private MarketChartActivity chart;
    private static TradeGear gear;

    @BeforeClass
    public static void startServer() throws Exception {
        // The panel's order-type spinner resets itself to 0 on selection; Robolectric's own spinner
        // calls the listener on every setSelection (the platform only on a change) and would loop.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = new StandInServer();
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Logs in as PANELA, opens the instrument's chart as the market board does and opens the quick-trade panel set to A. */
    private void openPanel(String instrument) throws Exception {
        AppSettings.getInstance().finishAllActivities();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        if (gear == null) { // one login for the class: after a second login here, closing fills were not applied (not traced)
            assertNull(login("PANELA", "secret"));
            gear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");
        }
        AppSettings.getInstance().setQuickTradePanel(1); // an account setting
        AppSettings.getInstance().setPositionDisplayMode(0); // positions by instrument, as a new user sees them
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketChartActivity.class);
        intent.putExtra("com.lk.lktrader.market_activity.instrument", instrument);
        chart = Robolectric.buildActivity(MarketChartActivity.class, intent).setup().get();
        await(() -> false, 2500);
        UserSteps.until(() -> Double.parseDouble(((TextView) chart.findViewById(R.id.lastPrice)).getText().toString()) > 0);
        chart.findViewById(R.id.trade).performClick();
        await(() -> false, 1200);
        UserSteps.assertOnScreen(chart.findViewById(R.id.order_price), chart.findViewById(R.id.order_amount),
                chart.findViewById(R.id.action_buy), chart.findViewById(R.id.action_sell));
    }

    /** Taps a view where it lies on the screen and waits past the panel's double-tap guard. */
    private void tap(View v) throws Exception {
        ShadowAlertDialog.reset();
        UserSteps.tapOnScreen(v);
        await(() -> false, 1100);
    }

    private void tap(int id) throws Exception {
        tap(chart.findViewById(id));
    }

    /** The order confirm's price line. */
    private static String confirmedPrice() {
        String asked = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        return asked.substring(asked.indexOf("价格：") + 3, asked.indexOf('\n', asked.indexOf("价格：")));
    }

    private static void confirmIfAsked() throws Exception {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        await(() -> false, 300);
    }

    private void buyAtMarket() throws Exception {
        tap(R.id.radioBtn_price_type_market);
        tap(R.id.action_buy);
        assertEquals("市价", confirmedPrice());
        confirmIfAsked();
    }

    /** The first row in the panel's positions page that holds a view with this id, once its first line is on the screen. */
    private View row(int id) throws Exception {
        await(() -> false, 500);
        UserSteps.until(() -> shownRow(id) != null);
        View row = shownRow(id);
        if (row == null) throw new AssertionError("no row with " + chart.getResources().getResourceEntryName(id));
        return row;
    }

    private View shownRow(int id) {
        RecyclerView list = (RecyclerView) chart.findViewById(R.id.position_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                UserSteps.assertOnScreen(list.getChildAt(i).findViewById(R.id.tv_instrument));
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a row where its first line shows. */
    private void tapRow(View row) throws Exception {
        tap(row.findViewById(R.id.tv_instrument));
    }

    private int workingOrders() {
        int n = 0;
        for (OrderRequest o : gear.getOrderMap().values()) if (o.getOrderStatus() == 2) n++;
        return n;
    }

    private int countReceived(String part) {
        int n = 0;
        for (String r : server.received()) if (r.contains(part)) n++;
        return n;
    }

    @Test
    public void limitOrdersWorkAndAreCancelledOneByOneOrAll() throws Exception {
        openPanel("rb2705");
        // A buy limit at the lower limit price stays working.
        tap(R.id.radioBtn_price_type_limit);
        tap(R.id.order_price);
        Dialog prices = ShadowDialog.getLatestDialog();
        String lower = ((TextView) prices.findViewById(R.id.lower_limit_price)).getText().toString();
        prices.findViewById(R.id.lower_limit_price).performClick();
        for (int i = 0; i < 2; i++) {
            tap(R.id.action_buy);
            assertEquals(Double.parseDouble(lower), Double.parseDouble(confirmedPrice()), 1e-9);
            confirmIfAsked();
        }
        assertTrue("orders not working", await(() -> workingOrders() == 2, 20000));
        int cancels = countReceived("105 [2044"); // the class's other tests cancel theirs too

        assertEquals("row's price", lower, ((TextView) row(R.id.tv_submit_time).findViewById(R.id.tv_offer_price)).getText().toString());
        tapRow(row(R.id.tv_submit_time));
        assertEquals(View.VISIBLE, chart.findViewById(R.id.action_cancel).getVisibility());
        tap(R.id.action_cancel);
        assertTrue("not cancelled", await(() -> workingOrders() == 1, 20000));
        assertEquals(cancels + 1, countReceived("105 [2044"));

        tapRow(row(R.id.tv_submit_time));
        tap(R.id.action_cancel_all);
        assertTrue("not all cancelled", await(() -> workingOrders() == 0, 20000));
        assertTrue(server.received().toString().contains(", [5, ["));
    }

    /** A time pre-order's row shows the time it triggers at. */
    @Test
    public void timePreOrderRowShowsItsTriggerTime() throws Exception {
        openPanel("rb2705");
        Spinner type = (Spinner) chart.findViewById(R.id.spinner_order_type);
        UserSteps.assertOnScreen(type);
        type.setSelection(1); // a pre-order, by time: five minutes on
        TextView trigger = (TextView) chart.findViewById(R.id.tv_condition_time);
        assertTrue("no pre-order form", await(() -> trigger.isShown() && trigger.getText().toString().contains(":"), 20000));
        String time = trigger.getText().toString();
        tap(R.id.action_buy);
        confirmIfAsked();
        assertTrue("no pre-order", await(() -> gear.getOrderMap().values().stream().anyMatch(o -> o.getOffsetFlag2() == 1), 20000));
        View preOrder = row(R.id.tv_trigger_condition);
        assertEquals("触发: " + time, ((TextView) preOrder.findViewById(R.id.tv_trigger_condition)).getText().toString());
        // Cancelled again, so that the class's other tests see only their own orders.
        tapRow(preOrder);
        tap(R.id.action_cancel_preorder);
        UserSteps.until(() -> workingOrders() == 0);
        assertEquals(0, workingOrders());
    }

    /** On IF2701, whose prices go out times its divide rate 10: a price pre-order's row shows the trigger entered, and so does an edit. */
    @Test
    public void pricePreOrderRowShowsItsTriggerAsEnteredAndEdited() throws Exception {
        openPanel("IF2701");
        TextView trigger = (TextView) chart.findViewById(R.id.tv_condition_time);
        Spinner type = (Spinner) chart.findViewById(R.id.spinner_order_type), condition = (Spinner) chart.findViewById(R.id.spinner_condition_control);
        UserSteps.assertOnScreen(type);
        type.setSelection(1); // a pre-order ...
        assertTrue("no pre-order form", await(trigger::isShown, 20000));
        UserSteps.assertOnScreen(condition);
        condition.setSelection(1); // ... by price: the trigger shows a price, no longer a time
        assertTrue("condition not 行情条件", await(() -> !trigger.getText().toString().contains(":"), 20000));
        tap(R.id.tv_condition_time);
        String lower = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lower_limit_price)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.lower_limit_price).performClick();
        tap(R.id.action_buy);
        confirmIfAsked();
        UserSteps.until(() -> triggerShown() == Double.parseDouble(lower));
        assertEquals(Double.parseDouble(lower), triggerShown(), 1e-9);

        tap(row(R.id.tv_trigger_condition).findViewById(R.id.tv_trigger_condition)); // the edit's price input
        String upper = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.upper_limit_price)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.upper_limit_price).performClick();
        UserSteps.until(() -> triggerShown() == Double.parseDouble(upper));
        assertEquals(Double.parseDouble(upper), triggerShown(), 1e-9);
        tap(R.id.action_cancel_preorder);
        UserSteps.until(() -> workingOrders() == 0);
        assertEquals(0, workingOrders());
    }

    private double triggerShown() throws Exception {
        return Double.parseDouble(((TextView) row(R.id.tv_trigger_condition).findViewById(R.id.tv_trigger_condition)).getText().toString().replace("触发: ", ""));
    }

    @Test
    public void appendReverseAndClearActOnThePositions() throws Exception {
        openPanel("rb2705");
        buyAtMarket();
        String longKey = "rb2705" + 1 + 2 + 1, shortKey = "rb2705" + 0 + 2 + 1;
        assertTrue("no position", await(() -> gear.getPositionMap().containsKey(longKey), 20000));

        // Sold back with the panel collapsed, the panel tells the fill; then bought again.
        tapRow(row(R.id.layout_position));
        tap(R.id.imgview_up_down_container);
        tap(R.id.action_sell);
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // sent on the confirm
        String entrusted = UserSteps.notice("委托成功"); // the order's notice, then the fill's: both tell the side sold
        assertTrue(entrusted, entrusted.startsWith("RB2705卖平1手委托成功"));
        String notice = UserSteps.notice("成交");
        assertTrue(notice, notice.startsWith("RB2705卖平1手成交"));
        assertTrue("not sold", await(() -> !gear.getPositionMap().containsKey(longKey), 20000));
        tap(R.id.imgview_up_down_container);
        buyAtMarket();
        assertTrue("no position", await(() -> gear.getPositionMap().containsKey(longKey), 20000));
        int held = gear.getPositionMap().get(longKey).getQuantity();

        // Append the dialog's volume (1) to the selected position.
        tapRow(row(R.id.layout_position));
        tap(R.id.action_append_position);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue("not appended", await(() -> gear.getPositionMap().get(longKey).getQuantity() == held + 1, 20000));

        // Reverse it.
        tapRow(row(R.id.layout_position));
        UserSteps.assertOnScreen(chart.findViewById(R.id.action_reverse), chart.findViewById(R.id.action_clear));
        tap(R.id.action_reverse);
        assertTrue("not reversed", await(() -> gear.getPositionMap().containsKey(shortKey)
                && !gear.getPositionMap().containsKey(longKey), 20000));
        assertTrue(server.received().toString().contains(", [7, ["));

        // Close all, confirmed in its dialog.
        tapRow(row(R.id.layout_position));
        tap(R.id.action_clear);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.clear_confirm).performClick();
        assertTrue("not cleared", await(() -> gear.getPositionMap().isEmpty(), 20000));
        assertTrue(server.received().toString().contains(", [4, ["));
    }

    @Test
    public void strategySetBeforeBuyingStaysWithThePosition() throws Exception {
        openPanel("rb2705");
        tap(R.id.radioBtn_price_type_market);
        tap(R.id.strategy_switch);
        tap(R.id.layout_strategy_info);
        Dialog strategy = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 30; i++) strategy.findViewById(R.id.profit_limit_increase).performClick();
        for (int i = 0; i < 20; i++) strategy.findViewById(R.id.loss_limit_increase).performClick();
        strategy.findViewById(R.id.strategy_confirm).performClick();
        await(() -> false, 1100);
        tap(R.id.action_buy);
        confirmIfAsked();
        assertTrue("no position", await(() -> gear.getPositionMap().containsKey("rb2705" + 1 + 2 + 1), 20000));
        assertTrue(server.received().toString().contains("\"stop_type\":1,\"up_level\":"));
        // Once filled, the lot the order opened carries the strategy (the positions page lists lots then).
        assertTrue("strategy not on the lot", await(() -> lotWithStrategy() != null, 20000));
        TradeOrder lot = lotWithStrategy();

        // The row's strategy menu edits it (one more tick of loss) ...
        String loss = String.valueOf(Integer.parseInt(lot.getNote()) + 1);
        tap(row(R.id.tv_loss_limit).findViewById(R.id.tv_loss_limit));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.strategy_edit).performClick();
        await(() -> false, 500);
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.loss_limit_increase).performClick();
        edit.findViewById(R.id.strategy_confirm).performClick();
        assertTrue("not edited", await(() -> loss.equals(lot.getNote()), 20000));
        // ... and deletes it.
        tap(row(R.id.tv_loss_limit).findViewById(R.id.tv_loss_limit));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.strategy_delete).performClick();
        assertTrue("not deleted", await(() -> lot.getMaxLevel() == 0, 20000));
        assertEquals(2, countReceived("[2203,"));
    }

    private static TradeOrder lotWithStrategy() {
        for (TradeOrder lot : gear.getPositionMapByOrder().values()) if (lot.getMaxLevel() == 1 && lot.getNote() != null) return lot;
        return null;
    }

    @Test
    public void stopLossClosesThePositionWhenThePriceCrossesIt() throws Exception {
        openPanel("rb2705");
        tap(R.id.radioBtn_price_type_market);
        tap(R.id.strategy_switch);
        tap(R.id.layout_strategy_info);
        Dialog strategy = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 40; i++) strategy.findViewById(R.id.profit_limit_decrease).performClick(); // the dialog keeps the last values
        for (int i = 0; i < 40; i++) strategy.findViewById(R.id.loss_limit_decrease).performClick();
        for (int i = 0; i < 4; i++) strategy.findViewById(R.id.profit_limit_increase).performClick();
        for (int i = 0; i < 4; i++) strategy.findViewById(R.id.loss_limit_increase).performClick();
        strategy.findViewById(R.id.strategy_confirm).performClick();
        await(() -> false, 1100);
        String key = "rb2705" + 1 + 2 + 1;
        // On a busy machine the lot can open and close between two looks: the gear tells each position change.
        AtomicBoolean opened = new AtomicBoolean();
        BaseTradeGear.BaseTradeGearCallback watch = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updatePosition(boolean traded) {
                if (gear.getPositionMap().containsKey(key)) opened.set(true);
            }
        };
        gear.registerBaseTradeGearCallBack(watch);
        tap(R.id.action_buy);
        confirmIfAsked();
        assertTrue("no position", await(() -> opened.get() || gear.getPositionMap().containsKey(key), 20000));
        gear.removeBaseTradeGearCallBack(watch);
        // Four ticks of profit or loss away, the walk soon crosses a level and the stand-in closes the position.
        assertTrue("strategy not run", await(() -> !gear.getPositionMap().containsKey(key), 60000));
    }
}
