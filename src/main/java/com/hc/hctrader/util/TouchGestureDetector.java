/*
 * Turns raw touch events on a view into two-finger translation and scale callbacks, plus a closing
 * up callback. onTouch keeps trackedPoints, the last accepted position of each pointer id. On each
 * move with two pointers it compares current positions against that map and collects those that
 * travelled past the touch slop into changedPoints. One moved finger is classified by the angle
 * between its motion and the line to the other finger; two moved fingers are classified by whether
 * they move the same way. All results pass through GestureDispatcher, which forwards up only after
 * another gesture was sent.
 */
package com.hc.hctrader.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class TouchGestureDetector implements View.OnTouchListener {

	/**
	 * State for isMultiTouch only; onTouch never reads it.
	 */
	private boolean multiTouch;
	
	/**
	 * Minimum travel in pixels, taken from the platform's scaled paging slop, before a pointer
	 * counts as moved. Tracked positions do not change for smaller steps, so slow drags accumulate
	 * until they cross it.
	 */
	private int touchSlop;
	private SparseArray<TouchPoint> trackedPoints;
	// Points whose position has changed.
	// A point moves only when it travels a distance exceeding
	// touchSlop from last tracked point position. 
	private SparseArray<TouchPoint> changedPoints;
	private GestureDispatcher dispatcher;

	@SuppressLint("ShowToast")
	public TouchGestureDetector(Context context) {
		touchSlop = getTouchSlop(context);
		trackedPoints = new SparseArray<TouchPoint>(5);
		changedPoints = new SparseArray<TouchPoint>(5);
		dispatcher = new GestureDispatcher();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		try {
			// Three or more pointers are not handled, and the event is left unconsumed.
			if (event.getPointerCount() > 2) {
				return false;
			}
			switch (getActionMasked(event)) {
			// Each new touch sequence starts fresh: pointers left over from an earlier sequence
			// are dropped, and only the first finger is tracked.
			case MotionEvent.ACTION_DOWN: {
				clearTrackedPoints();
				TouchPoint point = pointAt(event, 0);
				putPoint(point.pointerId, point);
			}
				break;
			case MotionEvent.ACTION_POINTER_DOWN: {
				// Once a second finger lands, parent views stop intercepting, so the rest of the
				// two-finger gesture keeps reaching this listener.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				recordAllPoints(event);
			}
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// The lifting pointer is still present in this event. The next move then sees a
				// different count and rebuilds the map.
				recordAllPoints(event);
			}
				break;
			case MotionEvent.ACTION_UP:
				clearTrackedPoints();
				dispatcher.onGesture(null, Gesture.up, 0, view, event);
				break;
			case MotionEvent.ACTION_MOVE: {
				// Single-finger moves produce no callback.
				if (event.getPointerCount() < 2) {
					break;
				}
				// Rebuilds tracking whenever the pointer count or ids differ, so every pointer id
				// looked up below has an entry.
				if (event.getPointerCount() != trackedPoints.size() || !tracksAll(event)) {
					recordAllPoints(event);
				}
				
				// Find points that have changed.
				changedPoints.clear();
				for (int i = 0, size = event.getPointerCount(); i < size; ++i) {
					int pointId = event.getPointerId(i);
					TouchPoint trackedPoint = trackedPoints.get(pointId);
					// Only pointers farther than touchSlop from their last accepted position count
					// as moved. Example with slop 16: tracked (100,100) and current (110,112) give
					// a rounded distance of 16, which is not more than 16, so nothing is recorded.
					if (distanceTo(trackedPoint, event, i) > touchSlop) {
						changedPoints.put(trackedPoint.pointerId, pointAt(event, i));
					}
				}
				TouchPoint midPoint;
				if (changedPoints.size() == 1) {
					TouchPoint movedPoint = changedPoints.valueAt(0);
					TouchPoint lastMovedPoint = trackedPoints.get(movedPoint.pointerId);
					TouchPoint movedVector = new TouchPoint();
					movedVector.setPosition(movedPoint.x - lastMovedPoint.x,
							movedPoint.y - lastMovedPoint.y);
					TouchPoint anotherPoint = findOtherPoint(lastMovedPoint);
					TouchPoint lastVector = new TouchPoint();
					lastVector.setPosition(lastMovedPoint.x - anotherPoint.x,
							lastMovedPoint.y - anotherPoint.y);
					double r1 = Math.sqrt(Math.pow(movedVector.x, 2)
							+ Math.pow(movedVector.y, 2));
					double r2 = Math.sqrt(Math.pow(lastVector.x, 2)
							+ Math.pow(lastVector.y, 2));
					double cosine = (movedVector.x * lastVector.x +
							movedVector.y * lastVector.y) / (r1 * r2);
					// A cosine magnitude below √2/2 (about 0.707) means the finger moved at more
					// than 45° to the line joining the fingers, which counts as translation;
					// motion along that line counts as scale. Example with the other finger at
					// (0,0): the moved finger goes from (100,0) to (100,40), the vectors are
					// (0,40) and (100,0), the cosine is 0, and the result is a translation with x
					// value 0.
					if (Math.abs(cosine) < (Math.sqrt(2) / 2)) {
						midPoint = midpoint(movedPoint, anotherPoint);
						int translationX = movedPoint.x - lastMovedPoint.x;
						// Only the horizontal component is passed as the translation value.
						dispatcher.onGesture(midPoint, Gesture.translation, translationX, view, event);
	                    // Storing the new position makes the next delta relative to this move
	                    // instead of to the start of the gesture.
	                    lastMovedPoint.setPosition(movedPoint.x, movedPoint.y);
					} else {
						double lastDistance = Math.sqrt(
								Math.pow(anotherPoint.x-lastMovedPoint.x, 2) + 
								Math.pow(anotherPoint.y-lastMovedPoint.y, 2));
						double movedDistance = Math.sqrt(
								Math.pow(movedPoint.x-anotherPoint.x, 2) + 
								Math.pow(movedPoint.y-anotherPoint.y, 2));
						// Ratio of the new finger distance to the old one, with 1 when the old
						// distance is 0 to avoid dividing by zero. Example: a distance of 100
						// growing to 150 gives 1.5.
						double scale = (lastDistance!=0) ?
								movedDistance / lastDistance : 1;
						// The finger that stayed still is reported as the pivot of the scale.
						dispatcher.onGesture(new TouchPoint(anotherPoint.x, anotherPoint.y, 0),
								Gesture.scale, scale, view, event);
						lastMovedPoint.setPosition(movedPoint.x, movedPoint.y);
					}
				} else if (changedPoints.size() == 2) {
					TouchPoint point1 = changedPoints.valueAt(0);
					TouchPoint point2 = changedPoints.valueAt(1);
					TouchPoint lastPoint1 = trackedPoints.get(point1.pointerId);
					TouchPoint lastPoint2 = trackedPoints.get(point2.pointerId);
					TouchPoint vector1 = new TouchPoint(point1.x - lastPoint1.x,
							point1.y - lastPoint1.y,
							point1.pointerId);
					TouchPoint vector2 = new TouchPoint(point2.x - lastPoint2.x,
							point2.y - lastPoint2.y,
							point2.pointerId);
					double r1 = Math.sqrt(Math.pow(vector1.x, 2)
							+ Math.pow(vector1.y, 2));
					double r2 = Math.sqrt(Math.pow(vector2.x, 2)
							+ Math.pow(vector2.y, 2));
					double v = (vector1.x * vector2.x +
							vector1.y * vector2.y) / (r1 * r2);
					// A positive cosine means the two motion vectors are less than 90° apart.
					// Fingers moving the same way count as a pan, and fingers moving apart or
					// together count as a pinch.
					if (v > 0) {
						midPoint = midpoint(point1, point2);
						// x shift between the rounded midpoint of the current pair and that of the
						// tracked pair.
						int deltaX = midPoint.x - (int)((lastPoint1.x + lastPoint2.x) * 1.0 / 2 + 0.5);
						dispatcher.onGesture(midPoint, Gesture.translation, deltaX, view, event);
						lastPoint1.setPosition(point1.x, point1.y);
						lastPoint2.setPosition(point2.x, point2.y);
					} else {
						double lastDistance = Math.sqrt(
								Math.pow(lastPoint1.x - lastPoint2.x, 2) +
								Math.pow(lastPoint1.y - lastPoint2.y, 2));
						double movedDistance = Math.sqrt(
								Math.pow(point1.x - point2.x, 2) +
								Math.pow(point1.y - point2.y, 2));
						double scale = (lastDistance != 0) ?
								movedDistance / lastDistance :
								1;
						dispatcher.onGesture(midpoint(point1, point2), Gesture.scale, scale, view, event);
						lastPoint1.setPosition(point1.x, point1.y);
						lastPoint2.setPosition(point2.x, point2.y);
					}
				}
			}
				break;
			default:
				break;
			}
			return true;
		} catch (Exception e) {
			// Errors are ignored and the event is still consumed.
			return true;
		}
	}
	
	/**
	 * Helper for callers, separate from onTouch. It becomes true on any event with more than one
	 * pointer or on a pointer-down. It stays true after fingers lift and resets only on the next
	 * ACTION_DOWN.
	 */
	public boolean isMultiTouch(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			multiTouch = true;
		}
		switch (getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
			multiTouch = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			break;
		}
		return multiTouch;
	}

	private TouchPoint midpoint(TouchPoint point1, TouchPoint point2) {
		TouchPoint midPoint = new TouchPoint();
		// Adding 0.5 before the int cast rounds half up for non-negative coordinates. Example: x
		// values 3 and 6 give 4.5 + 0.5, which truncates to 5.
		midPoint.setPosition((int)((point1.x + point2.x) * 1.0 / 2 + 0.5),
				(int)((point1.y + point2.y) * 1.0 / 2 + 0.5));
		return midPoint;
	}

	/**
	 * Returns the first tracked point that is a different object from p1, or null if no such point
	 * has a different pointer id.
	 */
	private TouchPoint findOtherPoint(TouchPoint p1) {
		TouchPoint p2 = null;
		for (int i = 0; i < trackedPoints.size(); ++i) {
			p2 = trackedPoints.valueAt(i);
			if (!p2.equals(p1)) {
				break;
			}
		}
		return (p2.pointerId != p1.pointerId) ? p2 : null;
	}

	private void clearTrackedPoints() {
		trackedPoints.clear();
	}

	private int distanceTo(TouchPoint trackedPoint, MotionEvent event, int index) {
		int dx = Math.abs(trackedPoint.x - (int)(MotionEventCompat.getX(event, index) + 0.5f));
		int dy = Math.abs(trackedPoint.y - (int)(MotionEventCompat.getY(event, index) + 0.5f));
		// Euclidean distance rounded to the nearest pixel, computed from rounded event coordinates
		// so that it compares cleanly with touchSlop.
		return (int)(Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2)) + 0.5);
	}

	private void recordAllPoints(MotionEvent event) {
		clearTrackedPoints();
		for (int i = 0, size = event.getPointerCount(); i < size; ++i) {
			int pointId = event.getPointerId(i);
			TouchPoint point = pointAt(event, i);
			trackedPoints.put(pointId, point);
		}
	}

	private boolean tracksAll(MotionEvent event) {
		for (int i = 0, size = event.getPointerCount(); i < size; ++i) {
			if (trackedPoints.get(event.getPointerId(i)) == null) {
				return false;
			}
		}
		return true;
	}

	private void putPoint(int pointId, TouchPoint point) {
		trackedPoints.put(pointId, point);
	}

	private TouchPoint pointAt(MotionEvent event, int pointIndex) {
		TouchPoint point = new TouchPoint(
				pointX(event, pointIndex),
				pointY(event, pointIndex),
				event.getPointerId(pointIndex));
		return point;
	}

	private int pointX(MotionEvent event, int pointIndex) {
		return (int) (event.getX(pointIndex) + 0.5f);
	}

	private int pointY(MotionEvent event, int pointIndex) {
		return (int) (event.getY(pointIndex) + 0.5f);
	}

	private int getActionMasked(MotionEvent evt) {
		// Masking strips the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever finger caused them.
		return MotionEvent.ACTION_MASK & evt.getAction();
	}
	
	private int getTouchSlop(Context context) {
		ViewConfiguration config = ViewConfiguration.get(context);
		return ViewConfigurationCompat.getScaledPagingTouchSlop(config);
	}

	/**
	 * Snapshot of a pointer in rounded integer pixels. equals is not overridden, so findOtherPoint
	 * compares these by identity.
	 */
	public static class TouchPoint {
		public int pointerId;
		public int x;
		public int y;

		public TouchPoint() {
		}

		public TouchPoint(int x, int y, int pointerId) {
			this.pointerId = pointerId;
			this.x = x;
			this.y = y;
		}

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public String toString() {
			return "Point [id=" + pointerId + ", x=" + x + ", y=" + y + "]";
		}
	}

	public static enum Gesture {
		up, scale, translation,
	}

	/**
	 * Interface definition for a callback to be invoked when a touch
	 * gesture event has occurred.
	 * @param point {@link TouchPoint} which has changed position
	 * @param gesture Gesture performed by user
	 * @param value Value which depends on gesture:
	 * 		'translation': translation in unit of pixel
	 * 		'scale': scale ratio
	 * @param view Active view
	 */
	public interface GestureListener {
		public void onGesture(TouchPoint point, Gesture gesture, double value,
				View view, MotionEvent event);
	}
	
	public TouchGestureDetector setGestureListener(GestureListener listener) {
		dispatcher.listener = listener;
		return this;
	}
	
	/**
	 * Suppresses up for taps and single-finger drags. Up is forwarded only when a translation or
	 * scale went out since the previous up, and the flag is cleared after forwarding.
	 */
	private static class GestureDispatcher implements GestureListener {
		private GestureListener listener;
		private boolean active;
		
		@Override
		public void onGesture(TouchPoint point, Gesture gesture, double value,
				View view, MotionEvent event) {
			if (gesture != Gesture.up) {
				active = true;
				if (listener != null) {
					listener.onGesture(point, gesture, value, view, event);
				}
			} else if (active) {
				if (listener != null) {
					listener.onGesture(point, gesture, value, view, event);
				}
				active = false;
			}
		}
	}
}
