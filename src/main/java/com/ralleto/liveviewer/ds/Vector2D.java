/*
 * Supplies the small 2-D vector maths for touch gestures: lengths for pinch zoom, deltas for pan
 * and a signed angle between two finger vectors. All methods return new vectors, except add, which
 * changes this one in place.
 */
package com.ralleto.liveviewer.ds;

/**
 * A 2-D float vector for the pinch and pan maths of the single camera view. Angles are in
 * radians.
 */
public class Vector2D {

	private float x;
	private float y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/** Adds other to this vector and returns this vector. */
	public Vector2D add(Vector2D other) {
		// Changes this vector; callers sharing it see the new value.
		x += other.x;
		y += other.y;
		return this;
	}

	/** A new vector: this one rotated by angle radians. */
	public Vector2D rotate(float angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		// The standard rotation matrix; (1, 0) rotated by pi/2 gives about (0, 1).
		return new Vector2D((float) (x * cos - y * sin), (float) (x * sin + y * cos));
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The signed angle (radians, -pi..pi) that turns b onto a.
	 */
	public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
		// The raw difference can go past pi; a at 170 degrees and b at -170 degrees gives 340
		// degrees, which is wrapped to -20 degrees.
		double angle = Math.atan2(a.y, a.x) - Math.atan2(b.y, b.x);
		if (angle > Math.PI) {
			angle -= 2 * Math.PI;
		} else if (angle <= -Math.PI) {
			angle += 2 * Math.PI;
		}
		return (float) angle;
	}
}
