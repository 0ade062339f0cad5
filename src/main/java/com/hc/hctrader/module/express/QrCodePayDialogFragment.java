/*
 * Shows a dialog that loads a payment page in a WebView and lets the user copy their account name
 * or jump to Alipay or WeChat to pay. newInstance packs the amount, page URL and gateway contact
 * into fragment arguments; onCreate unpacks them and shows a progress indicator, and onCreateView
 * builds the views. When a page finishes loading, the progress is hidden and the account name and
 * amount are pushed into the page's handleMessage script function. The page can call back through
 * a bridge named android to copy a name or start the app payment, the same actions the two buttons
 * trigger.
 */
package com.hc.hctrader.module.express;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.hc.hctrader.module.general.BaseDialogFragment;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.ClipboardHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.jgjtrader.R;
import com.lk.model.Contact;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class QrCodePayDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private double amount;
    private String url;
    /**
     * Its email field picks the app ("alipay" means Alipay, anything else WeChat), and its name
     * field is parsed as the Alipay link.
     */
    private Contact barcodeGateway;

    /**
     * Values go through the arguments Bundle so they are restored when the system re-creates the
     * fragment; the Contact must be Serializable to be stored there.
     */
    public static QrCodePayDialogFragment newInstance(Contact barcodeGateway, double amount, String url) {
        QrCodePayDialogFragment fragment = new QrCodePayDialogFragment();
        Bundle args = new Bundle();
        args.putDouble("amount", amount);
        args.putString("url", url);
        args.putSerializable("barcode_gateway", barcodeGateway);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null) {
            app.showMessage("参数传递错误");
            dismiss();
        } else {
            amount = bundle.getDouble("amount");
            url = bundle.getString("url");
            barcodeGateway = (Contact) bundle.getSerializable("barcode_gateway");
        }

        // The indicator stays up until onPageFinished in initViews hides it.
        app.showProgress("正在打开支付页面", getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Window.requestFeature must run before the dialog content is set, which is why it
            // sits here rather than after inflation.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View rootView = inflater.inflate(R.layout.fragment_dialog_qrcode_pay, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_copy:
                ClipboardHelper.copyText(app.getContext(), getAccountName());
                app.showMessage("账号已经复制到剪贴板！");
                break;
            case R.id.btn_pay:
                payWithApp();
                break;
            default:
                break;
        }
    }

    @Override
    public int[] getDialogMargins() {
        return null;
    }

    private void payWithApp() {
        Intent intent = new Intent();
        // Alipay opens the gateway link with a VIEW intent; every other value launches WeChat's
        // launcher activity by explicit component, and only that branch handles the app being
        // absent.
        if ("alipay".equals(barcodeGateway.getEmail())) {
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(barcodeGateway.getName());
            intent.setData(content_url);
            startActivity(intent);
        } else {
            try {
                ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(cmp);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                app.showMessage("检查到您手机没有安装微信，请安装后使用该功能");
            }
        }
    }

    /**
     * Returns an empty string when no gateway was passed, so the pay button label then reads
     * without an app name.
     */
    private String getPaymentName() {
        if (barcodeGateway != null) {
            return "alipay".equals(barcodeGateway.getEmail()) ? "支付宝" : "微信";
        }
        return "";
    }

    private void initViews(View rootView) {
        WebView webView = (WebView)rootView.findViewById(R.id.webview_pay);
        // Loads redirects inside this WebView instead of handing them to an external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //重定向URL
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(url);

        // A WebView holds one client, so this replaces the one set above; loadUrl is asynchronous,
        // so the page-finished callback reaches this client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                app.hideProgress();

                // Double quotes are swapped for single quotes so the JSON fits inside the
                // double-quoted script argument, e.g. ["AB12",100.5] becomes ['AB12',100.5].
                String s = buildPayload().replaceAll("\"", "'");
                view.loadUrl("javascript:handleMessage(\"" + s + "\")");
            }
        });
        webView.addJavascriptInterface(new PayJsBridge(), "android");

        TextView tvAccount = (TextView) rootView.findViewById(R.id.tv_account);
        tvAccount.setText("您支付的账号是:" + getAccountName());

        Button btnCopy = (Button) rootView.findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(this);

        Button btnPay = (Button) rootView.findViewById(R.id.btn_pay);
        btnPay.setText("前往" + getPaymentName() + "支付:" + TradeTextFormat.formatTwoDecimals(amount));
        btnPay.setOnClickListener(this);
    }

    private String buildPayload() {
        // Builds a two-element array, account name then amount, in the order handleMessage
        // receives them.
        JSONArray data = new JSONArray();
        try {
            data.put(getAccountName()).put(amount);
        } catch (JSONException e) {
            AppLog.error("创建用户名和金额错误" + e.getMessage());
        }

        return data.toString();
    }

    private String getAccountName() {
        // Locale.US keeps the upper-casing independent of the device language, avoiding
        // locale-specific mappings such as the Turkish dotted i.
        return app.checkSession(getContext()).getUserId().toUpperCase(Locale.US);
    }

    /**
     * Exposed to page script as "android"; WebView calls these methods on its own background
     * thread, not the UI thread.
     */
    private class PayJsBridge {
        @JavascriptInterface
        public void onCopyButtonClick(String name) {
            ClipboardHelper.copyText(app.getContext(), name);
            app.showMessage("账号已经复制到剪贴板！");
        }

        @JavascriptInterface
        public void onPayButtonClick() {
            payWithApp();
        }
    }
}
