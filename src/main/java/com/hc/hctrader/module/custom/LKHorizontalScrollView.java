/*
 * A horizontal scroller that copies its scroll position to a list of other horizontal scrollers
 * and reports whether the right end of its content is in view. Every scroll change, whether from
 * touch or from code, calls smoothScrollTo on each listed view. Touch events refresh the atEdge
 * flag returned by isAtEnd, so that flag reflects the state at the last touch. Scrolling by touch
 * can be turned off through touchEnabled.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.List;

public class LKHorizontalScrollView extends HorizontalScrollView
{
    private List<HorizontalScrollView> scrollListeners;
    private float edgeThreshold;
    private boolean touchEnabled = true;
    private boolean atEdge = false;

    public LKHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        edgeThreshold = 5.0f * getResources().getDisplayMetrics().density;
    }

    public LKHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // Edge tolerance of 5 dp, for example 15 px at density 3. Both constructors set it.
        edgeThreshold = 5.0f * density;
    }

    public void setScrollListeners(List<HorizontalScrollView> scrollListeners)
    {
        this.scrollListeners = scrollListeners;
    }

    public List<HorizontalScrollView> getScrollListeners()
    {
        return scrollListeners;
    }

    public boolean isAtEnd()
    {
        return atEdge;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        View contentView = getChildAt(0);
        // Example: content width 1000, scrollX 600, view width 390 and threshold 15 give 1000 <=
        // 1005, so atEdge becomes true.
        if (contentView.getMeasuredWidth() <= getScrollX() + getWidth() + edgeThreshold)
        {
            atEdge = true;
        }
        else
        {
            atEdge = false;
        }
        // When touch is disabled, the short-circuit skips super entirely, so the touch neither
        // scrolls nor is consumed.
        return touchEnabled && super.onTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // Each listed view is moved to the same x and y. super is not called here.
        for (HorizontalScrollView listener : scrollListeners)
        {
            listener.smoothScrollTo(l, t);
        }
    }

    public void setScrollEnable(boolean enable)
    {
        this.touchEnabled = !enable;
    }
}
