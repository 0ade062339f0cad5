/*
 * Shows a web page in a WebView and describes itself to the navigation through constant
 * InstrumentInfo values.
 */
package com.hc.hctrader.module.tradelive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.lk.jgjtrader.R;

public class TradeLiveFragment extends BaseFragment implements InstrumentInfo {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trade_live, container, false);
        initWebView(rootView);
        return rootView;
    }

    private void initWebView(View rootView) {
        webView = (WebView) rootView.findViewById(R.id.trade_live);
        webView.loadUrl("https://www.baidu.com/");
        // The client loads each followed link in this same WebView and returns true, so navigation
        // stays inside the fragment instead of passing the URL to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override public String getLabel() {
        return "trade_live";
    }

    /**
     * Returns the string resource id of the drawer title rather than a count.
     */
    @Override public int getCount2() {
        return R.string.navigation_drawer_trade_live;
    }

    @Override public int getIndex() {
        return 0;
    }

    @Override public short getKind() {
        return 75;
    }
}
