/*
 * Exercises the express page's bank-card and capital flows against a StandInServer. expressTab
 * logs in, accepts the risk dialog and opens a tab; addCard fills and confirms the card form, so
 * most tests start from a bound card. The tests read state through AlipayDepositTest's helpers and
 * this class's cards, child and texted. They then assert on the latest toast, the card list or
 * capital card text, and the request codes the server recorded. Toasts and alert dialogs are reset
 * before each step whose answer is awaited, so a wait only sees that step's result.
 */
package com.hc.hctrader.module.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.UserSteps;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.general.DefaultNumberInputDialogFragment;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.lk.jgjtrader.R;
import com.lk.trade.order.SessionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The risk gate, QR pay, adding and editing a bank card, bound cards listed and unbound, and a withdrawal to a bound card, on the express page. */
@RunWith(RobolectricTestRunner.class)
public class BankCardJobsTest {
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
        // Sessions are closed as well, so that login opens new ones against this class's server.
        SessionManager.getInstance().closeAll();
    }

    /** Logs in and opens the express page on the given tab. */
    private static NavigationActivity expressTab(int tab) throws Exception {
        NavigationActivity navigation = UserSteps.login();
        navigation.switchToFragment("pay_refund_priv");
        UserSteps.run(300);
        // Agree is pressed through the dialog's listener because its page does not load here; the
        // countdown is covered by riskPageUnlocksAgreeAndOpensExpress.
        RiskAgreementDialog risk = AlipayDepositTest.fragment(navigation, RiskAgreementDialog.class);
        risk.onClick(risk.getDialog().findViewById(R.id.positive_button));
        // The tab ids belong to the express page, so it must be shown, and its first requests
        // answered, before findViewById on the activity can reach them.
        UserSteps.until(() -> AlipayDepositTest.fragment(navigation, ExpresslFragment.class).isVisible());
        UserSteps.untilAnswered(navigation);
        // tab is a view id such as R.id.express_bank_card_manage or R.id.express_capital_entry.
        // The requests of the page it opens are awaited before returning.
        navigation.findViewById(tab).performClick();
        UserSteps.untilAnswered(navigation);
        return navigation;
    }

    /** The bank-card tab's rows as the user sees them: bank name and masked number. */
    private static String cards(NavigationActivity navigation) {
        // Calls the adapter's getView with no recycled view for each position, so every card is
        // read even when it is not laid out. Each row gives its bank, masked number and card type,
        // each followed by "|".
        View page = AlipayDepositTest.fragment(navigation, BoundBankCardManageFragment.class).getView();
        ListView list = (ListView) page.findViewById(R.id.express_bank_card_manage_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(AlipayDepositTest.texts(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    /** Adds a debit card of 工商银行 through the tab's add row and BankCardDialogFragment. */
    private static void addCard(NavigationActivity navigation) throws Exception {
        // The list's add row opens BankCardDialogFragment.
        AlipayDepositTest.fragment(navigation, BoundBankCardManageFragment.class).getView().findViewById(R.id.add_bank_cart).performClick();
        UserSteps.run(300);
        View form = AlipayDepositTest.fragment(navigation, BankCardDialogFragment.class).getView();
        // Clicking the bank field requests the bank list, which appears in a PopupWindow once
        // answered.
        form.findViewById(R.id.express_bank_card).performClick();
        UserSteps.untilAnswered(navigation);
        PopupWindow banks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView bankList = (ListView) banks.getContentView();
        for (int i = 0; i < bankList.getAdapter().getCount(); i++) {
            // Picks the row whose text, with the "|" separators removed, equals the wanted bank.
            // performItemClick runs the list's item listener as a tap would.
            if ("工商银行".equals(AlipayDepositTest.texts(bankList.getAdapter().getView(i, null, bankList)).replace("|", ""))) {
                bankList.performItemClick(bankList.getAdapter().getView(i, null, bankList), i, i);
            }
        }
        // Selects the debit type. The number typed below ends in 3445, which the list later shows
        // as the masked tail.
        form.findViewById(R.id.express_bank_card_type_dr).performClick();
        ((EditText) form.findViewById(R.id.express_bank_card_no)).setText("6222020200112233445");
        ((EditText) form.findViewById(R.id.express_bank_card_id_name)).setText("张三");
        ((EditText) form.findViewById(R.id.express_bank_card_id_no)).setText("11010519491231002X");
        ((EditText) form.findViewById(R.id.express_bank_card_phone)).setText("13800138000");
        // Lets the form react to the typed fields before confirming.
        UserSteps.run(300);
        ListView list = (ListView) AlipayDepositTest.fragment(navigation, BoundBankCardManageFragment.class)
                .getView().findViewById(R.id.express_bank_card_manage_list);
        // The count before confirming lets the wait tell a new row apart from the old ones.
        int before = list.getAdapter().getCount();
        ShadowToast.reset();
        form.findViewById(R.id.capital_pay_bank_card_confirm).performClick();
        // Both a toast and one more row are needed, so the wait ends only after the list has
        // reloaded.
        UserSteps.until(() -> ShadowToast.getTextOfLatestToast() != null && list.getAdapter().getCount() > before);
        UserSteps.untilAnswered(navigation);
    }

    @Test
    public void addedCardIsListed() throws Exception {
        NavigationActivity navigation = expressTab(R.id.express_bank_card_manage);
        addCard(navigation);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // For number 6222020200112233445 the row shows its last four digits, 3445, after the bank
        // and before the debit type.
        assertTrue(cards(navigation), cards(navigation).contains("工商银行|尾号3445|储蓄卡|"));
        // The bind request, code 4012, must have reached the server.
        assertTrue(server.received().toString().contains("requestCode=4012"));
    }

    @Test
    public void unbindRemovesTheCard() throws Exception {
        NavigationActivity navigation = expressTab(R.id.express_bank_card_manage);
        addCard(navigation);
        ListView list = (ListView) AlipayDepositTest.fragment(navigation, BoundBankCardManageFragment.class)
                .getView().findViewById(R.id.express_bank_card_manage_list);
        int before = list.getAdapter().getCount();
        ShadowAlertDialog.reset();
        // Deletes the first row. Its confirm dialog is the latest alert because of the reset
        // above.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserSteps.until(() -> ShadowToast.getTextOfLatestToast() != null && list.getAdapter().getCount() < before);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        // Exactly one row must be removed.
        assertEquals(before - 1, list.getAdapter().getCount());
        // The unbind request must have been recorded as code 4006.
        assertTrue(server.received().toString().contains("requestCode=4006"));
    }

    @Test
    public void withdrawalToBoundCardDebitsTheCapitalWithTheTextedCode() throws Exception {
        NavigationActivity navigation = expressTab(R.id.express_bank_card_manage);
        addCard(navigation);
        // Switches to the withdrawal tab of the express page.
        navigation.findViewById(R.id.express_capital_out).performClick();
        UserSteps.untilAnswered(navigation);
        CapitalOutFragment outPage = AlipayDepositTest.fragment(navigation, CapitalOutFragment.class);
        View out = outPage.getView();
        // Chooses the 快捷支付 gateway and enters 200.
        pickGatewayAndAmount(navigation, out, "快捷支付");
        ShadowAlertDialog.reset();
        out.findViewById(R.id.btn_pay).performClick();
        // Confirming opens the bound-card chooser as a child fragment of the withdrawal page, so
        // it is found through child and not through the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getChildAt reads only laid-out rows, so the wait holds until the first card has been
        // laid out.
        UserSteps.until(() -> ((ListView) child(outPage, BoundBankCardDialogFragment.class).getView().findViewById(R.id.bank_card_list)).getChildAt(0) != null);
        ListView chooseList = (ListView) child(outPage, BoundBankCardDialogFragment.class).getView().findViewById(R.id.bank_card_list);
        // Tapping the first bound card's row sends the withdrawal toward that card.
        chooseList.getChildAt(0).findViewById(R.id.express_bank_card).performClick();
        // H4016 texts a code to the card's phone; the code entered in the SMS dialog confirms the withdrawal (H4009).
        UserSteps.until(() -> child(outPage, ExpressOutDialogFragment.class).getView() != null);
        ExpressOutDialogFragment sms = child(outPage, ExpressOutDialogFragment.class);
        ((EditText) sms.getView().findViewById(R.id.etv_code)).setText(texted("13800138000", "验证码："));
        ShadowToast.reset();
        sms.getView().findViewById(R.id.btn_confirm).performClick();
        // The opening capital of 1000000.00 less the 200 withdrawn gives 999800.00 on the capital
        // card.
        UserSteps.until(() -> ShadowToast.getTextOfLatestToast() != null && AlipayDepositTest.capital(navigation).contains("999800.00|"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("出金成功"));
        // The confirmed withdrawal must have been recorded as code 4009.
        assertTrue(server.received().toString().contains("requestCode=4009"));
        assertTrue(AlipayDepositTest.capital(navigation), AlipayDepositTest.capital(navigation).contains("999800.00|"));
    }

    /** Editing a bound card changes that card; no second card appears. */
    @Test
    public void editedCardIsChangedInPlace() throws Exception {
        NavigationActivity navigation = expressTab(R.id.express_bank_card_manage);
        addCard(navigation);
        ListView list = (ListView) AlipayDepositTest.fragment(navigation, BoundBankCardManageFragment.class)
                .getView().findViewById(R.id.express_bank_card_manage_list);
        int before = list.getAdapter().getCount();
        // Edits the last row, which is the card addCard has just added.
        list.getAdapter().getView(before - 1, null, list).findViewById(R.id.item_edit).performClick();
        UserSteps.run(300);
        View form = AlipayDepositTest.fragment(navigation, BankCardDialogFragment.class).getView();
        ((EditText) form.findViewById(R.id.express_bank_card_no)).setText("6222020200112236677");
        UserSteps.run(300);
        ShadowToast.reset();
        form.findViewById(R.id.capital_pay_bank_card_confirm).performClick();
        // Waits for both the answer toast and the new tail in the list.
        UserSteps.until(() -> ShadowToast.getTextOfLatestToast() != null && cards(navigation).contains("尾号6677"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The count is unchanged, so the edit replaced the row instead of adding one.
        assertEquals(before, list.getAdapter().getCount());
        assertTrue(cards(navigation), cards(navigation).contains("工商银行|尾号6677|储蓄卡|"));
    }

    /** The card form closed while its bank list loads: the late list finds no screen, and the page carries on. */
    @Test
    public void formClosedWhileItsBankListLoads() throws Exception {
        NavigationActivity navigation = expressTab(R.id.express_bank_card_manage);
        AlipayDepositTest.fragment(navigation, BoundBankCardManageFragment.class).getView().findViewById(R.id.add_bank_cart).performClick();
        UserSteps.run(300);
        BankCardDialogFragment form = AlipayDepositTest.fragment(navigation, BankCardDialogFragment.class);
        // The bank-list request is sent, and then the form is dismissed before its answer arrives.
        form.getView().findViewById(R.id.express_bank_card).performClick();
        form.dismiss();
        // Runs the dismiss transaction now, so the form is gone before the answer is delivered.
        navigation.getSupportFragmentManager().executePendingTransactions();
        // Delivers the late bank list to the closed form. The test passes only if that delivery
        // throws nothing and no form comes back.
        UserSteps.untilAnswered(navigation);
        assertTrue(navigation.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof BankCardDialogFragment));
    }

    /** The risk page's title is the dialog's, so "agree" unlocks after the countdown and opens the express page. */
    @Test
    public void riskPageUnlocksAgreeAndOpensExpress() throws Exception {
        NavigationActivity navigation = UserSteps.login();
        navigation.switchToFragment("pay_refund_priv");
        UserSteps.run(300);
        RiskAgreementDialog risk = AlipayDepositTest.fragment(navigation, RiskAgreementDialog.class);
        WebView page = (WebView) risk.getDialog().findViewById(R.id.webview_message);
        String html;
        // Fetches the HTML the dialog was given straight from its URL, because the WebView does
        // not fetch it.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Robolectric's WebView renders nothing: hand the dialog the served page's title and its end, as a browser would.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        // The page-finished callback uses the same URL the dialog loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Waits 6.5 s so that the countdown has run out before the button is checked.
        UserSteps.run(6500);
        UserSteps.saveState(navigation); // the app goes to the background and back with the dialog open
        View agree = risk.getDialog().findViewById(R.id.positive_button);
        // The button must still be enabled after the state save, so the unlock survives it.
        assertTrue(agree.isEnabled());
        agree.performClick();
        UserSteps.until(() -> AlipayDepositTest.fragment(navigation, ExpresslFragment.class).isVisible());
        assertTrue(AlipayDepositTest.fragment(navigation, ExpresslFragment.class).isVisible());
    }

    /** A deposit through the QR gateway opens the QR pay dialog on the stand-in's barcode page; nothing is paid. */
    @Test
    public void qrGatewayDepositOpensTheQrPayDialog() throws Exception {
        NavigationActivity navigation = expressTab(R.id.express_capital_entry);
        // The card text is captured before paying, to show later that starting a QR deposit
        // credits nothing.
        String capital = AlipayDepositTest.capital(navigation);
        CapitalInFragment inPage = AlipayDepositTest.fragment(navigation, CapitalInFragment.class);
        pickGatewayAndAmount(navigation, inPage.getView(), "扫码支付");
        ShadowAlertDialog.reset();
        inPage.getView().findViewById(R.id.btn_pay).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The QR dialog is a child of the deposit page. The wait holds until its web view has been
        // given a URL.
        UserSteps.until(() -> shadowOf((WebView) child(inPage, QrCodePayDialogFragment.class).getView().findViewById(R.id.webview_pay)).getLastLoadedUrl() != null);
        QrCodePayDialogFragment qr = child(inPage, QrCodePayDialogFragment.class);
        String url = shadowOf((WebView) qr.getView().findViewById(R.id.webview_pay)).getLastLoadedUrl();
        // The URL must go to the barcode description action and end with barcode_addr=alipay_qr.
        assertTrue(url, url.contains("/barcode_pay_desc.action?") && url.endsWith("&barcode_addr=alipay_qr"));
        // The QR order request must have been recorded as code 4015.
        assertTrue(server.received().toString().contains("requestCode=4015"));
        assertEquals(capital, AlipayDepositTest.capital(navigation));
    }

    /** The page's dialog of the given type, or null while it is not shown. */
    private static <T> T child(Fragment page, Class<T> type) {
        // Only the page's child fragment manager is searched. Unlike AlipayDepositTest.fragment,
        // this returns null instead of failing.
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Picks the gateway named name on a capital page and enters 200 on the number pad. */
    private static void pickGatewayAndAmount(NavigationActivity navigation, View page, String name) throws Exception {
        RecyclerView gateways = (RecyclerView) page.findViewById(R.id.recyclerview_gateway_capital);
        // Walks every adapter position, not just the laid-out rows, and clicks every row whose
        // label matches.
        for (int i = 0; i < gateways.getAdapter().getItemCount(); i++) {
            gateways.scrollToPosition(i); // the small test screen lays out only the first rows
            UserSteps.run(100);
            // After scrolling, the holder for position i is laid out;
            // findViewHolderForAdapterPosition gives null for positions that are not.
            View row = gateways.findViewHolderForAdapterPosition(i).itemView;
            TextView label = (TextView) row.findViewById(R.id.tv_gateway_name);
            if (label != null && name.contentEquals(label.getText())) row.performClick();
        }
        // The amount field opens DefaultNumberInputDialogFragment, whose digit board is tapped by
        // position.
        page.findViewById(R.id.tv_amount).performClick();
        UserSteps.run(300);
        RecyclerView keys = (RecyclerView) AlipayDepositTest.fragment(navigation, DefaultNumberInputDialogFragment.class)
                .getDialog().findViewById(R.id.digit_board);
        for (int key : new int[]{1, 10, 10, 11}) { // 2, 0, 0, confirm
            keys.findViewHolderForAdapterPosition(key).itemView.performClick();
        }
        UserSteps.run(300);
    }

    /** The last six-digit number after prefix in the stand-in's simulated text-message inbox for cell. */
    private static String texted(String cell, String prefix) throws Exception {
        // Reads the inbox page for cell from port 9702 as UTF-8 text.
        try (InputStream in = new URL("http://127.0.0.1:9702/sms?cell=" + cell).openStream()) {
            // Captures the six digits right after prefix; for example, "验证码：123456" gives
            // "123456".
            Matcher m = Pattern.compile(prefix + "(\\d{6})").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String found = null;
            while (m.find()) found = m.group(1);
            return found;
        }
    }
}
