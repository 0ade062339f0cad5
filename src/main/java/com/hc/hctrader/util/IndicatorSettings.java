package com.hc.hctrader.util;

import android.text.TextUtils;

/**
 * 指标参数工具: 解析指标参数串, 计算移动平均
 */
public class IndicatorSettings {

    private IndicatorSettings() {
    }

    /**
     * 解析指标参数串, 如 "12,26,9" 解析为 {12, 26, 9}
     *
     * @param setting 以逗号分隔的整数参数, 空串或null得到空数组
     * @return 参数数组
     */
    public static int[] parseSettings(String setting) {
        if (TextUtils.isEmpty(setting)) {
            return new int[0];
        }
        String[] parts = setting.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    /**
     * 简单移动平均: values 中截至 index (含) 的 period 个值的平均
     *
     * @param period 周期, 须满足 index >= period - 1
     * @param values 数据
     * @param index  最后一项的下标
     * @return 平均值
     */
    public static double movingAverage(int period, double[] values, int index) {
        double sum = 0;
        for (int i = index - period + 1; i <= index; i++) {
            sum += values[i];
        }
        return sum / period;
    }
}
