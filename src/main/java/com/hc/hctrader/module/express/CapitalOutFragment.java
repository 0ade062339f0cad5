/*
 * Supplies the withdrawal page through the same hooks as the deposit page, with its own gateway
 * filter, fee, limits and two-step confirmation. Submit computes the fee, checks the amount
 * against the gateway's minimum and optional maximum, and asks the user to confirm before calling
 * pay. submitPayment asks the server to confirm the amount on a background thread and, on an "ok"
 * reply, posts message 18 with the bank account to the shared handler. startPayment shows the
 * verification code dialog with the expected net amount.
 */
package com.hc.hctrader.module.express;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Account;
import com.lk.model.Order;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.Profile;
import com.lk.base.quote.util.DoubleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * 用于提供转出资金的碎片
 */
public class CapitalOutFragment extends AbsCapitalPayFragment {

    @Override
    public String getActionLabel() {
        return "去出金";
    }

    @Override
    public String getAmountHint() {
        return "请输入出金金额";
    }

    @Override
    public void filterGateways(List<Order> orders) {
        // Keeps gateways whose quantity is 1 or 2.
        List<Order> result = new ArrayList<>();

        for (Order order : orders){
            switch (order.getQuantity()) {
                case 1:
                case 2:
                    result.add(order);
                    break;
            }
        }

        showGateways(result);
    }

    /**
     * 获取预览的显示信息
     */
    @Override
    public String previewText(Order selectedGateway, String inputText) {
        String result = getActionLabel();
        if (selectedGateway != null){
            // The input is parsed only when a gateway is selected, so a blank input with no
            // gateway still gives the plain label.
            double amount = Double.valueOf(inputText);
            double rate = tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(getCurrencyCode());
            Portfolio portfolio = tradeGear.getCapitalMap().get("BASE");
            // Example: total 10000, input 700 and rate 7 give 10000 - 700 / 7 = 9900, floored to
            // cents.
            double capital = portfolio.getTotalAmount() - amount / rate;
            capital = DoubleUtils.floorToCents(capital);
            result = "(出金成功后权益为：" + TradeTextFormat.getPriceFormat().format(capital) + ")";
        }
        return result;
    }

    @Override
    public void submit(Order order, double amount) {
        confirmCapitalOut(order, amount);
    }

    /**
     * Withdrawal fee: the gateway's net amount field times the amount, rounded half up, unless its
     * total amount field is at least that large and serves as the floor. Example: 0.001 × 2000 = 2
     * with a floor of 3 gives 3.
     */
    public double showBoundCardDialog(Order gateway, double amount) {
        double result;
        if (gateway.getNetAmount() * amount > gateway.getTotalAmount()) {
            result = DoubleUtils.roundHalfUp(gateway.getNetAmount() * amount);
        } else {
            result = gateway.getTotalAmount();
        }
        return result;
    }

    private void confirmCapitalOut(final Order order, final double orderAmount) {
        // Unlike the deposit page, no order type is refused here; only a null gateway is.
        if (order == null){
            app.showMessage("无可用支付网关.");
        } else {
            double taxValue = showBoundCardDialog(order, orderAmount);
            if (validateAmount(order, orderAmount, taxValue)) {
                DialogHelper.showConfirmDialog(
                        getContext(),
                        "出金提示",
                        "系统发起出金" + orderAmount + "元,手续费为" + taxValue + "元，实际到账"
                                + DoubleUtils.roundHalfUp(orderAmount - taxValue) + "元，您确定出金吗？",
                        "确定",
                        "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pay(order, orderAmount, "出金");
                            }
                        }, null);
            }
        }
    }

    /**
     * Checks in order: the minimum (getCommission), then the maximum (getFee) only when it is
     * positive, so a value of 0 or less means no upper limit, then net below zero.
     */
    public boolean validateAmount(Order order, double amount, double tax) {
        boolean result = false;
        if (amount < order.getCommission()) {
            app.showMessage("出金金额过小，请输入大于" + order.getCommission() + "的金额");
        } else if (amount > order.getFee() && order.getFee() > 0) {
            app.showMessage("出金金额过大，请输入小于" + order.getFee() + "的金额");
        } else if (amount - tax < 0) {
            app.showMessage("出金金额小于最低手续费" + tax);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void submitPayment(final Order order, final double amount, final Account selectedAccount) {
        // The confirm call runs on the app's executor; only the exact reply "ok" triggers message
        // 18, and any other reply is dropped without a message.
        app.execute(new Runnable() {
            @Override
            public void run() {
                RemoteApiClient apiClient = RemoteApiClient.getInstance();
                try {
                    String result = apiClient.confirmAmount(
                            app.checkSession(getContext()),
                            String.valueOf(amount),
                            "",
                            "CNY",
                            selectedAccount.getCode(),
                            order.getClientId());
                    if ( result != null && "ok".equals(result)) {
                        Message message = Message.obtain();
                        message.what = 18;
                        message.obj = selectedAccount;
                        handler.sendMessage(message);
                    }
                } catch (ConnectTimeoutException e) {
                    app.showMessage("操作超时， 请稍后再试");
                    Log.e(getClass().toString(), "出金错误：", e);
                } catch (IOException | JSONException | ServiceException e) {
                    app.showMessage(e.getMessage());
                    Log.e(getClass().toString(), "出金第一步错误：", e);
                }
            }
        });
    }

    @Override
    public void startPayment(Order order, double amount, Account selectedAccount) {
        app.showMessage("系统已经给注册手机号发送了一条验证码，请输入验证码完成出金!");
        double tmp;
        Profile profile = app.checkSession(getContext()).getProfile();
        // The fee is the amount times the profile refund rate, rounded by formatting it with the
        // price format and parsing it back, then raised to the minimum refund commission. Example:
        // 1000 at 0.002 gives 2, a minimum of 5 makes it 5, and the dialog gets 995.
        double rFees = amount * profile.getRefundRate();
        rFees = Double.valueOf(TradeTextFormat.getPriceFormat().format(rFees));
        tmp = (rFees >= profile.getMinRefundCommission()) ? rFees : profile.getMinRefundCommission();
        // A net that is not positive after rounding is passed as 0.
        double fees = (DoubleUtils.roundHalfUp(amount - tmp) > 0) ? DoubleUtils.roundHalfUp(amount - tmp) : 0;
        // The amount goes to the dialog both as a number and as a String, along with the account
        // code and the gateway client id.
        ExpressOutDialogFragment.showDialog(getChildFragmentManager(), amount, fees, String.valueOf(amount), selectedAccount.getCode(), order.getClientId());
        resetAmount();
    }

}
