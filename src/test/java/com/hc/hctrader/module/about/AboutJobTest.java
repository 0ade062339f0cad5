/*
 * Drives the About drawer page under Robolectric after logging in against a StandInServer. It
 * checks the shown version against the package manager's versionName. It then follows the
 * introduction and phone rows to the activities they start. The server lives for the whole class,
 * and each test first finishes the screens left by earlier tests.
 */
package com.hc.hctrader.module.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The drawer's About page shows the app version and opens the introduction page. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    /**
     * Shared by every test of the class. It is created and started in startServer before the first
     * test and stopped after the last one.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // Every test class in this document starts the same pair of ports, so each class stops its
        // own server in its @AfterClass method.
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
    public void aboutPageShowsTheVersionAndOpensTheIntroduction() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_ABOUT);
        // The expected version is read from the package manager, not written as a literal. The
        // view must show it with a "v " prefix.
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertEquals("v " + version, ((TextView) navigation.findViewById(R.id.app_vision)).getText().toString());
        navigation.findViewById(R.id.app_introduction).performClick();
        // Robolectric only records the started intent and does not launch the activity, so the
        // test builds AppIntroductionActivity itself from this intent.
        Intent intent = shadowOf(navigation).getNextStartedActivity();
        assertEquals(AppIntroductionActivity.class.getName(), intent.getComponent().getClassName());
        AppIntroductionActivity introduction = Robolectric.buildActivity(AppIntroductionActivity.class, intent).setup().get();
        // The introduction's web view must have loaded the URL given by the
        // url_app_introduction_html string resource.
        assertEquals(introduction.getString(R.string.url_app_introduction_html),
                shadowOf((android.webkit.WebView) introduction.findViewById(R.id.introduction_web_view)).getLastLoadedUrl());
        navigation.findViewById(R.id.customer_service_phone).performClick();
        // ACTION_CALL with a tel: URI places the call directly instead of opening a dialer. The
        // number comes from the customer_service_phone string resource.
        Intent call = shadowOf(navigation).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + navigation.getString(R.string.customer_service_phone), call.getDataString());
    }
}
