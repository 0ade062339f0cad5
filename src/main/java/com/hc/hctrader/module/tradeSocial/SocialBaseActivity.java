/*
 * Shows the social center web page in a WebView and lets the page close the activity. The base URL
 * comes from app settings, decrypted with Rc4Cipher, with the social center path appended. The
 * lifecycle overrides only forward to the superclass.
 */
package com.hc.hctrader.module.tradeSocial;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hc.hctrader.BaseBizActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.Rc4Cipher;
import com.lk.jgjtrader.R;

public class SocialBaseActivity extends BaseBizActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_social_base);
        WebView webView = (WebView) findViewById(R.id.social_wrapper);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // A WebViewClient keeps link navigation inside this WebView instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new WebChromeClient());
        // Exposes quit() to the page's scripts
        webView.addJavascriptInterface(this, "WebSocial");
        webView.loadUrl(Rc4Cipher.decrypt(AppSettings.getInstance().getSocialUrl()) + "/websocial/social_center.win");
    }

    /**
     * The annotation is needed for the bridge to expose this method to scripts on API 17 and
     * later; the page calls it as WebSocial.quit().
     */
    @JavascriptInterface
    public void quit() {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
