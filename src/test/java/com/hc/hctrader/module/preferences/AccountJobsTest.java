/*
 * Drives account screens end to end against a StandInServer that the whole class shares. Each test
 * logs in through UserSteps and taps real views. It builds each next screen from the intent the
 * previous activity recorded, and polls with UserSteps.until for asynchronous replies. The checks
 * cover dialogs, toasts, the next activity and the requests that received() recorded. The server
 * starts once before all tests and stops after them, so its log keeps growing, and tests match
 * patterns or compare counts instead of assuming it is empty.
 */
package com.hc.hctrader.module.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.PortalActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Account jobs: change password, security questions, and logout with its exit confirmation. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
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
        // Closes screens left open by earlier tests, so the views and dialogs looked up here come
        // from this test's own login.
        AppSettings.getInstance().finishAllActivities();
        // After this reset, getLatestAlertDialog returns null until the current test shows a
        // dialog.
        ShadowAlertDialog.reset();
    }

    @Test
    public void changedPasswordIsNeededAtNextLogin() throws Exception {
        AppSettings.getInstance().setType((short) 0); // a simulated account
        NavigationActivity navigation = UserSteps.login("PWUSER", "secret");
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        navigation.findViewById(R.id.setting_password).performClick();
        PasswordModificationActivity page = Robolectric.buildActivity(PasswordModificationActivity.class,
                shadowOf(navigation).getNextStartedActivity()).setup().get();
        ((EditText) page.findViewById(R.id.password_old)).setText("secret");
        ((EditText) page.findViewById(R.id.password_new)).setText("fresh1");
        ((EditText) page.findViewById(R.id.password_confirm)).setText("fresh1");
        // Reset again just before the tap, so the until loop waits for the dialog that this
        // confirmation raises.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.password_modification_confirm).performClick();
        UserSteps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修改密码后需要重新登录", shadowOf(done).getMessage().toString());
        // Accepting the dialog starts the return to the portal; run(300) lets the queued work
        // finish before the next activity is checked.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserSteps.run(300);
        assertEquals(PortalActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("portal reopens on another account type", 0, AppSettings.getInstance().getType());
        // login returns null when the server refuses it; the toast assertion ties that null to the
        // wrong-credentials message.
        assertNull("old password still accepted", UserSteps.login("PWUSER", "secret"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("用户名或密码错误"));
        // The new password has to work too, which shows the change reached the server and not only
        // local state.
        assertNotNull(UserSteps.login("PWUSER", "fresh1"));
    }

    @Test
    public void securityQuestionsFromPersonalCenterReachTheServer() throws Exception {
        NavigationActivity navigation = UserSteps.login("QAUSER", "secret");
        assertEquals("交易中", ((TextView) navigation.findViewById(R.id.navigation_drawer_user_status)).getText().toString());
        navigation.findViewById(R.id.layout_personal_center).performClick();
        UserSteps.run(500);
        assertEquals("交易中", ((TextView) navigation.findViewById(R.id.tv_user_status)).getText().toString());
        navigation.findViewById(R.id.layout_change_security_question).performClick();
        SecurityQuestionActivity page = Robolectric.buildActivity(SecurityQuestionActivity.class,
                shadowOf(navigation).getNextStartedActivity()).setup().get();
        // Waits until the question list has arrived, so the spinners hold entries before the
        // answers are typed and submitted.
        UserSteps.until(() -> ((Spinner) page.findViewById(R.id.sp_question1)).getAdapter().getCount() > 0);
        ((EditText) page.findViewById(R.id.et_question1)).setText("Lin");
        ((EditText) page.findViewById(R.id.et_question2)).setText("Wuxi");
        ((EditText) page.findViewById(R.id.et_question3)).setText("Nanchang");
        ShadowAlertDialog.reset();
        page.findViewById(R.id.submit).performClick();
        UserSteps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密保问题设置成功", shadowOf(done).getTitle().toString());
        // (?s) lets .* run across line breaks in the dumped log, and [^,]* makes q3answer=Nanchang
        // appear after requestCode=3006 with no comma between, so both must sit in the same
        // record.
        assertTrue(server.received().toString().matches("(?s).*requestCode=3006[^,]*q3answer=Nanchang.*"));
    }

    @Test
    public void logoutReturnsToPortalWithAutoLoginOff() throws Exception {
        NavigationActivity navigation = UserSteps.login("OUTUSER", "secret");
        // Precondition: after login auto-login is on, so the later false shows that logout cleared
        // it.
        assertTrue(AppSettings.getInstance().getAutoLogin());
        navigation.findViewById(R.id.layout_personal_center).performClick();
        UserSteps.run(500);
        navigation.findViewById(R.id.btn_logout).performClick();
        // Waits for both the portal intent and the server record with code 1003, because the two
        // arrive on separate paths.
        UserSteps.until(() -> shadowOf(navigation).peekNextStartedActivity() != null && server.received().toString().contains("requestCode=1003"));
        assertEquals(PortalActivity.class.getName(), shadowOf(navigation).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppSettings.getInstance().getAutoLogin());
        assertTrue(server.received().toString().contains("requestCode=1003"));
        assertNull("wrong password accepted", UserSteps.login("OUTUSER", "wrong"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("用户名或密码错误"));
        UserSteps.run(3000);
        assertNotNull(UserSteps.login("OUTUSER", "secret"));
    }

    @Test
    public void backOnNavigationAsksBeforeExiting() throws Exception {
        NavigationActivity navigation = UserSteps.login("EXITUSER", "secret");
        // Calls onKeyDown directly with a back-key event, so the activity's own handler decides
        // what back does.
        navigation.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(confirm).getMessage().toString());
        // Showing the dialog alone must not finish the activity; only the positive button may.
        assertFalse(navigation.isFinishing());
        // Splitting on the literal "[1001," gives one more piece than there are matching records,
        // e.g. two records give three pieces. The count is compared before and after the exit, so
        // the offset cancels.
        int logins = server.received().toString().split("\\[1001,").length;
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaves time for any new record of that kind to reach the server before the count is
        // taken again.
        UserSteps.run(3000);
        assertTrue(navigation.isFinishing());
        assertEquals("logged back in after exit", logins, server.received().toString().split("\\[1001,").length);
    }
}
