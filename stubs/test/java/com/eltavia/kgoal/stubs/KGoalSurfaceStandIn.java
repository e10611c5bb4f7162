/*
 * Draws every locked canvas straight into one view-sized bitmap, with no Surface behind it, unlike
 * Android's SurfaceView.
 */
package com.eltavia.kgoal.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the display surface behind android.view.SurfaceView, which is not rebuilt: Robolectric's own surface
 * hands out no canvas and calls no SurfaceHolder callback. This one is a plain bitmap the size of the view. Once the
 * view is attached and laid out it calls surfaceCreated and surfaceChanged, and, as the system waits for a new
 * surface's first frame, it waits (up to a second) until the app's drawing code has locked and posted one canvas.
 * lockCanvas gives a canvas the size of the view while the surface exists, null otherwise; surfaceDestroyed is called
 * when the view is detached.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(SurfaceView.class)
public class KGoalSurfaceStandIn extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private Holder holder;

	@Implementation
	protected SurfaceHolder getHolder() {
		if (holder == null) {
			holder = new Holder();
			view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
					holder.resize(right - left, bottom - top));
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					holder.destroy();
				}
			});
		}
		return holder;
	}

	private static class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		private volatile boolean created;
		private volatile CountDownLatch firstFrame = new CountDownLatch(1);
		private int width, height;
		private Bitmap bitmap;

		void resize(int newWidth, int newHeight) {
			if (newWidth <= 0 || newHeight <= 0 || (created && newWidth == width && newHeight == height)) {
				return;
			}
			synchronized (this) {
				width = newWidth;
				height = newHeight;
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			if (!created) {
				created = true;
				for (Callback callback : callbacks) {
					callback.surfaceCreated(this);
				}
			}
			for (Callback callback : callbacks) {
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
			try {
				firstFrame.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		void destroy() {
			if (created) {
				created = false;
				firstFrame = new CountDownLatch(1);
				for (Callback callback : callbacks) {
					callback.surfaceDestroyed(this);
				}
			}
		}

		@Override
		public synchronized Canvas lockCanvas() {
			return created ? new Canvas(bitmap) : null;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			firstFrame.countDown();
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return new Rect(0, 0, width, height);
		}

		@Override
		public Surface getSurface() {
			// Android hands out the view's Surface object here; this stub gives null.
			return null;
		}

		@Override
		public boolean isCreating() {
			// Android answers true while surfaceCreated and surfaceChanged run for a new surface;
			// this stub never does.
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
