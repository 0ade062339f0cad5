/*
 * A RecyclerView in which a row's positionLayout can be slid right by a horizontal drag, up to
 * maxSwipeWidth, and left open. Rows are moved only when their holder is a
 * PositionOrderAdapter.PositionViewHolder. onInterceptTouchEvent decides who owns a gesture, and
 * onTouchEvent moves the row with layout() while the finger is down. On release, openSwipe or
 * resetSwipe starts a Scroller that computeScroll steps each frame. At most one row is open,
 * tracked by openPosition; a down elsewhere snaps that row shut. Adapters must be SwipeAdapter so
 * they can close the open row.
 */
package com.hc.hctrader.module.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.hc.hctrader.module.general.PositionOrderAdapter;

public class LeftSwipeRecyclerView extends RecyclerView
{
    private LinearLayout swipedView;
    private Rect hitRect;
    private Scroller scroller;

    /**
     * Adapter position of the row left open, or -1 when no row is open.
     */
    private int openPosition = -1;
    /**
     * Coordinates of the down and the position they hit; touchedPosition selects the row that
     * onTouchEvent moves.
     */
    private int downX, downY, touchedPosition;
    private int moveX, moveY;
    private int touchSlop;
    private int maxSwipeWidth;

    /**
     * Cleared when a down closes an open row, so the moves in that same gesture slide nothing.
     * resetSwipe sets it back.
     */
    private boolean swipeable = true;

    @SuppressLint("Recycle")
    public LeftSwipeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.lk.xtrader.R.styleable.LeftSwipeRecyclerView);
        // The default is 180 dp rounded to pixels; at density 3 that is 540.5, which the int cast
        // turns into 540. Index 0 of the styleable array overrides it.
        float defaultMaxSwipeWidth = 180.0F * context.getResources().getDisplayMetrics().density + 0.5F;
        maxSwipeWidth = (int) typedArray.getDimension(0, defaultMaxSwipeWidth);
        typedArray.recycle();
        scroller = new Scroller(context, new LinearInterpolator(context, null));
    }

    public LeftSwipeRecyclerView(Context context)
    {
        this(context, null);
    }

    public LeftSwipeRecyclerView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        int eventX = (int) ev.getX();
        int eventY = (int) ev.getY();

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = eventX;
                downY = eventY;
                touchedPosition = findHitPosition(downX, downY);
                if (openPosition != -1)
                {
                    // A down on the open row within its first maxSwipeWidth pixels is left to the
                    // row's children. Any other down snaps the open row shut and claims the
                    // gesture.
                    if (openPosition == findHitPosition(downX, downY) && downX < maxSwipeWidth)
                    {
                        return false;
                    }
                    closeOpenItem();
                    swipeable = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = eventX;
                moveY = eventY;

                int deltaX = moveX - downX;
                int deltaY = moveY - downY;
                // Small moves stay with the children, and vertical travel needs twice the slop
                // before leaving this branch. A rightward move past the slop is claimed, and the
                // parent is told not to take it.
                if (Math.abs(deltaY) < touchSlop * 2 && Math.abs(deltaX) < touchSlop)
                {
                    return false;
                }
                else if (deltaX > touchSlop)
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev)
    {
        int eventX = (int) ev.getX();
        int eventY = (int) ev.getY();

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swipeable)
                {
                    return true;
                }

                moveX = eventX;
                moveY = eventY;

                int deltaX = moveX - downX;
                int deltaY = moveY - downY;

                // Only drags past the slop that are rightward, with 10 px leeway, move the row.
                // The row's left edge is set to deltaX, capped at maxSwipeWidth.
                if (Math.abs(deltaX) > touchSlop && deltaX > -10)
                {
                    int originLeft = deltaX;
                    originLeft = originLeft > maxSwipeWidth ? maxSwipeWidth : originLeft;

                    int firstVisiblePosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                    View view = getChildAt(touchedPosition - firstVisiblePosition);
                    if (view != null)
                    {
                        ViewHolder viewHolder = getChildViewHolder(view);
                        if (viewHolder instanceof PositionOrderAdapter.PositionViewHolder)
                        {
                            swipedView = ((PositionOrderAdapter.PositionViewHolder) viewHolder).positionLayout;
                            // layout() moves the view without touching its layout params.
                            // computeScroll writes the margin after the animation so the offset
                            // survives the next layout pass.
                            swipedView.layout(originLeft, swipedView.getTop(), swipedView.getWidth() + originLeft, swipedView.getBottom());
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swipedView != null)
                {
                    int left = swipedView.getLeft();
                    // Example with maxSwipeWidth 540: releasing at left 300 (more than 270) opens
                    // the row, while releasing at 200 snaps it back. A row that is already open
                    // always snaps back.
                    if (openPosition == -1)
                    {
                        if (left > maxSwipeWidth / 2)
                        {
                            openSwipe(left);
                        }
                        else
                        {
                            resetSwipe(left);
                        }
                    }
                    else
                    {
                        resetSwipe(left);
                    }
                }
        }
        return super.onTouchEvent(ev);
    }

    private int findHitPosition(int x, int y)
    {
        int firstVisiblePosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        int position = -1;
        if (hitRect == null)
        {
            hitRect = new Rect();
        }
        // There is no break, and the scan runs from the last child, so the lowest-index visible
        // child that contains the point wins. The result is -1 if no child does. Child i is taken
        // to be adapter position first-visible + i.
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View v = getChildAt(i);
            if (v.getVisibility() == View.VISIBLE)
            {
                v.getHitRect(hitRect);
                if (hitRect.contains(x, y))
                {
                    position = firstVisiblePosition + i;
                }
            }
        }
        return position;
    }

    private void openSwipe(int left)
    {
        // left never exceeds maxSwipeWidth, so the 100 ms scroll ends exactly there. For example,
        // starting from 300 it runs 240 px.
        scroller.startScroll(left, 0, Math.abs(maxSwipeWidth - left), 0, 100);
        invalidate();
        openPosition = touchedPosition;
    }

    @Override
    @Deprecated
    public void setAdapter(Adapter adapter)
    {
        // Because this overload always throws, only a SwipeAdapter can be attached, and that path
        // always gives the adapter its back-reference to this list.
        throw new RuntimeException("");
    }

    public void setAdapter(SwipeAdapter<?> adapter)
    {
        super.setAdapter(adapter);
        adapter.recyclerView = this;
    }

    private void resetSwipe(int left)
    {
        // Animates from left back to 0 over 100 ms, marks no row open and allows swiping again.
        scroller.startScroll(left, 0, -left, 0, 100);
        invalidate();
        openPosition = -1;
        swipeable = true;
    }

    private void closeOpenItem()
    {
        // Snaps the row shut with no animation. openPosition is cleared only if the open row is
        // still a visible child holding a PositionViewHolder.
        int firstVisiblePosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        View view = getChildAt(openPosition - firstVisiblePosition);
        if (view != null)
        {
            ViewHolder holder = getChildViewHolder(view);
            if (holder instanceof PositionOrderAdapter.PositionViewHolder)
            {
                LinearLayout layout = ((PositionOrderAdapter.PositionViewHolder) holder).positionLayout;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
                layoutParams.leftMargin = 0;
                openPosition = -1;
                layout.layout(0, layout.getTop(), layout.getWidth(), layout.getBottom());
            }
        }
    }

    @Override
    public void computeScroll()
    {
        // invalidate() makes draw call this again, so each frame lays swipedView out at the
        // Scroller's current x. When the scroll finishes, its left and width are stored in the
        // FrameLayout params as leftMargin and width, so a later layout keeps the position.
        if (scroller.computeScrollOffset())
        {
            swipedView.layout(scroller.getCurrX(), swipedView.getTop(), swipedView.getWidth() + scroller.getCurrX(), swipedView.getBottom());
            invalidate();
        }
        else
        {
            if (swipedView != null)
            {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) swipedView.getLayoutParams();
                layoutParams.leftMargin = swipedView.getLeft();
                layoutParams.width = swipedView.getWidth();
            }
        }
    }

    public static abstract class SwipeAdapter<T extends ViewHolder> extends RecyclerView.Adapter<T>
    {
        /**
         * Set by LeftSwipeRecyclerView.setAdapter; closeOpenItem uses it to reach the list.
         */
        LeftSwipeRecyclerView recyclerView;

        public void closeOpenItem()
        {
            recyclerView.closeOpenItem();
        }
    }
}
