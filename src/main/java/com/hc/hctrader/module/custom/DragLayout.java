package com.hc.hctrader.module.custom;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑菜单布局。The first child is the menu (the drawer), the second the main content, which
 * slides right to uncover the menu. While closed, the content is dragged open only from the left
 * edge, so horizontal scrolling inside the content keeps working; while open, the content can be
 * dragged back and a tap on it closes the menu.
 */
public class DragLayout extends FrameLayout {

    /**
     * Told when a drag or settle starts, each time the content moves (percent 0 closed .. 1 open),
     * and when the content has come to rest.
     */
    public interface DragListener {

        void onDragStarted();

        void onDragEnded();

        void onDragMoved(float percent);
    }

    /** Share of the width the content slides by when open. */
    private static final float OPEN_RATIO = 0.7f;

    private ViewDragHelper dragHelper;
    private DragListener dragListener;
    private View mainView;
    private int range;
    private int mainLeft;
    private boolean dragging;
    private float downX;
    private float downY;
    private int touchSlop;

    public DragLayout(Context context) {
        super(context);
        init(context);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Closed content is only captured from the edge (onEdgeDragStarted).
                return child == mainView && mainLeft > 0;
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                if (mainView != null) {
                    dragHelper.captureChildView(mainView, pointerId);
                }
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(left, range));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return 0;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return child == mainView ? range : 0;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mainLeft = left;
                if (dragListener != null && range > 0) {
                    dragListener.onDragMoved(left / (float) range);
                }
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A fling decides; without one, the nearer end wins.
                if (xvel > 0 || (xvel == 0 && mainLeft > range / 2)) {
                    open();
                } else {
                    close();
                }
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state != ViewDragHelper.STATE_IDLE && !dragging) {
                    dragging = true;
                    if (dragListener != null) {
                        dragListener.onDragStarted();
                    }
                } else if (state == ViewDragHelper.STATE_IDLE && dragging) {
                    dragging = false;
                    if (dragListener != null) {
                        dragListener.onDragEnded();
                    }
                }
            }
        });
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void open() {
        slideTo(range);
    }

    public void close() {
        slideTo(0);
    }

    private void slideTo(int left) {
        if (mainView == null) {
            return;
        }
        if (dragHelper.smoothSlideViewTo(mainView, left, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainView = getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        range = (int) (w * OPEN_RATIO);
        if (mainLeft > range) {
            mainLeft = range;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A relayout puts the content back at 0; keep it where the drag left it.
        if (mainView != null && mainLeft != 0) {
            mainView.offsetLeftAndRight(mainLeft);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // While open, the content takes no touches of its own: they drag it or close the menu.
            if (mainLeft > 0 && downX >= mainLeft) {
                return true;
            }
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE
                && mainLeft > 0 && downX >= mainLeft
                && Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {
            close();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
