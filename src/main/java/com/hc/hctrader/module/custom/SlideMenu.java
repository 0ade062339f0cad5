/*
 * A FrameLayout that keeps its second child just beyond its right edge and slides it into view by
 * scrolling its own content left by that child's layout width. The slide is driven by a Scroller
 * that computeScroll advances. A swipe left past the touch slop opens the panel and a swipe right
 * closes it. While the panel is open, a touch outside it is intercepted and closes it. Touches get
 * no response until setEnable(true).
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 自定义的slideMenu
 */
public class SlideMenu extends FrameLayout {

    private View menuView;
    private View contentView;
    private boolean enabled;
    private Scroller scroller;
    private int contentWidth = 0;
    private int downX;
    private int touchSlop = 0;
    private boolean intercepting = false;

    public SlideMenu(Context context) {
        super(context);
        init();
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scroller = new Scroller(getContext());

        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = getChildAt(1);
        menuView = getChildAt(0);

        // Taken from layout params, so the second child needs a fixed pixel width. This value is
        // both its laid-out width and the open scroll distance.
        contentWidth = contentView.getLayoutParams().width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        // The first child fills the whole width; the second starts at x = width, off screen until
        // scrolled.
        menuView.layout(0, 0, width, menuView.getMeasuredHeight());
        contentView.layout(width, 0, contentWidth + width, contentView.getMeasuredHeight());
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // ev.getX is measured from this view's left edge without scroll. With width 1080
                // and contentWidth 300, only touches at x ≥ 780 count as inside the revealed
                // panel; any other touch is taken from the children.
                if (enabled && getScrollX() != 0 && !isInContentArea((int) (ev.getX() + 0.5f))) {
                    intercepting = true;

                    return true;
                }
                intercepting = false;

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                intercepting = false;
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    private boolean isInContentArea(int x) {
        return getWidth() - x <= contentWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches go to the parent while disabled.
        if (!enabled)
            return false;

        // An intercepted gesture closes the panel on its first event and swallows the rest.
        if (intercepting) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                closeMenu();
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Direction is judged only at the end, from the whole gesture. A swipe is ignored
                // while an open or close animation is still running.
                int offsetX = (int) event.getRawX() - downX;
                if (Math.abs(offsetX) > touchSlop && scroller.isFinished()) {
                    if (offsetX < 0)
                        openMenu();
                    else if (offsetX > 0)
                        closeMenu();
                }

            default:
                break;
        }

        return true;
    }

    /**
     * Jumps straight back to closed without animation.
     */
    public void resetPosition() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        scrollTo(0, 0);
        invalidate();
    }

    public void closeMenu() {
        if (!scroller.isFinished())
            scroller.abortAnimation();

        // Animates from the current scroll back to 0 over 400 ms. It starts fresh each time, so it
        // also reverses a half-finished open.
        scroller.startScroll(getScrollX(), 0, 0 - getScrollX(), 0, 400);
        invalidate();
    }

    public void openMenu() {
        if (!scroller.isFinished())
            scroller.abortAnimation();

        scroller.startScroll(getScrollX(), 0, contentWidth - getScrollX(), 0, 400);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Each frame moves to the scroller's current position and requests another frame until the
        // scroll finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    /**
     * Also closes the panel, whichever way the flag changes.
     */
    public void setEnable(boolean enable) {
        this.enabled = enable;
        closeMenu();
    }

}
