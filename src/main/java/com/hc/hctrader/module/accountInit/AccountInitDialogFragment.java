/*
 * Runs a non-cancelable account setup dialog with up to two steps, shown one at a time in a child
 * container. A password step is queued when the trade config is not visible, and a security
 * question step when neither config nor session is active. needsAccountInit is a separate static
 * check that callers can use to decide whether to show the dialog at all. Each step's onComplete
 * sets its config flag and calls showNextFragment, which swaps in the next step or finishes. If a
 * password step was queued, finishing shows a re-login message and exits the app; otherwise the
 * dialog just dismisses. onExit from either step dismisses and exits.
 */
package com.hc.hctrader.module.accountInit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppExitHelper;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Session;
import com.lk.a.a.market.TradeConfig;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 首次登陆或密码修改时初始化用户相关信息
 */

public class AccountInitDialogFragment extends DialogFragment {

    /**
     * Steps in display order. initFragments fills the list each time onCreateView runs.
     */
    private List<InitBaseFragment> fragments = new ArrayList<>(3);
    /**
     * Index of the step now in the container. prepareFragment reads it to choose between the
     * finish label and the next label.
     */
    private int currentIndex = 0;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Set when the password step is queued. It decides whether finishing exits the app and whether
     * the dismiss listener is called.
     */
    private boolean passwordAdded = false;

    private AppSettings appHelper = AppSettings.getInstance();

    public static AccountInitDialogFragment newInstance() {
        return new AccountInitDialogFragment();
    }

    /**
     * Returns false when the config is not visible, or when session and config are both inactive;
     * && binds before ||. When the config is locked, it also returns false if there is no last
     * login time or if that login is older than getDepth() hours. Example: depth 24 and a last
     * login 30 hours ago gives a cutoff of now minus 24 hours, which is after the login, so the
     * result is false; a login 2 hours ago gives true.
     */
    public static boolean needsAccountInit() {
        Session s = ConnectionManager.getInstance().getSession();
        TradeConfig c = s.getSettings();
        if (!c.isVisible() || !s.isActive() && !c.isActive()) {
            return false;
        } else if (c.isLocked()) {
            if (s.getLastLoginTime() == null) {
                return false;
            }
            // only within the configured number of hours after the last login
            Calendar cal = Calendar.getInstance();
            // Moves the calendar back from now by the configured number of hours to form the
            // cutoff.
            cal.add(Calendar.HOUR_OF_DAY, -(c.getDepth()));
            if (cal.after(s.getLastLoginTime())) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.dialog_dim_false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_account_init, container, false);
        initFragments();
        // With no steps queued nothing is committed, and onResume closes the dialog.
        if (fragments.size() > 0) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_dialog_fragment_account_init_container, prepareFragment(fragments.get(currentIndex)))
                    .commit();
        }
        // Back press and outside touches cannot close the dialog; only step callbacks end it.
        setCancelable(false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With an empty list the dialog closes when it resumes. Since passwordAdded is false, the
        // dismiss listener still fires.
        if (fragments.size() == 0) {
            dismiss();
        }
    }

    private void initFragments() {
        Session s = ConnectionManager.getInstance().getSession();
        final TradeConfig c = s.getSettings();
        if (!c.isVisible()) {
            InitPasswordFragment f = InitPasswordFragment.create();
            f.setListener(new InitPasswordFragment.PasswordChangeListener() {
                @Override
                public void onComplete() {
                    // Updates the shared config object before moving on, so later checks on it see
                    // the step as done.
                    c.setVisible(true);
                    showNextFragment();
                }

                @Override
                public void onExit() {
                    exitToLogin();
                }
            });
            passwordAdded = true;
            fragments.add(f);
        }
        if (!c.isActive() && !s.isActive()) {
            InitSecurityQuestionFragment f = InitSecurityQuestionFragment.newInstance();
            f.setCallback(new InitPasswordFragment.PasswordChangeListener() {
                @Override
                public void onComplete() {
                    c.setActive(true);
                    showNextFragment();
                }

                @Override
                public void onExit() {
                    exitToLogin();
                }
            });
            fragments.add(f);
        }
    }

    private InitBaseFragment prepareFragment(InitBaseFragment f) {
        // Example: with two steps, index 0 gets the next label and index 1 the finish label; a
        // single step gets the finish label.
        f.setButtonLabels("退出", currentIndex == fragments.size() - 1 ? "完成" : "下一步");
        return f;
    }

    private void showNextFragment() {
        // The pre-increment moves past the finished step. Once it reaches the list size, the
        // wizard is over.
        if (++currentIndex < fragments.size()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fl_dialog_fragment_account_init_container, prepareFragment(fragments.get(currentIndex)))
                    .commit();
        } else if (passwordAdded) {   //密码修改
            // After a password change the app exits (code 0) instead of closing the dialog, so the
            // user must log in again.
            appHelper.showMessage("修改了密码,需要重新登录");
            AppExitHelper.exit(getActivity(), 0);
        } else {  //密保题目
            dismiss();
        }
    }

    private void exitToLogin() {
        // The dialog is dismissed before the app exit runs.
        dismiss();
        AppExitHelper.exit(getActivity(), 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is skipped when a password step was queued, because that path exits the
        // app. Clearing it afterwards means it fires at most once.
        if (!passwordAdded && dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        dismissListener = null;
    }

    /**
     * Returns this so the call can be chained after newInstance().
     */
    public AccountInitDialogFragment setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

}
