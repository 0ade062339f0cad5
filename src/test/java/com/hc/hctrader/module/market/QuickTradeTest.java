package com.hc.hctrader.module.market;

import static com.hc.hctrader.core.action.TradeServiceHolderTest.await;
import static com.hc.hctrader.core.action.TradeServiceHolderTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/** Jobs C1/C2 from the user's side: the chart screen's Trade button opens the quick-trade panel; its buy opens a position the panel lists. */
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

    @Test
    public void buyInTheQuickTradePanelOpensAPosition() throws Exception {
        AppSettings.getInstance().finishAllActivities();
        // Order returns build the feedback player on R.raw.beep.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        assertNull(login("BUYER", "secret"));
        final TradeGear gear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");

        // As the market board opens an instrument.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketChartActivity.class);
        intent.putExtra("com.lk.lktrader.market_activity.instrument", "rb2705");
        final MarketChartActivity chart = Robolectric.buildActivity(MarketChartActivity.class, intent).setup().get();
        await(() -> false, 2500); // quotes and K-lines arrive

        chart.findViewById(R.id.trade).performClick();
        await(() -> false, 1200); // the panel is committed and shown; taps closer than 1 s are dropped
        assertEquals(View.VISIBLE, chart.findViewById(R.id.quick_order).getVisibility());
        chart.findViewById(R.id.btn_action_buy).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        assertTrue("no position", await(() -> gear.getPositionMap().containsKey("rb2705" + 1 + 2 + 1), 8000));
        assertTrue(server.received().toString().contains("\"instrument_id\":\"rb2705\",\"direction\":1"));

        // The panel's positions page lists it.
        await(() -> false, 1100);
        chart.findViewById(R.id.btn_open_document_dialog).performClick();
        await(() -> false, 500);
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("|RB2705|") && shown.contains("|1/1|"));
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
