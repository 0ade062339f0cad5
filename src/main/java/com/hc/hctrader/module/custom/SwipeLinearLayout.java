/*
 * A LinearLayout inside a FrameLayout that can be dragged right, by raising its left margin, while
 * its first child is a RecyclerView with a LinearLayoutManager showing its first item. Rightward
 * moves are intercepted from the list and the drag is clamped to maxMarginOffset. On release, the
 * layout snaps fully open if dragged past half that distance, and back otherwise. When fully open,
 * the next touch closes it.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lk.xtrader.R;

/**
 * 底层的自定义的slidelayout
 */
public class SwipeLinearLayout extends LinearLayout {

    private float downX = -1;
    /**
     * Margin at the start of a drag; restored after a short drag or by resetMargin.
     */
    private int originalMargin;
    private float dragOffset = 0;
    private FrameLayout.LayoutParams layoutParams;
    private int maxMarginOffset;

    public SwipeLinearLayout(Context context) {
        super(context);
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SwipeLinearLayout);
        // Read from the first attribute of the styleable, defaulting to 200 px; the Context-only
        // constructor leaves it at 0.
        maxMarginOffset = (int)a.getDimension(0, 200);
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cached on each layout. The touch handlers use it, so they rely on a layout pass having
        // run and on the parent being a FrameLayout.
        layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        RecyclerView childAt = (RecyclerView)getChildAt(0);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // When fully open, the touch is taken and used only to snap back.
                if (layoutParams.leftMargin == maxMarginOffset) {
                    layoutParams.leftMargin = originalMargin;
                    requestLayout();

                    return true;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager)childAt.getLayoutManager();

                // A downX of -1 marks that no drag may start because the list is scrolled past its
                // first item.
                if (childAt.getChildCount() == 0 || layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    downX = ev.getRawX();
                    originalMargin = layoutParams.leftMargin;
                } else {
                    downX = -1;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                // Only rightward movement is taken from the list; leftward moves stay with the
                // RecyclerView.
                if (downX != -1 && ev.getRawX() > downX) {
                    return true;
                }

                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Offset from the touch start, clamped to the range 0 to maxMarginOffset. With a
                // max of 200 and an original margin of 0, a 130 px drag sets the margin to 130,
                // and releasing there snaps to 200 because 130 > 100.
                dragOffset = event.getRawX() - downX;

                if (dragOffset < 0)
                    dragOffset = 0;
                else if (dragOffset > maxMarginOffset)
                    dragOffset = maxMarginOffset;

                layoutParams.leftMargin = (int)(originalMargin + dragOffset);
                setLayoutParams(layoutParams);

                requestLayout();

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                downX = -1;

                if (dragOffset > maxMarginOffset / 2) {
                    layoutParams.leftMargin = maxMarginOffset;
                } else {
                    layoutParams.leftMargin = originalMargin;
                }

                requestLayout();

                break;
        }

        return super.onTouchEvent(event);
    }

    public void resetMargin() {
        layoutParams.leftMargin = originalMargin;
        requestLayout();
    }

    public int getMaxMarginOffset() {
        return maxMarginOffset;
    }

    public void setMaxMarginOffset(int maxMarginOffset) {
        this.maxMarginOffset = maxMarginOffset;
    }
}
