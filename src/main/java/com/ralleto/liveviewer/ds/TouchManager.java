/*
 * Tracks up to maxPointers finger positions from MotionEvents in two arrays: the current one and
 * the one from the previous event. update() shifts the arrays on each move and rebuilds them on
 * any other action. Callers then read movement and two-finger vectors, and every read answers zero
 * or null instead of throwing when a finger is unknown.
 */
package com.ralleto.liveviewer.ds;

import android.view.MotionEvent;

/**
 * Keeps the current and the previous position of each finger (by pointer index) so the single
 * camera view can compute pan deltas and pinch spans. Whenever the set of fingers changes (down,
 * up, pointer down, pointer up, cancel) the previous positions are dropped, so no delta or span
 * ever mixes two different fingers.
 */
public class TouchManager {

	/**
	 * Fingers beyond this count are ignored; both arrays have exactly this length.
	 */
	private final int maxPointers;
	private Vector2D[] points;
	private Vector2D[] previousPoints;

	public TouchManager(int maxPointers) {
		this.maxPointers = maxPointers;
		points = new Vector2D[maxPointers];
		previousPoints = new Vector2D[maxPointers];
	}

	public void update(MotionEvent event) {
		// Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match whatever
		// finger they refer to.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int count = event.getPointerCount();
		if (action == MotionEvent.ACTION_MOVE) {
			// A move shifts the current positions into previous, so the deltas cover exactly one
			// event.
			for (int i = 0; i < maxPointers; i++) {
				previousPoints[i] = points[i];
				points[i] = (i < count) ? new Vector2D(event.getX(i), event.getY(i)) : null;
			}
			return;
		}
		// the finger that leaves is still in this event; the others move up one index after it
		int leaving = -1;
		if (action == MotionEvent.ACTION_POINTER_UP) {
			leaving = event.getActionIndex();
		}
		boolean allUp = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
		// Packs the remaining fingers together; with three down and index 1 leaving, fingers 0 and
		// 2 end up at indices 0 and 1.
		int j = 0;
		for (int i = 0; i < count && !allUp; i++) {
			if (i == leaving) {
				continue;
			}
			if (j < maxPointers) {
				points[j++] = new Vector2D(event.getX(i), event.getY(i));
			}
		}
		// Empties the slots with no finger; after UP or CANCEL the loop above is skipped, so every
		// slot is cleared.
		for (; j < maxPointers; j++) {
			points[j] = null;
		}
		for (int i = 0; i < maxPointers; i++) {
			previousPoints[i] = null;
		}
	}

	/** Movement of finger index since the previous event (zero when unknown). */
	public Vector2D moveDelta(int index) {
		// A zero vector, not null, lets a pan add the result without a check.
		if (index < 0 || index >= maxPointers || points[index] == null || previousPoints[index] == null) {
			return new Vector2D();
		}
		return new Vector2D(points[index].getX() - previousPoints[index].getX(),
				points[index].getY() - previousPoints[index].getY());
	}

	/** Vector from finger a to finger b now, or null when one of them is not down. */
	public Vector2D getVector(int a, int b) {
		return vector(points, a, b);
	}

	/** Vector from finger a to finger b at the previous event, or null. */
	public Vector2D getPreviousVector(int a, int b) {
		return vector(previousPoints, a, b);
	}

	/**
	 * Bounds and null checks make an out-of-range index or a missing finger return null.
	 */
	private Vector2D vector(Vector2D[] p, int a, int b) {
		if (a < 0 || b < 0 || a >= maxPointers || b >= maxPointers || p[a] == null || p[b] == null) {
			return null;
		}
		return new Vector2D(p[b].getX() - p[a].getX(), p[b].getY() - p[a].getY());
	}
}
