/*
 * Supplies the deposit page by filling in the hooks of AbsCapitalPayFragment: labels, which
 * gateways to list, a preview of equity after deposit, and the submit path. On submit,
 * confirmCapitalIn computes the fee with showBoundCardDialog and checks the amount with
 * validateAmount. After the user confirms, it hands off to the inherited pay. submitPayment and
 * startPayment then branch on the gateway's order type. Gateways arrive as Order objects whose
 * fields carry gateway settings: getQuantity the direction, getOrderType the payment style,
 * getPrice the minimum, and getStopPrice and getFilledPrice the fee rate and fee floor.
 */
package com.hc.hctrader.module.express;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.model.Account;
import com.lk.model.Contact;
import com.lk.model.Order;
import com.lk.base.quote.Session;
import com.lk.a.a.market.Portfolio;
import com.lk.base.quote.util.DoubleUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *用于入金的Fragment
 */
public class CapitalInFragment extends AbsCapitalPayFragment{

    /**
     * 获取显示的标题
     */
    @Override
    public String getActionLabel(){
        return "去入金";
    }

    /**
     * 根据不同的需求显示不同的入金提示信息
     */
    @Override
    public String getAmountHint(){
        return "请输入入金金额";
    }

    /**
     * 过滤需要显示的支付网关
     */
    @Override
    public void filterGateways(List<Order> orders) {
        // Keeps gateways whose quantity is 0 or 2; the withdrawal page keeps 1 or 2, so quantity 2
        // gateways appear on both pages.
        List<Order> result = new ArrayList<>();

        for (Order order : orders){
            switch (order.getQuantity()){
                case 0:
                case 2:
                    result.add(order);
                    break;
            }
        }

        showGateways(result);
    }

    /**
     *获取预览的显示信息
     */
    @Override
    public String previewText(Order selectedGateway, String input){
        // With no gateway selected, the preview is just the action label.
        String result = getActionLabel();
        // Parsing comes before the gateway check, so the input must be numeric even when no
        // gateway is chosen.
        double amount = Double.parseDouble(input);
        if (selectedGateway != null){
            // Rate for this page's currency code; unboxing throws NullPointerException if the map
            // has no entry for it.
            double rate = tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(getCurrencyCode());
            NumberFormat format = TradeTextFormat.getPriceFormat();
            // Example: input 1000, fee 5 and rate 2 give (1000 - 5) / 2 = 497.5, which is added to
            // the BASE portfolio total and floored to cents.
            amount = amount - showBoundCardDialog(selectedGateway, amount);
            amount = amount / rate;
            Portfolio portfolio = tradeGear.getCapitalMap().get("BASE");
            result = "(入金成功后权益为：" + format.format(DoubleUtils.floorToCents(portfolio.getTotalAmount() + amount)) + ")";
        }
        return result;
    }

    /**
     * 提交
     */
    @Override
    public void submit(final Order order, double orderAmount) {
        confirmCapitalIn(order, orderAmount);
    }

    /**
     * Computes the deposit fee as the gateway rate times the amount, rounded half up, unless the
     * fixed floor is at least that large. Example: rate 0.003 and amount 1000 give 3, so a floor
     * of 5 makes the fee 5.
     */
    public double showBoundCardDialog(Order order, double amount) {
        double result;
        if (order.getStopPrice() * amount > order.getFilledPrice()) {
            result = DoubleUtils.roundHalfUp(order.getStopPrice() * amount);
        } else {
            result = order.getFilledPrice();
        }
        return result;
    }

    private void confirmCapitalIn(final Order order, final double orderAmount) {
        // A null order means no gateway is available; order type 2 gateways are refused before any
        // fee is computed.
        if (order == null){
            app.showMessage("无可用支付网关.");
        } else if (2 == order.getOrderType()) {
            app.showMessage("当前网关暂不开放，请选择其它网关！");
        } else {
            double taxValue = showBoundCardDialog(order, orderAmount);
            // The dialog shows amount, fee and net (amount minus fee, rounded half up); pay runs
            // only from the positive button, and the negative button has no listener.
            if (validateAmount(order, orderAmount, taxValue)) {
                DialogHelper.showConfirmDialog(getContext(), "入金提示",
                        "系统发起入金" + orderAmount + "元,手续费为" + taxValue + "元，实际到账"
                                + DoubleUtils.roundHalfUp(orderAmount - taxValue) + "元，您确定入金吗？",
                        "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pay(order, orderAmount, "入金");
                            }
                        }, null);
            }
        }
    }

    /**
     * Checks run in order and only the first failing rule is reported: below the gateway minimum,
     * then net below zero. An amount equal to the minimum passes, as does an amount equal to the
     * fee.
     */
    public boolean validateAmount(Order order, double amount, double tax) {
        boolean result = false;
        if (amount < order.getPrice()) {
            app.showMessage("入金金额过小，请输入大于" + order.getPrice() + "的金额");
        } else if (amount - tax < 0) {
            app.showMessage("入金金额小于最低手续费" + tax);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void submitPayment(final Order order, final double amount, final Account selectedAccount) {
        // Type 1 opens the web payment activity with the bank account, gateway and amount as
        // extras, then clears the input; type 3 asks the server to confirm the amount on the app's
        // executor.
        switch (order.getOrderType()){
            case 2:
                app.showMessage("该网关暂未开放");
                // no break: continues into the web payment flow
            case 1:
                Bundle bundle = new Bundle();
                bundle.putSerializable("bank", selectedAccount);
                bundle.putSerializable("gateway", order);
                bundle.putString("amount", String.valueOf(amount));
                bundle.putString("comment", "");
                startActivity(new Intent(getActivity(), WebViewPayActivity.class).putExtras(bundle));
                resetAmount();
                break;
            case 3:
                app.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only a non-null reply posts message 19 with the amount to the shared
                            // handler, which carries the result off the worker thread; any
                            // exception is only logged, so the user sees no message.
                            if (RemoteApiClient.getInstance().queryAmountConfirm(app.checkSession(getContext()), order.getClientId(), String.valueOf(amount), "CNY", "") != null) {
                                Message message = Message.obtain();
                                message.what = 19;
                                message.obj = amount;
                                handler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            Log.e(getClass().toString(), "金额确认失败", e);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void startPayment(Order order, double amount, Account selectedAccount){
        // Only type 3 acts here; the gateway's first leg is cast to Contact, and its zip code is
        // sent as the barcode address.
        switch (order.getOrderType()){
            case 3:
                Contact contact = (Contact)order.getLegs().get(0);
                Session session = app.checkSession(getContext());
                // The social.url system property must be set and contain a slash; everything from
                // its last slash on is dropped before the description page path is appended, so
                // "a/b/c" becomes "a/b".
                String url = System.getProperty("social.url");
                url = url.substring(0, url.lastIndexOf("/"));
                String content = url + "/barcode_pay_desc.action?username=" + session.getUserId() + "&barcode_addr=" + contact.getZipCode();
                // Shows the QR code dialog as a child of this fragment with an empty tag, then
                // clears the entered amount.
                QrCodePayDialogFragment.newInstance(contact, amount, content).show(getChildFragmentManager(),"");
                resetAmount();
                break;
        }
    }

}
