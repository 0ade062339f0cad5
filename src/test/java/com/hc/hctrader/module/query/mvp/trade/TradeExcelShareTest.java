/*
 * Logs in through the portal form, places one market buy through TradeServiceHolder, opens today's
 * trade query, shares it, and reads the shared workbook back with jxl. The helper next turns each
 * screen change into an intent by polling the shadow. Each intent is then built into the next
 * activity by hand. The share must produce a chooser wrapping a send intent of the Excel type,
 * whose stream URI path is read as a file. The sheet's name, header cells and row count are
 * checked, and its instrument and price cells must equal the text of the list row's own views.
 */
package com.hc.hctrader.module.query.mvp.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.hc.hctrader.UserSteps.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.PortalActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.module.query.mvp.QueryActivity;
import com.lk.a.a.market.OrderRequest;
import com.lk.jgjtrader.R;
import com.lk.trade.order.SessionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;
import standin.StandInServer;

/** Today's trades, shared from the trade query screen as an Excel file, read back. */
@RunWith(RobolectricTestRunner.class)
public class TradeExcelShareTest {
    /**
     * Static so that one server serves every test of the class.
     */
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
        // Leaves no screens from earlier tests, so the portal built below is the only one running.
        AppSettings.getInstance().finishAllActivities();
        // Sessions of an earlier test class still point at its stopped server: close them as the login screen does.
        SessionManager.getInstance().closeAll();
    }

    /**
     * Polls up to 100 times, running 100 ms of looper time before each look, so it waits about ten
     * seconds in all. It returns the first intent the activity started, taken off the shadow's
     * queue. When nothing starts, the failure message carries the latest toast, usually the
     * screen's own error text.
     */
    static Intent next(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            run(100);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("nothing started; last message: " + ShadowToast.getTextOfLatestToast(), next);
        return next;
    }

    @Test
    public void sharedExcelHoldsTheTradesShown() throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ((EditText) portal.findViewById(R.id.username)).setText("excel");
        ((EditText) portal.findViewById(R.id.password)).setText("secret");
        portal.findViewById(R.id.action_login).performClick();
        // The portal starts NavigationActivity only after the login answer arrives, so next waits
        // for that intent before the screen is built.
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next(portal)).setup().get();
        // Runs two seconds of looper time after login before any order is sent.
        run(2000);
        // A trade today: one lot bought at market, as the trade panel's market order sends it.
        OrderRequest order = new OrderRequest((short) 1, "IF2701", 1, 0.0, 1, 0, 1, "T" + System.nanoTime(), 2);
        order.setSeqNo(6);
        // The order is sent straight through the trade service, not through a chart panel. The
        // System.nanoTime suffix keeps its id distinct on every run against the same server.
        TradeServiceHolder.getInstance().placeOrderAction(order);
        // Waits until the trade gear has recorded the order, so the query below has a trade to
        // list.
        UserSteps.until(() -> !UserSteps.gear().getOrderMap().isEmpty());

        // QueryActivity.start only records an intent on the navigation screen, and next collects
        // that intent.
        QueryActivity.start(navigation, 0, 0);
        Activity query = Robolectric.buildActivity(QueryActivity.class, next(navigation)).setup().get();
        ListView list = (ListView) query.findViewById(R.id.query_list);
        // The adapter fills when the server answers. Once it has any row, it must have exactly
        // one, the trade placed above.
        UserSteps.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        query.findViewById(R.id.actionbar_query_icon_share).performClick();

        // The share click starts a chooser, which next picks up from the query screen's shadow.
        Intent chooser = next(query);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's path is opened as a local file, and only its first sheet is checked.
        Sheet sheet = Workbook.getWorkbook(new File(file.getPath())).getSheet(0);
        assertEquals(query.getString(R.string.trade_history), sheet.getName());
        // Row 0 is the header row: column 0 names the instrument, and column 7 (below) names the
        // trade time.
        assertEquals(query.getString(R.string.instrument), sheet.getCell(0, 0).getContents());
        assertEquals(query.getString(R.string.trade_time), sheet.getCell(7, 0).getContents());
        // Two rows: the header plus the single trade.
        assertEquals(2, sheet.getRows());
        // A fresh view is built for position 0, so the sheet is compared with exactly the text the
        // list shows.
        TextView shown = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.query_trade_instrument);
        assertEquals("IF2701", sheet.getCell(0, 1).getContents());
        assertEquals(shown.getText().toString(), sheet.getCell(0, 1).getContents());
        TextView price = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.query_trade_price);
        // Column 6 must carry the price exactly as the list formats it.
        assertEquals(price.getText().toString(), sheet.getCell(6, 1).getContents());
    }
}
