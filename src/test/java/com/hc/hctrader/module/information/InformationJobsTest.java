package com.hc.hctrader.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.accountInit.AccountInitDialogFragment;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Information jobs G1 (unread notices pop up after login) and G2 (the drawer's notice list). */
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

    private static <T extends Fragment> T shown(NavigationActivity navigation, Class<T> type) {
        for (Fragment f : navigation.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void unreadNoticesPopUpOnceTheFirstLoginSetupIsDone() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        // A new user first sets three security questions; the notices follow that dialog.
        AccountInitDialogFragment setup = shown(navigation, AccountInitDialogFragment.class);
        for (int id : new int[]{R.id.et_question1, R.id.et_question2, R.id.et_question3}) {
            ((EditText) setup.getView().findViewById(id)).setText("answer");
        }
        setup.getView().findViewById(R.id.submit).performClick();
        UserSteps.run(1500);
        InformationDialogFragment notices = shown(navigation, InformationDialogFragment.class);
        assertNotNull("no notice pop-up", notices);
        Dialog dialog = notices.getDialog();
        assertEquals("模拟交易说明", text(dialog, R.id.title));
        assertEquals("本环境为模拟交易，资金与成交均为模拟。", text(dialog, R.id.message));
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("交易时间提示", text(dialog, R.id.title));
    }

    @Test
    public void drawerListsTheNoticesAndARowOpensIt() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, "notification_priv");
        UserSteps.run(1000);
        ListView list = (ListView) navigation.findViewById(R.id.refresh);
        assertEquals(2, list.getChildCount());
        assertEquals("模拟交易说明", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        UserSteps.run(500);
        assertEquals("交易时间提示", text(shown(navigation, InformationDialogFragment.class).getDialog(), R.id.title));
    }
}
