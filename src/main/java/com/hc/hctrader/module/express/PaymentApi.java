/*
 * Declares what a payment screen supplies: gateway filtering, preview, label and hint text, and
 * three submission calls taking an amount and optionally an account.
 */
package com.hc.hctrader.module.express;

import com.lk.model.Account;
import com.lk.model.Order;

import java.util.List;

interface PaymentApi {
    void filterGateways(List<Order> gateways);

    String previewText(Order gateway, String money);

    String getActionLabel();

    String getAmountHint();

    void submit(Order gateway, double amount);

    void submitPayment(Order gateway, double amount, Account bank);

    void startPayment(Order gateway, double amount, Account target);
}
