package com.lk.base.quote.util;

import android.view.View;

import com.hc.hctrader.module.custom.ClosableRelativeLayout;

/**
 * Slide animations of the quick-order panel: in from below, out downwards.
 */
public class ViewAnimator {

    private static final long DURATION = 250;

    /** Call after making the panel visible. */
    public static void animateIn(final ClosableRelativeLayout view) {
        view.animate().cancel();
        // Before the first layout the height is 0; the parent's height then keeps it off screen.
        float from = view.getHeight() > 0 ? view.getHeight() : ((View) view.getParent()).getHeight();
        view.setTranslationY(from);
        view.animate().translationY(0).setDuration(DURATION).start();
    }

    /**
     * Call after hiding the panel: it is shown again for the slide and hidden when the slide ends.
     * A panel never laid out is left hidden.
     */
    public static void animateOut(final ClosableRelativeLayout view) {
        view.animate().cancel();
        final int visibility = view.getVisibility();
        if (view.getHeight() == 0) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(view.getHeight()).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
                view.setTranslationY(0);
            }
        }).start();
    }
}
