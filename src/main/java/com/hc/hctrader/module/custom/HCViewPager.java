/*
 * A ViewPager whose interception is narrowed. Events with two or more pointers are never
 * intercepted, and single-pointer moves reach ViewPager's own check only once the gesture is old
 * enough. Any exception from ViewPager's interception becomes false.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 单指滑动开始后100毫秒内不拦截事件，交给子View处理
 */
public class HCViewPager extends ViewPager
{
    public HCViewPager(Context context)
    {
        super(context);
    }

    public HCViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (event.getPointerCount() <= 1)
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_MOVE:
                    // Example: a move 80 ms after the down returns false, while at 150 ms it falls
                    // through the switch to super. All other actions go straight to super.
                    if (!(event.getEventTime() - event.getDownTime() > 100))
                    {
                        return false;
                    }
            }
            try
            {
                return super.onInterceptTouchEvent(event);
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }
}
