/*
 * Overlay that draws a vertical line at the last x value and, unless it is vertical-only, a
 * horizontal line at the last y value, each limited to the bounds rectangle. Callers set the
 * bounds, color and x/y values, and a negative value hides that line. None of the setters redraws
 * the view, so the caller must invalidate it afterwards.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 十字线视图: 叠加在图表上, 在触摸位置画竖线(和横线)。
 * 边界为图表的绘图区(相对于共同的父布局), 触摸点先限制到边界内。
 */
public class CrosshairView extends View {
    /** true时只画竖线(成交量、指标图), false时同时画横线 */
    private final boolean verticalOnly;
    private final Paint paint = new Paint();
    private int top;
    private int left;
    private int bottom;
    private int right;
    private float xValue = -1;
    private float yValue = -1;

    public CrosshairView(Context context, boolean verticalOnly) {
        super(context);
        this.verticalOnly = verticalOnly;
        paint.setColor(Color.GRAY);
        // The stroke is at least one pixel and otherwise equals the screen density, e.g. 3 px on a
        // density-3 screen.
        paint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
        paint.setAntiAlias(true);
    }

    /**
     * 设置绘图区边界
     */
    public void setBounds(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setXValue(float x) {
        xValue = x;
    }

    public void setYValue(float y) {
        yValue = y;
    }

    /**
     * 把触摸点限制到边界内
     *
     * @return {x, y}
     */
    public int[] clampToBounds(float x, float y) {
        // Example: with left 10 and right 200, an x of 250 gives 200 and an x of 5 gives 10; the
        // cast then drops any fraction.
        int cx = (int) Math.max(left, Math.min(right, x));
        int cy = (int) Math.max(top, Math.min(bottom, y));
        return new int[]{cx, cy};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (xValue >= 0) {
            float x = Math.max(left, Math.min(right, xValue));
            canvas.drawLine(x, top, x, bottom, paint);
        }
        if (!verticalOnly && yValue >= 0) {
            float y = Math.max(top, Math.min(bottom, yValue));
            canvas.drawLine(left, y, right, y, paint);
        }
    }
}
