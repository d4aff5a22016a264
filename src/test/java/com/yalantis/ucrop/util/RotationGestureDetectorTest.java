/*
 * Checks that RotationGestureDetector reports, for each two-finger move, the change in angle of
 * the line between the pointers. The change is in degrees, wrapped into half a turn either way.
 * send builds the events, and the listener's rounded angles collect in told, so each test compares
 * the whole sequence.
 */
package com.yalantis.ucrop.util;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotationGestureDetectorTest {
	private final List<Integer> told = new ArrayList<>();
	private final RotationGestureDetector detector = new RotationGestureDetector(d -> told.add(Math.round(d.getAngle())));

	// Sends an event with one pointer per (x, y) pair; the action's pointer is the last one.
	private void send(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer down and up events carry the index of their pointer in the action bits. Here
		// that is the last pointer, n - 1.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
			action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Event and down times are 0, and x and y precision are 1. Meta state, buttons, device,
		// edge flags, source and flags are all 0.
		detector.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void reportsRotationPerMoveUntilPointerUp() {
		// One-finger moves report nothing. The first two-finger move after a pointer down reports
		// 0: even at the later pointer down, the pointers sat at (10,0) and (0,50) but the first
		// move still gives 0. After that, (100,0) to (0,100) gives +90, then (100,100) gives -45,
		// and (10,0) to (0,-10) gives -90.
		send(MotionEvent.ACTION_DOWN, 0, 0);
		send(MotionEvent.ACTION_MOVE, 5, 5);
		send(MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 0);
		send(MotionEvent.ACTION_MOVE, 0, 0, 100, 0);
		send(MotionEvent.ACTION_MOVE, 0, 0, 0, 100);
		send(MotionEvent.ACTION_MOVE, 10, 10, 110, 110);
		send(MotionEvent.ACTION_POINTER_UP, 10, 10, 110, 110);
		send(MotionEvent.ACTION_MOVE, 10, 0);
		send(MotionEvent.ACTION_POINTER_DOWN, 10, 0, 0, 50);
		send(MotionEvent.ACTION_MOVE, 10, 0, 20, 0);
		send(MotionEvent.ACTION_MOVE, 10, 0, 10, -10);
		assertEquals(List.of(0, 90, -45, 0, -90), told);
	}

	@Test
	public void changeWrapsAroundHalfTurn() {
		send(MotionEvent.ACTION_DOWN, 0, 0);
		// The line at (-100,10) is about 174.3° and at (-100,-10) about -174.3°. The raw change of
		// about -348.6° wraps to +11.4 and rounds to 11, and the move back gives -11.
		send(MotionEvent.ACTION_POINTER_DOWN, 0, 0, -100, 10);
		send(MotionEvent.ACTION_MOVE, 0, 0, -100, 10);
		send(MotionEvent.ACTION_MOVE, 0, 0, -100, -10);
		send(MotionEvent.ACTION_MOVE, 0, 0, -100, 10);
		assertEquals(List.of(0, 11, -11), told);
	}
}
