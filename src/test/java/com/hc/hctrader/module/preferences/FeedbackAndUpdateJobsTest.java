package com.hc.hctrader.module.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.hc.hctrader.NavigationActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;

import standin.StandInServer;

/** Settings jobs H5 (feedback reaches the server) and H6 (update check finds the current version). */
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
        AppSettings.getInstance().finishAllActivities();
    }

    private static String sentSince(int count) {
        List<String> received = server.received();
        return received.subList(count, received.size()).toString();
    }

    @Test
    public void updateCheckAsksTheServerAndSaysTheAppIsCurrent() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        int sent = server.received().size();
        navigation.findViewById(R.id.setting_app_update).performClick();
        UserSteps.run(1500);
        assertTrue(sentSince(sent).contains("HTTP GET /update/version.json"));
        assertEquals("已经是最新版本！", ShadowToast.getTextOfLatestToast());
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
        UserSteps.run(1500);
        String upload = sentSince(sent);
        assertTrue(upload, upload.contains("HTTP POST /social/feedback.action?type=feedback&"));
        assertTrue(upload, upload.contains("&title=" + URLEncoder.encode("行情延迟", "UTF-8"))
                && upload.contains("&content=" + URLEncoder.encode("早盘 A&B 刷新慢", "UTF-8")));
    }
}
