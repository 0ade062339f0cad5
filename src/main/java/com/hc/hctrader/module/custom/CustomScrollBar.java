/*
 * Draws a horizontal range bar made of three layers: a track bitmap stretched across the padded
 * width, a darker bitmap over the highlighted span from rangeStart to rangeEnd, and two cursor
 * bitmaps with formatted values above them. Labels added with addLabel set the axis bounds.
 * valueToX and xToValue convert between axis values and pixels using pixelsPerUnit, which onDraw
 * recomputes, so conversions follow the width seen at the last draw. Dragging moves the cursor
 * under the finger, snaps it onto a nearby label on release and reports the span to
 * ScrollListener. A short tap away from the cursors, or a label picked through selectLabel,
 * reports a span to ClickListener.
 */
package com.hc.hctrader.module.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomScrollBar extends View {

	private final int lineColor = getResources().getColor(com.lk.jgjtrader.R.color.scroll_bar_line_red);

	/**
	 * Colour of the value text drawn above each cursor; it is set on the shared paint before every
	 * drawText.
	 */
	private final int labelColor = getResources().getColor(com.lk.jgjtrader.R.color.scroll_bar_text_red_label);
	

	/**
	 * Capacity of the cursors list and the base of getAvailableCursorNum; initResources adds two
	 * cursors, so that method returns 0 afterwards.
	 */
	private final int maxCursorCount = 2;

	/**
	 * Axis bounds; they only widen in addLabel and restart at 0, so the axis always includes 0.
	 */
	private double xAxisStart, xAxisEnd;

	/**
	 * Pixels per axis unit; for example a 400 px view with no padding, a 40 px cursor and an axis
	 * of 0..9 gives (400 - 40) / 9 = 40.
	 */
	private double pixelsPerUnit;

	/**
	 * Highlighted span drawn by drawTrack; Cursor2.setValue also reads it and keeps cursors pinned
	 * to the edges only while it is exactly 0..1.
	 */
	private double rangeStart = 0, rangeEnd = 2;

	private final int spacing = 10;

	private final int strokeWidth = 1;

	private final float labelSizeSp = 16;

	private final float labelSizeDp = 14;
	
	private final float labelOffsetDp = 15;
	
	private float cursorHeightDp = 15;
	
	private boolean centerVertically = true;

	private final int textSizeSp = 8;

	/**
	 * Passed to dpToPx as 0.5 dp to give labelOffset.
	 */
	private final float offsetFactor = 0.5f;
	
    /**
     * Pixels by which the cursor value text is raised above the cursor.
     */
    private int labelOffset = 0;

	private float gapDp = 0;

	/**
	 * Height of the track bitmap, used to centre the track and the cursors vertically.
	 */
	private int lineHeight = 0;

	/**
	 * Top of the track in pixels; starts at cursorHeightDp in pixels and is replaced in onDraw
	 * while centerVertically is set.
	 */
	private float cursorY = 20;

	/**
	 * Width of the cursor bitmap; half of it is reserved at each end so that cursor centres stay
	 * inside the padded area.
	 */
	private float cursorWidth = 0;

	private float cursorBoxHeight = 0;

	private float cursorHeight = 0;

    private com.hc.hctrader.module.custom.CustomScrollBar.ClickListener clickListener;

    private com.hc.hctrader.module.custom.CustomScrollBar.ScrollListener scrollListener;
    
	private Paint paint;
	
	private Bitmap lineBitmap;

	private Bitmap scaledLineBitmap;
	

	private Bitmap rangeBitmap;

    private Bitmap cursorBitmap;
    
    
    private Bitmap timeBitmap;

	private Matrix lineMatrix, rangeMatrix;

    /**
     * Holds the two cursors from initResources, the left-pinned one first.
     */
    private List<com.hc.hctrader.module.custom.CustomScrollBar.Cursor2> cursors = new ArrayList<>(maxCursorCount);

	private float textSize = 0;
	
	private float textHeight;

	private List<com.hc.hctrader.module.custom.CustomScrollBar.Label> labels = new ArrayList<>();

	/**
	 * Cursor being dragged between ACTION_DOWN and ACTION_UP or CANCEL; null when the touch began
	 * away from every cursor.
	 */
	private com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 activeCursor;
    /**
     * Maps each checked label value to the cursor moved onto it; in selectLabel mode 0 its size
     * counts how many cursors are bound.
     */
    private Map<Double, com.hc.hctrader.module.custom.CustomScrollBar.Cursor2> cursorByValue = new HashMap<>();

    /**
     * Cursor most recently bound to a check box in selectLabel.
     */
    private com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 checkedCursor;

	/**
	 * Distance a finger may travel before the touch no longer counts as a tap.
	 */
	private int touchSlop = 0;

    /**
     * Longest press, in milliseconds, still treated as a tap.
     */
    private int clickDuration = 0;
    
 	/**
 	 * Screen coordinates of ACTION_DOWN, used to measure drift for the tap test.
 	 */
 	float downRawX = 0, downRawY = 0;
 	boolean tapping = true;

    /**
     * Each constructor loads the bitmaps and creates both cursors through initResources.
     */
    public CustomScrollBar(Context context) {
        super(context);
        initResources(context);
    }

    public CustomScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public CustomScrollBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }
 	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One cursor width is subtracted so that both axis ends map to cursor centres half a
        // cursor inside the padding.
        pixelsPerUnit = (getWidth() - getPaddingRight() - getPaddingLeft() - cursorWidth) / (getXAxisEnd() - getXAxisStart());

        if (centerVertically) {
            cursorY = (getHeight() - lineHeight) / 2f;
        }
        // Dropping the scaled track every frame makes drawTrack rebuild it at the current width.
        if(scaledLineBitmap != null ) scaledLineBitmap.recycle();

        scaledLineBitmap = null;
        
        drawTrack(canvas, cursorY);

        // Cursors are drawn after the track so they sit on top of it.
        drawCursors(canvas);

    }
    

    /**
     * Values beyond the number of cursors are ignored; each set value unpins its cursor unless the
     * range is exactly 0..1.
     */
    public void setCursorX(float... values) {
        for (int i = 0; i < values.length; i++) {
            if (i < cursors.size()) {
            	cursors.get(i).setValue(values[i]);
            }
        }
    }

    public int getAvailableCursorNum() {
        return maxCursorCount - cursors.size();
    }

    public double getXAxisStart() {
        return xAxisStart;
    }

    public double getXAxisEnd() {
        return xAxisEnd;
    }
    
	/**
	 * Rescans every label so the bounds cover all of them and 0; for example labels 3 and 7 give
	 * an axis of 0..7. The highlight is then reset to the whole axis.
	 */
	public void addLabel(double value, String label) {
		labels.add(new com.hc.hctrader.module.custom.CustomScrollBar.Label(value, label));
		
		for (com.hc.hctrader.module.custom.CustomScrollBar.Label t : labels) {
            xAxisStart = xAxisStart > t.value ? t.value : xAxisStart;
            xAxisEnd = xAxisEnd < t.value ? t.value : xAxisEnd;
        }
         rangeStart = xAxisStart;
         rangeEnd = xAxisEnd;
	}
	
	/**
	 * Only the labels and axis bounds are reset; the range and cursor values keep their old
	 * numbers.
	 */
	public void clearLabels() {
		labels.clear();
		xAxisStart = 0;
        xAxisEnd = 0;
	}	

    private void drawCursors(Canvas canvas) {
        for (com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 cursor : cursors) {
            cursor.draw(canvas, paint);
        }
    }

    private void drawTrack(Canvas canvas, float y) {
        int left = getPaddingLeft();
        // Rounds the top edge to a whole pixel so the track and range bitmaps line up.
        y = (int) (y + 0.5f);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Stretches only horizontally; the track keeps its bitmap height.
        float scale = (float) width / lineBitmap.getWidth();
        lineMatrix.setScale(scale, 1);
        // Built only after onDraw has cleared the cached bitmap.
        if(scaledLineBitmap == null) {
            scaledLineBitmap = Bitmap.createBitmap(lineBitmap, 0, 0, lineBitmap.getWidth(),
                    lineBitmap.getHeight(), lineMatrix, true);
        }
        canvas.drawBitmap(scaledLineBitmap, left, y, null);


        float rangeScale;
        // When both range ends have the same sign or one is zero, the product is not negative and
        // the highlight spans their pixel distance; for example a range of -2..3 gives -6 and the
        // highlight covers the whole track width.
        if (( rangeEnd - rangeStart ) > 1 && rangeEnd * rangeStart >= 0) {
            rangeScale = 1f * getWidthForXValue() / rangeBitmap.getWidth();

        } else if (( rangeEnd - rangeStart ) <= 1 && rangeEnd * rangeStart >= 0) {
            rangeScale = 1f * getWidthForXValue() / rangeBitmap.getWidth();

        }else{
            rangeScale = 1f * width / rangeBitmap.getWidth();

        }

        // Squeezes or stretches the range bitmap to the track height so it overlays the track
        // exactly.
        float rangeScaleY = 1f * lineBitmap.getHeight() / rangeBitmap.getHeight();
        rangeMatrix.setScale(rangeScale, rangeScaleY);

        // The highlight starts at the pixel of rangeStart, on the same row as the track.
        canvas.drawBitmap(Bitmap.createBitmap(rangeBitmap, 0, 0,
                        rangeBitmap.getWidth(), rangeBitmap.getHeight(), rangeMatrix, true),
                valueToX(rangeStart), y, null);

        int gap = (int) (gapDp + 0.5f);
    }

    /**
     * A zero pixel width is raised to 1 because Bitmap.createBitmap rejects a scale that yields
     * zero width.
     */
    private int getWidthForXValue() {
        int width = valueToX(rangeEnd) - valueToX(rangeStart);
        return width == 0 ? 1 : width;
    }

    /**
     * Adds half a cursor width so that xAxisStart lands on the centre of a cursor at the left end;
     * for example padding 10, cursor 40, 40 px per unit and value 2 give 10 + 80 + 20 = 110.
     */
    private int valueToX(Double value) {

        return getPaddingLeft() + (int) (((value - xAxisStart) * pixelsPerUnit + cursorWidth / 2f) + 0.5);
    }

    
    
    /**
     * Sizes are taken from the decoded bitmaps, so the geometry follows the drawable resources at
     * the device density.
     */
    private void initResources(Context context) {
		lineBitmap = BitmapFactory.decodeResource(getResources(), com.lk.jgjtrader.R.drawable.cursor_line_red);
		rangeBitmap = BitmapFactory.decodeResource(getResources(), com.lk.jgjtrader.R.drawable.cursor_line_red_deep);
		cursorBitmap = BitmapFactory.decodeResource(getResources(), com.lk.jgjtrader.R.drawable.red_cursor);
		timeBitmap = BitmapFactory.decodeResource(getResources(), com.lk.jgjtrader.R.drawable.time_display);
        
		lineMatrix = new Matrix();
		rangeMatrix = new Matrix();

        lineHeight = lineBitmap.getHeight();
        cursorWidth = cursorBitmap.getWidth();
        cursorHeight = cursorBitmap.getHeight();
        cursorBoxHeight = cursorBitmap.getHeight();
        gapDp = dpToPx(context, 1);

        cursorY = dpToPx(context, cursorHeightDp);

        labelOffset = dpToPx(context, offsetFactor);

        textSize = spToPx(context, textSizeSp);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // A press shorter than the pressed-state display time plus the tap timeout counts as a
        // click.
        clickDuration = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
		
        paint = new Paint();
		paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        textHeight = (int) (metrics.descent - metrics.ascent + 0.5f);


        // LEFT and RIGHT choose which edge each cursor is pinned to while fixedToEdge holds.
        cursors.add(new Cursor2(Paint.Align.LEFT));
        cursors.add(new Cursor2(Paint.Align.RIGHT));


    }

    /**
     * Adds 0.5 before truncating, so the result is rounded to the nearest pixel.
     */
    private int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    private int spToPx(Context context, float sp) {
        return (int) (context.getResources().getDisplayMetrics().scaledDensity * sp + 0.5f);
    }

    
	/**
	 * Inverse of valueToX without rounding; 110 with the same numbers gives (110 - 10 - 20) / 40 +
	 * 0 = 2.
	 */
	private double xToValue(double x) {
		return (x - getPaddingLeft() - cursorWidth / 2f) / pixelsPerUnit + xAxisStart;
	}

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once a touch starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                for (com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 cursor : cursors) {
                    // The first cursor whose centre is within half a cursor width of the finger is
                    // grabbed and moved under it at once.
                    float displacement = Math.abs(event.getX() - cursor.getPixelX());
                    if (displacement * 2 <= cursorWidth) {
                        activeCursor = cursor;
                        activeCursor.setPixelX(event.getX());
                        break;
                    }
                }

                downRawX = event.getRawX();
                downRawY = event.getRawY();
                tapping = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates keep the drift measure independent of the view's own
                // position.
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (activeCursor != null) {
                    if (activeCursor.label != null) {
                        // This point matches the snap position given by valueToX. The cursor
                        // detaches from its label once the finger is more than 0.75 cursor widths
                        // away from it, for example 30 px for a 40 px cursor.
                        int pointX = valueToX(activeCursor.label.value);
                        float displacement = Math.abs(event.getX() - pointX);
                        if (displacement * 2 > cursorWidth * 1.5f) {
                            activeCursor.label = null;
                        } else {
                            activeCursor.setPixelX(event.getX());
                            notifyRange(false);
                        }
                    } else {
                        activeCursor.setPixelX(event.getX());
                        notifyRange(false);
                    }
                } else {
                    // Drift beyond the touch slop turns a touch that started away from the cursors
                    // into a non-tap.
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        tapping = false;
                    }
                }

                break;

            // A cancelled gesture is finished like a release, so the dragged cursor still snaps
            // and reports.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
				if (activeCursor != null) {
					// snap the released cursor onto a nearby label
					if (activeCursor.label == null) {
						// Only a cursor not already on a label snaps; the first label within half
						// a cursor width of it wins.
						for (com.hc.hctrader.module.custom.CustomScrollBar.Label l : labels) {
							int pointX = valueToX(l.value);
							if (Math.abs(activeCursor.getPixelX() - pointX) * 2 <= cursorWidth) {
								activeCursor.setPixelX(pointX);
								activeCursor.label = l;
								break;
							}
						}
					}
					// The final report carries every cursor value, unlike the reports during the
					// drag.
					notifyRange(true);
					activeCursor = null;
				} else {

		        	float X = event.getX();
		             if (tapping
		                    && event.getEventTime() - event.getDownTime() < clickDuration
		                    && cursors.size() != 0
		                    && clickListener != null) {
		                 // select the range between the cursors enclosing the tap
		                 com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 left = null, right = null;
		                 // The first pass finds some cursor on each side of the tap; the second
		                 // narrows each side to the closest one.
		                 for (com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 cursor : cursors) {
		                     if (cursor.getPixelX() < X)
		                         left = cursor;
		                     if (cursor.getPixelX() > X)
		                         right = cursor;
		                 }
		                 for (com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 cursor : cursors) {
		                     if (left != null && cursor.getPixelX() > left.getPixelX() && cursor.getPixelX() < X)
		                         left = cursor;
		                     if (right != null && cursor.getPixelX() < right.getPixelX() && cursor.getPixelX() > X)
		                         right = cursor;
		                 }
		             
		                 // A side with no cursor falls back to the axis bound; for example cursors
		                 // at 100 and 300 px with a tap at 50 px give xAxisStart to the value at
		                 // 100 px.
		                 double targetMin = left == null ? getXAxisStart() : xToValue(left.getPixelX());
		                 double targetMax = right == null ? getXAxisEnd() : xToValue(right.getPixelX());
		                 if (clickListener != null) {
		                     rangeStart = targetMin;
		                     rangeEnd = targetMax;
		                	 onClick(targetMin, targetMax);
		                 }
		                 // A tap drops every check box binding made through selectLabel.
		                 clearChecked();
		             }
                }
            }
            break;
        }
        // Redraws after every event and returns true so this view receives the rest of the
        // gesture.
        invalidate();
        return true;
    }

    /**
     * Reports the span between the dragged cursor and the other one, smaller value first; callers
     * call it only while activeCursor is set. Without a ScrollListener nothing is reported and the
     * highlight is not updated.
     */
    private void notifyRange(boolean includeValues) {
        double left = 0, right = 0;
        if (scrollListener != null) {
            for (com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 cursor : cursors) {
                if (cursor != activeCursor) {
                    right = xToValue(cursor.getPixelX());
                    double value = xToValue(activeCursor.getPixelX());
                    left = right < value ? right : value;
                    right = right > value ? right : value;
                }
            }
            // values stays null for reports made during a drag; on release it holds each cursor
            // value in list order, not sorted.
            double[] values = null;
            if(includeValues){
                values = new double[cursors.size()];
                for (int i = 0; i < values.length; i++) {
                	values[i] = cursors.get(i).getPixelX();
                	values[i] = xToValue(values[i]);
                }

            }
            // Storing the span makes the highlight follow the cursors while they are dragged.
            rangeStart = left;
            rangeEnd = right;
            scrollListener.onScroll(left, right, values);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

	/**
	 * Pins both cursors back to their edges; their stored values remain, and the next setValue
	 * unpins them.
	 */
	public void resetCursors() {
        for (com.hc.hctrader.module.custom.CustomScrollBar.Cursor2 cursor : cursors) {
            cursor.fixedToEdge = true;
        }
        invalidate();
    }

    public void setOnScrollListener(com.hc.hctrader.module.custom.CustomScrollBar.ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnClickListener(com.hc.hctrader.module.custom.CustomScrollBar.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Moves a cursor onto a label value when its check box changes.
     * Mode 0 binds the value to a free or nearest cursor, mode 1 pairs it with the checked cursor.
     */
    public void selectLabel(Double value, CompoundButton button, int mode) {
        if (mode == 0) {
            // A value already bound is released and its cursor stays where it is.
            Cursor2 removed = cursorByValue.remove(value);
            if (removed != null) {
                removed.checkBox = null;
            } else {
                int size = cursorByValue.size();
                Cursor2 target;
                // With every cursor bound, the last bound cursor is taken over and its old check
                // box and mapping are dropped.
                if (size >= cursors.size()) {
                    // every cursor is bound: reuse the last checked one
                    target = checkedCursor;
                    target.checkBox.setChecked(false);
                    cursorByValue.remove(Double.valueOf(target.checkedValue));
                } else if (size != 0) {
                    if (button == checkedCursor.checkBox) {
                        checkedCursor.checkBox = null;
                        checkedCursor = null;
                        target = null;
                    } else {
                        target = null;
                        // Otherwise the first cursor not yet bound to any value is used.
                        for (Cursor2 cursor : cursors) {
                            if (!cursorByValue.containsValue(cursor)) {
                                target = cursor;
                                break;
                            }
                        }
                    }
                } else {
                    // For the first pick the cursor closest in pixels to the label is moved.
                    target = findNearestCursor(valueToX(value));
                    if (target == null) {
                        Toast.makeText(getContext(), "NULL&&NULL", Toast.LENGTH_SHORT).show();
                    }
                }
                target.checkBox = button;
                target.checkedValue = value;
                checkedCursor = target;
                cursorByValue.put(value, target);
                target.setValue(value.doubleValue());
                // Once two values are bound, the span between the moved cursor and the other one
                // is reported, ordered by pixel position.
                if (cursorByValue.size() >= 2 && clickListener != null && cursors.size() >= 2) {
                    Cursor2 other = null;
                    for (Cursor2 cursor : cursors) {
                        if (cursor != target) {
                            other = cursor;
                            break;
                        }
                    }
                    double min;
                    double max;
                    if (other.getPixelX() > target.getPixelX()) {
                        min = xToValue(target.getPixelX());
                        max = xToValue(other.getPixelX());
                    } else {
                        max = xToValue(target.getPixelX());
                        min = xToValue(other.getPixelX());
                    }
                    rangeStart = min;
                    rangeEnd = max;
                    onClick(min, max);
                }
            }
        } else if (mode == 1) {
            // The first pick moves the nearest cursor onto the value and waits for a second pick.
            if (checkedCursor == null) {
                Cursor2 nearest = findNearestCursor(valueToX(value));
                checkedCursor = nearest;
                nearest.checkBox = button;
                nearest.setValue(value.doubleValue());
            } else if (button != checkedCursor.checkBox) {
                Cursor2 other = null;
                for (Cursor2 cursor : cursors) {
                    if (cursor != checkedCursor) {
                        other = cursor;
                        break;
                    }
                }
                // The value goes through valueToX and xToValue, so it is rounded to a whole pixel.
                other.setPixelX(valueToX(value));
                checkedCursor.checkBox.setChecked(false);
                button.setChecked(false);
                // Clearing the pending cursor makes the next pick start a new pair.
                checkedCursor = null;
                if (clickListener != null) {
                    double min;
                    double max;
                    if (cursors.get(0).getPixelX() > cursors.get(1).getPixelX()) {
                        max = xToValue(cursors.get(0).getPixelX());
                        min = xToValue(cursors.get(1).getPixelX());
                    } else {
                        max = xToValue(cursors.get(1).getPixelX());
                        min = xToValue(cursors.get(0).getPixelX());
                    }
                    rangeStart = min;
                    rangeEnd = max;
                    onClick(min, max);
                }
            } else {
                // Picking the same button again cancels the pending pick.
                checkedCursor.checkBox.setChecked(false);
                checkedCursor.checkBox = null;
                checkedCursor = null;
            }
        }
        invalidate();
    }

    // closest cursor to the given pixel position, or null when there is none on either side
    private Cursor2 findNearestCursor(int x) {
        // A cursor exactly at x counts as left; for example cursors at 100 and 300 with x = 180
        // give distances 80 and 120, so the left one is chosen, and equal distances also go left.
        Cursor2 left = null, right = null;
        for (Cursor2 cursor : cursors) {
            if (x >= cursor.getPixelX()) {
                left = cursor;
            } else {
                right = cursor;
            }
        }
        if (left != null && right != null) {
            for (Cursor2 cursor : cursors) {
                if (cursor.getPixelX() > left.getPixelX() && cursor.getPixelX() <= x) {
                    left = cursor;
                }
                if (cursor.getPixelX() < right.getPixelX() && cursor.getPixelX() >= x) {
                    right = cursor;
                }
            }
            return Math.abs(left.getPixelX() - x) <= Math.abs(right.getPixelX() - x) ? left : right;
        }
        if (left == null && right != null) {
            for (Cursor2 cursor : cursors) {
                if (cursor.getPixelX() < right.getPixelX() && cursor.getPixelX() >= x) {
                    right = cursor;
                }
            }
            return right;
        }
        if (right == null && left != null) {
            for (Cursor2 cursor : cursors) {
                if (cursor.getPixelX() > left.getPixelX() && cursor.getPixelX() <= x) {
                    left = cursor;
                }
            }
            return left;
        }
        return null;
    }

    /**
     * Cursor values are read back from their clamped pixel positions, in list order.
     */
    private void onClick(double min, double max) {
        double[] values = new double[cursors.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = cursors.get(i).getPixelX();
            values[i] = xToValue(values[i]);
        }
        clickListener.onClick(min, max, values);
    }

    /**
     * Every cursor in cursorByValue is expected to hold a check box, which is unchecked before the
     * map is emptied.
     */
    private void clearChecked() {
        for (Map.Entry<Double, com.hc.hctrader.module.custom.CustomScrollBar.Cursor2> tmp : cursorByValue.entrySet()) {
            tmp.getValue().checkBox.setChecked(false);
        }
        cursorByValue.clear();
        if (checkedCursor != null && checkedCursor.checkBox != null) {
            checkedCursor.checkBox.setChecked(false);
            checkedCursor.checkBox = null;
            checkedCursor = null;
        }
    }

    /**
     * Only the highlight changes; the cursors stay, but the new range decides whether setValue
     * unpins them.
     */
    public void setRange(double rangeStart, double rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        invalidate();
    }

	/**
	 * Axis point that a released cursor can snap onto.
	 */
	private class Label {

		double value;

		String text;

		public Label(double value, String text) {
			this.value = value;
			this.text = text;
		}
	}
	
	/**
	 * A slider handle that stores an axis value; its pixel position is worked out again on every
	 * read, so resizes and axis changes move it.
	 */
	private class Cursor2 {

		Paint.Align align = Paint.Align.LEFT;

		/**
		 * While set, the position ignores value and sits at the left or right end given by align.
		 */
		boolean fixedToEdge = true;

		private double value = 0.0d;

		/**
		 * Label value this cursor was bound to in selectLabel, used to remove that mapping when
		 * the cursor is taken over.
		 */
		private double checkedValue = 0.0d;

		private CompoundButton checkBox = null;

		Label label = null;

		public Cursor2(Paint.Align align) {
			this.align = align;
		}

		/**
		 * The result is clamped to half a cursor inside the padding; for example a 400 px view
		 * with no padding and a 40 px cursor puts a pinned LEFT cursor at 20 and a RIGHT cursor at
		 * 380.
		 */
		public float getPixelX() {
			float x = valueToX(value);
			if (fixedToEdge) {
				x = align == Paint.Align.LEFT ? 0 : getWidth();
			}
			if (x <= getPaddingLeft() + cursorWidth / 2f) {
				x = getPaddingLeft() + cursorWidth / 2f;
			}
			return x >= getWidth() - getPaddingRight() - cursorWidth / 2f
					? getWidth() - getPaddingRight() - cursorWidth / 2f : x;
		}

		public void setPixelX(float pixelX) {
			setValue(xToValue(pixelX));
		}

		/**
		 * Any set value unpins the cursor unless the range is exactly 0..1.
		 */
		public void setValue(double value) {
			if (CustomScrollBar.this.rangeEnd != 1 || CustomScrollBar.this.rangeStart != 0) {
				fixedToEdge = false;
			}
			this.value = value;
		}

		public void draw(Canvas canvas, Paint paint) {

			// The bitmap is centred on getPixelX horizontally and on the middle of the track
			// vertically.
			canvas.drawBitmap(cursorBitmap,  (int) ((getPixelX() - cursorWidth / 2f) + 0.5f),
					(int) ((cursorY + lineHeight / 2f) -  cursorHeight / 2f + 0.5f ), null);
			
			if (scrollListener != null ) {
				paint.setColor(labelColor);
				// The text is centred on the cursor because the paint uses Align.CENTER, and it
				// shows the clamped value read back from the pixel position.
				canvas.drawText(scrollListener.formatValue(xToValue(getPixelX())),(int)(getPixelX() + 0.5f), (int)(cursorY - cursorHeight / 2f + lineHeight / 2f + 0.5f - labelOffset), paint);
			}
		}
	}
	
	/**
	 * formatValue is called for each cursor on every draw; onScroll receives null values while a
	 * drag is in progress.
	 */
	public interface ScrollListener {
		String formatValue(double value);

		void onScroll(double min, double max,double[] values);
	}
	/**
	 * Receives the selected span and every cursor value, in list order, after a tap or a label
	 * pick.
	 */
	public interface ClickListener {
		void onClick(double min, double max,double[] values);
	}
}
