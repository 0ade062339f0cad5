/*
 * Maps values to x positions and back along the stretch between barLeft and barRight. Both ends
 * sit half a cursor width inside the padding, so the cursor stays inside the view. The height is
 * one text line for the label plus the cursor height and padding, and the trunk is centered on the
 * cursor row. Value, label and range are plain fields read on each draw, and only touch handling
 * calls the listeners.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.math.BigDecimal;

/**
 * 止盈止损取值条。A horizontal bar with a draggable cursor between a minimum and a maximum value.
 * The bar (trunk) is drawn with the trunk bitmap, its part left of the cursor with the deep trunk
 * bitmap. Dragging the cursor reports each value to the ScrollListener, a tap on the bar reports
 * the tapped value to the ClickListener; the label each returns is shown above the cursor.
 * Values are whole numbers for strategy type 1 (ticks), two decimals for type 2 (percent) and
 * setPrecision decimals for type 0 (price).
 */
public class CustomTakeValueArticle extends View {

    public interface ScrollListener {
        /** @return the label to show above the cursor */
        String onScroll(double value);
    }

    public interface ClickListener {
        /** @return the label to show above the cursor */
        String onClick(double value);
    }

    private static final int PROFIT_COLOR = Color.rgb(0xe5, 0x3c, 0x3c);
    private static final int LOSS_COLOR = Color.rgb(0x3c, 0x7c, 0xe5);

    private double minValue = 0;
    private double maxValue = 100;
    /**
     * Values from touch are clamped and rounded. setXValue stores its argument as given, and
     * drawing only clamps the cursor position.
     */
    private double value;
    private int precision = 2;
    private int strategyType;
    /**
     * Null until the first setXValue or touch; while it is null, no text is drawn.
     */
    private String label;

    private Bitmap cursorBmp;
    private Bitmap trunkBmp;
    private Bitmap trunkBmpDeep;

    private ScrollListener scrollListener;
    private ClickListener valueClickListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float downX;
    private boolean scrolling;
    /**
     * Distance in pixels a finger must move before a touch counts as a drag rather than a tap.
     */
    private int touchSlop;

    public CustomTakeValueArticle(Context context) {
        super(context);
        init(context);
    }

    public CustomTakeValueArticle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTakeValueArticle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(PROFIT_COLOR);
    }

    public void setCursorBmp(Bitmap cursorBmp) {
        this.cursorBmp = cursorBmp;
        // The cursor size decides the measured height and the bar ends, so a new bitmap needs a
        // new layout as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setTrunkBmp(Bitmap trunkBmp) {
        this.trunkBmp = trunkBmp;
        invalidate();
    }

    public void setTrunkBmpDeep(Bitmap trunkBmpDeep) {
        this.trunkBmpDeep = trunkBmpDeep;
        invalidate();
    }

    /** Profit bars show their label in red, loss bars in blue. */
    public void setIsProfit(boolean profit) {
        textPaint.setColor(profit ? PROFIT_COLOR : LOSS_COLOR);
        invalidate();
    }

    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.valueClickListener = clickListener;
    }

    /** Decimals of the values in strategy type 0. */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setStrategyType(int strategyType) {
        this.strategyType = strategyType;
    }

    public void setRange(double minValue, double maxValue) {
        // Changing the range neither moves nor re-rounds the current value; only its drawn
        // position changes.
        this.minValue = minValue;
        this.maxValue = maxValue;
        invalidate();
    }

    /** Bounds from the trade rule; the same as setRange. */
    public void setLimits(int lowerLimit, int upperLimit) {
        setRange(lowerLimit, upperLimit);
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getValue() {
        return value;
    }

    /** Moves the cursor to a value; the label shows the value. No listener is told. */
    public void setXValue(double value) {
        this.value = value;
        this.label = format(value);
        invalidate();
    }

    /**
     * Example: type 0 with precision 3 rounds 1.23456 to 1.235. Precision is clamped to 0..8, so a
     * precision of 12 gives 8 decimals. With HALF_UP, type 1 turns 2.5 into 3.
     */
    private double round(double v) {
        int decimals;
        if (strategyType == 1) {
            decimals = 0;
        } else if (strategyType == 2) {
            decimals = 2;
        } else {
            decimals = Math.max(0, Math.min(precision, 8));
        }
        // NaN and infinities are returned unchanged, because BigDecimal.valueOf throws
        // NumberFormatException for them.
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return v;
        }
        return BigDecimal.valueOf(v).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private String format(double v) {
        double r = round(v);
        // Whole results print without a decimal point, so 3.0 shows as 3 while 1.25 stays 1.25.
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    private int cursorWidth() {
        // Without a cursor bitmap, the cursor is drawn as a circle one text size across.
        return cursorBmp != null ? cursorBmp.getWidth() : (int) (textPaint.getTextSize());
    }

    private int cursorHeight() {
        return cursorBmp != null ? cursorBmp.getHeight() : (int) (textPaint.getTextSize());
    }

    private float barLeft() {
        return getPaddingLeft() + cursorWidth() / 2f;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - cursorWidth() / 2f;
    }

    private float xOf(double v) {
        // Example: range 0..100 with the bar from 20 to 220 px puts value 25 at ratio 0.25 and x
        // 70. An empty or reversed range puts the cursor at the left end.
        double span = maxValue - minValue;
        double ratio = span <= 0 ? 0 : (v - minValue) / span;
        ratio = Math.max(0, Math.min(1, ratio));
        return (float) (barLeft() + ratio * (barRight() - barLeft()));
    }

    private double valueAt(float x) {
        float width = barRight() - barLeft();
        // This is the inverse of xOf: on the same bar, x 70 gives 25 and any x left of 20 gives
        // the minimum, before rounding.
        double ratio = width <= 0 ? 0 : (x - barLeft()) / width;
        ratio = Math.max(0, Math.min(1, ratio));
        return round(minValue + ratio * (maxValue - minValue));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Height is the label row from the font metrics, plus the cursor height and the vertical
        // padding. Width follows the default measuring rule.
        int wanted = (int) Math.ceil(fm.descent - fm.ascent) + cursorHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(wanted, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        // The cursor row starts below the label row, and the trunk and cursor are centered on it.
        float cursorTop = getPaddingTop() + textHeight;
        float centerY = cursorTop + cursorHeight() / 2f;
        float left = barLeft();
        float right = barRight();
        float x = xOf(value);

        // Without a trunk bitmap, the bar is a rectangle one sixth of the cursor height tall and
        // at least 2 px.
        float trunkHeight = trunkBmp != null ? trunkBmp.getHeight() : Math.max(2, cursorHeight() / 6f);
        rect.set(left, centerY - trunkHeight / 2, right, centerY + trunkHeight / 2);
        drawTrunk(canvas, trunkBmp, rect, Color.LTGRAY);
        // The full bar is drawn first. The part from the left end to the cursor is then drawn over
        // it with the deep bitmap, or in the label color.
        rect.set(left, centerY - trunkHeight / 2, x, centerY + trunkHeight / 2);
        drawTrunk(canvas, trunkBmpDeep, rect, textPaint.getColor());

        if (cursorBmp != null) {
            canvas.drawBitmap(cursorBmp, x - cursorBmp.getWidth() / 2f, cursorTop, paint);
        } else {
            paint.setColor(textPaint.getColor());
            canvas.drawCircle(x, centerY, cursorHeight() / 2f, paint);
        }

        if (label != null) {
            // Kept inside the view at both ends.
            float half = textPaint.measureText(label) / 2;
            float textX = Math.max(half, Math.min(getWidth() - half, x));
            // The baseline is the top padding minus the ascent, which puts the top of the text at
            // the top padding.
            canvas.drawText(label, textX, getPaddingTop() - fm.ascent, textPaint);
        }
    }

    private void drawTrunk(Canvas canvas, Bitmap bmp, RectF dst, int color) {
        // A zero-width part draws nothing, such as the deep part when the value is at or below the
        // minimum.
        if (dst.width() <= 0) {
            return;
        }
        if (bmp != null) {
            // The whole bitmap is stretched into the target rectangle.
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), dst, paint);
        } else {
            paint.setColor(color);
            canvas.drawRect(dst, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the gesture stays unhandled and goes to the parent.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                scrolling = false;
                // The dialog's scroll view must not take the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true on down is what lets this view receive the move and up events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the finger passes the slop, the touch stays a drag until it ends, even if
                // the finger moves back.
                if (!scrolling && Math.abs(event.getX() - downX) > touchSlop) {
                    scrolling = true;
                }
                if (scrolling) {
                    value = valueAt(event.getX());
                    label = scrollListener != null ? scrollListener.onScroll(value) : format(value);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A release without a drag counts as a tap at the release position, not at the
                // down position.
                if (!scrolling) {
                    value = valueAt(event.getX());
                    label = valueClickListener != null ? valueClickListener.onClick(value) : format(value);
                    invalidate();
                    performClick();
                }
                // Both up and cancel hand interception back to the parent.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions, such as a second finger going down, get the default View handling.
        return super.onTouchEvent(event);
    }
}
