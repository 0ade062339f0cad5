/*
 * Creates an indicator by reflection: the name is appended to the impl package (for example "MACD"
 * becomes …indicator.impl.MACD), and that class's constructor taking series, renderer, dataset and
 * resources is called. Any failure, such as a missing class, no matching constructor or a throwing
 * constructor, is swallowed. The default indicator setting is then reset to MACD, and a MACD
 * instance is returned.
 */
package com.hc.hctrader.module.market.indicator;

import android.content.res.Resources;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.indicator.impl.MACD;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class IndicatorFactory {
    private final static String implPackage = IndicatorFactory.class.getPackage().getName() + ".impl.";

    public static ChartIndicator create(String indicatorName, KLineSeries series,
                                        XYMultipleSeriesRenderer multipleRender, XYMultipleSeriesDataset dataset,
                                        Resources resources) {
        String clazz = implPackage + indicatorName;
        try {
            return (ChartIndicator) Class.forName(clazz).getConstructor(KLineSeries.class,
                    XYMultipleSeriesRenderer.class, XYMultipleSeriesDataset.class, Resources.class).newInstance(series, multipleRender,
                    dataset, resources);
        } catch (Exception e) {
            //ignore
        }
        //如果指标创建发生异常，取回默认值
        AppSettings.getInstance().setDefaultIndicator("MACD");
        return new MACD(series, multipleRender, dataset, resources);
    }
}
