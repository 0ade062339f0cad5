// Stand-in for the modified achartengine's org.achartengine.chart.CombinedXYChart (the charting library is
// not served). Written from the app's callers: one chart over one dataset and renderer where series i is
// drawn by the chart of types[i] - "Line", "Bar", "ColorBar", "Scatter", "MACD" (the app's own MACDChart),
// and "KLine" / "IndicatorKLineChart" / "org.achartengine.chart.SARKLineChart" (candles of a KLineSeries).
// Each type's drawSeries is reached with the series' own index, so the app's chart classes read their series.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

public class CombinedXYChart extends XYChart {
    public static final String TYPE = "Combined";
    private final XYChart[] mCharts;

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        super(dataset, renderer);
        mCharts = new XYChart[types.length];
        for (int i = 0; i < types.length; i++) {
            mCharts[i] = createChart(types[i], dataset, renderer);
        }
    }

    private static XYChart createChart(String type, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        if (MACDChart.TYPE.equals(type)) {
            return new MACDChart(dataset, renderer, BarChart.Type.DEFAULT);
        } else if (BarChart.TYPE.equals(type)) {
            return new BarChart(dataset, renderer, BarChart.Type.DEFAULT);
        } else if (ColorBarChart.TYPE.equals(type)) {
            return new ColorBarChart(dataset, renderer, BarChart.Type.DEFAULT);
        } else if (ScatterChart.TYPE.equals(type)) {
            return new ScatterChart(dataset, renderer);
        } else if (KLineChart.TYPE.equals(type) || "IndicatorKLineChart".equals(type)
                || "org.achartengine.chart.SARKLineChart".equals(type)) {
            return new KLineChart(dataset, renderer);
        } else if (LineChart.TYPE.equals(type)) {
            return new LineChart(dataset, renderer);
        }
        throw new IllegalArgumentException("Unknown chart type " + type);
    }

    @Override
    public String getChartType() {
        return TYPE;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        if (seriesIndex >= mCharts.length) {
            return;
        }
        XYChart chart = mCharts[seriesIndex];
        chart.copyScale(this);
        chart.drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, seriesIndex, startIndex);
    }
}
