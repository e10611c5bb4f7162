/*
 * Draws its ranges and needle but ignores setSpeed's animate flag, so the needle jumps straight to
 * the value, whereas the library animates it when the flag is true.
 */
package com.cardiomood.android.controls.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gauge widget library, which no package registry serves: a half-circle dial with
 * coloured ranges and a needle at the current speed.
 */
public class SpeedometerGauge extends View {

	private double maxSpeed = 100, speed = 0;
	private final List<double[]> ranges = new ArrayList<double[]>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SpeedometerGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
		invalidate();
	}

	public void addColoredRange(double begin, double end, int color) {
		ranges.add(new double[] { begin, end, color });
		invalidate();
	}

	public void setSpeed(double speed, boolean animate) {
		this.speed = Math.max(0, Math.min(speed, maxSpeed));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), 2 * getHeight());
		RectF oval = new RectF((getWidth() - size) / 2, getHeight() - size / 2, (getWidth() + size) / 2, getHeight() + size / 2);
		paint.setStyle(Paint.Style.FILL);
		for (double[] range : ranges) {
			paint.setColor((int) range[2]);
			canvas.drawArc(oval, (float) (180 + 180 * range[0] / maxSpeed), (float) (180 * (range[1] - range[0]) / maxSpeed), true, paint);
		}
		double angle = Math.PI * (1 - speed / maxSpeed);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
		canvas.drawLine(oval.centerX(), oval.centerY(), (float) (oval.centerX() + Math.cos(angle) * size / 2),
				(float) (oval.centerY() - Math.sin(angle) * size / 2), paint);
	}
}
