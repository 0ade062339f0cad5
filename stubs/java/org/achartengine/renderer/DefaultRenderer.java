// Stand-in for achartengine's org.achartengine.renderer.DefaultRenderer (the charting library is not served).
// Written from the app's callers: the settings shared by a whole chart, and its series renderers in series order.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the settings shared by a whole chart and its series renderers in the order they were
 * added, each setting with a plain getter and setter that does no checking. Unlike achartengine's
 * class, which keeps separate x and y grid flags that setShowGrid sets together, this stub keeps a
 * single grid flag.
 */
public class DefaultRenderer implements Serializable {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private int mLegendHeight;
    private boolean mShowLegend = true;
    private boolean mShowGrid;
    private boolean mShowAxes = true;
    private int mAxesColor = Color.LTGRAY;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private int[] mMargins = new int[] {20, 30, 10, 20};
    private boolean mPanEnabled = true;
    private boolean mZoomEnabled = true;
    private boolean mClickEnabled;
    private boolean mFitLegend;
    private boolean mDisplayValues;
    private float mStartAngle;
    private boolean mAntialiasing = true;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public void removeAllRenderers() {
        mRenderers.clear();
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public int getLegendHeight() {
        return mLegendHeight;
    }

    public void setLegendHeight(int height) {
        mLegendHeight = height;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isShowAxes() {
        return mShowAxes;
    }

    public void setShowAxes(boolean show) {
        mShowAxes = show;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public boolean isPanEnabled() {
        return mPanEnabled;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public boolean isClickEnabled() {
        return mClickEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public boolean isFitLegend() {
        return mFitLegend;
    }

    public void setFitLegend(boolean fit) {
        mFitLegend = fit;
    }

    public boolean isDisplayValues() {
        return mDisplayValues;
    }

    public void setDisplayValues(boolean display) {
        mDisplayValues = display;
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float angle) {
        mStartAngle = angle;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }
}
