/*
 * Lets a list row be dragged to a new place and gives two other areas of each row tap actions,
 * making every row change through the adapter cast to GlobalMarketFragment.MarketAdapter. A press
 * on a row's item_move handle, caught in onInterceptTouchEvent, copies the row into an overlay
 * ImageView added to the WindowManager. onTouchEvent then sends moves to moveDrag, which slides
 * the overlay and calls shiftDragPosition once per row height travelled, and sends the release to
 * stopDrag, which removes the overlay. Drags and taps are refused while lock is set (it starts
 * true), while the list's last scroll state is non-zero, and for one second after a drop.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.hc.hctrader.module.market.GlobalMarketFragment;
import com.lk.jgjtrader.R;

import java.lang.reflect.Field;

public class DragListView extends ListView
{
    private WindowManager.LayoutParams layoutParams;

    private ImageView dragImageView;
    private ImageView dragView;

    private WindowManager windowManager;

    /**
     * Adapter position under the finger. It is set on ACTION_DOWN and stepped by shiftDragPosition
     * as the row travels.
     */
    private int dragPosition;
    /**
     * The position where the drag began and the last position a swap moved the row to. Both are -1
     * until the first startDrag sets them.
     */
    private int dragFromPosition = -1;
    private int targetPosition = -1;

    private float itemHeight;
    private float lastTouchY;
    /**
     * offsetY is the touch's distance below the row's top. offsetRawY is the list's screen offset
     * (raw y minus view y). Together they place the overlay exactly over the row when the drag
     * starts.
     */
    private int offsetY;
    private int offsetRawY;

    /**
     * Reflected handle on AbsListView's private mLastScrollState. It stays null if the field is
     * absent, and canDrag then skips the scroll check.
     */
    private Field scrollStateField;

    private boolean lock = true;
    private boolean scrollLock;

    /**
     * Time of the last stopDrag; canDrag ignores new drags and taps for 1000 ms after it.
     */
    private long lastDropTime;
    /**
     * Captured on ACTION_DOWN inside a tap zone and cleared by the matching ACTION_UP once that
     * release has acted on it.
     */
    private GlobalMarketFragment.MarketAdapter dragAdapter = null;

    public DragListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            scrollStateField = AbsListView.class.getDeclaredField("mLastScrollState");
            scrollStateField.setAccessible(true);
        }
        catch (NoSuchFieldException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    public void setLock(boolean lock)
    {
        this.lock = lock;
    }

    public boolean getLock()
    {
        return lock;
    }

    public void setScrollLock(boolean scrollLock)
    {
        this.scrollLock = scrollLock;
    }

    private boolean canDrag()
    {
        boolean canDrag = true;
        try
        {
            // Zero is AbsListView's idle scroll state. So a drag can begin only when the list is
            // not scrolling, more than one second has passed since the last drop, and lock is
            // false.
            canDrag = (scrollStateField == null || scrollStateField.getInt(this) == 0) && (System.currentTimeMillis() - lastDropTime > 1000 && !lock);
        }
        catch (IllegalAccessException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return canDrag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Defaults to true, so an ACTION_DOWN on any row is intercepted even outside the handle,
        // and the rest of that gesture goes to this list's onTouchEvent.
        boolean touchConsumed = true;
        if (ev.getAction() == MotionEvent.ACTION_DOWN && canDrag())
        {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            dragPosition = pointToPosition(x, y);
            if (dragPosition == INVALID_POSITION)
            {
                touchConsumed = super.onInterceptTouchEvent(ev);
            }
            else
            {
                ViewGroup item = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
                itemHeight = item.getHeight();
                // Example: raw y 400, view y 150 and row top 120 give offsetY 30 and offsetRawY
                // 250. startDrag then puts the overlay at 150 - 30 + 250 = 370, the row's top on
                // screen.
                offsetY = y - item.getTop();
                offsetRawY = (int) (ev.getRawY() - y);

                View dragger = item.findViewById(R.id.item_move);
                int[] draggerLocationOnScreen = new int[2];
                dragger.getLocationOnScreen(draggerLocationOnScreen);
                // A drag starts only when x falls strictly between the handle's on-screen left
                // edge and that edge plus the handle's width.
                if (dragger != null && (x > draggerLocationOnScreen[0] && x < draggerLocationOnScreen[0] + dragger.getWidth()))
                {
                    item.buildDrawingCache();
                    Bitmap origin = item.getDrawingCache();
                    // The pixels go into a fresh ARGB_8888 bitmap because destroyDrawingCache
                    // below releases the cache bitmap, which the overlay would otherwise be
                    // showing.
                    int[] colors = new int[origin.getWidth() * origin.getHeight()];
                    origin.getPixels(colors, 0, origin.getWidth(), 0, 0, origin.getWidth(), origin.getHeight());//color.length = pixel.length

                    Bitmap copy = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
                    copy.setPixels(colors, 0, origin.getWidth(), 0, 0, origin.getWidth(), origin.getHeight());
                    startDrag(copy, y);
                    item.destroyDrawingCache();
                }
            }
        }
        else
        {
            touchConsumed = super.onInterceptTouchEvent(ev);
        }
        return touchConsumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        float x = ev.getX();
        if (scrollLock)
        {
            // While scrollLock is set, every event is swallowed, so the list neither scrolls nor
            // reacts to taps.
            return true;
        }
        else if (dragView != null && canDrag())
        {
            // While an overlay is showing, moves drive moveDrag and a down resets the row-step
            // anchor. Any other action value, such as up, cancel or a pointer change, ends the
            // drag.
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                    moveDrag((int) ev.getY());
                    break;
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = (int) ev.getY();
                    break;
                default:
                    stopDrag((int) ev.getY());
                    break;
            }
            return true;
        }
        else if (dragView == null && canDrag())
        {
            int firstVisibleItem = getFirstVisiblePosition();
            // dragPosition comes from the ACTION_DOWN seen in onInterceptTouchEvent. If that row
            // is no longer a visible child, the event is consumed and ignored.
            View item = getChildAt(dragPosition - firstVisibleItem);
            if (item == null)
            {
                return true;
            }
            View addSubtract = item.findViewById(R.id.table_row_add_subtract);
            int addSubtractLocationOnScreen[] = new int[2];
            View top = item.findViewById(R.id.item_top);
            int topLocationOnScreen[] = new int[2];
            top.getLocationInWindow(topLocationOnScreen);
            addSubtract.getLocationOnScreen(addSubtractLocationOnScreen);
            // The add/subtract zone reaches 10 px past the view's right edge. On release,
            // removeItem receives dragPosition, but only if a down inside the zone captured the
            // adapter first.
            if (addSubtract != null && (x > addSubtractLocationOnScreen[0] && x < addSubtractLocationOnScreen[0] + addSubtract.getWidth() + 10))
            {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        dragAdapter = (GlobalMarketFragment.MarketAdapter) getAdapter();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (dragAdapter != null)
                        {
                            dragAdapter.removeItem(dragPosition);
                            dragAdapter = null;
                        }
                        break;
                }
                return true;
            }
            // The top zone is shifted 10 px left. A down followed by an up inside it passes
            // dragPosition to the adapter's animateScrollTo.
            if (top != null && (x > topLocationOnScreen[0] - 10 && x < topLocationOnScreen[0] + top.getWidth() - 10))
            {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        dragAdapter = (GlobalMarketFragment.MarketAdapter) getAdapter();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (dragAdapter != null)
                        {
                            dragAdapter.animateScrollTo(dragPosition);
                            dragAdapter = null;
                        }
                        break;
                }
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(Bitmap bm, int y)
    {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = y - offsetY + offsetRawY;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the list beneath, so this
        // list keeps receiving the move events that drive the drag.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.windowAnimations = 0;
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bm);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(dragImageView, layoutParams);
        dragView = dragImageView;
        GlobalMarketFragment.MarketAdapter adapter = (GlobalMarketFragment.MarketAdapter) getAdapter();
        dragFromPosition = dragPosition;
        targetPosition = dragFromPosition;
        // hideRow is given a child index rather than an adapter position, which is why the first
        // visible position is subtracted.
        adapter.hideRow(dragFromPosition - getFirstVisiblePosition());
    }

    public void stopDrag(int y)
    {
        GlobalMarketFragment.MarketAdapter adapter = (GlobalMarketFragment.MarketAdapter) getAdapter();
        // animateMove receives the visible index of the last swap target and the overlay's current
        // y.
        if (targetPosition != -1)
        {
            adapter.animateMove(targetPosition - getFirstVisiblePosition(), layoutParams.y);
            dragFromPosition = -1;
        }
        if (dragView != null)
        {
            windowManager.removeView(dragView);
            dragView = null;
        }
        // Recorded on every call, so canDrag refuses a new drag or tap during the next second.
        lastDropTime = System.currentTimeMillis();
    }

    public void moveDrag(int y)
    {
        int delta = y - offsetY;
        if (dragView != null)
        {
            // delta is negative when the finger is nearer the list top than offsetY, meaning the
            // row's top would sit above the list. In that case the overlay stays where it was.
            if (delta >= 0)
            {
                layoutParams.alpha = (float) 0.6;
                layoutParams.y = y - offsetY + offsetRawY;
                windowManager.updateViewLayout(dragView, layoutParams);
            }
        }
        // Example: with itemHeight 100 and lastTouchY 200, y 310 shifts one row down and moves the
        // anchor to 300, so each further row needs another full row height of travel. Upward
        // travel uses <=, so exactly one row height up already shifts.
        if (y - lastTouchY > itemHeight)
        {
            shiftDragPosition(1);
            lastTouchY += itemHeight;
        }
        else if (y - lastTouchY <= -itemHeight)
        {
            shiftDragPosition(-1);
            lastTouchY -= itemHeight;
        }
    }

    private void shiftDragPosition(int delta)
    {
        dragPosition += delta;
        int firstVisible = getFirstVisiblePosition();
        int lastVisible = getLastVisiblePosition();
        int indexToSwap = dragPosition - firstVisible;
        // Both the new index and the one it leaves must be visible children. Otherwise
        // dragPosition still changes, no swap happens and targetPosition keeps its old value.
        // Example: with rows 5 to 12 visible, moving dragPosition from 8 to 9 gives indices 4 and
        // 3, so positions 9 and 8 are swapped.
        if (indexToSwap <= lastVisible - firstVisible && indexToSwap >= 0 && indexToSwap - delta <= lastVisible - firstVisible && indexToSwap - delta >= 0)
        {
            ((GlobalMarketFragment.MarketAdapter) getAdapter()).swapRows(dragPosition, dragPosition - delta);
            targetPosition = dragPosition;
        }
    }
}
