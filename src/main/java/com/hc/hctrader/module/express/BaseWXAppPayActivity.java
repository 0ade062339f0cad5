/*
 * Hands a prepared payment from the caller's extras to the WeChat app and closes when a result
 * arrives. onCreate parses the JSON in "wx_pay_params" into a PayReq, registers the app id and
 * sends the request. WeChat's answer comes back as an intent, which onCreate or onNewIntent passes
 * to api.handleIntent so that onResp is called. The screen also closes when a DoubleValue posted
 * on the EventBus while it is started passes the check in onCapitalChange against the "amount"
 * extra.
 */
package com.hc.hctrader.module.express;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hc.hctrader.BaseBizActivity;
import com.hc.hctrader.util.AppLog;
import com.hc.values.DoubleValue;
import com.lk.jgjtrader.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseWXAppPayActivity extends BaseBizActivity implements IWXAPIEventHandler {



    private IWXAPI api;
    /**
     * Stays 0.0 when the "amount" extra is absent, since getDouble falls back to zero.
     */
    private double amount;
    /**
     * 加载layout，初始化actionbar
     */
    @Override
    protected void initActionBar() {
        ActionBar bar = getActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.actionbar_about);

        ImageView imgbtn_close = (ImageView) findViewById(R.id.actionbar_settlement_back);
        imgbtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.actionbar_query_title_text);
        textView.setText("正在入金");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        // Lets the SDK dispatch a returning WeChat result to onResp or onReq on this same
        // instance.
        api.handleIntent(intent, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, null);
        // Runs before the extras checks, so a result carried by the starting intent is still
        // handled even when the method returns early below.
        api.handleIntent(getIntent(), this);

        if (getIntent()==null)
            return;
        if (getIntent().getExtras() == null)
            return;

        String valParams = getIntent().getExtras().getString("wx_pay_params");
        amount = getIntent().getExtras().getDouble("amount");

        // Without payment parameters nothing is sent and the screen just waits for a result or an
        // event.
        if(valParams ==null){
            return;
        }

        //解析参数
        JSONObject json =null;
        try {
            json = new JSONObject(valParams);
            //appid
            PayReq req = new PayReq();
            // optString yields an empty string for any missing key, so a partial JSON still
            // produces a request.
            req.appId = json.optString("appid");
            req.partnerId = json.optString("partnerid");
            //prepayid
            req.prepayId = json.optString("prepayid");
            req.packageValue = json.optString("package");
            req.nonceStr = json.optString("noncestr");
            req.timeStamp = json.optString("timestamp");
            String packageSign = json.optString("sign").toUpperCase(Locale.US);
            req.sign = packageSign ;

            // The app id must be registered with the SDK before sendReq.
            api.registerApp(req.appId);
            api.sendReq(req);

        } catch (JSONException e) {

            AppLog.error("微信参数格式错误"+e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so DoubleValue events reach this screen only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCapitalChange(DoubleValue event) {

        // Finishes when the posted value does not exceed amount by 0.00001 or more; for amount
        // 100, a value of 100 gives a difference of 0 and finishes.
        if (event.getValue()-amount<0.00001)
            finish();
    }

    /**
     * 微信发送的请求将回调到此方法
     */
    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * 发送到微信请求的响应结果将回调到此方法
     */
    @Override
    public void onResp(BaseResp resp) {

        String result = null;
        // Each code maps to its own message; every outcome, cancellation included, closes the
        // screen after the message is shown.
        switch (resp.errCode){
            case 0:
                result="支付成功";
                break;
            case -1:
                result="支付错误";
                break;
            case -2:
                result="您已取消支付";
                break;
            default:
                result="未知错误";
                break;
        }
        appManager.showMessage(result);
        finish();
    }
}
