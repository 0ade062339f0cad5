/*
 * Extends ListView with a pull-down header that starts a refresh and a footer that starts loading
 * more. Both hide themselves by giving their view a negative top padding equal to its measured
 * height. Both implement Pullable, so one shared 250 ms ValueAnimator slides whichever one was
 * last passed to animateOffset. Touch moves feed header.pullBy and lifting the finger calls
 * header.release. The host reports completion through finishRefresh, and while a refresh or load
 * is running isIdle is false, so neither can start.
 */
package com.hc.hctrader.module.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.jgjtrader.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 自定义刷新加载更多控件 下拉刷新，上拉加载更多
 */
public class RefreshListView extends ListView {

    /**
     * Raw screen coordinates of the previous touch point. During a pull they move on every
     * ACTION_MOVE, so each pullBy call gets only the distance since the last event.
     */
    private float downX;
    private float downY;
    /**
     * True once the header has consumed a move in the current gesture; it turns the next non-pull
     * event into ACTION_CANCEL for the list.
     */
    boolean pulling = false;
    private RefreshHeader header;
    private LoadMoreFooter footer;
    private OnRefreshListener refreshListener;

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshListView(Context context) {
        super(context);
        init();
    }

    /**
     * The footer starts disabled, so load-more never fires until this is called with true.
     */
    public void setLoadMore(boolean enable) {
        footer.setLoadMoreEnabled(enable);
    }

    /**
     * Both header and footer check this, so a running refresh blocks load-more and a pending load
     * blocks pulling.
     */
    public boolean isIdle() {
        return !header.isRefreshing() && !footer.isLoading();
    }

    /**
     * Creating the header and footer attaches their views to the list already hidden. The Handler
     * is only used later, to delay the completion hints.
     */
    private void init() {
        initAnimator();
        header = new RefreshHeader();
        footer = new LoadMoreFooter();

        handler = new Handler();
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Replaces the target before restarting, so frames and the end callback go only to the last
     * target given; for example, from 120 to 0 slides the header until it sits exactly in view.
     */
    private void animateOffset(Pullable target, int from, int to) {
        this.listener = target;
        animator.setIntValues(from, to);
        animator.start();
    }

    private void initAnimator() {
        animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                if (listener != null)
                    listener.setOffset(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clearing the target after notifying it means later update frames with no target
                // move nothing.
                if (listener != null) {
                    listener.onScrollFinished();
                    listener = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setDuration(250);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                downY = ev.getRawY();
                downX = ev.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move counts as a pull only when it is mostly vertical and the header accepts
                // it. Such an event is consumed and never reaches ListView, so the list does not
                // scroll underneath. Once the header stops accepting, the list receives
                // ACTION_CANCEL instead of this move.
                if (Math.abs(ev.getRawY() - downY) > Math.abs(ev.getRawX() - downX)
                        && header.pullBy(ev.getRawY() - downY)) {

                    pulling = true;
                    downY = ev.getRawY();
                    downX = ev.getRawX();
                    return true;
                } else if (pulling) {
                    pulling = false;
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                // The reference point advances on every move, so pullBy gets the step since the
                // previous event, e.g. 40 px then 25 px rather than 40 then 65.
                downY = ev.getRawY();
                downX = ev.getRawX();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still settles the header: it either starts a refresh or
                // slides back out.
                header.release();
                break;
            case MotionEvent.ACTION_UP:

                header.release();
                // Turning the lift into a cancel keeps the list from treating the end of a pull as
                // a click on the row under the finger.
                if (pulling) {
                    pulling = false;
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        boolean superRet = false;
        // Exceptions from ListView's own handling are discarded, and the event is then reported as
        // unhandled.
        try {
            superRet = super.onTouchEvent(ev);
        } catch (Exception e) {
        }
        return superRet;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A row may take the ACTION_DOWN itself, so the start point is recorded here too. Without
        // it, the first move would be measured from the previous gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                downX = ev.getRawX();
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Lets the shared animator drive either the header or the footer: setOffset on each frame and
     * onScrollFinished once at the end.
     */
    private interface Pullable {
        void setOffset(int offset);

        void onScrollFinished();
    }

    /**
     * NORMAL while hidden or pulled no further than its own height, PULL_READY once pulled past
     * that, REFRESHING from release until hideRunnable runs.
     */
    private class RefreshHeader implements Pullable {
        final int STATE_NORMAL = 0;
        final int STATE_PULL_READY = 1;
        final int STATE_REFRESHING = 2;

        private View view;
        private View arrow;
        private View progress;
        private TextView hintText;
        private TextView timeText;
        /**
         * Top padding of the header view: -height hides it, 0 shows it exactly, and positive
         * values stretch it further down.
         */
        private int offset;
        private int height;

        int state;
        private RotateAnimation flipUp, flipDown;

        private long refreshStartTime;

        RefreshHeader() {
            view = View.inflate(getContext(), R.layout.refreshable_header, null);
            // Measuring with zero specs (UNSPECIFIED) gives the natural height before attachment.
            // The hiding offset set just below depends on it.
            view.measure(0, 0);
            height = view.getMeasuredHeight();

            setOffset(-height);
            addHeaderView(view);

            state = STATE_NORMAL;
            initAnimations();
            arrow = view.findViewById(R.id.arrow);
            progress = view.findViewById(R.id.progress);
            hintText = (TextView) view.findViewById(R.id.hint);
            timeText = (TextView) view.findViewById(R.id.data);
        }

        @Override
        public void setOffset(int offset) {
            // Only the lower bound is clamped; pulling can make the padding arbitrarily large.
            if (offset < -height)
                offset = -height;
            this.offset = offset;
            view.setPadding(0, this.offset, 0, 0);
        }

        /**
         * Applies half the finger movement: with height 100, a 240 px downward drag moves the
         * offset from -100 to 20 and switches to PULL_READY. Upward steps are accepted only while
         * part of the header shows, so an ordinary upward scroll falls through to the list.
         */
        boolean pullBy(float diff) {
            if (canPull() && (diff > 0 || offset > -height)) {
                setOffset((int) (offset + diff * 0.5f));
                if (offset > 0 && state != STATE_PULL_READY) {
                    state = STATE_PULL_READY;
                    updateState();
                } else if (offset <= 0 && state != STATE_NORMAL) {
                    state = STATE_NORMAL;
                    updateState();
                }
                return true;
            }
            return false;
        }

        /**
         * Pulled past full height, it snaps to exactly visible and notifies the host; otherwise it
         * slides back out of sight.
         */
        void release() {
            if (canPull()) {
                if (offset > 0) {
                    state = STATE_REFRESHING;
                    animateOffset(this, offset, 0);
                    if (refreshListener != null) {
                        refreshStartTime = System.currentTimeMillis();
                        refreshListener.onRefresh();
                    }

                } else {
                    animateOffset(this, offset, -height);
                }
                updateState();
            }
        }

        /**
         * Last step of a finished refresh. Because the state is NORMAL again, the updateState at
         * the end of the animation restores the arrow and the pull hint.
         */
        Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                state = STATE_NORMAL;
                animateOffset(RefreshHeader.this, offset, -height);
            }
        };

        /**
         * Waits until at least 1.5 s have passed since the refresh began, then shows the
         * completion text and time, and starts hiding one second later. Example: a refresh
         * finished after 400 ms shows the text at 1500 ms and starts hiding at 2500 ms.
         */
        void showComplete() {
            handler.postDelayed(new Runnable() {
                public void run() {
                    hintText.setText("刷新完成");
                    timeText.setText("最后更新时间:" + formatTime());
                    progress.setVisibility(INVISIBLE);
                    handler.postDelayed(hideRunnable, 1000);
                }
            }, computeDelay());
        }

        /**
         * Never negative: a refresh that took 2 s gives 0, so the text appears at once.
         */
        long computeDelay() {
            return Math.max(0, 1500 - (System.currentTimeMillis() - refreshStartTime));
        }

        private CharSequence formatTime() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return format.format(new Date());
        }

        /**
         * The header moves only at the very top of the list, and only when no refresh or load is
         * running.
         */
        boolean canPull() {
            return isIdle() && state != STATE_REFRESHING && !canScrollVertically(-1);
        }

        /**
         * Runs on each state change and again when an animation ends. NORMAL flips the arrow back
         * with flipDown, PULL_READY turns it with flipUp, and REFRESHING swaps the arrow for the
         * spinner.
         */
        void updateState() {
            switch (state) {
                case STATE_NORMAL:
                    hintText.setText("下拉刷新");
                    arrow.setVisibility(VISIBLE);
                    arrow.startAnimation(flipDown);
                    break;
                case STATE_PULL_READY:
                    arrow.setVisibility(VISIBLE);
                    hintText.setText("释放刷新");
                    arrow.startAnimation(flipUp);
                    break;
                case STATE_REFRESHING:
                    hintText.setText("正在刷新");
                    arrow.clearAnimation();
                    arrow.setVisibility(INVISIBLE);
                    progress.setVisibility(VISIBLE);
                    break;
            }
        }

        boolean isRefreshing() {
            return state == STATE_REFRESHING;
        }

        void initAnimations() {
            // Both rotate about the arrow's centre and keep their end angle. flipDown continues
            // from -180 to -360, which looks like the start, so up and down flips chain without a
            // jump.
            flipUp = new RotateAnimation(0, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            flipUp.setDuration(100);
            flipUp.setFillAfter(true);

            flipDown = new RotateAnimation(-180f, -360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            flipDown.setDuration(100);
            flipDown.setFillAfter(true);
        }

        @Override
        public void onScrollFinished() {
            updateState();
        }
    }

    /**
     * Footer row: top padding 0 shows it and -height hides it. Loading starts from a click on it,
     * or when scrolling stops with the last position, the footer itself, visible.
     */
    private class LoadMoreFooter implements OnClickListener, AbsListView.OnScrollListener, Pullable {
        private View view;
        private TextView hintText;
        private View progressView;

        private int height;

        /**
         * Starts false, so the constructor hides the footer right after adding it.
         */
        private boolean enabled = false;
        private long startTime;

        /**
         * Clears loading before the hide animation, so onScrollFinished then resets the hint and,
         * while enabled, brings the footer back at offset 0.
         */
        Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                loading = false;
                animateOffset(LoadMoreFooter.this, 0, -height);
            }
        };
        boolean loading = false;

        public void setLoadMoreEnabled(boolean enabled) {
            if (this.enabled != enabled) {
                this.enabled = enabled;
                if (this.enabled)
                    setOffset(0);
                else
                    setOffset(-height);
            }
        }

        LoadMoreFooter() {
            view = View.inflate(getContext(), R.layout.refreshable_footer, null);
            view.setOnClickListener(this);
            hintText = (TextView) view.findViewById(R.id.tv);
            progressView = view.findViewById(R.id.progress);
            progressView.setVisibility(INVISIBLE);

            view.measure(0x00, 0x00);
            height = view.getMeasuredHeight();

            addFooterView(view);

            if (!enabled)
                setOffset(-height);
            setOnScrollListener(this);
        }

        boolean isLoading() {
            return loading;
        }

        @Override
        public void setOffset(int offset) {
            view.setPadding(0, offset, 0, 0);
        }

        void showComplete() {
            handler.postDelayed(new Runnable() {
                public void run() {
                    hintText.setText("加载完成");
                    progressView.setVisibility(INVISIBLE);
                    handler.postDelayed(hideRunnable, 1000);
                }
            }, computeDelay());
        }

        long computeDelay() {
            return Math.max(0, 1500 - (System.currentTimeMillis() - startTime));
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // getCount includes header and footer rows, so the last position is the footer.
            if (i == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                loadMore();
            }

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }

        /**
         * Runs after every footer animation. It shows the footer again while load-more is enabled
         * and resets the hint unless a new load has started.
         */
        @Override
        public void onScrollFinished() {
            if (enabled)
                setOffset(0);
            if (!loading)
                hintText.setText("加载更多...");
        }

        @Override
        public void onClick(View view) {
            loadMore();
        }

        private void loadMore() {
            // Blocks a second load, a load during a refresh, and loads while the footer is
            // disabled. loading is set even without a listener, so the footer stays busy until
            // finishRefresh.
            if (!loading && isIdle() && enabled) {
                loading = true;
                setSelection(getCount());
                if (refreshListener != null) {
                    startTime = System.currentTimeMillis();
                    refreshListener.onLoadMore();
                    progressView.setVisibility(VISIBLE);
                    hintText.setText("正在加载……");
                }
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    private Pullable listener;
    private ValueAnimator animator;
    private Handler handler;

    /**
     * 设置刷新事件监听器
     */
    public interface OnRefreshListener {
        /**
         * 刷新控件
         */
        void onRefresh();

        /**
         * 加载更多
         */
        void onLoadMore();
    }

    /**
     * One completion call covers both kinds of work. Each busy part starts its own delayed
     * completion sequence, and the rows are redrawn if either was busy.
     */
    public void finishRefresh() {
        boolean changed = false;
        if (header.isRefreshing()) {
            header.showComplete();
            changed = true;
        }
        if (footer.isLoading()) {
            footer.showComplete();
            changed = true;
        }
        if (changed)
            invalidateViews();
    }
}
