// Stand-in for achartengine's org.achartengine.chart.XYChart as the app's modified copy uses it (the
// charting library is not served). Written from the app's callers: it lays out the plot inside the
// renderer's margins, draws backgrounds and the custom text-label grid, turns each series' visible
// points into a flat x,y,x,y screen list and hands it to drawSeries(...) of the chart type; toRealPoint /
// toScreenPoint convert between screen and data coordinates.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class XYChart extends AbstractChart {
    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    /** Plot area and scale of the last draw. */
    private Rect mScreenR;
    private double mMinX, mMaxX, mMinY, mMaxY;
    private double mXPixelsPerUnit, mYPixelsPerUnit;

    protected XYChart() {
    }

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public abstract String getChartType();

    /**
     * Draws one series. points holds screen coordinates x,y,x,y... of the series' points starting at
     * position startIndex; yAxisValue is the screen y of the value 0 (the bottom when 0 is below the plot).
     */
    public abstract void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex);

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        int[] margins = mRenderer.getMargins();
        int left = x + margins[1];
        int top = y + margins[0];
        int right = x + width - margins[3];
        int bottom = y + height - margins[2];
        if (right <= left || bottom <= top) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        if (mRenderer.isMarginsColorSet()) {
            paint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        computeScale(left, top, right, bottom);
        drawGrid(canvas, paint);

        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            int n = series.getItemCount();
            if (n == 0) {
                continue;
            }
            // the visible points plus one on each side, so lines run to the plot's edges
            int start = -1;
            int end = -1;
            for (int k = 0; k < n; k++) {
                double px = series.getX(k);
                if (px < mMinX) {
                    continue;
                }
                if (start < 0) {
                    start = Math.max(0, k - 1);
                }
                end = k;
                if (px > mMaxX) {
                    break;
                }
            }
            if (start < 0) {
                continue;
            }
            end = Math.min(n - 1, end + 1);
            List<Float> points = new ArrayList<Float>();
            for (int k = start; k <= end; k++) {
                points.add(toScreenX(series.getX(k)));
                points.add(toScreenY(series.getY(k)));
            }
            float yAxisValue = Math.min(bottom, (float) (bottom + mYPixelsPerUnit * mMinY));
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            paint.setStyle(Paint.Style.FILL);
            drawSeries(canvas, paint, points, mRenderer.getSeriesRendererAt(i), yAxisValue, i, start);
            canvas.restore();
        }
    }

    private void computeScale(int left, int top, int right, int bottom) {
        mScreenR = new Rect(left, top, right, bottom);
        double minX = mRenderer.getXAxisMin();
        double maxX = mRenderer.getXAxisMax();
        double minY = mRenderer.getYAxisMin();
        double maxY = mRenderer.getYAxisMax();
        // an axis end the renderer leaves unset follows the data
        if (Double.isNaN(minX) || Double.isNaN(maxX) || Double.isNaN(minY) || Double.isNaN(maxY)) {
            double dMinX = Double.MAX_VALUE, dMaxX = -Double.MAX_VALUE;
            double dMinY = Double.MAX_VALUE, dMaxY = -Double.MAX_VALUE;
            for (int i = 0; i < mDataset.getSeriesCount(); i++) {
                XYSeries s = mDataset.getSeriesAt(i);
                if (s.getItemCount() > 0) {
                    dMinX = Math.min(dMinX, s.getMinX());
                    dMaxX = Math.max(dMaxX, s.getMaxX());
                    dMinY = Math.min(dMinY, s.getMinY());
                    dMaxY = Math.max(dMaxY, s.getMaxY());
                }
            }
            if (dMinX == Double.MAX_VALUE) {
                dMinX = 0;
                dMaxX = 1;
                dMinY = 0;
                dMaxY = 1;
            }
            minX = Double.isNaN(minX) ? dMinX : minX;
            maxX = Double.isNaN(maxX) ? dMaxX : maxX;
            minY = Double.isNaN(minY) ? dMinY : minY;
            maxY = Double.isNaN(maxY) ? dMaxY : maxY;
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }
        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;
        mXPixelsPerUnit = (right - left) / (maxX - minX);
        mYPixelsPerUnit = (bottom - top) / (maxY - minY);
    }

    /** Takes the plot area and scale of the chart that draws this one's series. */
    void copyScale(XYChart from) {
        mScreenR = from.mScreenR;
        mMinX = from.mMinX;
        mMaxX = from.mMaxX;
        mMinY = from.mMinY;
        mMaxY = from.mMaxY;
        mXPixelsPerUnit = from.mXPixelsPerUnit;
        mYPixelsPerUnit = from.mYPixelsPerUnit;
    }

    private void drawGrid(Canvas canvas, Paint paint) {
        paint.setTextSize(mRenderer.getLabelsTextSize());
        paint.setStrokeWidth(1);
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            float sx = toScreenX(label.getKey());
            if (mRenderer.isShowCustomTextGrid()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(sx, mScreenR.top, sx, mScreenR.bottom, paint);
            }
            if (label.getValue() != null && label.getValue().length() > 0) {
                paint.setColor(mRenderer.getXLabelsColor());
                paint.setTextAlign(mRenderer.getXLabelsAlign());
                canvas.drawText(label.getValue(), sx,
                        mScreenR.bottom - fm.descent - mRenderer.getXLabelsPadding(), paint);
            }
        }
        for (Map.Entry<Double, String> label : mRenderer.getYTextLabels().entrySet()) {
            float sy = toScreenY(label.getKey());
            if (mRenderer.isShowCustomTextGrid()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(mScreenR.left, sy, mScreenR.right, sy, paint);
            }
            if (label.getValue() != null && label.getValue().length() > 0) {
                paint.setColor(mRenderer.getYLabelsColor(0));
                paint.setTextAlign(Paint.Align.LEFT);
                // kept inside the plot: above its line when customised, else centred on it, so
                // neighbouring labels stay apart down to a spacing of one text height
                float ty = mRenderer.isApplyCustomizedYAxisLabel() ? sy - fm.descent : sy - (fm.ascent + fm.descent) / 2;
                ty = Math.max(mScreenR.top - fm.ascent, Math.min(mScreenR.bottom - fm.descent, ty));
                canvas.drawText(label.getValue(), mScreenR.left + 2, ty, paint);
            }
        }
        if (mRenderer.isShowAxes()) {
            paint.setColor(mRenderer.getAxesColor());
            canvas.drawLine(mScreenR.left, mScreenR.bottom, mScreenR.right, mScreenR.bottom, paint);
            canvas.drawLine(mScreenR.left, mScreenR.top, mScreenR.left, mScreenR.bottom, paint);
        }
    }

    protected float toScreenX(double x) {
        return (float) (mScreenR.left + (x - mMinX) * mXPixelsPerUnit);
    }

    protected float toScreenY(double y) {
        return (float) (mScreenR.bottom - (y - mMinY) * mYPixelsPerUnit);
    }

    /** Pixels per unit on the x axis in the last draw. */
    protected double getXPixelsPerUnit() {
        return mXPixelsPerUnit;
    }

    /** Data coordinates {x, y} of a screen position. */
    public double[] toRealPoint(float screenX, float screenY) {
        if (mScreenR == null) {
            return new double[] {mRenderer.getXAxisMin(), mRenderer.getYAxisMin()};
        }
        return new double[] {mMinX + (screenX - mScreenR.left) / mXPixelsPerUnit,
                mMinY + (mScreenR.bottom - screenY) / mYPixelsPerUnit};
    }

    /** Screen position {x, y} of data coordinates. */
    public double[] toScreenPoint(double[] realPoint) {
        if (mScreenR == null) {
            return new double[] {0, 0};
        }
        return new double[] {toScreenX(realPoint[0]), toScreenY(realPoint[1])};
    }
}
