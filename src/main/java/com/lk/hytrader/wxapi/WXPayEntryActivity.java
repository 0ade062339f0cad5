package com.lk.hytrader.wxapi;

import com.hc.hctrader.module.express.BaseWXAppPayActivity;

/**
 * The activity WeChat calls back with the payment result when the app is built as com.lk.hytrader
 * (WeChat looks it up by name: &lt;package&gt;.wxapi.WXPayEntryActivity). All work is done by
 * BaseWXAppPayActivity.
 */
public class WXPayEntryActivity extends BaseWXAppPayActivity {
}
