// Stand-in for achartengine's org.achartengine.renderer.XYMultipleSeriesRenderer as the app's modified copy
// uses it (the charting library is not served). Written from the app's callers: axis ranges, bar width,
// custom text labels and their grid, colours and alignment of labels.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

/**
 * Adds axis ranges, label counts, colours and alignment, bar width and custom text labels to the
 * chart-wide settings. Unlike achartengine, it keeps one value where the library keeps one per
 * scale.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private double mMinX = Double.NaN;
    private double mMaxX = Double.NaN;
    private double mMinY = Double.NaN;
    private double mMaxY = Double.NaN;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private float mBarWidth = -1;
    private float mPointSize = 3;
    private int mMarginsColor;
    private boolean mMarginsColorSet;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.LEFT;
    private float mXLabelsPadding;
    private boolean mShowCustomTextGrid;
    private boolean mApplyCustomizedYAxisLabel;
    private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> mYTextLabels = new TreeMap<Double, String>();

    @Override
    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return (XYSeriesRenderer) super.getSeriesRendererAt(index);
    }

    public double getXAxisMin() {
        return mMinX;
    }

    public void setXAxisMin(double min) {
        mMinX = min;
    }

    public double getXAxisMax() {
        return mMaxX;
    }

    public void setXAxisMax(double max) {
        mMaxX = max;
    }

    public double getYAxisMin() {
        return mMinY;
    }

    public void setYAxisMin(double min) {
        mMinY = min;
    }

    public double getYAxisMax() {
        return mMaxY;
    }

    public void setYAxisMax(double max) {
        mMaxY = max;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    /** Width of one bar in pixels; not above 0 lets the chart fit bars to the x scale. */
    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public boolean isMarginsColorSet() {
        return mMarginsColorSet;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
        mMarginsColorSet = true;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    /**
     * The scale argument is ignored, and the setter below ignores it too, so every scale shares
     * one colour; achartengine keeps a y-label colour per scale.
     */
    public int getYLabelsColor(int scale) {
        return mYLabelsColor;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor = color;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public float getXLabelsPadding() {
        return mXLabelsPadding;
    }

    public void setXLabelsPadding(float padding) {
        mXLabelsPadding = padding;
    }

    /** Draws a grid line at each custom x / y text label. */
    public boolean isShowCustomTextGrid() {
        return mShowCustomTextGrid;
    }

    public void setShowCustomTextGrid(boolean show) {
        mShowCustomTextGrid = show;
    }

    /** Writes the y text labels just above their grid lines, inside the plot. */
    public boolean isApplyCustomizedYAxisLabel() {
        return mApplyCustomizedYAxisLabel;
    }

    public void setApplyCustomizedYAxisLabel(boolean apply) {
        mApplyCustomizedYAxisLabel = apply;
    }

    /**
     * Both flags collapse into the single inherited zoom flag, which is on if either is true;
     * achartengine keeps x and y zoom apart.
     */
    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
        setZoomEnabled(xEnabled || yEnabled);
    }

    public synchronized void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public synchronized void clearXTextLabels() {
        mXTextLabels.clear();
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<Double, String>(mXTextLabels);
    }

    public synchronized void addYTextLabel(double y, String text) {
        mYTextLabels.put(y, text);
    }

    /**
     * The scale is dropped, so labels given for different scales share one map, and a later label
     * at the same y replaces an earlier one.
     */
    public void addYTextLabel(double y, String text, int scale) {
        addYTextLabel(y, text);
    }

    public synchronized void clearYTextLabels() {
        mYTextLabels.clear();
    }

    public synchronized Map<Double, String> getYTextLabels() {
        return new TreeMap<Double, String>(mYTextLabels);
    }
}
