package com.hc.hctrader.module.express;

import com.lk.model.Account;
import com.lk.model.Order;

import java.util.List;

interface PaymentApi {
    void syncGateways(List<Order> gateways);

    String createOrder(Order gateway, String money);

    String getMerchantId();

    String getMerchantKey();

    void updateBalance(Order gateway, double amount);

    void submitWithdraw(Order gateway, double amount, Account bank);

    void submitTransfer(Order gateway, double amount, Account target);
}
