package com.hc.hctrader.module.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Panel that slides in and out over the chart (ViewAnimator.animateIn/animateOut). While it is
 * closeable, touches on its empty part fall through to the chart under it; once made not closeable
 * (sized to its content), the whole panel area takes them, so nothing under it reacts.
 */
public class ClosableRelativeLayout extends RelativeLayout {

    private boolean closeable = true;

    public ClosableRelativeLayout(Context context) {
        super(context);
    }

    public ClosableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClosableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isCloseable() {
        return closeable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only when no child took the touch.
        return !closeable || super.onTouchEvent(event);
    }
}
