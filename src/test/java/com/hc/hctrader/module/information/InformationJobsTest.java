/*
 * Checks the notices shown after login and the drawer's notice list. It also checks that a failed
 * sync keeps its start time, and that a deposit posted through the server raises both the session
 * balance and the capital card. The server is started per class. failedNoticeSyncKeepsItsStartTime
 * stops it and starts a new one on the same ports, so later tests and stopServer still find a
 * running server.
 */
package com.hc.hctrader.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.accountInit.AccountInitDialogFragment;
import com.hc.hctrader.module.express.AlipayDepositTest;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;
import com.lk.trade.order.SessionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import standin.StandInServer;

/** Information jobs: unread notices pop up after login, the drawer's notice list, and the deposit notice. */
@RunWith(RobolectricTestRunner.class)
public class InformationJobsTest {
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

    /**
     * Returns the first top-level fragment of the given type, or null when none is shown.
     */
    private static <T extends Fragment> T shown(NavigationActivity navigation, Class<T> type) {
        for (Fragment f : navigation.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Reads the text of the TextView with this id inside the dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void unreadNoticesPopUpOnceTheFirstLoginSetupIsDone() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        // A new user first sets three security questions; the notices follow that dialog.
        UserSteps.until(() -> shown(navigation, AccountInitDialogFragment.class).getView() != null);
        AccountInitDialogFragment setup = shown(navigation, AccountInitDialogFragment.class);
        for (int id : new int[]{R.id.et_question1, R.id.et_question2, R.id.et_question3}) {
            ((EditText) setup.getView().findViewById(id)).setText("answer");
        }
        // Submitting the three answers ends the setup, after which the notice pop-up is awaited.
        setup.getView().findViewById(R.id.submit).performClick();
        UserSteps.until(() -> shown(navigation, InformationDialogFragment.class) != null);
        InformationDialogFragment notices = shown(navigation, InformationDialogFragment.class);
        assertNotNull("no notice pop-up", notices);
        Dialog dialog = notices.getDialog();
        assertEquals("模拟交易说明", text(dialog, R.id.title));
        assertEquals("本环境为模拟交易，资金与成交均为模拟。", text(dialog, R.id.message));
        // The positive button moves the same dialog on to the next unread notice, so the title is
        // read again from that dialog.
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("交易时间提示", text(dialog, R.id.title));
    }

    @Test
    public void drawerListsTheNoticesAndARowOpensIt() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, "notification_priv");
        ListView list = (ListView) navigation.findViewById(R.id.refresh);
        // The rows counted are laid-out children, so both notices must be laid out on the test
        // screen.
        UserSteps.until(() -> list.getChildCount() > 0);
        assertEquals(2, list.getChildCount());
        assertEquals("模拟交易说明", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Clicking the second row opens its notice in InformationDialogFragment.
        list.performItemClick(list.getChildAt(1), 1, 1);
        UserSteps.run(500);
        assertEquals("交易时间提示", text(shown(navigation, InformationDialogFragment.class).getDialog(), R.id.title));
    }

    /** A notice sync that can't reach the server keeps the time it asks from, so the next sync still gets what was posted since. */
    @Test
    public void failedNoticeSyncKeepsItsStartTime() throws Exception {
        UserSteps.login();
        // Stores a known posted-at time, which the failed sync must leave as it is.
        AppSettings.getInstance().saveInformationPostedAt(1765800000000L);
        SessionManager.getInstance().closeAll(); // so that the next test's login finds no broken connection
        server.stop();
        try {
            // With the server stopped, the sync cannot connect and must return false.
            assertFalse(InformationRepository.syncUnread());
        } finally {
            // A new server is started in finally, so later tests find one even when the assertion
            // fails.
            server = new StandInServer();
            server.start(9701, 9702);
        }
        // The stored time must still be the value saved before the failed sync.
        assertEquals(1765800000000L, AppSettings.getInstance().getAndUpdatePostedAt());
    }

    @Test
    public void counterDepositNoticeShowsAndRaisesTheBalance() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the host's player plays the deposit beep
        NavigationActivity navigation = UserSteps.login();
        navigation.switchToFragment("pay_refund_priv"); // the express page, whose capital card shows the equity
        UserSteps.run(300);
        RiskAgreementDialog risk = shown(navigation, RiskAgreementDialog.class);
        risk.onClick(risk.getDialog().findViewById(R.id.positive_button));
        UserSteps.run(1500);
        // The gear is read from ConnectionManager's session. The wait below relies on the app
        // updating this same object.
        TradeGear gear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");
        double before = gear.getCapitalMap().get("CNY").getBalance();
        // The expected card text is the BASE total plus 5000 with two decimals; for example, a
        // total of 1000000 gives "1005000.00|".
        String card = String.format("%.2f|", gear.getCapitalMap().get("BASE").getTotalAmount() + 5000);
        // Asks the server over HTTP to post a 5000 deposit for user demo. The body is read only so
        // that the request completes.
        try (InputStream in = new URL("http://127.0.0.1:9702/deposit?user=demo&amount=5000").openStream()) {
            in.readAllBytes();
        }
        // The CNY balance must rise by exactly 5000 and a toast must be shown.
        UserSteps.until(() -> gear.getCapitalMap().get("CNY").getBalance() == before + 5000 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("系统入金: 5000.0", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 5000, gear.getCapitalMap().get("CNY").getBalance(), 0.001);
        // The capital card may update after the gear does, so it is awaited separately.
        UserSteps.until(() -> AlipayDepositTest.capital(navigation).contains(card));
        assertTrue(AlipayDepositTest.capital(navigation), AlipayDepositTest.capital(navigation).contains(card));
    }
}
