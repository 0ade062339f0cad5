/*
 * Two phone-code flows against a StandInServer, each reading its codes from the server's
 * text-message endpoint through lastTextedNumber. The first logs in with CELL and closes every
 * screen. It then goes from the portal's forgotten-password link to ResetPasswordNewActivity in
 * simulated mode, requests and enters a code, confirms the success dialog and logs in with the new
 * texted password. The second logs in another account, takes the personal center's phone change by
 * the old phone, enters the texted code and waits for step two, then checks that a request with
 * requestCode=3014 reached the server.
 */
package com.hc.hctrader.module.resetpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.PortalActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.preferences.PhoneNomberModificationActivity;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The portal's forgotten-password screen resets a simulated account's password by phone and text-message code. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordJobTest {
    /**
     * One number shared by the reset test's first login, its code request and its final login.
     */
    private static final String CELL = "13800000008";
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

    /** The last six-digit number after prefix in the stand-in's simulated text-message inbox for cell. */
    private static String lastTextedNumber(String cell, String prefix) throws Exception {
        // Reads the server's inbox for the cell over HTTP on port 9702. The try block closes the
        // stream.
        try (InputStream in = new URL("http://127.0.0.1:9702/sms?cell=" + cell).openStream()) {
            Matcher m = Pattern.compile(prefix + "(\\d{6})").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String found = null;
            // Keeps the last match, so a newer text for the same phone outranks an older one.
            while (m.find()) {
                found = m.group(1);
            }
            // Unlike InvitationQrTest's texted, a missing message fails here with the prefix in
            // the message instead of returning null.
            assertNotNull("no text message " + prefix, found);
            return found;
        }
    }

    @Test
    public void resetPasswordTextedToThePhoneLogsIn() throws Exception {
        // Logs in once with CELL, then closes every screen so the portal below is built fresh.
        UserSteps.login(CELL, "forgotten");
        AppSettings.getInstance().finishAllActivities();
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        // The link only records an intent, which is read from the portal's shadow and built into
        // the reset page.
        portal.findViewById(R.id.forget_password).performClick();
        ResetPasswordNewActivity page = Robolectric.buildActivity(ResetPasswordNewActivity.class,
                shadowOf(portal).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.simu).performClick();
        ((EditText) page.findViewById(R.id.et_cell_phone_number)).setText(CELL);
        // Requests the code. The text appears in the server's inbox later, so it is polled for
        // below.
        page.findViewById(R.id.send_validation).performClick();
        UserSteps.until(() -> lastTextedNumber(CELL, "验证码：") != null);
        ((EditText) page.findViewById(R.id.et_verification_code)).setText(lastTextedNumber(CELL, "验证码："));
        // With the phone number and code filled in, reset must already be enabled.
        assertTrue(page.findViewById(R.id.reset).isEnabled());
        // Cleared so that the wait below sees only the dialog the reset raises.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.reset).performClick();
        UserSteps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码重置成功", shadowOf(done).getTitle().toString());
        // The positive button must close the page, which is checked after 300 ms of looper time.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserSteps.run(300);
        assertTrue(page.isFinishing());
        // The new password is read from a second text with a different prefix. A non-null
        // navigation screen from login is the proof that it works.
        assertNotNull(UserSteps.login(CELL, lastTextedNumber(CELL, "您的新密码：")));
    }

    /** The personal center's phone change texts a code to the old phone; the code opens the new-phone step. */
    @Test
    public void oldPhoneCodeOpensTheNewPhoneStep() throws Exception {
        // The class has no @Before, so this test closes earlier screens itself.
        AppSettings.getInstance().finishAllActivities();
        NavigationActivity navigation = UserSteps.login("13800000013", "phone");
        navigation.findViewById(R.id.layout_personal_center).performClick();
        UserSteps.run(500);
        navigation.findViewById(R.id.layout_change_register_phone_number).performClick();
        UserSteps.run(300);
        ((DialogFragment) navigation.getFragmentManager().findFragmentByTag("")).getDialog() // the way: by the old phone
                .findViewById(R.id.by_old_register_phone_number).performClick();
        // The old-phone choice records a start, which is built into
        // PhoneNomberModificationActivity here.
        PhoneNomberModificationActivity page = Robolectric.buildActivity(PhoneNomberModificationActivity.class,
                shadowOf(navigation).getNextStartedActivity()).setup().get();
        // The code is texted once the screen has opened, so it is polled for before being typed
        // in.
        UserSteps.until(() -> lastTextedNumber("13800000013", "验证码：") != null);
        ((EditText) page.findViewById(R.id.edit_old_phone_validation_code)).setText(lastTextedNumber("13800000013", "验证码："));
        // Clicking this button with the code entered must lead to step two, which is waited for by
        // its visibility.
        page.findViewById(R.id.phote_nomber_modification_exit).performClick();
        UserSteps.until(() -> page.findViewById(R.id.phote_number_modification_step_2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.phote_number_modification_step_2).getVisibility());
        // The received requests are joined into one string, so the check passes if any of them
        // holds requestCode=3014.
        assertTrue(server.received().toString().contains("requestCode=3014"));
    }
}
