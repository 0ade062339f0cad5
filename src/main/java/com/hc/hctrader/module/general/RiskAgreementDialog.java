/*
 * Shows a risk agreement page in a WebView and accepts or rejects it through a Callback taken from
 * the fragment arguments. The page counts as loaded only when its title equals the dialog title.
 * Until then a retry view is shown and the accept button stays disabled. Each successful load
 * restarts a five-step countdown on a repeating task from AppSettings, and only when it finishes
 * is the accept button enabled. The checkbox state is reported with acceptance unless always_show
 * hides it.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import java.util.concurrent.ScheduledFuture;

public class RiskAgreementDialog extends DialogFragment implements View.OnClickListener {

    /**
     * 倒计时
     */
    private int countdown = 5;
    /**
     * 倒计时任务
     */
    private ScheduledFuture<?> countdownTask;

    private Button negativeButton;
    private Button positiveButton;
    private WebView webView;
    private TextView failView;
    private TextView titleView;

    private CheckBox agreementCheckBox;

    private Callback<Boolean> confirmCallback;
    private String messageUrl;
    private String dialogTitle;
    private boolean alwaysShow;
    /**
     * Set from the latest onReceivedTitle and read in onPageFinished; it is false until a title
     * arrives.
     */
    private boolean pageTitleMatched;

    public RiskAgreementDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View view = View.inflate(getActivity(), R.layout.fragment_risk_agreement_dialog, null);
        dialog.setContentView(view);

        Bundle arguments = getArguments();
        // All four values come from the arguments bundle, so the caller must set arguments with
        // these keys before showing; always_show defaults to false.
        confirmCallback = (Callback<Boolean>) arguments.get("RiskAgreementDialog.confirm_callback");
        messageUrl = arguments.getString("RiskAgreementDialog.message.url");
        dialogTitle = arguments.getString("RiskAgreementDialog.title");
        alwaysShow = arguments.getBoolean("RiskAgreementDialog.always_show", false);

        initViews(view);

        return dialog;
    }

    private void initViews(View view) {
        webView = (WebView) view.findViewById(R.id.webview_message);
        failView = (TextView) view.findViewById(R.id.tv_fail);
        failView.setOnClickListener(this);

        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(dialogTitle);
        titleView.setVisibility(View.VISIBLE);

        negativeButton = (Button) view.findViewById(R.id.negative_button);
        positiveButton = (Button) view.findViewById(R.id.positive_button);

        negativeButton.setText("拒绝");
        // The initial label matches the first countdown tick, which shows 5 again.
        positiveButton.setText("同意(" + countdown + ")");

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        agreementCheckBox = (CheckBox) view.findViewById(R.id.display_risk_agreement);
        // With always_show the checkbox is hidden, but its unchanged state is still passed to
        // onResult on acceptance.
        if (alwaysShow) {
            agreementCheckBox.setVisibility(View.GONE);
        }

        // Acceptance stays disabled until a title-matched page finishes loading and the countdown
        // runs out.
        positiveButton.setEnabled(false);
        loadAgreement();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The callback holds its activity, which cannot be written with the saved arguments; this
        // dialog keeps it in confirmCallback.
        getArguments().remove("RiskAgreementDialog.confirm_callback");
    }

    @Override
    public void onClick(View v) {
        // A dialog restored after its process ended has no callback, and any tap closes it.
        if (confirmCallback != null) {
            switch (v.getId()) {
            case R.id.positive_button:
                // The callback receives whether the checkbox is ticked, then the dialog closes.
                confirmCallback.onResult(agreementCheckBox.isChecked());
                dismiss();
                break;

            case R.id.negative_button:
                confirmCallback.onCancel();
                dismiss();
                break;

            case R.id.tv_fail:
                // Retries with the same URL; a new load runs through the same title check and
                // restarts the countdown.
                loadAgreement();
                break;
            }
        } else {
            dismiss();
        }
    }

    private void loadAgreement() {
        if (messageUrl != null) {
            // Nothing loads when no URL was given, so the page area never appears and acceptance
            // stays disabled.
            webView.loadUrl(messageUrl);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // An exact, case-sensitive match is required, so any other page, such as an
                    // error page with its own title, fails the check.
                    pageTitleMatched = dialogTitle.equals(title);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true after loading the URL here keeps link navigation inside this
                    // WebView instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A page finishing with a title other than dialogTitle shows the retry view
                    // and keeps the button disabled.
                    if (pageTitleMatched) {
                        webView.setVisibility(View.VISIBLE);
                        failView.setVisibility(View.GONE);

                        // Any earlier countdown is cancelled before the new one starts, so two
                        // tasks never decrement the same counter.
                        if (countdownTask != null) {
                            countdownTask.cancel(true);
                        }
                        countdown = 5;
                        positiveButton.setEnabled(false);

                        countdownTask = AppSettings.getInstance().scheduleRepeating(new Runnable() {
                            @Override
                            public void run() {
                                // Each run takes the current value and then decrements it. Runs
                                // see 5, 4, 3, 2, 1, each shown in the label, and the sixth run
                                // sees 0, cancels itself and enables the button. Every UI change
                                // is posted to the button's thread.
                                final int remaining = countdown--;
                                if (remaining == 0) {
                                    countdownTask.cancel(true);
                                    positiveButton.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            positiveButton.setEnabled(true);
                                            positiveButton.setText("同意");
                                        }
                                    });

                                } else if (remaining > 0) {
                                    positiveButton.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            positiveButton.setText("同意(" + remaining + ")");
                                        }
                                    });

                                } else {
                                    // A negative value appears only if a run happens after the
                                    // zero step; the button is then disabled again.
                                    positiveButton.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            positiveButton.setEnabled(false);
                                            positiveButton.setText("同意");
                                        }
                                    });

                                }
                            }
                        }, 0L, 1000L);

                    } else {
                        webView.setVisibility(View.GONE);
                        failView.setVisibility(View.VISIBLE);
                        positiveButton.setEnabled(false);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Only a message is shown and the button disabled; the retry view is not made
                    // visible on this path.
                    AppSettings.getInstance().showMessage("网页获取超时，请重试...");
                    positiveButton.setEnabled(false);
                }
            });
        }
    }
}
