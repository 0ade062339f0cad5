/*
 * Sends two kinds of push-preference requests through SessionManager, each inside a Runnable
 * passed to AppSettings.execute. requestTradeByDate carries messages that should not be pushed,
 * and requestTradeByRange carries those that should. A response is parsed as a JSON array whose
 * third element is itself an array, and the first integer of that array is the result code. Only
 * code 10000 is logged as success; callback errors and IOExceptions are logged and otherwise
 * dropped.
 */
package com.hc.hctrader.core.action;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppLog;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.trade.order.SessionManager;

import java.io.IOException;

import org.json.JSONArray;

public class PushSender {
    /**
     * AppSettings singleton captured at construction; a new PushSender is built per call by
     * TradeServiceHolder.
     */
    private AppSettings service;

    PushSender() {
        this.service = AppSettings.getInstance();
    }

    public void sendPushMessage(final String accountId, final String clientPlatform, final String rangeMsg) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                SessionManager sessionManager = SessionManager.getInstance();
                try {
                    sessionManager.requestTradeByDate(accountId, clientPlatform, rangeMsg, new AbstractProcessingCallback("向服务器发送不需要推送的消息失败：") {
                        @Override
                        public void processData(Response response) throws Exception {
                            // For content such as [a, b, [10000]], element 2 is read as an array
                            // and its element 0 gives 10000, which is logged; any other code
                            // produces no log here.
                            JSONArray data = new JSONArray(response.getContent());
                            int result_code = data.getJSONArray(2).getInt(0);
                            if (result_code == 10000) {
                                AppLog.info("向服务器发送不需要推送的消息成功:" + response.getContent());
                            }
                        }

                        @Override
                        public void onError(String msg, Exception e) {
                            // Only the message is logged; the exception itself is discarded.
                            AppLog.error(msg);
                        }
                    });
                } catch (IOException e) {
                    AppLog.error("向服务器发送不需要推送的消息失败IOException:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Same flow as sendPushMessage but through requestTradeByRange, with its own log texts.
     */
    public void sendNeedPushMessage(final String accountId, final String clientPlatform, final String rangeMsg) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                SessionManager sessionManager = SessionManager.getInstance();
                try {
                    sessionManager.requestTradeByRange(accountId, clientPlatform, rangeMsg, new AbstractProcessingCallback("向服务器发送需要推送的消息失败失败：") {
                        @Override
                        public void processData(Response response) throws Exception {
                            JSONArray data = new JSONArray(response.getContent());
                            int result_code = data.getJSONArray(2).getInt(0);
                            if (result_code == 10000) {
                                AppLog.info("向服务器发送需要推送的消息成功:" + response.getContent());
                            }
                        }

                        @Override
                        public void onError(String msg, Exception e) {
                            AppLog.error(msg);
                        }
                    });
                } catch (IOException e) {
                    AppLog.error("向服务器发送需要推送的消息失败IOException:" + e.getMessage());
                }
            }
        });
    }
}
