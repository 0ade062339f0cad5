/*
 * Shows the app introduction as a web page loaded from a URL string resource, with JavaScript
 * enabled on the WebView. initPage replaces the default action bar content with a custom layout
 * holding a back button and a title. The back button closes the activity.
 */
package com.hc.hctrader.module.about;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.lk.jgjtrader.R;

public class AppIntroductionActivity extends BaseActivity implements View.OnClickListener {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_introduction);
        WebView webView = (WebView) findViewById(R.id.introduction_web_view);
        webView.loadUrl(getResources().getString(R.string.url_app_introduction_html));
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initPage() {
        // Logo, title and home icon are switched off so that only the custom view appears in the
        // action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_about);
        // These ids are looked up only after setCustomView has added the custom action bar layout
        // to the window.
        ImageButton backButton = (ImageButton) findViewById(R.id.actionbar_settlement_back);
        TextView title = (TextView) findViewById(R.id.actionbar_query_title_text);
        backButton.setOnClickListener(this);
        title.setText(getResources().getString(R.string.app_introduction));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // finish() returns the user to whatever started this activity; no result is set.
            case R.id.actionbar_settlement_back:
                finish();
                break;
        }
    }
}
