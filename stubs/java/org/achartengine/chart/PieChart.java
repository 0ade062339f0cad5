// Stand-in for achartengine's org.achartengine.chart.PieChart (the charting library is not served).
// Written from the app's callers: slices of a CategorySeries in the colours of the DefaultRenderer's series
// renderers (a highlighted slice is pushed out), labels with the category names; a touch finds its slice.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws only the slices and their category labels inside the margins. Unlike achartengine's
 * PieChart, which also draws a legend, this stub draws no legend and keeps no room for one.
 */
public class PieChart extends AbstractChart {
    private final CategorySeries mDataset;
    private final DefaultRenderer mRenderer;
    private float mCenterX, mCenterY, mRadius;

    public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int[] m = mRenderer.getMargins();
        int left = x + m[1];
        int top = y + m[0];
        int right = x + width - m[3];
        int bottom = y + height - m[2];
        mRadius = Math.max(0, Math.min(right - left, bottom - top) * 0.35f);
        mCenterX = (left + right) / 2f;
        mCenterY = (top + bottom) / 2f;
        double total = 0;
        for (int i = 0; i < mDataset.getItemCount(); i++) {
            total += mDataset.getValue(i);
        }
        if (total <= 0 || mRadius == 0) {
            return;
        }
        float angle = mRenderer.getStartAngle();
        paint.setTextSize(mRenderer.getLabelsTextSize());
        for (int i = 0; i < mDataset.getItemCount() && i < mRenderer.getSeriesRendererCount(); i++) {
            float sweep = (float) (mDataset.getValue(i) / total * 360);
            double mid = Math.toRadians(angle + sweep / 2);
            float shift = mRenderer.getSeriesRendererAt(i).isHighlighted() ? mRadius * 0.1f : 0;
            float cx = mCenterX + (float) (Math.cos(mid) * shift);
            float cy = mCenterY + (float) (Math.sin(mid) * shift);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(new RectF(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius), angle, sweep,
                    true, paint);
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(mDataset.getCategory(i), cx + (float) Math.cos(mid) * mRadius * 1.1f,
                    cy + (float) Math.sin(mid) * mRadius * 1.1f, paint);
            angle += sweep;
        }
    }

    @Override
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        double dx = x - mCenterX;
        double dy = y - mCenterY;
        if (mRadius == 0 || Math.sqrt(dx * dx + dy * dy) > mRadius * 1.1) {
            return null;
        }
        double total = 0;
        for (int i = 0; i < mDataset.getItemCount(); i++) {
            total += mDataset.getValue(i);
        }
        double touch = Math.toDegrees(Math.atan2(dy, dx));
        double angle = ((touch - mRenderer.getStartAngle()) % 360 + 360) % 360;
        double start = 0;
        for (int i = 0; i < mDataset.getItemCount(); i++) {
            double sweep = mDataset.getValue(i) / total * 360;
            if (angle >= start && angle < start + sweep) {
                return new SeriesSelection(0, i, mDataset.getValue(i));
            }
            start += sweep;
        }
        return null;
    }
}
