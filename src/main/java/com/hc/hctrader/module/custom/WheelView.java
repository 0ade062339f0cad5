/*
 * Strings are shown as fixed-height rows in a vertical LinearLayout inside a ScrollView, with
 * offset blank rows above and below so the first and last items can reach the middle row. Item i
 * is centred when the scroll position is i * itemHeight. When a touch ends, scrollCheck samples
 * the scroll position every 50 ms until it stops moving, then snapToNearest rounds to the nearest
 * item, scrolls it into place, recolours the rows and reports a changed selection. Tapping a row
 * selects it, or reports a click if it is already selected. Any change to items or offset runs
 * rebuild.
 */
package com.hc.hctrader.module.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器: 竖直滚动的文字列表, 停止滚动时对齐到最近的一项并通知选中;
 * 点击当前选中项时通知点击。offset为选中项上下各显示的项数。
 */
public class WheelView extends ScrollView {
    private static final int SELECTED_COLOR = Color.parseColor("#333333");
    private static final int NORMAL_COLOR = Color.parseColor("#BBBBBB");
    /**
     * Holds offset blank rows, one row per item, then offset blank rows again, so child index =
     * item index + offset.
     */
    private final LinearLayout itemsLayout;
    private final Paint linePaint = new Paint();
    private final List<String> items = new ArrayList<>();
    /**
     * Rows shown above and below the selected one; the default 1 gives three visible rows.
     */
    private int offset = 1;
    /**
     * 36 dp converted to pixels; it is both the row height and the scroll distance from one item
     * to the next.
     */
    private int itemHeight;
    /**
     * Kept within the item range by setItems and select; it is 0 when the list is empty.
     */
    private int selectedIndex;
    private OnWheelViewListener listener;
    private final Runnable scrollCheck = new Runnable() {
        // -1 means no previous sample; it is reset after snapping, so the next check after a touch
        // always samples twice before snapping.
        private int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastY) {
                // 仍在滚动, 稍后再查
                lastY = y;
                // A fling that is still running changes y between samples, so the check repeats
                // until two samples 50 ms apart are equal.
                postDelayed(this, 50);
            } else {
                lastY = -1;
                snapToNearest();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView takes a single child, so all rows live in itemsLayout.
        addView(itemsLayout);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                context.getResources().getDisplayMetrics());
        linePaint.setColor(NORMAL_COLOR);
        // Line width follows screen density, but never drops below 1 px.
        linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
        // A ViewGroup may skip its own drawing; clearing the flag makes sure the separator lines
        // in draw are painted.
        setWillNotDraw(false);
    }

    public void setOffset(int offset) {
        this.offset = offset;
        // The number of padding rows changes, so the rows are rebuilt; the height from onMeasure
        // also changes after the requestLayout in rebuild.
        rebuild();
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        // A selection past the new end is pulled back: with 5 selected and a new list of 3 items
        // it becomes 2, and an empty list gives 0.
        if (selectedIndex >= items.size()) {
            selectedIndex = Math.max(0, items.size() - 1);
        }
        rebuild();
    }

    private void rebuild() {
        // All rows are recreated, so each click listener captures the current index and the
        // colours match the current selection.
        itemsLayout.removeAllViews();
        for (int i = 0; i < offset; i++) {
            itemsLayout.addView(createItem("", -1));
        }
        for (int i = 0; i < items.size(); i++) {
            itemsLayout.addView(createItem(items.get(i), i));
        }
        for (int i = 0; i < offset; i++) {
            itemsLayout.addView(createItem("", -1));
        }
        refreshItemColors();
        requestLayout();
    }

    private TextView createItem(String text, final int index) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setSingleLine(true);
        view.setText(text);
        // Padding rows get index -1 and no click listener, so tapping them does nothing.
        if (index >= 0) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index == selectedIndex) {
                        if (listener != null) {
                            listener.onItemClicked();
                        }
                    } else {
                        select(index, true);
                    }
                }
            });
        }
        return view;
    }

    /**
     * 选中指定项(不在范围内时选第一项)
     */
    public void setSeletion(int index) {
        select(index, false);
    }

    private void select(int index, boolean notify) {
        // Out-of-range indexes, and any index on an empty list, fall back to 0.
        if (index < 0 || index >= items.size()) {
            index = 0;
        }
        selectedIndex = index;
        // Padding rows come first, so for example with 108 px rows, index 3 is centred at scroll y
        // 324.
        final int y = index * itemHeight;
        // Posted so the scroll runs after pending layout, for example right after rebuild, when
        // the new rows have not been measured yet.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, y);
            }
        });
        refreshItemColors();
        // The size check keeps an empty list, where index 0 has no item, from calling the
        // listener.
        if (notify && listener != null && index < items.size()) {
            listener.onItemSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    public String getSeletedItem() {
        // Returns null rather than throwing when there are no items.
        return items.isEmpty() ? null : items.get(selectedIndex);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    private void snapToNearest() {
        if (items.isEmpty()) {
            return;
        }
        // Rounds to the nearest row: scroll 170 with 108 px rows gives 1.57, which rounds to 2.
        int index = Math.round(getScrollY() / (float) itemHeight);
        index = Math.max(0, Math.min(items.size() - 1, index));
        boolean changed = index != selectedIndex;
        selectedIndex = index;
        // No scroll is started when the row is already aligned; the programmatic scroll does not
        // post scrollCheck again, because only touch release posts it.
        if (getScrollY() != index * itemHeight) {
            smoothScrollTo(0, index * itemHeight);
        }
        refreshItemColors();
        // The listener hears only a real change of item, not a snap back onto the same one.
        if (changed && listener != null) {
            listener.onItemSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    private void refreshItemColors() {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            ((TextView) itemsLayout.getChildAt(i)).setTextColor(i - offset == selectedIndex ? SELECTED_COLOR
                    : NORMAL_COLOR);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Removing first keeps a single pending check when several releases arrive close
            // together.
            removeCallbacks(scrollCheck);
            postDelayed(scrollCheck, 50);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度固定为 2*offset+1 项
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // 选中项上下的分隔线
        float top = getScrollY() + offset * itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }

    /**
     * onItemSelected follows a snap or a tap on another row; onItemClicked follows a tap on the
     * row already selected.
     */
    public interface OnWheelViewListener {
        void onItemSelected(int selectedIndex, String item);

        void onItemClicked();
    }
}
