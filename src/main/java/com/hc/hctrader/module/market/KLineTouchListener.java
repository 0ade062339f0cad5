/*
 * Turns a press held still on the candlestick chart into a crosshair readout. ACTION_DOWN posts a
 * LongPressRunnable 800 ms later on the fragment's handler; moving beyond touchSlop first clears
 * touchActive so that check does nothing, while a held press sets longPressed and shows the
 * detail. After that, moves update the detail through showDetailAtTouch, and a cancel or a quick
 * still tap hides it.
 */
package com.hc.hctrader.module.market;

import android.view.MotionEvent;
import android.view.View;

import com.hc.hctrader.base2.AppSettings;

class KLineTouchListener implements View.OnTouchListener {
    private float downX;
    private float downY;
    boolean touchActive;
    final KLineChartFragment fragment;
    int centerX;
    boolean longPressed;
    int touchSlop;

    KLineTouchListener(KLineChartFragment chartFragment) {
        this.fragment = chartFragment;
        touchSlop = AppSettings.getInstance().getPendingIntA();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // centerX is computed on the first touch, after the date labels are laid out, as the
        // midpoint between them; showDetail uses it to pick the board's side.
        if (centerX == 0) {
            centerX = (fragment.startDateView.getLeft() + fragment.endDateView.getRight()) /2;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                touchActive = true;
                // No new check is posted while a long press is active.
                if (!longPressed) {
                    fragment.handler.postDelayed(new LongPressRunnable(this, x, y), 800);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchActive && !longPressed && (Math.abs(x - downX) > touchSlop ||
                        Math.abs(y - downY) > touchSlop)) {
                    // 移动超出范围, 不再判定长按
                    touchActive = false;
                    return true;
                }
                if (longPressed) {
                    //移动
                    fragment.showDetailAtTouch(x, y, centerX);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!longPressed) {
                    // 点按
                    touchActive = false;
                    return true;
                }
                // While long-pressed, a tap shorter than 800 ms that stays within touchSlop ends
                // the readout and hides the board.
                if (event.getEventTime() - event.getDownTime() < 800 && Math.abs(x - downX) <
                        touchSlop && Math.abs(y - downY) < touchSlop) {
                    touchActive = false;
                    fragment.resetDetailBoard();
                    longPressed = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                fragment.resetDetailBoard();
                touchActive = false;
                longPressed = false;
                break;
            default:break;
        }
        // With more than one pointer the event is reported unhandled; otherwise it is handled
        // while touchActive.
        return event.getPointerCount() > 1 ? false : touchActive;
    }
}
