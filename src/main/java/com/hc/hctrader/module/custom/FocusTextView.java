/*
 * A TextView that always reports itself focused, whatever the real focus.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FocusTextView extends TextView
{
    public FocusTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public FocusTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FocusTextView(Context context)
    {
        super(context);
    }

    /**
     * Marquee ellipsizing in TextView only scrolls while the view counts as focused, so this lets
     * it run without real focus.
     */
    @Override
    public boolean isFocused()
    {
        return true;
    }
}
