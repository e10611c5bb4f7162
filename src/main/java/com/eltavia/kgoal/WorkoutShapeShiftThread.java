/*
 * Runs the game's render loop on its own thread. Because running starts false, callers must call
 * setRunning(true) before start(), or the loop exits at once. Setting it false later ends the loop
 * after the current frame and pause.
 */
package com.eltavia.kgoal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Draws the shape-shift game: framePerSec times a second, while it runs, it hands the view's
 * onDraw the canvas locked from the view's holder.
 */
public class WorkoutShapeShiftThread extends Thread {

	private final String LOG_TAG = WorkoutShapeShiftThread.class.getSimpleName();

	private final WorkoutShapeShiftCanvasView view;

	/**
	 * Volatile, so a setRunning(false) made from the UI thread is seen by the loop on its next
	 * pass.
	 */
	private volatile boolean running = false;

	public WorkoutShapeShiftThread(WorkoutShapeShiftCanvasView view) {
		this.view = view;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		SurfaceHolder holder = view.getHolder();
		while (running) {
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				// lockCanvas gives null while the surface is not ready; that frame is skipped and
				// the loop only sleeps.
				if (canvas != null) {
					synchronized (holder) {
						canvas.drawColor(Color.WHITE);
						view.onDraw(canvas);
					}
				}
			} catch (Exception e) {
				KGoalLogger.logHandledException(e);
				Log.e(LOG_TAG, "Exception in " + LOG_TAG + " run: " + e.toString());
			} finally {
				// Unlocking in finally releases the surface even when onDraw throws, so later
				// lockCanvas calls can still succeed.
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			try {
				// Integer division: at 30 frames a second this is a 33 ms pause after each frame,
				// on top of the drawing time.
				sleep(1000 / WorkoutShapeShiftCanvasView.framePerSec);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "Interrupted: " + e.toString());
			}
		}
	}
}
