/*
 * Shows the user's bound bank cards in a dialog where one can be picked, added, edited or unbound.
 * Remote calls run inside Runnables given to session.execute and report back through handler
 * messages. Message 16 carries the fetched card list, and message 9 marks a successful unbind and
 * triggers a reload. Any add, edit or unbind that succeeds sets changed, and the registered
 * BankCardSelectionListener receives that flag when the dialog is dismissed. Picking a card
 * reports it and dismisses the dialog.
 */
package com.hc.hctrader.module.express;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.BankCardAdapter;
import com.hc.hctrader.module.general.BaseDialogFragment;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Account;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BoundBankCardDialogFragment extends BaseDialogFragment implements View.OnClickListener{

    private Handler handler;
    private AppSettings session;
    private BankCardAdapter bankCardAdapter;

    /**
     * Callbacks for the host: onBankCardSelected fires when a card is tapped, and
     * onBankCardChanged fires on dismiss with whether the card list was modified.
     */
    public interface BankCardSelectionListener{
        public void onBankCardSelected(Account account);
        public void onBankCardChanged(boolean isChanged);
    }

    @Override
    public int[] getDialogMargins() {
        return null;
    }

    /**
     * Becomes true after a successful unbind or edit and is not reset while the dialog lives.
     */
    private boolean changed;
    private BankCardSelectionListener selectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared AppSettings instance, used for progress, messages, session checks and running the
        // remote calls.
        session = AppSettings.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_bank_card, container, false);
        initViews(view);

        loadBoundBankCards();

        // Created without a Looper, so it is bound to the thread running onCreateView, and
        // handleMessage updates the adapter on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 16:
                        // The list object is handed straight from the worker to the adapter.
                        List<Account> cards = (List<Account>) msg.obj;
                        bankCardAdapter.setCards(cards);
                        break;

                    case 9:
                        session.showMessage("解绑成功");
                        loadBoundBankCards();
                        break;
                    case 10:
                        session.showMessage("解绑失败");
                        break;
                }
            }
        };
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgbtn_bank_card_edit:
                // Delegates to the adapter's toggleAll.
                bankCardAdapter.toggleAll();
                break;
            case R.id.imgbtn_bank_card_add:
                // A null card opens the edit dialog with no "bankEdit" argument.
                editBankCard(null);
                break;
        }
    }

    private void loadBoundBankCards() {
        session.showProgress("正在获取已经绑定的银行卡列表", getActivity());
        session.execute(new Runnable() {
            @Override
            public void run() {
                RemoteApiClient remote = RemoteApiClient.getInstance();

                try {
                    // checkSession supplies the session value for the request; a null list posts
                    // nothing and leaves the cards already shown.
                    List<Account> BankCards = remote.getBoundBankCards(session.checkSession(getContext()));
                    if (BankCards != null) {
                        Message msg = new Message();
                        msg.what = 16;
                        msg.obj = BankCards;
                        handler.sendMessage(msg);
                    }
                } catch (IOException | JSONException | ServiceException e) {
                    session.showMessage("获取绑定的银行卡出错：" + e.getMessage());
                    Log.e(getClass().toString(), "获取绑定的银行卡出错：", e);
                } finally {
                    // Runs on success and failure alike, so the progress shown at the start is
                    // always hidden.
                    session.hideProgress();
                }
            }
        });
    }

    private void initViews(View view) {

        ImageButton imgbtn_edit = (ImageButton) view.findViewById(R.id.imgbtn_bank_card_edit);
        ImageButton imgbtn_add = (ImageButton) view.findViewById(R.id.imgbtn_bank_card_add);
        imgbtn_add.setOnClickListener(this);
        imgbtn_edit.setOnClickListener(this);

        bankCardAdapter = new BankCardAdapter(getActivity(), R.layout.item_bank_card, new ArrayList<Account>(), new BankCardAdapter.BankCardActionListener() {
            @Override
            public void onCardChecked(int position, Account Account) {
                if(selectionListener !=null) {
                    selectionListener.onBankCardSelected(Account);
                }
                // Selection ends the dialog; onDismiss then still reports changed.
                dismiss();
            }

            @Override
            public void onEditCard(Account Account) {
                editBankCard(Account);
            }

            @Override
            public void onDeleteCard(Account Account) {
                confirmUnbind(Account);
            }
        });

        ListView cardList = (ListView) view.findViewById(R.id.bank_card_list);
        cardList.setAdapter(bankCardAdapter);

        // Meant to be shown in place of the list when the adapter has no cards.
        TextView empty = new TextView(getActivity());
        empty.setText("暂未绑定任何银行卡");
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        empty.setLayoutParams(params);
        cardList.setEmptyView(empty);
        cardList.setClickable(true);
    }

    private void confirmUnbind(final Account account){
        DialogHelper.showConfirmDialog(getActivity(),"", "确定取消绑定这张银行卡吗?", getResources().getString(R.string.action_confirm), getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                session.execute(new Runnable() {
                    @Override
                    public void run() {
                        RemoteApiClient remote = RemoteApiClient.getInstance();
                        try {
                            String success = remote.unbindBankCard(session.checkSession(getContext()), account.getCode(), "");
                            // Only the exact reply "ok" counts as success; any other reply shows
                            // nothing and leaves the list as it is.
                            if (success != null && success.equals("ok")) {
                                changed = true;
                                // Message 9 makes the handler show the success text and fetch the
                                // list again.
                                handler.sendEmptyMessage(9);
                            }
                        } catch (IOException | JSONException | ServiceException e) {
                            AppSettings.getInstance().showMessage(e.getMessage());
                            Log.e(getClass().toString(), "解绑出错", e);
                        }
                    }
                });
            }
        }, null);
    }

    private void editBankCard(final Account card) {
        BankCardDialogFragment fragment = new BankCardDialogFragment();
        fragment.setResultCallback(new BankCardDialogFragment.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                // A failed or cancelled edit leaves both the list and changed untouched.
                if (success) {
                    changed = true;
                    loadBoundBankCards();
                }
            }
        });
        Bundle args = new Bundle();
        if (card != null) {
            // The card is passed under "bankEdit" only when editing an existing one; adding sends
            // empty arguments.
            args.putSerializable("bankEdit", card);
        }
        fragment.setArguments(args);
        fragment.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(selectionListener !=null) {
            // Called on each dismissal, whether it came from picking a card or from closing the
            // dialog.
            selectionListener.onBankCardChanged(changed);
        }
    }

    /**
     * Must be set before the dialog is dismissed for either callback to fire.
     */
    public void setSelectionListener(BankCardSelectionListener callback){
        selectionListener = callback;
    }
}
