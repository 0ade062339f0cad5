// Stand-in for the modified achartengine's K-line (candlestick) chart (the charting library is not served).
// Written from the app's callers: each point of the app's KLineSeries is drawn as a candle from its KLine
// (open/close body, high/low wick) in the renderer's positive colour when it closes higher (hollow),
// negative when lower (filled), the renderer's colour when flat; with a tag price format it writes the
// visible high and low. CombinedXYChart uses it for the "KLine", "IndicatorKLineChart" and
// "org.achartengine.chart.SARKLineChart" types.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lk.a.a.market.KLine;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

public class KLineChart extends BarChart {
    public static final String TYPE = "KLine";

    public KLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer, Type.DEFAULT);
    }

    @Override
    public String getChartType() {
        return TYPE;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        XYSeries series = mDataset.getSeriesAt(seriesIndex);
        if (!(series instanceof KLineSeries)) {
            return;
        }
        KLineSeries kLines = (KLineSeries) series;
        float half = Math.max(0.5f, getHalfBarWidth());
        float oldWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(Math.max(1, seriesRenderer.getLineWidth()));
        KLine high = null;
        KLine low = null;
        float highX = 0;
        float lowX = 0;
        double minX = mRenderer.getXAxisMin();
        double maxX = mRenderer.getXAxisMax();
        for (int i = 0; i + 1 < points.size(); i += 2) {
            double realX = series.getX(startIndex + i / 2);
            KLine k = kLines.getKLineByX((int) Math.round(realX));
            if (k == null) {
                continue;
            }
            float x = points.get(i);
            float open = toScreenY(k.getStartPrice());
            float close = toScreenY(k.getEndPrice());
            float top = toScreenY(k.getHighestPrice());
            float bottom = toScreenY(k.getLowestPrice());
            if (k.getEndPrice() > k.getStartPrice()) {
                paint.setColor(seriesRenderer.getPositiveKLineColor());
                paint.setStyle(Paint.Style.STROKE);
            } else if (k.getEndPrice() < k.getStartPrice()) {
                paint.setColor(seriesRenderer.getNegativeKLineColor());
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setColor(seriesRenderer.getColor());
                paint.setStyle(Paint.Style.FILL);
            }
            float bodyTop = Math.min(open, close);
            float bodyBottom = Math.max(open, close);
            canvas.drawLine(x, top, x, bodyTop, paint);
            canvas.drawLine(x, bodyBottom, x, bottom, paint);
            if (bodyBottom - bodyTop < 1) {
                canvas.drawLine(x - half, bodyTop, x + half, bodyTop, paint);
            } else {
                canvas.drawRect(x - half, bodyTop, x + half, bodyBottom, paint);
            }
            if (realX >= minX && realX <= maxX) {
                if (high == null || k.getHighestPrice() > high.getHighestPrice()) {
                    high = k;
                    highX = x;
                }
                if (low == null || k.getLowestPrice() < low.getLowestPrice()) {
                    low = k;
                    lowX = x;
                }
            }
        }
        if (seriesRenderer.getTagPriceFormat() != null && high != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextSize(mRenderer.getLabelsTextSize());
            float mid = (float) ((toScreenX(minX) + toScreenX(maxX)) / 2);
            paint.setTextAlign(highX > mid ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(seriesRenderer.getTagPriceFormat().format(high.getHighestPrice()), highX,
                    toScreenY(high.getHighestPrice()) - 2, paint);
            paint.setTextAlign(lowX > mid ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(seriesRenderer.getTagPriceFormat().format(low.getLowestPrice()), lowX,
                    toScreenY(low.getLowestPrice()) + paint.getTextSize(), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(oldWidth);
    }
}
