package com.hc.hctrader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.core.action.TradeServiceHolderTest;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.module.general.ProgressDialogFragment;
import com.hc.hctrader.module.market.MarketChartActivity;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Steps a user takes on the way to a job: log in, open a board row's chart, buy in the quick-trade panel. */
public final class UserSteps {
    private UserSteps() {
    }

    public static void run(long millis) throws InterruptedException {
        StartChainTest.run(millis);
    }

    /** What a test waits for; one that throws does not hold yet. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until done holds, waiting at most 20 s: for what a stand-in reply brings. */
    public static void until(Condition done) throws InterruptedException {
        TradeServiceHolderTest.await(() -> {
            try {
                return done.holds();
            } catch (Exception | AssertionError notYet) {
                return false;
            }
        }, 20000);
    }

    /** Logs in through PortalActivity and returns the NavigationActivity it starts, showing the market board. */
    public static NavigationActivity login() throws Exception {
        return login("demo", "secret");
    }

    /** Logs in as user with password; returns the NavigationActivity, or null when the portal shows the login refused. */
    public static NavigationActivity login(String user, String password) throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ((EditText) portal.findViewById(R.id.username)).setText(user);
        ((EditText) portal.findViewById(R.id.password)).setText(password);
        ShadowToast.reset();
        portal.findViewById(R.id.action_login).performClick();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            run(100);
            next = shadowOf(portal).getNextStartedActivity();
            String toast = ShadowToast.getTextOfLatestToast(); // the success message may come before the next screen
            if (next == null && toast != null && !toast.endsWith(portal.getString(R.string.info_login_succeeded))) {
                return null;
            }
        }
        assertNotNull("login did not finish", next);
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        run(2000);
        ListView board = (ListView) navigation.findViewById(R.id.fav_list);
        until(() -> Double.parseDouble(((TextView) board.getChildAt(0).findViewById(R.id.table_row_last_price)).getText().toString()) > 0);
        return navigation;
    }

    /** Taps the board row at position and opens the chart screen with the intent the row click started. */
    public static MarketChartActivity openChart(NavigationActivity navigation, int position) throws Exception {
        ListView board = (ListView) navigation.findViewById(R.id.fav_list);
        board.performItemClick(board.getChildAt(position), position, position);
        Intent intent = shadowOf(navigation).getNextStartedActivity();
        MarketChartActivity chart = Robolectric.buildActivity(MarketChartActivity.class, intent).setup().get();
        run(2000);
        until(() -> Double.parseDouble(((TextView) chart.findViewById(R.id.lastPrice)).getText().toString()) > 0);
        return chart;
    }

    /** Taps the drawer row whose page key is label (e.g. NavigationActivity.QUERY_TYPE). */
    public static void openDrawerPage(NavigationActivity navigation, String label) throws Exception {
        ListView drawer = (ListView) navigation.findViewById(R.id.navigation_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (label.equals(((InstrumentInfo) drawer.getAdapter().getItem(i)).getLabel())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        run(500);
    }

    /** Saves the activity's state into a Parcel, as Android does when the app goes to the background, and carries on. */
    public static void saveState(FragmentActivity activity) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        activity.onStateNotSaved();
    }

    /** Runs the main looper until the app's progress dialog is gone: the server call behind it has answered. */
    public static void untilAnswered(FragmentActivity activity) throws InterruptedException {
        until(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ProgressDialogFragment) return false;
            }
            return true;
        });
    }

    /** The logged-in session's trade gear: the orders, positions and capital the app holds. */
    public static BaseTradeGear gear() {
        return (BaseTradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");
    }

    /** Opens the quick-trade panel and taps buy; confirms the order dialog when one is shown and tells whether it was. */
    public static boolean buy(MarketChartActivity chart) throws Exception {
        chart.findViewById(R.id.trade).performClick();
        run(1000);
        ShadowAlertDialog.reset();
        int orders = gear().getOrderMap().size();
        chart.findViewById(R.id.btn_action_buy).performClick();
        run(300);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        run(2000); // and past the chart's repeated-tap guard
        until(() -> gear().getOrderMap().size() > orders);
        return confirm != null;
    }

    /** Asserts that each view shows whole within the screen's height, where a user can tap it. */
    public static void assertOnScreen(View... views) {
        for (View v : views) {
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
            assertTrue(name + " is not on the screen", v.isShown() && v.getHeight() > 0 && at[1] >= 0
                    && at[1] + v.getHeight() <= v.getResources().getDisplayMetrics().heightPixels);
        }
    }

    /** Taps the view where it lies on the screen, as a finger does: the touch goes from the window's root to whatever lies there. */
    public static void tapOnScreen(View v) {
        assertOnScreen(v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main thread a message at a time until a toast holds the part (成交 for a fill), and returns it: the next toast takes its place. Reset ShadowToast before the step that shows it. */
    public static String notice(String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (ShadowLooper.shadowMainLooper().isIdle()) {
                Thread.sleep(10); // the clock alone moves on, so that messages posted meanwhile still run one at a time
                ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
            } else {
                ShadowLooper.runMainLooperOneTask();
            }
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.contains(part)) return text;
        }
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
