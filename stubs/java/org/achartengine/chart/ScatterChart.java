// Stand-in for achartengine's org.achartengine.chart.ScatterChart (the charting library is not served).
// Written from the app's callers: a series drawn as separate markers (the renderer's PointStyle, the
// chart renderer's point size), as the SAR indicator shows its dots.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

public class ScatterChart extends XYChart {
    public static final String TYPE = "Scatter";

    public ScatterChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public String getChartType() {
        return TYPE;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        float size = Math.max(1, mRenderer.getPointSize());
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i + 1 < points.size(); i += 2) {
            float x = points.get(i);
            float y = points.get(i + 1);
            if (Float.isNaN(y) || Float.isInfinite(y)) {
                continue;
            }
            if (seriesRenderer.getPointStyle() == PointStyle.DIAMOND) {
                Path p = new Path();
                p.moveTo(x, y - size);
                p.lineTo(x + size, y);
                p.lineTo(x, y + size);
                p.lineTo(x - size, y);
                p.close();
                canvas.drawPath(p, paint);
            } else {
                canvas.drawCircle(x, y, size, paint);
            }
        }
    }
}
