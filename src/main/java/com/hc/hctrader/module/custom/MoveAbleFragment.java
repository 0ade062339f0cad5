/*
 * A fragment base class whose subclass layout holds a handle view tagged move_able_view and a body
 * view tagged move_body_view. Dragging the handle moves the body with setX and setY, clamped
 * inside the root view's padded area. The same touch stream feeds a GestureDetector that reports
 * double taps and long presses to an optional MoveListener.
 */
package com.hc.hctrader.module.custom;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

public abstract class MoveAbleFragment extends BaseFragment
{
    protected View bodyView;
    protected View rootView;
    /**
     * Minimum finger travel, taken from AppSettings, before the first movement of the body.
     */
    private int touchSlop = AppSettings.getInstance().getTouchSlop();
    private GestureDetector gestureDetector;
    private MoveListener moveListener;

    /**
     * 获取当前布局的id
     */
    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // Both tags are matched against string resources, so the layout's tag values must equal
        // those strings.
        View childView = rootView.findViewWithTag(getString(R.string.move_able_view));
        bodyView = rootView.findViewWithTag(getString(R.string.move_body_view));
        // Only the handle is required here; without it a RuntimeException is thrown.
        if (childView == null)
        {
            throw new RuntimeException("Tag未设置");
        }
        childView.setOnTouchListener(new DragTouchListener());
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (moveListener != null)
                {
                    moveListener.onDoubleTapMove();
                }
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (moveListener != null)
                {
                    moveListener.onLongPressMove();
                }
                super.onLongPress(e);
            }
        });
        return rootView;
    }

    private class DragTouchListener implements View.OnTouchListener
    {
        float downRawX;
        float downRawY;
        /**
         * True means the gesture has not yet crossed the slop. After the first movement it becomes
         * false, and every later move follows the finger with no slop check.
         */
        boolean moved = true;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            v.performClick();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    moved = true;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    // Example with slop 8: dx 5 and dy 3 move nothing, while a later dx of 12
                    // starts moving the body.
                    if (!moved || Math.abs(dy) > touchSlop || Math.abs(dx) > touchSlop)
                    {
                        moved = false;
                        float targetX = bodyView.getX() + dx;
                        float targetY = bodyView.getY() + dy;

                        // The clamp keeps the body within the root's padding; the top and left
                        // limits apply first.
                        if (targetX < rootView.getPaddingLeft())
                        {
                            targetX = rootView.getPaddingLeft();
                        }
                        if (targetY < rootView.getPaddingTop())
                        {
                            targetY = rootView.getPaddingTop();
                        }
                        // Example: root width 1080, right padding 0 and body width 300 give maxX
                        // 780.
                        int maxX = rootView.getWidth() - rootView.getPaddingRight() - bodyView.getWidth();
                        int maxY = rootView.getHeight() - rootView.getPaddingBottom() - bodyView.getHeight();
                        targetX = targetX > maxX ? maxX : targetX;
                        targetY = targetY > maxY ? maxY : targetY;
                        bodyView.setX(targetX);
                        bodyView.setY(targetY);
                        // The anchor is reset after each step, so the next dx and dy are
                        // increments rather than totals since the down.
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                    }
                    break;
            }
            // Every event, moving or not, reaches the detector. Returning true keeps the whole
            // gesture coming to this listener.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    public void setMoveListener(MoveListener moveListener)
    {
        this.moveListener = moveListener;
    }

    public interface MoveListener
    {
        void onLongPressMove();

        void onDoubleTapMove();
    }

}
