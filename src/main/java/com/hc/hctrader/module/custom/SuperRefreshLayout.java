/*
 * Pull-down refresh is left entirely to SwipeRefreshLayout; load-more is added by watching every
 * touch in dispatchTouchEvent before the superclass sees it. A down records its y, and each later
 * move that has travelled upward by more than the touch slop asks canLoadMore whether the content
 * has reached its bottom. If it has, loading is set and onLoadMore is called. Nothing fires again
 * until finishRefresh clears the flag. One listener object receives both callbacks.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 下拉刷新，上拉加载更多。Pull down refreshes (SwipeRefreshLayout); while load-more is enabled, an
 * upward drag once the content can scroll no further asks for the next page. finishRefresh ends
 * either.
 */
public class SuperRefreshLayout extends SwipeRefreshLayout {

    /**
     * The callback extends the refresh listener, so a single object receives both onRefresh and
     * onLoadMore.
     */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {

        void onLoadMore();
    }

    private OnRefreshListener superRefreshLayoutListener;
    private boolean loadMoreEnabled;
    /**
     * Set from the onLoadMore call until finishRefresh; while it is true, further upward moves of
     * the same or later gestures never call onLoadMore again.
     */
    private boolean loading;
    private float downY;
    private int touchSlop;

    public SuperRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSuperRefreshLayoutListener(OnRefreshListener listener) {
        this.superRefreshLayoutListener = listener;
        // Also registered with the superclass, so pull-down refresh reaches the same listener.
        setOnRefreshListener(listener);
    }

    public void setLoadMore(boolean enable) {
        this.loadMoreEnabled = enable;
    }

    /** Ends a refresh or a load-more. */
    public void finishRefresh() {
        setRefreshing(false);
        loading = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive downY minus y means the finger moved up; with down at 500 and slop
                // 16, a move to 480 gives 20 > 16 and triggers.
                if (downY - ev.getY() > touchSlop && canLoadMore()) {
                    loading = true;
                    superRefreshLayoutListener.onLoadMore();
                }
                break;
        }
        // Every event still goes to the superclass, so scrolling and the refresh gesture behave as
        // usual.
        return super.dispatchTouchEvent(ev);
    }

    private boolean canLoadMore() {
        if (!loadMoreEnabled || loading || isRefreshing() || superRefreshLayoutListener == null || getChildCount() == 0) {
            return false;
        }
        // The refresh spinner is a child too; the content is the other one.
        View target = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof ImageView)) {
                target = child;
                break;
            }
        }
        // canScrollVertically(1) is false when the content cannot scroll further down, which
        // includes content too short to scroll at all.
        return target != null && !target.canScrollVertically(1);
    }
}
