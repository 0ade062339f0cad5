/*
 * A RelativeLayout that claims every touch from its children.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptedRelativeLayout extends RelativeLayout
{

    public InterceptedRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InterceptedRelativeLayout(Context context)
    {
        super(context);
    }

    /**
     * Returning true even for ACTION_DOWN means children never receive touches; the layout's own
     * onTouchEvent and listeners get the whole gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return true;
    }
}
