/*
 * Dispatches server push notices by the code at position 0 of the array at index 1 of the JSON
 * content: 1011 shows a message and exits, 2011 applies a deposit, 2202 overwrites capital
 * figures, 4009 selects a position or order and registers it as a market listener, and 7036 sets
 * instruments' trading day. The tradeGear field is shared across calls: 2011 and 2202 repoint it
 * at the initiator's gear, and 4009 then uses whichever gear was last chosen. Any exception ends
 * the notice and is logged with the raw content; unknown codes are ignored.
 */
package com.hc.hctrader.handler;

import android.content.Intent;
import android.util.Log;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.values.DoubleValue;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.AbstractMarketCallback;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class NotificationHandler extends AbstractMarketCallback {
    private BaseTradeGear tradeGear;
    private Session session ;

    /**
     * Needs a session in the base ConnectionManager when constructed; the trade gear is read from
     * its trade_gear attribute.
     */
    public NotificationHandler() {
        session = ConnectionManager.getInstance().getSession();
        tradeGear = (TradeGear)session.getAttribute("com.lk.lktrader.trade_gear");

    }
    @Override
    public void onResponse(Response resp) {
        try {
            JSONArray message = new JSONArray(resp.getContent());
            switch (message.getJSONArray(1).getInt(0)) {
                case 1011:        //1011  通知的登出
                    // Element 2 of the body holds the logout text shown before the exit.
                    String msg = message.getJSONArray(1).getString(2);      // message中的message
                    AppSettings.getInstance().showMessage(msg);
                    AppExitHelper.exit(AppSettings.getInstance().getContext(), 0);
                    break;
                case 2011:        //2011 入金通知
                    AppLog.info("系统入金" + resp.getContent());
                    double deposit = 0;
                    String currency = "";

                    JSONArray body = message.getJSONArray(1);
                    // Index 2 is the customer id, 3 the currency and 4 the amount in hundredths.
                    int customizedId = body.getInt(2);
                    // The login user's gear comes from the session attribute; anyone else's comes
                    // from the session listener map keyed by that id.
                    if(BaseTradeGear.isLoginUser(customizedId)) {
                        tradeGear = (TradeGear)session.getAttribute("com.lk.lktrader.trade_gear");
                    }else {
                        tradeGear = (BaseTradeGear)session.getListeners().get(customizedId);
                    }
                    currency = body.getString(3);
                    // An amount of 12345 becomes 123.45.
                    deposit = body.getDouble(4) / 100.0;

                    // Sound, message, EventBus DoubleValue and relaunch only happen for positive
                    // deposits to the login user's own gear, compared by reference.
                    if (deposit > 0 &&  tradeGear == session.getAttribute("com.lk.lktrader.trade_gear")) {
                        AppSettings.getInstance().getSecondFeedbackHandler().play(deposit);
                        AppSettings.getInstance().showMessage("系统入金: " + deposit);
                        EventBus.getDefault().post(new DoubleValue(deposit));
                        // Opens NavigationActivity when AppSettings lists no activities; the
                        // new-task flag lets it start even when that context is not an activity.
                        if(AppSettings.getInstance().getActivityList().size() == 0){
                            Intent intent = new Intent(AppSettings.getInstance().getContext(),
                                    NavigationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppSettings.getInstance().getContext().startActivity(intent);
                        }
                    }
                    // The balance update runs for every deposit value and gear; a currency missing
                    // from the capital map throws and ends in the catch below.
                    Portfolio holding = (Portfolio) tradeGear.getCapitalMap().get(currency);
                    holding.setCloseProfit(holding.getCloseProfit() + deposit);
                    holding.setBalance(holding.getBalance() + deposit);
                    tradeGear.notifyCapitalChange();
                    break;
                case 2202:     //2202 有交易行为后，资金变化通知
                    AppLog.error("有交易行为资金变化通知:" + resp.getContent());
                    // The initiator is read by ResponseParser and selects the gear the same way as
                    // in 2011.
                    int initiator = ResponseParser.parseInitiator(resp.getContent());
                    if (BaseTradeGear.isLoginUser(initiator)) {
                        tradeGear = (TradeGear)session.getAttribute("com.lk.lktrader.trade_gear");
                    } else {
                        tradeGear = (BaseTradeGear)session.getListeners().get(initiator);
                    }

                    List<Portfolio> capitalDetail = ResponseParser.parseSettlementDetail(resp.getContent());
                    Map<String, Portfolio> capitalDetails = tradeGear.getCapitalMap();
                    for (Portfolio capital:capitalDetail){
                        String accountNo = capital.getAccountName();
                        // The BASE account gets its whole set of figures replaced; any other
                        // account only gets open profit, deposit, withdrawal, commission and
                        // available. Each account name must already be a key in the capital map.
                        if(accountNo.equals("BASE")){
                            capitalDetails.get(accountNo).setBalance(capital.getBalance());
                            capitalDetails.get(accountNo).setCloseProfit(capital.getCloseProfit());
                            capitalDetails.get(accountNo).setPositionProfit(capital.getPositionProfit());
                            capitalDetails.get(accountNo).setOpenProfit(capital.getOpenProfit());
                            capitalDetails.get(accountNo).setDeposit(capital.getDeposit());
                            capitalDetails.get(accountNo).setWithdraw(capital.getWithdraw());
                            capitalDetails.get(accountNo).setCommission(capital.getCommission());
                            // A NaN margin in the notice leaves the stored margin unchanged.
                            if (!Double.isNaN(capital.getPositionMargin())) {
                                capitalDetails.get(accountNo).setPositionMargin(capital.getPositionMargin());
                            }
                            capitalDetails.get(accountNo).setPreBalance(capital.getPreBalance());
                            capitalDetails.get(accountNo).setEquity(capital.getEquity());
                        } else {
                            capitalDetails.get(accountNo).setOpenProfit(capital.getOpenProfit());
                            capitalDetails.get(accountNo).setDeposit(capital.getDeposit());
                            capitalDetails.get(accountNo).setWithdraw(capital.getWithdraw());
                            capitalDetails.get(accountNo).setCommission(capital.getCommission());
                            capitalDetails.get(accountNo).setAvailable(capital.getAvailable());
                        }
                    }
                    tradeGear.notifyCapitalChange();
                    break;
                case 4009:       // 4009 策略启动通知
                    // The strategy payload is the array at index 1 of the body.
                    JSONArray body2 = message.getJSONArray(1).getJSONArray(1);
                    Log.i("策略启动通知",body2+"");

                    switch (body2.length()) {
                        // 按订单号查找
                        case 6:
                            // A six-element payload carries an order number at index 5, looked up
                            // in the by-order map.
                            TradeOrder upDownStop = (TradeOrder) tradeGear.getPositionMapByOrder().get(body2.getString(5));
                            if (upDownStop != null) {
                                upDownStop.setSequence(0);
                                upDownStop.setSelected(true);
                                tradeGear.addMarketListener(upDownStop);
                            }
                            break;
                        // 按仓位键查找
                        default:
                            // Other lengths build the position key from indices 1, 2, 4 and 3 in
                            // that order: ["s","A","B","C","D"] gives "ABDC".
                            TradeOrder order = (TradeOrder) tradeGear.getPositionMap().get(body2.getString(1) + body2.getString(2) + body2.getString(4) + body2.getString(3));
                            if (order != null) {
                                // A found entry gets sequence 0, is selected and is registered as
                                // a market listener on the current gear; no match is ignored.
                                order.setSequence(0);
                                order.setSelected(true);
                                tradeGear.addMarketListener(order);
                            }
                            break;
                    }
                    break;

                case 7036: // 7036 更新品种的交易日
                    JSONArray array = message.getJSONArray(1);
                    // In the payload, index 0 lists instrument ids and index 1 is a timestamp that
                    // TimeUtils.toMillis turns into milliseconds before it is formatted as the
                    // trading day.
                    JSONArray subArray = array.getJSONArray(1);
                    JSONArray instrumentArray = subArray.getJSONArray(0);
                    long ts = subArray.getLong(1);
                    String tradingDay = TradeTextFormat.dateFormat().format(new Date(TimeUtils.toMillis(ts)));

                    Map<String, Instrument> instrumentMap = (Map<String, Instrument>) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.instrument_map");
                    for (int i = 0; i < instrumentArray.length(); i++) {
                        // Looked up in the session's instrument map; an unknown id throws, so
                        // later instruments in the list keep their old trading day.
                        Instrument instrument = instrumentMap.get(instrumentArray.getString(i));
                        instrument.setTradingDay(tradingDay);
                    }
                    break;
            }
        } catch (Exception e) {
            // Parse errors, missing entries and failed casts all land here; the notice is dropped
            // after logging.
            AppLog.errorWithThrowable("通知回报错误:" + resp.getContent(), e);
        }
    }
}
