/*
 * Opens a web payment page for a deposit. onCreate reads the bank account, amount, order number
 * and gateway Order from the intent, sets up a WebView with JavaScript, and POSTs a signed XML
 * order form to the gateway URL. buildPayUrl maps Account and Order getters onto gateway fields,
 * signs a pipe-joined string with MD5 and wraps the XML in the form body. PayWebViewClient watches
 * every page start and closes the activity on the success or failure page, showing a message.
 */
package com.hc.hctrader.module.express;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.lk.base.quote.util.Md5Utils;
import com.lk.base.quote.util.UrlParams;
import com.lk.model.Account;
import com.lk.model.Order;
import com.lk.jgjtrader.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

@SuppressLint("SetJavaScriptEnabled")
public class FuiouPayActivity extends BaseActivity {


    private Account bank;
    private WebView webView;
    /**
     * Order whose getters carry the gateway settings. getSide is the merchant code and getOrderNo
     * the POST URL. getTimeInForce, getExchange and getClientId fill BACKURL, REURL and HOMEURL,
     * and getSymbol enters only the signature.
     */
    private Order gateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fuiou);
        bank = (Account) getIntent().getSerializableExtra("bank");
        String amount = getIntent().getStringExtra("amount");
        String orderNo = getIntent().getStringExtra("orderNo");
        gateway = (Order) getIntent().getSerializableExtra("gateway");
        // Without a gateway no form can be built, so the user is told to refresh and finish() is
        // called.
        if (gateway == null){
            appManager.showMessage("支付网关参数错误：请刷新出入资金页面重试！");
            finish();
        }
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // PayWebViewClient keeps all navigation inside this WebView, so its onPageStarted sees
        // every result page.
        webView.setWebViewClient(new PayWebViewClient());
        startPayment(gateway, bank, orderNo, amount);
    }

    private void startPayment(Order gateway, Account bank, String orderNo, String amount) {
        // 金额转换为分
        String amountInt = String.valueOf(Math.round(Double.parseDouble(amount) * 100));
        try {
            String pay = buildPayUrl(gateway, bank, orderNo, amountInt);
            // POSTs the form as UTF-8 bytes to the URL from gateway.getOrderNo(). Any failure in
            // building or posting shows the message and finishes.
            webView.postUrl(gateway.getOrderNo(), pay.getBytes("UTF-8"));
        }catch (Exception e){
            appManager.showMessage("支付失败:"+e.getMessage());
            finish();
        }
    }

    @Override
    @JavascriptInterface
    public void finish() {
        super.finish();
    }

    @Override
    protected void initPage() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_about);
        ImageView backImage = (ImageView) findViewById(R.id.actionbar_settlement_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.actionbar_query_title_text);
        titleText.setText("正在入金");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; with no history left, it finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }else{
                finish();
            }
        }
        return false;
    }

    private class PayWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Pages are matched by URL substring. "success_popbox.html" means success;
            // "newpay/fail.html" means failure, with the reason in the responsemsg query
            // parameter.
            if (url.contains("success_popbox.html")) {
                appManager.showMessage("支付成功");
                finish();
            } else if (url.contains("newpay/fail.html")) {
                Map<String, String> map = UrlParams.parseQueryParams(url);
                try {
                    // The reason is URL-decoded twice, e.g. "%2520" becomes "%20" and then a
                    // space. If decoding throws, only a log entry is written and the activity
                    // stays open.
                    String msg = URLDecoder.decode(map.get("responsemsg"), "utf-8");
                    String msg1 = URLDecoder.decode(msg, "utf-8");
                    appManager.showMessage(msg1);
                    finish();
                } catch (UnsupportedEncodingException e) {
                    Log.e(getClass().toString(), "url解析失败" + e);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Returns "ENCTP=0&VERSION=2.0&MCHNTCD=<merchant>&FM=<xml>". The signature is the MD5 of 15
     * values joined by "|": 11, 2.0, merchant, order number, user id, amount in cents, region,
     * getTimeInForce, country, currency, 0, 1, getClientId, getExchange, getSymbol. This order
     * differs from the XML tag order, so a change to one needs checking against the other.
     */
    public String buildPayUrl(Order gateway, Account bank, String orderNo, String amount) throws IOException, NoSuchAlgorithmException {

        String userid = String.valueOf(appManager.checkSession(this).getInvestorId());
        String bankCode = bank.getCountry();

        // Reads the country's bytes in the default charset back as UTF-8; on Android, where the
        // default is UTF-8, the text is unchanged.
        bankCode = new String(bankCode.getBytes(Charset.defaultCharset().name()), "utf-8");
        String region = bank.getRegion();
        String currency = bank.getCurrency();
        String sign = Md5Utils.md5("11|" + "2.0|" + gateway.getSide() + "|" + orderNo + "|" + userid + "|" + amount + "|" + region + "|" + gateway.getTimeInForce() + "|" + bankCode + "|" + currency + "|" + "0" + "|1|" + gateway.getClientId() + "|" + gateway.getExchange() + "|" + gateway.getSymbol());
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            // XML is written as UTF-8 into an in-memory stream. endDocument below flushes the
            // serializer, so the stream holds the whole ORDER element when toString reads it.
            serializer.setOutput(stream, "UTF-8");
            serializer.startTag(null, "ORDER");
            appendXmlTag("MCHNTCD", gateway.getSide(), serializer);
            appendXmlTag("TYPE", "11", serializer);
            appendXmlTag("VERSION", "2.0", serializer);
            appendXmlTag("LOGOTP", "1", serializer);
            appendXmlTag("MCHNTORDERID", orderNo, serializer);
            appendXmlTag("USERID", userid, serializer);
            appendXmlTag("AMT", amount, serializer);
            appendXmlTag("BANKCARD", region, serializer);
            appendXmlTag("NAME", bankCode, serializer);
            appendXmlTag("IDTYPE", "0", serializer);
            appendXmlTag("IDNO", currency, serializer);
            appendXmlTag("BACKURL", gateway.getTimeInForce(), serializer);
            appendXmlTag("REURL", gateway.getExchange(), serializer);
            appendXmlTag("HOMEURL", gateway.getClientId(), serializer);
            appendXmlTag("SIGNTP", "md5", serializer);
            appendXmlTag("SIGN", sign, serializer);
            serializer.endTag(null, "ORDER");
            serializer.endDocument();
            // The merchant code appears twice: as MCHNTCD in the form and inside the XML.
            return "ENCTP=0&VERSION=2.0&MCHNTCD=" + gateway.getSide() + "&FM=" + stream.toString();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes one <tag>value</tag> element; the serializer escapes XML special characters in value.
     */
    private void appendXmlTag(String tag,String value,XmlSerializer serializer) throws IOException {
        serializer.startTag(null,tag);
        serializer.text(value);
        serializer.endTag(null,tag);
    }

}
