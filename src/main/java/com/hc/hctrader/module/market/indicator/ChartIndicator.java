package com.hc.hctrader.module.market.indicator;

import android.content.Context;

import org.achartengine.GraphicalView;

/// <summary>
/// 指标绘制类根接口
/// </summary>
public interface ChartIndicator {
    /**
     * 获取图表视图
     * @param context 图表所在的context
     * @return 图表视图
     */
    GraphicalView getView(Context context);
    /// <summary>
    /// 根据历史数据的起始下标计算外显示数据
    /// </summary>
    /// <param name="start">起始下标</param>
    void initData(int start);
    /// <summary>
    /// 计算实时数据的最新指标数据
    /// </summary>
    /// <param name="start">起始下标</param>
    void refreshData(int start);


    /// <summary>
    /// 清除指标系列数据
    /// </summary>
    void clearSeriesData();
}
