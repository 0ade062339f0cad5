/*
 * Builds three fixed lookup tables once in the constructor and hands them out through getters:
 * currency code to a flag drawable id, application package name to that app's payment-entry
 * activity class, and level number to a string resource id. The getters return the tables
 * themselves, so a change made through one caller is seen by all.
 */
package com.hc.hctrader.model;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.lk.etrader.wxapi.WXPayEntryActivity;
import com.lk.jgjtrader.R;

import java.util.HashMap;
import java.util.Map;

public class ConstantRepeater {
    /**
     * Holds CNY, USD, HKD, EUR and JPY only; get with any other code returns null.
     */
    private Map<String, Integer> flagMap;
    /**
     * Keyed by package name; each of the fifteen entries maps to the WXPayEntryActivity class in
     * that package's wxapi subpackage.
     */
    private Map<String, Class> wxPayClassMap;
    /**
     * Only levels 1 to 3 are filled; SparseArray.get returns null for any other level.
     */
    private SparseArray<Integer> tradeLiveLevelSparseArray;

    public ConstantRepeater(){
        generateFlagMap();//初始化国旗图片,用于币种
        generateWxPayClassMap();//微信支付返回信息转交
        generateTradeLiveLevelSparseArray();//交易直播等级
    }



    public Map<String, Integer> getFlagMap() {
        return flagMap;
    }

    private void generateFlagMap(){
        flagMap = new HashMap<>();
        flagMap.put("CNY", R.drawable.ic_flag_china);
        flagMap.put("USD", R.drawable.ic_flag_us);
        flagMap.put("HKD", R.drawable.ic_flag_hk);
        flagMap.put("EUR", R.drawable.ic_flag_europe);
        flagMap.put("JPY", R.drawable.ic_flag_japan);

    }

    public Map<String, Class> getWxPayClassMap() {
        return wxPayClassMap;
    }

    private void generateWxPayClassMap() {
        wxPayClassMap = new HashMap<>();
        wxPayClassMap.put("com.lk.etrader",WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.xtrader",com.lk.xtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.jutrader",com.lk.jutrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.yhxtrader",com.lk.yhxtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.gxstrader",com.lk.gxstrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.rongtrader",com.lk.rongtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.xhtrader",com.lk.xhtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.zytrader",com.lk.zytrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.hqtrader",com.lk.hqtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.longtrader",com.lk.longtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.wytrader",com.lk.wytrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.hytrader",com.lk.hytrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.hqtongtrader",com.lk.hqtongtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.jgjtrader",com.lk.jgjtrader.wxapi.WXPayEntryActivity.class);
        wxPayClassMap.put("com.lk.cjtrader",com.lk.cjtrader.wxapi.WXPayEntryActivity.class);
    }


    public SparseArray<Integer> getTradeLiveLevelSparseArray() {
        return tradeLiveLevelSparseArray;
    }
   @SuppressLint("UseSparseArrays")
    private void generateTradeLiveLevelSparseArray() {
        //初始化并赋值
        tradeLiveLevelSparseArray = new SparseArray<Integer>();
        tradeLiveLevelSparseArray.put(1, R.string.trade_live_level_low);
        tradeLiveLevelSparseArray.put(2, R.string.trade_live_level_medium);
        tradeLiveLevelSparseArray.put(3, R.string.trade_live_level_hign);
    }
}
