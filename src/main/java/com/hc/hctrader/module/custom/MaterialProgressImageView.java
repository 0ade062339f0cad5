/*
 * Sets a CircularProgressDrawable as the image in every constructor and starts it at once. One
 * ValueAnimator is created and then reused. Over 600 ms with deceleration it ramps the arrow scale
 * to 0.5, the trim end to 0.8, the rotation from 0 to 1 and the alpha from 0 to 255. setVisibility
 * stops the drawable and the animator when the view is hidden and replays the ramp when it is
 * shown.
 */
package com.hc.hctrader.module.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * A spinner image that plays CircularProgressDrawable over the listed colours. It fades in on
 * creation and whenever it becomes visible.
 */
public class MaterialProgressImageView extends ImageView
{
    private CircularProgressDrawable progressDrawable;
    private ValueAnimator animator;
    private final int backgroundColor = 0xFFfafafa;
    /**
     * Colours the spinner arc cycles through, in order.
     */
    private int[] colors = new int[]{0xFFFF0000, 0xFFFF7F00, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFF8B00FF};

    public MaterialProgressImageView(Context context)
    {
        super(context);
        init(context);
    }

    public MaterialProgressImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MaterialProgressImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        progressDrawable = new CircularProgressDrawable(context);
        progressDrawable.setBackgroundColor(backgroundColor);
        progressDrawable.setColorSchemeColors(colors);
        progressDrawable.setStyle(CircularProgressDrawable.LARGE);
        setImageDrawable(progressDrawable);
        startAnimation();
    }

    private void startAnimation()
    {
        // Built only on the first call; later calls restart the same animator.
        if (animator == null)
        {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setDuration(600);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator anim)
                {
                    float value = (float) anim.getAnimatedValue();
                    progressDrawable.setArrowScale(value * 0.5f);
                    progressDrawable.setStartEndTrim(0f, value * (0.8f));
                    progressDrawable.setProgressRotation(value);
                    // Example: halfway through, with value 0.5, the arrow scale is 0.25, the trim
                    // ends at 0.4 and the alpha is 127.
                    progressDrawable.setAlpha((int) (value * 255));
                }
            });
        }

        // The guard keeps a ramp that is already running from restarting midway.
        if (!animator.isRunning())
        {
            progressDrawable.setArrowEnabled(false);
            progressDrawable.start();
            animator.start();
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        // animator is null only before init has run; in that case the call just passes through to
        // super.
        if (animator != null)
        {
            if (visibility == View.INVISIBLE || visibility == View.GONE)
            {
                animator.cancel();
                progressDrawable.stop();
            }
            else if (visibility == View.VISIBLE)
            {
                startAnimation();
                super.setVisibility(visibility);
            }
        }
        super.setVisibility(visibility);
    }
}
