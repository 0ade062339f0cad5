package com.hc.hctrader.module.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/** Job H1: the order-confirmation switch in the settings page decides whether the trade panel asks before sending. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingJobTest {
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
    public void setUp() {
        AppSettings.getInstance().finishAllActivities();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void orderConfirmationSwitchedOffSendsTheOrderWithoutAsking() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        Switch confirm = (Switch) navigation.findViewById(R.id.setting_order_confirm_switch);
        assertTrue(confirm.isChecked());
        try {
            navigation.findViewById(R.id.setting_order_confirmation).performClick();
            assertFalse(confirm.isChecked());
            UserSteps.openDrawerPage(navigation, NavigationActivity.GLOBALMARKET_TYPE);
            int sent = server.received().size();
            assertFalse("asked for confirmation", UserSteps.buy(UserSteps.openChart(navigation, 0)));
            assertTrue(server.received().subList(sent, server.received().size()).toString().contains("[2001,"));
        } finally {
            AppSettings.getInstance().setOrderConfirm(true);
        }
    }
}
