// Stand-in for the modified achartengine's org.achartengine.chart.ColorBarChart (the charting library is
// not served). Written from the app's callers: bars of the app's ColorBarSeries, each in the colour and
// fill style the series keeps for its x (volume bars of the time and K-line charts).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.ColorBarSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

public class ColorBarChart extends BarChart {
    public static final String TYPE = "ColorBar";

    public ColorBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer, type);
    }

    @Override
    public String getChartType() {
        return TYPE;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        XYSeries series = mDataset.getSeriesAt(seriesIndex);
        if (!(series instanceof ColorBarSeries)) {
            super.drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, seriesIndex, startIndex);
            return;
        }
        ColorBarSeries bars = (ColorBarSeries) series;
        float half = getHalfBarWidth();
        float oldWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(1);
        for (int i = 0; i + 1 < points.size(); i += 2) {
            int x = (int) Math.round(series.getX(startIndex + i / 2));
            int color = bars.getColorByX(x);
            Paint.Style style = bars.getStyleByX(x);
            paint.setColor(color != 0 ? color : seriesRenderer.getColor());
            paint.setStyle(style != null ? style : Paint.Style.FILL);
            drawBar(canvas, paint, points.get(i), points.get(i + 1), yAxisValue, half);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(oldWidth);
    }
}
