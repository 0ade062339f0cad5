/*
 * Runs a deposit payment in a WebView and closes itself once the outcome is known. onCreate reads
 * the gateway, bank card, amount and comment from the launching intent, then loads a URL built
 * from the gateway's base address plus query parameters. The chrome and page clients check page
 * titles, started URLs and link clicks against the gateway's client id to show a result message
 * and finish, and Alipay links are handed to the Alipay SDK. Page script can save a QR code, open
 * WeChat or start WeChat Pay through two bridges. Between onStart and onStop, a capital-change
 * event can also close the page, and onDestroy removes any QR images that were saved.
 */
package com.hc.hctrader.module.express;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.zxing.WriterException;
import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.QrCodeGenerator;
import com.hc.values.DoubleValue;
import com.lk.base.quote.Session;
import com.lk.model.Account;
import com.lk.model.Order;
import com.lk.jgjtrader.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewPayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The client id drives every per-gateway branch below, and the order number is used as the
     * base URL of the pay page.
     */
    private Order gateway;//出入金渠道
    /**
     * Only read when the gateway reports isActive, where its code becomes agreement_no.
     */
    private Account bank;//银行卡
    /**
     * Kept as text; it goes into the URL as is and is parsed to a double for WeChat Pay and the
     * capital check.
     */
    private String amount;//金额
    private String comment;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fuiou);

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            bank = (Account) bundle.getSerializable("bank");
            amount = bundle.getString("amount");
            gateway = (Order) bundle.getSerializable("gateway");
            comment =bundle.getString("comment");
        }
        // Returning here skips all WebView setup, since every client below dereferences gateway.
        if (gateway == null) {
            appManager.showMessage("支付网关参数错误：请刷新出入资金页面重试！");
            finish();
            return;
        }
        LinearLayout layoutOperation = (LinearLayout) findViewById(R.id.layout_operation_container);

        Button btnSaveQr = (Button) findViewById(R.id.btn_save_qrcode);
        btnSaveQr.setOnClickListener(this);

        Button btnPayWithApp = (Button) findViewById(R.id.btn_open_weixin);
        btnPayWithApp.setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.webview_pay);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setDrawingCacheEnabled(true);
        webView.loadUrl(buildPayUrl());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // For yijipay, a title without "&" shown while still on the initial pay URL is
                // displayed as a message and the page closes; buildPayUrl is rebuilt, and logged
                // again, for the comparison.
                switch (gateway.getClientId()) {
                    case "yijipay":
                        if (title != null && !title.contains("&")) {
                            if (buildPayUrl().equals(view.getUrl())) {
                                appManager.showMessage(title);
                                finish();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        webView.addJavascriptInterface(new QrCodeJsBridge(), "android");
        webView.addJavascriptInterface(new WechatPayBridge(), "wechatApp");
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                         // Outcomes are detected from the URL the page is starting
                                         // to load, before its content arrives.
                                         switch (gateway.getClientId()) {
                                             case "jdpay":
                                                 // parseResultCode returns 0 when no usable code is
                                                 // found, so only an explicit 100000 counts as
                                                 // success.
                                                 if (parseResultCode(url) == 100000) {
                                                     appManager.showMessage("入金成功");
                                                     finish();
                                                 }
                                                 break;
                                             case "openepay":
                                                 if (url.contains("success.com")) {
                                                     appManager.showMessage("入金成功");
                                                     finish();
                                                 }
                                                 break;
                                             case "yijipay":
                                                 if (url.contains("payDetails_success.html")) {
                                                     appManager.showMessage("入金成功");
                                                     finish();
                                                 } else if (url.contains("payDetails_handle.html")) {
                                                     appManager.showMessage("入金支付中，请稍候查看资金变化或者联系客服.");
                                                     finish();
                                                 } else if (url.contains("page/success.html")) {
                                                     // The final yijipay page counts as success only when
                                                     // its URL carries both FINISHED and success=true;
                                                     // anything else is reported as a failure.
                                                     if (url.contains("FINISHED") && url.contains("success=true")) {
                                                         appManager.showMessage("入金成功");
                                                     } else {
                                                         appManager.showMessage("入金失败， 请再试一次.");
                                                     }
                                                     finish();
                                                 }
                                                 break;
                                             default:
                                                 break;
                                         }

                                         super.onPageStarted(view, url, favicon);
                                     }

                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                         super.onPageFinished(view, url);
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                                         // Returning true below means the WebView never navigates
                                         // on its own; every followed link is either loaded
                                         // explicitly here or, for Alipay, taken over by the SDK.
                                         if ("alipay".equals(gateway.getClientId())) {
                                             // The "http" prefix also matches https, so the second
                                             // test adds nothing; non-http Alipay links are
                                             // consumed without being loaded.
                                             if (url.startsWith("http") || url.startsWith("https")) {
                                                 final PayTask task = new PayTask(WebViewPayActivity.this);
                                                 // A non-empty result means the SDK recognised the
                                                 // link as an H5 order and can pay it natively;
                                                 // otherwise the link loads as a normal page.
                                                 final String ex = task.fetchOrderInfoFromH5PayUrl(url);
                                                 if (!TextUtils.isEmpty(ex)) {
                                                     // h5Pay blocks until the Alipay flow ends, so it
                                                     // runs on appManager's executor rather than the UI
                                                     // thread.
                                                     appManager.execute(new Runnable() {
                                                         public void run() {
                                                             com.alipay.sdk.j.a_2 result = task.h5Pay(ex, true);
                                                             // A non-empty b() goes to showAlipayResult and
                                                             // closes the page; a non-empty a() is then loaded
                                                             // back into the WebView.
                                                             if (!TextUtils.isEmpty(result.b())) {
                                                                 showAlipayResult(result.b());
                                                                 finish();
                                                             }

                                                             if (!TextUtils.isEmpty(result.a())) {
                                                                 view.loadUrl(result.a());
                                                             }

                                                         }
                                                     });
                                                 } else {
                                                     view.loadUrl(url);
                                                 }
                                             }
                                         } else {
                                             view.loadUrl(url);
                                         }
                                         return true;
                                     }
                                 }

        );
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering only while started limits event delivery to the visible page, and it must be
        // undone in onStop because EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The prefix, including its leading space, must match the file names written by
        // saveQrCode.
        FileUtils.deleteFilesByPrefix("HcTrader", " wechatpay_barcode_");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCapitalChange(DoubleValue value) {
        // The test is one-sided: with amount "100", a value of 100 gives 0 and finishes, 150 gives
        // 50 and stays, and any value below 100 also finishes. amount must hold a parseable number
        // here.
        if (value.getValue() - Double.valueOf(amount) < 0.00001) {
            finish();
        }
    }


    @Override
    protected void initPage() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // The custom bar's back icon finishes the activity instead of using the default home
        // navigation.
        actionBar.setCustomView(R.layout.actionbar_about);
        ImageView mBack= (ImageView) findViewById(R.id.actionbar_settlement_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView mTitle = (TextView) findViewById(R.id.actionbar_query_title_text);
        mTitle.setText("正在入金");
    }

    private void showAlipayResult(String result) {
        // Codes not listed keep this default text.
        String resultMsg = "支付宝支付：未知错误，请稍候再试";
        switch (result) {
            case "9000":
                resultMsg = "支付成功";
                break;
            case "8000":
                resultMsg = "订单处理中，如已支付成功请关注入金提醒。";
                break;
            case "4000":
                resultMsg = "支付失败";
                break;
            case "5000":
                resultMsg = "请勿重复支付";
                break;
            case "6001":
                resultMsg = "用户取消，请再次确认";
                break;
            case "6002":
                resultMsg = "网络出错，请稍后再试";
                break;
            default:
                break;
        }
        appManager.showMessage(resultMsg);
    }

    /**
     * 构建url
     */
    private String buildPayUrl() {
        // Example result:
        // base?currency=CNY&amount=100&user_ip=…&gateway=jdpay&token=…&platform=android; the
        // amount goes in unencoded, while the comment is percent-encoded with Uri.encode.
        Session session = appManager.checkSession(this);
        StringBuilder sb = new StringBuilder();
        sb.append(gateway.getOrderNo() + "?");
        sb.append("currency=" + "CNY");
        sb.append("&amount=" + amount);
        sb.append("&user_ip=" + session.getBranch());

        if (gateway.isActive()) {
            // bank must be non-null whenever the gateway is active.
            sb.append("&agreement_no=" + bank.getCode());
        }

        sb.append("&gateway=" + gateway.getClientId());
        sb.append("&token=" + session.getSubject());
        sb.append("&platform=android");
        if (comment != null) {
            sb.append("&comment=" + Uri.encode(comment));
        }
        // token 不写入日志
        AppLog.error("url：" + sb.toString().replaceAll("token=[^&]*", "token=***"));
        return sb.toString();
    }

    /**
     * Takes the first "&"-separated piece that contains "code" anywhere, then the text after its
     * first "="; e.g. "…/return?code=100000&x=1" yields 100000. A non-numeric value leaves 0, and
     * the search stops at that first match.
     */
    private int parseResultCode(String url) {
        int result = 0;
        String[] params = url.split("&");
        for (String param : params) {
            if (param.contains("code")) {
                String[] keyValue = param.split("=");
                try {
                    result = Integer.valueOf(keyValue[1]);
                } catch (NumberFormatException e) {
                    // Ignore
                }
                break;
            }
        }

        return result;
    }

    private void openWeChat() {
        try {
            // An explicit component targets WeChat's launcher activity; if WeChat is not installed
            // the launch throws ActivityNotFoundException, which becomes a message.
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            appManager.showMessage("检查到您手机没有安装微信，请安装后使用该功能");
        }
    }

    private void saveQrCode(String qrCodeUrl) {
        Bitmap bitmap;
        try {
            // Encodes the page-supplied text as a 400×400 QR image and passes the app icon bitmap
            // to the generator.
            bitmap = QrCodeGenerator.encode(qrCodeUrl, 400, 400,
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_icon));
        } catch (WriterException e) {
            AppLog.error("生成二维码错误：" + e.getMessage());
            appManager.showMessage("生成二维码错误,请确保你的app版本是最新版");
            return;
        }

        try {
            // The timestamp keeps repeated saves from overwriting each other; the prefix is what
            // onDestroy deletes by.
            FileUtils.saveBitmap(bitmap, "HcTrader", " wechatpay_barcode_" + System.currentTimeMillis() + ".jpg");
            appManager.showMessage("保存成功");
        } catch (IOException e) {
            appManager.showMessage("二维码保存错误，请稍候再试");
            AppLog.error("保存二维码出错：" + e.getMessage());
        }
    }

    private void launchWechatPay(String wxPayParams) {
        // When WeChat is missing the page closes right away, because WeChat Pay cannot continue
        // without it.
        if (!com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, null).isWXAppInstalled()) {
            appManager.showMessage("请先安装微信APP");
            finish();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("wx_pay_params", wxPayParams);
            bundle.putDouble("amount", Double.valueOf(amount));
            try {
                // The target activity is looked up by this app's package name; a null repeater or
                // map throws the NullPointerException handled below. The page finishes in either
                // case.
                launchActivity((Class) appManager.getRepeater().getWxPayClassMap().get(getPackageName()), bundle);
            } catch (NullPointerException e) {
                AppLog.errorWithThrowable("", e);
                appManager.showMessage("支付异常，请检查你的应用是否已经升级到最新版本！");
            }
            finish();
        }
    }

    /**
     * Exposed as "wechatApp"; page script passes the WeChat Pay parameters as one string, on the
     * WebView's background thread.
     */
    private class WechatPayBridge {
        @JavascriptInterface
        public void startWechatPay(String wxPayParams) {
            launchWechatPay(wxPayParams);
        }
    }

    /**
     * Exposed as "android"; both calls come from page script on the WebView's background thread.
     */
    private class QrCodeJsBridge {
        @JavascriptInterface
        public void onSaveQRCodeButtonClick(String qrCodeUrl) {
            saveQrCode(qrCodeUrl);
        }

        @JavascriptInterface
        public void onOpenWeiXinButtonClick() {
            openWeChat();
        }
    }
}
