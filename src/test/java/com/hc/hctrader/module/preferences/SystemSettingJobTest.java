/*
 * Exercises the settings page and the screens it opens. The order-confirmation test turns the
 * switch off and buys from a chart. It checks that the order reached the server without a prompt,
 * then turns confirmation back on in finally, because AppSettings keeps the value for later tests.
 * The parameter tests share two helpers: openScreen taps a settings row and builds the activity
 * from the recorded intent, and addProduct searches and taps the add mark for a product code.
 * Those tests then destroy the screen and open it again, so the values they assert must come from
 * storage and not from the old views.
 */
package com.hc.hctrader.module.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.SearchUnit;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/**
 * Settings page jobs: the order-confirmation switch decides whether the trade panel asks before sending; entry
 * parameters, flash-trade parameters and pre-set strategies keep the products added through their search.
 */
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
        // Gives every media source an empty MediaInfo, so the sounds played while trading can be
        // prepared by the host's media player shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void orderConfirmationSwitchedOffSendsTheOrderWithoutAsking() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        Switch confirm = (Switch) navigation.findViewById(R.id.setting_order_confirm_switch);
        // Precondition: confirmation starts on, so the tap below must turn it off.
        assertTrue(confirm.isChecked());
        try {
            // Tapping the row, not the switch itself, is what toggles the setting.
            navigation.findViewById(R.id.setting_order_confirmation).performClick();
            assertFalse(confirm.isChecked());
            UserSteps.openDrawerPage(navigation, NavigationActivity.GLOBALMARKET_TYPE);
            int sent = server.received().size();
            // buy returns true when it had to answer a confirmation, so false means the order went
            // out directly.
            assertFalse("asked for confirmation", UserSteps.buy(UserSteps.openChart(navigation, 0)));
            // Searches only the requests after the mark for a record that begins with code 2001.
            assertTrue(server.received().subList(sent, server.received().size()).toString().contains("[2001,"));
        } finally {
            // Restores the setting even when an assertion fails, since it persists across tests.
            AppSettings.getInstance().setOrderConfirm(true);
        }
    }

    /** Taps the settings row and starts the screen it opens. */
    private static <T extends Activity> ActivityController<T> openScreen(NavigationActivity navigation, int row, Class<T> type) throws Exception {
        navigation.findViewById(row).performClick();
        // setup runs create, start and resume; the 300 ms run lets the screen's list fill in.
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(navigation).getNextStartedActivity()).setup();
        UserSteps.run(300);
        return screen;
    }

    /** Opens the screen's product search and taps the add mark of product code. */
    private static void addProduct(FragmentActivity screen, int searchFragment, String code) throws Exception {
        screen.findViewById(R.id.actionbar_query_icon_setting).performClick();
        // Each screen hosts its own search fragment, so the list is found through the fragment id
        // the caller passes.
        ListView results = (ListView) screen.getSupportFragmentManager().findFragmentById(searchFragment).getView()
                .findViewById(R.id.instrument_search_list);
        // Taps every result whose code equals the requested one; getView with a null convertView
        // builds a fresh row bound to position i.
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (code.equals(((SearchUnit) results.getAdapter().getItem(i)).getCode())) {
                results.getAdapter().getView(i, null, results).findViewById(R.id.instrument_search_image_view).performClick();
            }
        }
        UserSteps.run(300);
    }

    @Test
    public void entryParameterPriceTypeIsKeptOnReopen() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        ActivityController<InstrumentParamsListActivity> screen = openScreen(navigation, R.id.setting_entry_parameter, InstrumentParamsListActivity.class);
        addProduct(screen.get(), R.id.setting_fragment, "rb");
        // The first row is the product that was just added.
        TextView kind = (TextView) ((ListView) screen.get().findViewById(R.id.instrument_params_list)).getChildAt(0).findViewById(R.id.open_price_kind);
        kind.performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
        String chosen = kind.getText().toString();
        // Destroying the screen completely means the reopened one must read the choice back from
        // storage.
        screen.pause().stop().destroy();
        screen = openScreen(navigation, R.id.setting_entry_parameter, InstrumentParamsListActivity.class);
        View row = ((ListView) screen.get().findViewById(R.id.instrument_params_list)).getChildAt(0);
        assertEquals(chosen, ((TextView) row.findViewById(R.id.open_price_kind)).getText().toString());
    }

    @Test
    public void flashParameterProductAndAmountAreKeptOnReopen() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        ActivityController<FlashParamsListActivity> screen = openScreen(navigation, R.id.setting_flash_parameter, FlashParamsListActivity.class);
        addProduct(screen.get(), R.id.flash_fragment, "rb");
        // An open amount of 3, typed on the digit board.
        ((ListView) screen.get().findViewById(R.id.instrument_params_list)).getChildAt(0).findViewById(R.id.open_amount).performClick();
        UserSteps.run(300);
        RecyclerView keys = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.digit_board);
        // The board's RecyclerView has no children until it is measured and laid out; an exact 720
        // by 1200 size creates the key views that getChildAt reaches.
        keys.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        keys.layout(0, 0, 720, 1200);
        // Taps child 2 and then child 11 of the laid-out board; the reopened row is expected to
        // show 3.
        keys.getChildAt(2).performClick();
        keys.getChildAt(11).performClick();
        screen.pause().stop().destroy();
        screen = openScreen(navigation, R.id.setting_flash_parameter, FlashParamsListActivity.class);
        ListView list = (ListView) screen.get().findViewById(R.id.instrument_params_list);
        // Exactly one row: the product is kept once and not duplicated when the screen reopens.
        assertEquals(1, list.getChildCount());
        // The search used rb, and the list shows it as RB.
        assertEquals("RB", ((TextView) list.getChildAt(0).findViewById(R.id.instrument_name)).getText().toString());
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.open_amount)).getText().toString());
    }

    @Test
    public void preStrategyAddedProductIsListed() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        UserSteps.openDrawerPage(navigation, NavigationActivity.TYPE_SYSTEMSETTING);
        ActivityController<PreStrategyListActivity> screen = openScreen(navigation, R.id.setting_strategy_pre, PreStrategyListActivity.class);
        addProduct(screen.get(), R.id.pre_strategy_fragment, "rb");
        ListView list = (ListView) screen.get().findViewById(R.id.listview_pre_strategy);
        // The strategy list has exactly one row, for the product just added.
        assertEquals(1, list.getChildCount());
        assertEquals("RB", ((TextView) list.getChildAt(0).findViewById(R.id.tv_instrument)).getText().toString());
    }
}
