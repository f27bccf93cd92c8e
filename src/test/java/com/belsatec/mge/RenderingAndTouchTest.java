/*
 * Drives MgeGLRenderer and the main MgeGLSurfaceView directly, with null GL arguments. drive
 * clears the log first, so each list holds only the engine calls of that step. The renderer test
 * follows one renderer through a first size, a changed size, pause and resume, and a context
 * handed back. The touch test checks the pointer ids and coordinates passed on for each kind of
 * event.
 */
package com.belsatec.mge;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class RenderingAndTouchTest extends GameHarness {
	private List<String> drive(Runnable gl) {
		ShadowLog.clear();
		gl.run();
		return engine();
	}

	@Test
	public void rendererInitialisesThenRecreatesItsContext() {
		MgeGLRenderer renderer = new MgeGLRenderer(activity);
		renderer.onSurfaceCreated(null, null);
		String files = activity.getFilesDir().getAbsolutePath();
		// The first size change initialises the engine with the files dir between two reshapes,
		// and each frame is drawn.
		assertEquals(Arrays.asList("nativeOnReShape(800, 480)", "nativeInit(" + files + ")", "nativeOnReShape(800, 480)",
				"nativeDrawFrame()", "nativeDrawFrame()"), drive(() -> {
					renderer.onSurfaceChanged(null, 800, 480);
					renderer.onDrawFrame(null);
					renderer.onDrawFrame(null);
				}));
		// A new size recreates the context instead of initialising again, and only one of the two
		// frames reaches the engine.
		assertEquals(Arrays.asList("nativeOnReShape(480, 800)", "nativeContextCreate()", "nativeOnReShape(480, 800)",
				"nativeDrawFrame()"), drive(() -> {
					renderer.onSurfaceChanged(null, 480, 800);
					renderer.onDrawFrame(null);
					renderer.onDrawFrame(null);
				}));
		// Pausing and resuming pass nothing to the engine.
		assertEquals(Arrays.asList(), drive(() -> {
			renderer.onPause();
			renderer.onDrawFrame(null);
			renderer.onResume();
			renderer.onDrawFrame(null);
		}));
		assertEquals(Arrays.asList("nativeContextCreate()", "nativeDrawFrame()"), drive(() -> {
			// handContextCreate posts its work, so idle runs it before the frames.
			renderer.handContextCreate();
			idle();
			renderer.onDrawFrame(null);
			renderer.onDrawFrame(null);
		}));
		// Scaling the main view must not throw.
		MgeGLSurfaceView.getMainView().ScaleTo(400, 240);
	}

	/**
	 * Builds an event from x, y pairs, one per pointer; ids start at 5 so that an id cannot be
	 * mistaken for an index.
	 */
	private static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = 5 + i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithPointerIdsAndPositions() {
		MgeGLSurfaceView view = MgeGLSurfaceView.getMainView();
		MotionEvent moved = event(MotionEvent.ACTION_MOVE, 10, 20, 30, 40);
		PointerCoords[] later = { new PointerCoords(), new PointerCoords() };
		later[0].x = 11; later[0].y = 21; later[1].x = 31; later[1].y = 41;
		// After the batch, the event's current positions are 11, 21 and 31, 41, and its history
		// holds the first ones.
		moved.addBatch(SystemClock.uptimeMillis(), later, 0);
		// Each touch gives the id and position; moves and ups add the earlier position, taken from
		// history where it exists and otherwise the current one.
		assertEquals(Arrays.asList("nativeOnTouchDown(5, 1, 2)", "nativeOnTouchMove(5, 3, 4, 3, 4)",
				"nativeOnTouchMove(5, 11, 21, 10, 20)", "nativeOnTouchMove(6, 31, 41, 30, 40)",
				"nativeOnTouchDown(6, 7, 8)", "nativeOnTouchUp(6, 7, 8, 7, 8)", "nativeOnTouchUp(5, 1, 2, 1, 2)",
				"nativeOnTouchCancel()"), drive(() -> {
					view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 2));
					view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 3, 4));
					view.onTouchEvent(moved);
					// Pointer index 1 sits in the action's bits from 8 up, so only pointer id 6
					// goes down and then up.
					view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 1, 2, 7, 8));
					view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << 8), 1, 2, 7, 8));
					view.onTouchEvent(event(MotionEvent.ACTION_UP, 1, 2));
					view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 1, 2));
				}));
	}
}
