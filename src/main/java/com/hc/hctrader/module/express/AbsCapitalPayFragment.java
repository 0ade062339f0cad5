/*
 * Shared deposit and withdrawal screen logic. It loads the usable payment gateways in the
 * background, lists them, takes an amount from a number dialog, and keeps the pay button's label
 * and enabled state in step with both. Background jobs run through app.execute and report back by
 * posting numbered messages to the handler built in onCreate, so view changes happen on that
 * handler's thread. onCreate must therefore run before onCreateView, since initViews starts the
 * gateway load. For payment, pay either submits at once or first fetches bound cards and routes
 * through payWithCards and the card dialogs. Labels, hints, preview text, gateway filtering and
 * submission come from the PaymentApi side and are not implemented in this class.
 */
package com.hc.hctrader.module.express;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.a.a.a.a.b.c;
import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.account.adapter.GatewayAdapter;
import com.hc.hctrader.module.trade.model.CodeItem;
import com.hc.hctrader.module.trade.item.SelectableItem;
import com.hc.hctrader.module.general.DefaultNumberInputDialogFragment;
import com.hc.hctrader.util.AppLog;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Account;
import com.lk.model.Order;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

/**
 * 充值 提现 fragment 抽象父类
 */
public abstract class AbsCapitalPayFragment extends BaseFragment implements View.OnClickListener, PaymentApi {
    /**
     * Shown in place of gatewaySuccessLayout when no gateway is available; showGateways switches
     * between the two.
     */
    private TextView gatewayFailText;
    private LinearLayout gatewaySuccessLayout;
    private RecyclerView gatewayRecyclerView;
    private GatewayAdapter gatewayAdapter;

    private Spinner currencySpinner;
    private TextView amountText;
    /**
     * Read from the session once in onCreate; protected so subclasses can use it.
     */
    protected TradeGear tradeGear;
    /**
     * 用户选择的网关
     */
    private Order selectedGateway;
    /**
     * Its text and enabled state are set only through updatePayButton, apart from the initial
     * label in initViews.
     */
    private Button payButton;
    /**
     * Protected, so subclasses can post the same message codes.
     */
    protected Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the session attribute to be a TradeGear.
        tradeGear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so worker threads post results here instead of touching views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // msg.obj is the non-empty gateway list posted by loadGateways.
                    case 13://成功获取可用到网关
                        // The received list is copied, so the list handed to filterGateways is
                        // not the one the loader built.
                        List<Order> list = new ArrayList<>();
                        list.addAll((Collection<Order>) msg.obj);
                        filterGateways(list);
                        break;
                    // Unpacks the bundle built by loadBoundBankCards. A null card list becomes an
                    // empty one, which payWithCards treats as having no cards and offers to add
                    // one.
                    case 16://成功获取绑定的银行卡列表
                        Bundle bundle = (Bundle) msg.obj;
                        List<Account> cards = new ArrayList<>();
                        Order gateway = (Order) bundle.getSerializable("gateway");
                        double price = bundle.getDouble("price");
                        String actionName = bundle.getString("action_name");
                        List<Account> boundCardList = (List<Account>) bundle.getSerializable("bound_bank_card_list");

                        if (boundCardList != null) {
                            cards.addAll(boundCardList);
                        }

                        payWithCards(gateway, price, actionName, cards);
                        break;
                    // Reached on a failed load and on a null or empty result, so filterGateways
                    // handles both with an empty list.
                    case 17://获取可用网关失败
                        ArrayList<Order> gateways = new ArrayList<>();
                        filterGateways(gateways);
                        break;
                    // Codes 18 and 19 are not sent by the methods here. Both pay with
                    // selectedGateway.
                    case 18://使用绑定过的卡进行 充值、提现操作
                        Account account = (Account) msg.obj;
                        // The amount is re-read from amountText, so that text must hold a parsable
                        // number at this point.
                        startPayment(selectedGateway, Double.valueOf(amountText.getText().toString()), account);
                        break;
                    case 19://未绑定银行卡 进行充值、提现操作
                        // msg.obj must be a boxed Double; the cast unboxes it.
                        double account1 = (double) msg.obj;
                        startPayment(selectedGateway, account1, null);
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_capital, container, false);
        initViews(view);
        // Runs after initViews so the button starts correct. The amount text is empty, so parsing
        // fails and the button is disabled with getActionLabel() as its text.
        updatePayButton();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_amount:
                showAmountInput(amountText);
                break;
            case R.id.btn_pay:
                // The button is enabled only when updatePayButton saw both a selected gateway and
                // a parsable amount, which are the values handed to submit.
                submit(selectedGateway, Double.valueOf(amountText.getText().toString()));
                break;
        }
    }

    /**
     * 初始化各个控件
     */
    private void initViews(View view) {
        // 货币
        currencySpinner = (Spinner) view.findViewById(R.id.spinner_currency);
        List<String> currencyList = new ArrayList<>();
        // The only entry, which matches getCurrencyCode always returning "CNY".
        currencyList.add("人民币");
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_gateway, R.id.spinner_item_label, currencyList);
        currencyAdapter.setDropDownViewResource(R.layout.item_express_spinner_list);
        currencySpinner.setAdapter(currencyAdapter);
        // 金额
        amountText = (TextView) view.findViewById(R.id.tv_amount);

        // The same hint is copied into the amount dialog, so getAmountHint must not leave the hint
        // null.
        amountText.setHint(getAmountHint());

        amountText.setOnClickListener(this);

        // 目前可用的充值或者提现的网关
        initGatewayList(view);

        // 充值/提现按钮
        payButton = (Button) view.findViewById(R.id.btn_pay);
        payButton.setText(getActionLabel());
        payButton.setOnClickListener(this);
    }

    /**
     * 初始化可用于充值或提现 的 网关列表
     */
    private void initGatewayList(View view) {
        gatewayFailText = (TextView) view.findViewById(R.id.tv_gateway_fail);
        gatewaySuccessLayout = (LinearLayout) view.findViewById(R.id.layout_gateway_success);
        gatewayRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_gateway_capital);
        // Starts empty; showGateways replaces its data once gateways arrive.
        gatewayAdapter = new GatewayAdapter(new ArrayList<c>());
        gatewayRecyclerView.setAdapter(gatewayAdapter);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 takes one span and any other type takes the full span count. With a
                // span count of 1, both fill the single column.
                return gatewayAdapter.getItemViewType(position) == 0 ? 1 : layoutManager.getSpanCount();
            }
        });

        gatewayRecyclerView.setLayoutManager(layoutManager);
        // A tap stores the gateway and refreshes the button. For example, choosing a gateway with
        // amount "50.00" enables it with the preview text.
        gatewayAdapter.setOnGatewaySelectedListener(new GatewayAdapter.OnGatewaySelectedListener() {
            @Override
            public void onGatewaySelected(int pos, Order item) {
                // 记录当前选择的网关
                selectedGateway = item;

                updatePayButton();
            }
        });

        // Starts as soon as the views exist; results return through handler codes 13 and 17.
        loadGateways();
    }

    /**
     * 获取已绑定的银行卡列表
     */
    private void loadBoundBankCards(final Order gateway, final double price, final String actionName) {
        // Runs on a worker thread. Only a non-null result posts code 16, so a null result or an
        // error ends the payment flow without a message to the handler.
        app.execute(new Runnable() {
            @Override
            public void run() {
                RemoteApiClient client = RemoteApiClient.getInstance();
                try {
                    List<Account> result = client.getBoundBankCards(app.checkSession(getContext()));
                    if (result != null) {
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("gateway", gateway);
                        bundle.putDouble("price", price);
                        bundle.putString("action_name", actionName);
                        // The list returned by the client must be Serializable for this cast to
                        // succeed.
                        bundle.putSerializable("bound_bank_card_list", (Serializable) result);
                        msg.obj = bundle;
                        msg.what = 16;
                        handler.sendMessage(msg);
                    }
                } catch (IOException | JSONException | ServiceException e) {
                    String error = "获取绑定银行卡失败：" + e;
                    // The error is shown and logged, but nothing is posted, so no card dialog
                    // appears.
                    app.showMessage(error);
                    AppLog.error(error);
                }
            }
        });
    }

    /**
     * 从服务器加载目前可用于充值或提现的网关
     */
    private void loadGateways() {
        // The progress indicator is hidden in the finally block, whatever the outcome.
        app.showProgress("正在获取可交易的网关", getActivity());
        app.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RemoteApiClient client = RemoteApiClient.getInstance();
                    List<Order> gateways = client.getGateways(app.checkSession(getContext()));
                    // A null or empty gateway list posts 17, like a failed load.
                    if (gateways != null && gateways.size() > 0) {
                        Message msg = Message.obtain();
                        msg.obj = gateways;
                        msg.what = 13;
                        handler.sendMessage(msg);

                    } else {
                        handler.sendEmptyMessage(17);
                    }
                } catch (SocketTimeoutException e) {
                    app.showMessage("获取可交易网关错误：连接超时请重试...");
                    handler.sendEmptyMessage(17);
                } catch (IOException | ServiceException | JSONException e) {
                    app.showMessage("获取可交易网关错误：" + e);
                    AppLog.errorWithThrowable(getClass().toString() + "获取可交易网关错误：", e);
                    handler.sendEmptyMessage(17);
                } finally {
                    app.hideProgress();
                }
            }
        });
    }

    protected void showGateways(List<Order> gateways) {
        // The adapter is always refreshed, even for an empty list, so stale gateways are cleared.
        gatewayAdapter.replaceData(buildGatewayItems(gateways));

        switch (gateways.size()) {
            // 没有可交易的网关，无法进行充值或者提现
            case 0:
                gatewayFailText.setVisibility(View.VISIBLE);
                gatewaySuccessLayout.setVisibility(View.GONE);

                break;
            // 当一网关可交易时，默认为选中
            case 1:
                gatewayFailText.setVisibility(View.GONE);
                gatewaySuccessLayout.setVisibility(View.VISIBLE);
                // With one gateway the list stays invisible but keeps its space. That gateway
                // becomes selectedGateway without a tap.
                gatewayRecyclerView.setVisibility(View.INVISIBLE);
                selectedGateway = gateways.get(0);

                break;
            // 当不只一个网关时
            default:
                gatewayFailText.setVisibility(View.GONE);
                gatewaySuccessLayout.setVisibility(View.VISIBLE);
                gatewayRecyclerView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 获取选择的货币
     */
    protected String getCurrencyCode() {
        // Returns "CNY" whatever position is selected.
        switch (currencySpinner.getSelectedItemPosition()) {
            case 0:
        }

        return "CNY";
    }

    /**
     * 因为网关列表展现使用了 RecyclerView ，需要将网关列表转化成列表项
     */
    private List<c> buildGatewayItems(List<Order> list) {

        List<c> result = new ArrayList<>();

        // Each Order is wrapped with its list index as the count.
        for (int i = 0; i < list.size(); i++) {
            Order item = list.get(i);
            SelectableItem displayItem = new SelectableItem(item);
            displayItem.setCount(i);

            // A null contract number adds no sub-item. An empty one adds the placeholder "暂无网关描述".
            // For example, the values "", null and "A" give a placeholder, nothing, and "A".
            if (item.getContractNo() != null) {
                CodeItem codeItem = new CodeItem(TextUtils.isEmpty(item.getContractNo()) ? "暂无网关描述" : item.getContractNo());
                displayItem.addSubItem(codeItem);
            }

            result.add(displayItem);
        }

        return result;
    }

    private void showAmountInput(final TextView amountText) {
        DefaultNumberInputDialogFragment dialog = new DefaultNumberInputDialogFragment();
        dialog.setHint(amountText.getHint().toString());
        dialog.setListener(new DefaultNumberInputDialogFragment.NumberInputListener() {
            @Override
            public void onNumberEntered(double value) {
                String strValue;
                // BigDecimal.valueOf(double) uses the double's shortest decimal form before
                // rounding half up to two places. For example, 2.5 shows as "2.50".
                BigDecimal bigDecimal = BigDecimal.valueOf(value);
                strValue = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString();

                // Values that round to zero become the smallest amount. For example, 0.004 rounds
                // to "0.00" and is shown as "0.01".
                if ("0.00".equals(strValue)) {
                    strValue = "0.01";
                }

                amountText.setText(strValue);

                // The amount changed, so the button's label and enabled state are recomputed.
                updatePayButton();
            }

            @Override
            public void onInputInvalid(String error) {
                // Only a message is shown; the current amount text stays as it was.
                app.showMessage("数据格式不对" + error);
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    /**
     * @param actionName 操作名字
     */
    protected void pay(Order gateway, double price, String actionName) {
        // An active gateway needs a bound card. The card path is asynchronous and continues
        // through handler code 16, then payWithCards.
        if (gateway.isActive()) {// 需要绑卡
            loadBoundBankCards(gateway, price, actionName);
        } else {// 不需要绑卡进行充值或者提现操作
            // No card is needed, so the account is null.
            submitPayment(gateway, price, null);
        }
    }

    private void payWithCards(final Order gateway, final double price, final String actionName, List<Account> boundCardList) {
        // With no cards, a confirm dialog offers to add one. Only a successful add leads on to
        // card selection; the negative button has no listener.
        if (boundCardList.size() == 0) {
            String content = "您尚未添加银行卡,无法完成";
            DialogHelper.showConfirmDialog(getActivity(), "提示", content + actionName, "立即添加", "稍后考虑", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BankCardDialogFragment bankCardDialogFragment = new BankCardDialogFragment();
                    bankCardDialogFragment.show(getChildFragmentManager(), "");
                    bankCardDialogFragment.setResultCallback(new BankCardDialogFragment.ResultCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                showBoundCardDialog(gateway, price);
                            }
                        }
                    });
                }
            }, null);
        } else {
            showBoundCardDialog(gateway, price);
        }
    }

    private void showBoundCardDialog(final Order gateway, final double price) {
        BoundBankCardDialogFragment dialogFragment = new BoundBankCardDialogFragment();
        dialogFragment.show(getChildFragmentManager(), "");
        dialogFragment.setSelectionListener(new BoundBankCardDialogFragment.BankCardSelectionListener() {
            @Override
            public void onBankCardChanged(boolean isSuccess) {

            }

            @Override
            public void onBankCardSelected(Account account) {
                // The chosen card is submitted with the gateway and price captured when the dialog
                // was opened.
                submitPayment(gateway, price, account);
            }
        });
    }

    /**
     * 根据情况更新支付按钮的文字 Text
     */
    protected void updatePayButton() {
        try {
            String amount = amountText.getText().toString();
            // For example, an amount of "100.00" parses to 100.0, so previewText receives "100.0",
            // since String.valueOf(double) keeps one decimal place here.
            double price = Double.valueOf(amount);
            payButton.setEnabled((selectedGateway != null));
            payButton.setText(selectedGateway == null ? "请选择网关" : previewText(selectedGateway, String.valueOf(price)));
        } catch (NumberFormatException e) {
            // An empty or unparsable amount disables the button. The text is getActionLabel() with
            // no gateway selected, or "请输入金额" with one.
            payButton.setEnabled(false);
            payButton.setText(selectedGateway == null ? getActionLabel() : "请输入金额");
        }
    }

    /**
     * 重置选择的金额
     */
    protected void resetAmount() {
        amountText.setText("");
        // The empty text fails to parse, so the button goes disabled through the
        // NumberFormatException branch.
        updatePayButton();
    }

}
