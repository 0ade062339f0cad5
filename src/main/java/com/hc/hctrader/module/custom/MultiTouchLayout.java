/*
 * A FrameLayout that hands touch handling to a TouchGestureDetector. It takes a gesture away from
 * its children only when the detector's isMultiTouch says so for the event, and it forwards every
 * event it receives to the detector. Listeners are attached through setOnGesturesChangeListener.
 */
package com.hc.hctrader.module.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.hc.hctrader.util.TouchGestureDetector;

public class MultiTouchLayout extends FrameLayout
{
    private TouchGestureDetector gestureHandler;

    public MultiTouchLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initGestureHandler();
    }

    public MultiTouchLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initGestureHandler();
    }

    public MultiTouchLayout(Context context)
    {
        super(context);
        initGestureHandler();
    }

    private void initGestureHandler()
    {
        gestureHandler = new TouchGestureDetector(getContext());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        gestureHandler.onTouch(this, ev);
        // Always returning true, including on ACTION_DOWN, keeps the rest of the gesture coming
        // here.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercepting happens per event, so a gesture that began with a child can be taken over
        // once isMultiTouch returns true.
        return gestureHandler.isMultiTouch(ev);
    }

    public void setOnGesturesChangeListener(TouchGestureDetector.GestureListener listener)
    {
        gestureHandler.setGestureListener(listener);
    }
}
