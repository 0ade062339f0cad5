/*
 * Logs in through the portal screen and opens the express page past its risk dialog. It then
 * deposits 200 through the gateway row labelled 支付宝 and follows the flow to the web pay screen,
 * whose redirect ends in a failure toast. Afterwards the capital card text and the session's BASE
 * balance must be unchanged. The static helpers next, fragment, capital and texts are also used by
 * the other test classes here to wait for started activities, find shown fragments and read the
 * capital card.
 */
package com.hc.hctrader.module.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.hc.hctrader.UserSteps.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.PortalActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.general.DefaultNumberInputDialogFragment;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.lk.jgjtrader.R;
import com.lk.trade.order.SessionManager;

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

/** A deposit through the Alipay web gateway ends unpaid and no money arrives. */
@RunWith(RobolectricTestRunner.class)
public class AlipayDepositTest {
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
        // Sessions of an earlier test class still point at its stopped server: close them as the login screen does.
        SessionManager.getInstance().closeAll();
    }

    /**
     * Checks up to 100 times, calling run(100) between checks. If nothing was started, the
     * assertion message carries the latest toast, which holds the app's message if it showed one
     * instead of moving on.
     */
    static Intent next(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            run(100);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("nothing started; last message: " + ShadowToast.getTextOfLatestToast(), next);
        return next;
    }

    /**
     * Searches only the activity's top-level fragment manager, so child fragments of a page are
     * not found. When no fragment matches, it fails the test instead of returning null.
     */
    static <T> T fragment(NavigationActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The capital card's rows as the app's own adapter binds them (the card sits below the fold of the small test screen). */
    public static String capital(NavigationActivity activity) {
        // Each row is built with a fresh view holder instead of being read from laid-out children,
        // so rows below the visible area are read too. The output is every row's texts in adapter
        // order.
        RecyclerView card = (RecyclerView) activity.findViewById(R.id.recyclerview_capital);
        RecyclerView.Adapter adapter = card.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(card, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            sb.append(texts(row.itemView));
        }
        return sb.toString();
    }

    /**
     * This is a depth-first walk: a TextView gives its text plus "|", a ViewGroup gives its
     * children's results in order, and any other view gives an empty string. For example, a row
     * holding texts "1000000.00" and a label yields "1000000.00|label|".
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void alipayDepositEndsUnpaid() throws Exception {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        ((EditText) portal.findViewById(R.id.username)).setText("payer");
        ((EditText) portal.findViewById(R.id.password)).setText("secret");
        // The login starts NavigationActivity. next(portal) waits for that intent so the test can
        // build the activity from it.
        portal.findViewById(R.id.action_login).performClick();
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next(portal)).setup().get();
        // Gives the login's answers time to arrive before the page is switched.
        run(2000);
        navigation.switchToFragment("pay_refund_priv");
        run(300);
        // The risk page cannot load under Robolectric, so its countdown never unlocks "agree": press it through its listener.
        RiskAgreementDialog risk = fragment(navigation, RiskAgreementDialog.class);
        risk.onClick(risk.getDialog().findViewById(R.id.positive_button));
        // Waits for the opening equity on the card and for laid-out gateway rows, because the
        // gateway search below reads only laid-out children.
        UserSteps.until(() -> capital(navigation).contains("1000000.00|") && ((RecyclerView) fragment(navigation, CapitalInFragment.class)
                .getView().findViewById(R.id.recyclerview_gateway_capital)).getChildCount() > 0);
        String capital = capital(navigation);
        // This is the TradeGear object the app keeps in its session, so later reads see any
        // balance change the app makes.
        TradeGear gear = (TradeGear) AppSettings.getInstance().checkSession(navigation).getAttribute("com.lk.lktrader.trade_gear");
        assertEquals(1000000, gear.getCapitalMap().get("BASE").getBalance(), 0.001); // the stand-in's opening capital
        assertTrue(capital, capital.contains("1000000.00|" + navigation.getString(R.string.lastest_right) + "|")); // the card's equity

        View in = fragment(navigation, CapitalInFragment.class).getView();
        RecyclerView gateways = (RecyclerView) in.findViewById(R.id.recyclerview_gateway_capital);
        // Only laid-out children are searched, so the wanted gateway must be among the rows
        // already laid out.
        for (int i = 0; i < gateways.getChildCount(); i++) {
            TextView name = (TextView) gateways.getChildAt(i).findViewById(R.id.tv_gateway_name);
            if (name != null && "支付宝".contentEquals(name.getText())) gateways.getChildAt(i).performClick();
        }
        // Opens the number pad dialog for the amount.
        in.findViewById(R.id.tv_amount).performClick();
        run(300);
        RecyclerView keys = (RecyclerView) fragment(navigation, DefaultNumberInputDialogFragment.class)
                .getDialog().findViewById(R.id.digit_board);
        for (int key : new int[]{1, 10, 10, 11}) { // 2, 0, 0, confirm
            keys.findViewHolderForAdapterPosition(key).itemView.performClick();
        }
        run(300);
        TextView pay = (TextView) in.findViewById(R.id.btn_pay);
        // The pay button's text becomes the preview of the equity after deposit once an amount is
        // set. This shows that the 200 was taken.
        assertTrue(pay.getText().toString(), pay.getText().toString().startsWith("(入金成功后权益为："));
        pay.performClick();
        // The positive button of the confirm dialog sends the deposit, after which the web pay
        // screen is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent web = next(navigation);
        assertEquals(WebViewPayActivity.class.getName(), web.getComponent().getClassName());
        WebViewPayActivity payScreen = Robolectric.buildActivity(WebViewPayActivity.class, web).setup().get();
        WebView page = (WebView) payScreen.findViewById(R.id.webview_pay);
        // The gateway URL must point at port 9702 on the local host, where StandInServer answers
        // HTTP, and must carry the amount 200.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:9702/pay/gateway") && url.contains("200"));
        // The pay page fills the screen below its buttons, not half of it (the layout's other web view is Fuiou's).
        assertTrue(String.valueOf(page.getMeasuredHeight()), page.getMeasuredHeight() > ((View) page.getParent()).getHeight() / 2);
        // The gateway page sends the user on to Alipay: the Alipay stand-in takes the page as an order and answers unpaid.
        ShadowToast.reset();
        // Calling the WebViewClient directly plays the page's navigation. The app handles this URL
        // instead of loading it, which the unchanged last-loaded URL below confirms.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9702/pay/gateway?alipay=1");
        UserSteps.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // The failure answer finishes the pay screen.
        assertTrue(payScreen.isFinishing());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // Gives any late capital update time to arrive before checking that nothing changed.
        run(1500);
        assertEquals(capital, capital(navigation));
        assertEquals(1000000, gear.getCapitalMap().get("BASE").getBalance(), 0.001);
        // The deposit request, code 4001, must have reached the server even though no money was
        // credited.
        assertTrue(server.received().toString().contains("requestCode=4001"));
    }
}
