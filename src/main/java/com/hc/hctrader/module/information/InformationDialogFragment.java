/*
 * Pages through notification entries one at a time in a dialog. It starts at the index and list
 * passed in the arguments and fetches further pages of 20 from InformationRepository when the user
 * steps past the end. Shared state is items, index and hasMore. onClick moves index; showItem then
 * displays the entry and marks it read, triggers loadMore, or steps back. loadMore appends through
 * the handler and calls showItem again. Display starts in onResume only when the session's
 * notification_priv flag is true; otherwise the dialog closes.
 */
package com.hc.hctrader.module.information;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.lk.model.Execution;
import com.lk.base.quote.Session;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

public class InformationDialogFragment extends DialogFragment implements View.OnClickListener {

    public static String EXTRA_DATA = "com.hc.hctrader.module.information.InformationDialogFragment.DATA";
    public static String EXTRA_START_INDEX = "com.hc.hctrader.module.information.InformationDialogFragment.START_INDEX";
    private TextView messageView;
    private TextView titleView;
    private Button negativeButton;
    private Button positiveButton;
    private List<Execution> items;
    /**
     * Stays true until a page comes back empty, so the last loaded entry keeps offering "下一条"
     * until then.
     */
    private boolean hasMore = true;
    private int index = 0;
    private DialogInterface.OnDismissListener dismissListener;
    private AppSettings dataManager = AppSettings.getInstance();
    private Handler handler = new Handler();

    @SuppressLint("UseSparseArrays")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or data leave an empty list at index 0. onResume then turns this into
        // a loadMore from offset 0.
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt(EXTRA_START_INDEX, 0);
            items = (List<Execution>) args.getSerializable(EXTRA_DATA);
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View view = View.inflate(getActivity(), R.layout.fragment_information_dialog, null);
        dialog.setContentView(view);
        initViews(view);
        return dialog;
    }

    private void initViews(View view) {
        view.findViewById(R.id.content).setVisibility(View.VISIBLE);
        messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText("正在查询通知，请稍候。");
        messageView.setOnClickListener(this);

        titleView = (TextView) view.findViewById(R.id.title);
        // 默认加载中显示
        titleView.setText("玩儿命加载中……");
        titleView.setVisibility(View.VISIBLE);
        negativeButton = (Button) view.findViewById(R.id.negative_button);
        positiveButton = (Button) view.findViewById(R.id.positive_button);
        negativeButton.setText("关闭");
        positiveButton.setText("关闭");
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Session session = dataManager.checkSession(getContext());
        // A missing or false flag counts as not permitted and dismisses the dialog before anything
        // is shown.
        Boolean value = (Boolean) session.getTopicFlags().get("notification_priv");
        boolean permitted;
        if (value != null && value) {
            permitted = true;
        } else {
            permitted = false;
        }

        if (permitted) {
            showItem(index);
        } else {
            dismiss();
        }
    }

    /**
     * A valid index is displayed. An index equal to size with pages still pending loads the next
     * page. An empty list with no pages left closes the dialog. Otherwise the field index is
     * decremented and retried, e.g. size 3, no pages left and index 3 shows entry 2. The parameter
     * shadows the field, so only that last branch changes the field.
     */
    private void showItem(int index) {
        if (items.size() > index && index >= 0) {
            // At the first entry the negative button reads "没有了". Pressing it drives index to -1,
            // and onClick then dismisses.
            if (index == 0) {
                negativeButton.setText("没有了");
            } else {
                negativeButton.setText("上一条");
            }

            if (!hasMore && index == items.size() - 1) {
                positiveButton.setText("没有了");
            } else {
                positiveButton.setText("下一条");
            }

            Execution execution = items.get(index);
            titleView.setText(execution.getSymbol());
            String text = execution.getAccount();
            if (text != null) {
                text = text.trim();
            }
            messageView.setText(text);
            // Marks the shown entry read both on the object and, through markRead, in the store.
            execution.setHedged(true);
            markRead(execution.getTradeId());
        } else if (hasMore && items.size() == index) {
            loadMore();
        } else if (!hasMore && items.isEmpty()) {
            dismiss();
        } else if (!hasMore) {
            showItem(--this.index);
        }
    }

    private void markRead(final int id) {
        dataManager.execute(new Runnable() {
            @Override
            public void run() {
                InformationRepository.markRead(getActivity(), id, true);
            }
        });
    }

    /**
     * The offset is one past the last entry's getFilledQty(), or 0 when the list is empty. The
     * query runs inside dataManager.execute, while appending and re-showing are posted to the
     * handler created with this fragment.
     */
    private void loadMore() {
        dataManager.showProgress("正在加载数据,请稍后", getActivity());
        dataManager.execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                int size = items.size();
                if (size > 0) {
                    Execution execution = items.get(size - 1);
                    offset = execution.getFilledQty() + 1;
                }

                final List<Execution> subItems = InformationRepository.queryInformation(getActivity(), offset, 20);
                // An empty page ends paging; the showItem call that follows then falls into its
                // no-more branches.
                if (subItems.size() == 0) {
                    hasMore = false;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items.addAll(subItems);
                        showItem(index);
                    }
                });
                dataManager.hideProgress();
            }
        });
    }

    /**
     * Positive moves forward and dismisses only once past the end with no pages left; at index
     * equal to size with pages left, showItem loads more. Negative moves back and dismisses below
     * 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_button:
                ++index;
                if (!hasMore && index >= items.size()) {
                    dismiss();
                } else {
                    showItem(index);
                }
                break;
            case R.id.negative_button:
                --index;
                if (index < 0) {
                    dismiss();
                } else {
                    showItem(index);
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Returns this so it can be chained at construction. onDismiss forwards to this listener after
     * the superclass handling.
     */
    public InformationDialogFragment setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }
}
