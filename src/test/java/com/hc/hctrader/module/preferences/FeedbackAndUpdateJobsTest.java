package com.hc.hctrader.module.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.LoginRetry;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.Rc4Cipher;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;

/** Settings jobs: feedback reaches the server, the update check and download, and the server-config refresh. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndUpdateJobsTest {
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
        // Finishes screens left by earlier tests, so each test works from the screen its own login
        // opens.
        AppSettings.getInstance().finishAllActivities();
    }

    /**
     * Joins only the requests recorded from index count onward, so login traffic and earlier tests
     * are ignored. For example, with 12 recorded before a tap and 14 after, only the last two are
     * searched.
     */
    private static String sentSince(int count) {
        List<String> received = server.received();
        return received.subList(count, received.size()).toString();
    }

    @Test
    public void updateCheckAsksTheServerAndSaysTheAppIsCurrent() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        int sent = server.received().size();
        // Clears earlier toasts, so the until loop waits for the toast that this check shows.
        ShadowToast.reset();
        navigation.findViewById(R.id.setting_app_update).performClick();
        UserSteps.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(sentSince(sent).contains("HTTP GET /update/version.json"));
        assertEquals("已经是最新版本！", ShadowToast.getTextOfLatestToast());
    }

    /** Publishes a version on the stand-in's update server, as a release would: its fields in the query, the APK as the body. */
    private static void publish(String code, String name, String features, byte[] apk) throws Exception {
        // Only features is URL-encoded; the code and name used here hold just digits and dots,
        // which need no encoding.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9702/update/publish?version_code=" + code
                + "&version_name=" + name + "&features=" + URLEncoder.encode(features, "UTF-8")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        // Sends the APK bytes as the request body; try-with-resources closes the stream before the
        // response code is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(apk);
        }
        // Reading the response code completes the request, and 200 shows the server accepted the
        // version.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void newerPublishedVersionIsOfferedAndItsApkDownloaded() throws Exception {
        // Marks external storage as mounted before the update flow, which saves the APK under
        // FileUtils.getExternalDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        // Eight fixed bytes, among them zero and high values, so the byte-for-byte comparison also
        // catches a download that alters or drops bytes.
        byte[] apk = {'P', 'K', 3, 4, (byte) 0xe4, (byte) 0xb8, 0, (byte) 0xff};
        // Version code 3556 is one above the 3555 restored in finally, so the check finds a newer
        // version.
        publish("3556", "3.5.5.6", "行情刷新更快", apk);
        try {
            ShadowDialog.reset();
            navigation.findViewById(R.id.setting_app_update).performClick();
            // Polls until the latest dialog has a message view, which means the update offer is
            // showing.
            UserSteps.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
            Dialog offer = ShadowDialog.getLatestDialog();
            // The offer shows the features text followed by a newline.
            assertEquals("行情刷新更快\n", ((TextView) offer.findViewById(R.id.message)).getText().toString());
            offer.findViewById(R.id.positive_button).performClick();
            // Waits until the file has reached the published length, so a half-written file is
            // never compared.
            UserSteps.until(() -> new File(FileUtils.getExternalDir(), "lktrader.apk").length() == apk.length);
            assertArrayEquals(apk, Files.readAllBytes(new File(FileUtils.getExternalDir(), "lktrader.apk").toPath()));
        } finally {
            publish("3555", "3.5.5.5", "", new byte[0]); // the app's own version again, for the other tests
        }
    }

    @Test
    public void serverConfigRefreshAppliesWhatTheServerServes() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        AppSettings settings = AppSettings.getInstance();
        settings.setConfigGuide(0); // the app holds an older config with a stale update address
        // Stores the stale address encrypted, in the same form the app keeps it, so the refresh
        // has to overwrite it with the served one.
        settings.setUpdateUrl(Rc4Cipher.encrypt("http://127.0.0.1:9/update"));
        int sent = server.received().size();
        // Runs the config refresh directly through LoginRetry.scheduleUpdate, without waiting for
        // a login retry.
        new LoginRetry().scheduleUpdate(0, navigation);
        // The config guide going from 0 to 1 shows that the served config was applied.
        UserSteps.until(() -> settings.getConfigGuide() == 1);
        assertTrue(sentSince(sent).contains("HTTP GET /config"));
        assertEquals(1, settings.getConfigGuide());
        // After decryption the update address points at the 9702 server, the same port that
        // publish posts to.
        assertEquals("http://127.0.0.1:9702/update", Rc4Cipher.decrypt(settings.getUpdateUrl()));
    }

    @Test
    public void feedbackTitleAndContentReachTheServer() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        navigation.findViewById(R.id.setting_feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(navigation).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.suggest_title)).setText("行情延迟");
        ((EditText) feedback.findViewById(R.id.suggest_content)).setText("早盘 A&B 刷新慢");
        int sent = server.received().size();
        feedback.findViewById(R.id.suggest_commit).performClick();
        // Waits for the feedback path to show up in the log before the request line is checked.
        UserSteps.until(() -> sentSince(sent).contains("/social/feedback.action"));
        String upload = sentSince(sent);
        assertTrue(upload, upload.contains("HTTP POST /social/feedback.action?type=feedback&"));
        // Both values are compared UTF-8 URL-encoded; the content holds a space and an &, and an
        // unencoded & would split it into another parameter.
        assertTrue(upload, upload.contains("&title=" + URLEncoder.encode("行情延迟", "UTF-8"))
                && upload.contains("&content=" + URLEncoder.encode("早盘 A&B 刷新慢", "UTF-8")));
    }
}
