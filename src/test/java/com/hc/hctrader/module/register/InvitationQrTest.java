/*
 * Two registration paths against a StandInServer. The first builds RegisterNewActivity with type
 * 1, submits the phone number and accepts the risk agreement. It then encodes a QR image with
 * zxing, writes it to the cache as a PNG and registers Gallery, so the screen's gallery pick
 * resolves the returned content URI to that file and its decode fills the invitation code. The
 * second starts registration from the portal's simulated choice and reads the verification code
 * and initial password from the server's text-message endpoint through texted. It then checks that
 * the portal form is filled from the returned result and that the new account logs in with the
 * chosen gender.
 */
package com.hc.hctrader.module.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.hc.hctrader.UserSteps.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.PortalActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** A firm registration reads its invitation code from a picked QR image through the screen's own decode; a registration fills the portal form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationQrTest {
    private static StandInServer server;
    /**
     * Static because Robolectric creates Gallery, not the test. It must be set before the screen
     * queries the provider, since every query reads it.
     */
    static File picked;

    /** The gallery: answers the picked URI's DATA column with the path of the image the test made. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection and selection are ignored: every query returns one row holding only
         * the DATA column, so any lookup resolves to the PNG the test wrote.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{picked.getAbsolutePath()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The screen's pick never writes, so insert, delete and update report that nothing was
         * done.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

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

    @Test
    public void invitationCodeComesFromThePickedQrImage() throws Exception {
        RegisterNewActivity screen = Robolectric.buildActivity(RegisterNewActivity.class,
                new Intent().putExtra("com.hc.hctrader.util.XTraderConstants.TYPE", (short) 1)).setup().get();
        ((EditText) screen.findViewById(R.id.edit_phone)).setText("13800138000");
        // Submits the phone number. The server's answer leads to the risk agreement dialog, which
        // is polled for by type in the fragment list.
        screen.findViewById(R.id.btn_next).performClick();
        UserSteps.until(() -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RiskAgreementDialog));
        UserSteps.saveState(screen); // the app goes to the background and back with the agreement open
        // The agreement page cannot load under Robolectric, so its countdown never unlocks "agree": press it through its listener.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof RiskAgreementDialog) {
                ((RiskAgreementDialog) f).onClick(((RiskAgreementDialog) f).getDialog().findViewById(R.id.positive_button));
            }
        }
        // The phone layout turning GONE marks the switch to the detail step.
        UserSteps.until(() -> screen.findViewById(R.id.layout_register_phone).getVisibility() == View.GONE); // the detail step
        // The failure message lists every request the server received, so a miss shows what was
        // sent in place of the phone number.
        assertTrue(String.join("\n", server.received()), server.received().toString().contains("13800138000"));
        // For this type the invitation code field is shown, which gives the decoded code a field
        // to land in.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_invitation_code).getVisibility());

        // The encoded link carries the code AB12 as its params parameter, which the last assertion
        // expects in the invitation code field.
        BitMatrix m = new QRCodeWriter().encode("http://127.0.0.1/register?from=qr&params=AB12", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap qr = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Copies the matrix into an opaque ARGB bitmap, pixel by pixel: set modules black, the
        // rest white. The 400 by 400 loop matches the encode size, so m.get stays in range.
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                qr.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // Kept in the screen's cache directory and assigned before the provider is registered and
        // queried.
        picked = new File(screen.getCacheDir(), "invite.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // PNG is lossless and ignores the quality argument, so the decode sees exactly the
            // pixels set above.
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The authority test.gallery matches the content URI handed back as the pick result below.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");

        screen.onClick(null, 0); // the gallery choice of the screen's picture dialog
        // The gallery choice starts a chooser. Its intent is taken here and answered by hand,
        // since no gallery app runs.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Delivers RESULT_OK with the provider's URI as though the user had picked the image,
        // which sends the screen through its result handling.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
        // Gives the decode and the field update 200 ms of looper time.
        run(200);
        // The latest toast is used as the failure message, so a failed decode shows the screen's
        // own complaint.
        assertEquals(ShadowToast.getTextOfLatestToast(), "AB12", ((EditText) screen.findViewById(R.id.edit_invitation_code)).getText().toString());
    }

    /** The last six-digit number after prefix in the stand-in's simulated text-message inbox for cell. */
    private static String texted(String cell, String prefix) throws Exception {
        // Reads the server's inbox for the cell over HTTP on port 9702. The try block closes the
        // stream.
        try (InputStream in = new URL("http://127.0.0.1:9702/sms?cell=" + cell).openStream()) {
            // prefix goes into the pattern unescaped. Both prefixes used here contain no regex
            // metacharacters.
            Matcher m = Pattern.compile(prefix + "(\\d{6})").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String found = null;
            while (m.find()) found = m.group(1);
            return found;
        }
    }

    @Test
    public void simulatedRegistrationFillsThePortalForm() throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        // The simulated choice is clicked before register, and the intent the portal then starts
        // is built into the screen.
        portal.findViewById(R.id.simu).performClick();
        portal.findViewById(R.id.register).performClick();
        Intent start = shadowOf(portal).getNextStartedActivity();
        RegisterNewActivity screen = Robolectric.buildActivity(RegisterNewActivity.class, start).setup().get();
        // Before Next, the detail step's confirm button must not be shown.
        assertFalse("the phone step shows the detail step's views", screen.findViewById(R.id.btn_register_confirm).isShown());
        ((EditText) screen.findViewById(R.id.edit_phone)).setText("13900139002");
        screen.findViewById(R.id.btn_next).performClick();
        UserSteps.until(() -> screen.findViewById(R.id.layout_register_phone).getVisibility() == View.GONE);
        assertFalse("the detail step shows the phone step's views", screen.findViewById(R.id.btn_next).isShown());
        assertTrue(screen.findViewById(R.id.btn_register_confirm).isShown());
        ((EditText) screen.findViewById(R.id.edit_validation_code)).setText(texted("13900139002", "验证码："));
        ((EditText) screen.findViewById(R.id.edit_user_name)).setText("lin");
        screen.findViewById(R.id.radiobtn_female).performClick();
        // Cleared so that the wait below sees only the dialog this confirmation raises.
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.btn_register_confirm).performClick();
        UserSteps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the "注册成功" message
        // After the dismissal, 300 ms of looper time runs before the result code is read.
        run(300);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not pass results between activities, so the screen's code and intent
        // are handed to the portal under the same start intent.
        shadowOf(portal).receiveResult(start, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("13900139002", ((EditText) portal.findViewById(R.id.username)).getText().toString());
        // The password field must hold the latest initial password texted to that phone.
        assertEquals(texted("13900139002", "初始密码："), ((EditText) portal.findViewById(R.id.password)).getText().toString());
        // The texted password must log the new account in, which yields the navigation screen
        // opened next.
        NavigationActivity navigation = UserSteps.login("13900139002", texted("13900139002", "初始密码："));
        navigation.findViewById(R.id.layout_personal_center).performClick();
        UserSteps.run(500);
        // After the personal center opens, its female choice must be checked, matching the radio
        // button picked during registration.
        assertTrue("registered as 女", ((RadioButton) navigation.findViewById(R.id.female)).isChecked());
    }
}
