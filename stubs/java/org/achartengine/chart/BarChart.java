// Stand-in for achartengine's org.achartengine.chart.BarChart as the app's modified copy uses it (the
// charting library is not served). Written from the app's callers: bars from the zero line (yAxisValue)
// to each point, the app's MACDChart extends it and draws its own bars through drawSeries.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;
import java.util.List;

public class BarChart extends XYChart {
    public static final String TYPE = "Bar";

    public enum Type {
        DEFAULT, STACKED
    }

    protected Type mType = Type.DEFAULT;

    BarChart() {
    }

    BarChart(Type type) {
        mType = type;
    }

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        mType = type;
    }

    @Override
    public String getChartType() {
        return TYPE;
    }

    /** Half the width of one bar: the renderer's bar width, or a share of the x scale when that is unset. */
    protected float getHalfBarWidth() {
        float width = mRenderer.getBarWidth();
        if (width > 0) {
            return width / 2;
        }
        return (float) Math.max(0.5, getXPixelsPerUnit() * 0.3);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        float half = getHalfBarWidth();
        for (int i = 0; i + 1 < points.size(); i += 2) {
            drawBar(canvas, paint, points.get(i), points.get(i + 1), yAxisValue, half);
            if (seriesRenderer.isDisplayChartValues()) {
                double value = mDataset.getSeriesAt(seriesIndex).getY(startIndex + i / 2);
                paint.setTextSize(seriesRenderer.getChartValuesTextSize());
                paint.setTextAlign(seriesRenderer.getChartValuesTextAlign());
                float ty = value >= 0 ? points.get(i + 1) - 4 : points.get(i + 1) + seriesRenderer.getChartValuesTextSize();
                canvas.drawText(NumberFormat.getInstance().format(value), points.get(i), ty, paint);
            }
        }
    }

    protected void drawBar(Canvas canvas, Paint paint, float x, float y, float yAxisValue, float half) {
        if (Float.isNaN(y) || Float.isInfinite(y)) {
            return;
        }
        float top = Math.min(y, yAxisValue);
        float bottom = Math.max(y, yAxisValue);
        if (bottom - top < 1) {
            bottom = top + 1;
        }
        canvas.drawRect(x - half, top, x + half, bottom, paint);
    }
}
