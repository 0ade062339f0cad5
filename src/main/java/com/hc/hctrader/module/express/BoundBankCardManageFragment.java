/*
 * Manages the user's bound bank cards on a full screen, where cards can be added, edited and
 * unbound but not picked. The list is fetched when the fragment is shown again after being hidden,
 * and after any successful edit or unbind. Each remote call runs in a Runnable given to
 * app.execute and hands its result to handler. Message 16 fills the adapter, and message 9 reports
 * a successful unbind and reloads.
 */
package com.hc.hctrader.module.express;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.BankCardAdapter;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Account;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BoundBankCardManageFragment extends BaseFragment implements View.OnClickListener{

    private Handler handler;
    private BankCardAdapter bankCardAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate without a Looper, so messages are handled on the main thread where
        // onCreate runs and can update the adapter there.
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 16:
                        // Replaces the adapter's cards with the freshly fetched list.
                        List<Account> cards = (List<Account>) msg.obj;
                        bankCardAdapter.setCards(cards);
                        break;

                    case 9:
                        app.showMessage("解绑成功");
                        loadBoundBankCards();
                        break;

                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Building the view does not fetch cards; loading happens in onHiddenChanged when the
        // fragment is shown, or after an edit or unbind succeeds.
        View view = inflater.inflate(R.layout.fragment_pay_bank_card_manage,container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment becomes visible, so cards changed elsewhere appear on
        // return.
        if (!hidden){
            loadBoundBankCards();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_bank_cart:
                // A null card opens the edit dialog without a "bankEdit" argument, so a new card
                // is added.
                editBankCard(null);
                break;
        }
    }

    private void initViews(View view){

        ListView cardList = (ListView) view.findViewById(R.id.express_bank_card_manage_list);
        // The adapter starts with an empty list and is filled only when message 16 arrives.
        bankCardAdapter = new BankCardAdapter(getActivity(), R.layout.item_bank_card,true, new ArrayList<Account>(), new BankCardAdapter.BankCardActionListener() {
            @Override
            public void onCardChecked(int position, Account Account) {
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

        cardList.setAdapter(bankCardAdapter);

        LinearLayout add_bank_cart = (LinearLayout)view.findViewById(R.id.add_bank_cart);
        add_bank_cart.setOnClickListener(this);

    }

    private void confirmUnbind(final Account account){
        // The unbind request is sent only when the confirm button of this dialog is pressed.
        DialogHelper.showConfirmDialog(getActivity(),"", "确定取消绑定这张银行卡吗?", getResources().getString(R.string.action_confirm), getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                app.execute(new Runnable() {
                    @Override
                    public void run() {
                        RemoteApiClient remote = RemoteApiClient.getInstance();
                        try {
                            // A reply other than "ok" and errors are both reported to the user.
                            String success = remote.unbindBankCard(app.checkSession(getContext()), account.getCode(), null);
                            if (success != null && success.equals("ok")) {
                                handler.sendEmptyMessage(9);
                            } else {
                                app.showMessage("解绑失败");
                            }
                        } catch (IOException | JSONException | ServiceException e) {
                            // The text uses the exception's toString, which carries its class name
                            // as well as its message.
                            app.showMessage("解绑失败：" + e);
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
                // Only a successful edit triggers a reload.
                if (success) {

                    loadBoundBankCards();
                }
            }
        });
        Bundle args = new Bundle();
        if (card != null) {
            args.putSerializable("bankEdit", card);
        }
        fragment.setArguments(args);
        fragment.show(getActivity().getSupportFragmentManager(), "");
    }

    private void loadBoundBankCards() {
        app.showProgress("正在获取绑定银行卡列表", getActivity());
        app.execute(new Runnable() {
            @Override
            public void run() {

                RemoteApiClient remote = RemoteApiClient.getInstance();
                try {
                    List<Account> BankCards = remote.getBoundBankCards(app.checkSession(getContext()));
                    // A null list from the server posts nothing and keeps the current cards.
                    if (BankCards != null) {
                        // Message.obtain takes a message from the shared pool instead of
                        // allocating a new one.
                        Message msg = Message.obtain();
                        msg.obj = BankCards;
                        msg.what = 16;
                        handler.sendMessage(msg);
                    }
                } catch (IOException | JSONException | ServiceException e) {
                    app.showMessage("获取绑定银行卡失败："+e);
                    Log.e(getClass().toString(), "获取绑定银行卡失败：", e);
                } finally {
                    // Hides the progress whether the fetch worked, returned null or threw.
                    app.hideProgress();
                }
            }
        });
    }
}
