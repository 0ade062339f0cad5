/*
 * Shows an agreement page in a dialog, with a title bar above a WebView and a confirm button below
 * it. onCreateDialog reads the title and URL from the fragment arguments. It then calls bindViews,
 * which wires the views and calls loadAgreement to start the page load. The page is shown only if
 * the title the page reports equals the expected title. Otherwise a failure text takes its place
 * and the confirm button is disabled, and a load error also disables the button.
 */
package com.hc.hctrader.module.general;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

public class AgreementDialog extends DialogFragment implements View.OnClickListener{
    private WebView webView;
    private TextView failView;
    private boolean titleMatched;
    private String agreementUrl;
    private String agreementTitle;
    private Button positiveButton;
    private TextView titleView;

    public AgreementDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View view = View.inflate(getActivity(), R.layout.fragment_agreement_dialog, null);
        Bundle bundle = getArguments();
        // getArguments() must be non-null here, so the dialog has to be created with an arguments
        // Bundle. Both the title and URL keys should be set in it.
        agreementTitle = bundle.getString("com.hc.hctrader.module.general.AgreementDialog.AGREEMENT_TITLE");
        agreementUrl = bundle.getString("com.hc.hctrader.module.general.AgreementDialog.AGREEMENT_MESSAGE_URL");
        dialog.setContentView(view);
        // Runs after both fields are read, because bindViews shows agreementTitle and its
        // loadAgreement call needs agreementUrl.
        bindViews(view);
        return dialog;
    }

    /**
     * 绑定组件
     */
    private void bindViews(final View view) {
        webView = (WebView) view.findViewById(R.id.webview_message);
        failView = (TextView) view.findViewById(R.id.tv_fail);
        failView.setOnClickListener(this);
        titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(agreementTitle);
        titleView.setVisibility(View.VISIBLE);
        positiveButton = (Button)view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(this);
        loadAgreement();
    }
    @Override
    public void onClick(View view) {
        // Only the confirm button acts here. Clicks from any other view id, including the failure
        // text, fall through with no effect.
        switch (view.getId()) {
            case R.id.positive_button:
                dismiss();
                break;
        }
    }

    private void loadAgreement() {
        // With a null URL nothing loads and no WebView clients are installed, so the layout's own
        // visibility stays as it is.
        if (agreementUrl != null) {
            webView.loadUrl(agreementUrl);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView webView, String title) {
                    super.onReceivedTitle(webView, title);
                    // Set on every page, so only a page whose title matches counts as matched.
                    titleMatched = agreementTitle.equals(title);
                }
            });
            webView.setWebViewClient(new WebViewClient(){
                // Every link the user follows loads inside this same WebView instead of going to
                // another app. Returning true tells WebView the navigation was handled.
                public boolean shouldOverrideUrlLoading(WebView wv, String url){
                    wv.loadUrl(url);
                    return true;
                }
                public void onPageFinished(WebView view , String url){

                    // titleMatched still holds the default false if no title arrived before the
                    // page finished, so that case shows the failure view.
                    if (titleMatched) {
                        webView.setVisibility(View.VISIBLE);
                        failView.setVisibility(View.GONE);
                    } else {
                        webView.setVisibility(View.GONE);
                        failView.setVisibility(View.VISIBLE);
                        // Nothing in this class enables the button again, so after a mismatch it
                        // stays off for the life of the dialog.
                        positiveButton.setEnabled(false);
                    }
                }
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                    AppSettings.getInstance().showMessage("网页获取超时，请重试...");
                    positiveButton.setEnabled(false);
                }
            });
        }
    }
}
