/*
 * Runs after the 800 ms delay; if the press is still active it sets longPressed, notifies the host
 * and shows the detail at the original down point.
 */
package com.hc.hctrader.module.market;

class LongPressRunnable implements Runnable {
    final KLineTouchListener touchListener;
    final float x;
    final float y;

    LongPressRunnable(KLineTouchListener touchListener, float x, float y) {
        this.touchListener = touchListener;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        if (touchListener.touchActive) {
            //长按
            touchListener.longPressed = true;
            touchListener.fragment.listener.onLongPressStart();
            touchListener.fragment.showDetailAtTouch(x, y, touchListener.centerX);
        }
    }
}
