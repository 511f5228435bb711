/*
 * Custom view split into two halves. The top half draws a horizontal gradient through the hue
 * circle, and the bottom half is filled with the chosen colour held in colorPaint. onSizeChanged
 * rebuilds the gradient for the new width. onTouchEvent maps the touch's x to a hue, repaints the
 * swatch, and reports the colour to the listener on every down and move event.
 */
package com.belsanor.newsfeed.rss.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip of hues above a swatch of the chosen colour. Touching the strip picks the hue under the
 * finger, at full saturation and brightness, and tells the listener.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED };

	private final OnColorChangedListener listener;
	private final Paint stripPaint = new Paint();
	private final Paint colorPaint = new Paint();
	private final int size;

	public ColorPickerView(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		// 48 density-independent pixels converted to physical pixels, for example 96 at density
		// 2.0.
		size = (int) (context.getResources().getDisplayMetrics().density * 48);
		setColor(initialColor);
	}

	public int getColor() {
		return colorPaint.getColor();
	}

	public void setColor(int color) {
		colorPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 5 by 2 blocks of that size, for example 480 x 192 px at density 2.0, while
		// letting the parent's spec limit it.
		setMeasuredDimension(resolveSize(size * 5, widthMeasureSpec),
				resolveSize(size * 2, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Seven evenly spaced stops, because the positions are null, with red at both ends so the
		// strip wraps like the hue circle.
		stripPaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int half = getHeight() / 2;
		canvas.drawRect(0, 0, getWidth(), half, stripPaint);
		canvas.drawRect(0, half, getWidth(), getHeight(), colorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = Math.max(0, Math.min(event.getX(), getWidth()));
		// x is clamped to the view, which keeps the hue between 0 and 360. At width 400, a touch
		// at x 100 gives hue 90. The right edge gives 360, which the modulo turns back to 0 (red).
		// A zero width avoids dividing by zero.
		float hue = getWidth() == 0 ? 0 : 360f * x / getWidth();
		setColor(Color.HSVToColor(new float[] { hue % 360f, 1f, 1f }));
		listener.colorChanged(getColor());
		return true;
	}
}
