/*
 * Single-method callback through which a view forwards every MotionEvent it receives.
 */
package com.ralleto.platform.android.event;

import android.view.MotionEvent;

/**
 * Receives the touch events a view passes on (the single camera preview hands its touches to
 * the activity).
 */
public interface TouchListener {

	void passTouchEvent(MotionEvent event);
}
