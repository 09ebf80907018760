/*
 * Draws a circular HSV picker and tracks the chosen color in mHsv. Hue is the angle around the
 * center and saturation is the distance from it, normalised by the radius. Value is kept apart
 * from the wheel image, which is always painted at full value. Touches update hue and saturation,
 * redraw the cursor and notify mColorListener. setRgb loads a color in from outside, and the wheel
 * bitmap is cached until the size changes.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public final class ColorWheelView extends View {

	public Bitmap mWheelBitmap;
	public final Paint mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int mBitmapSized;
	/**
	 * Hue in degrees [0, 360), then saturation and value in [0, 1].
	 */
	public final  float[] mHsv = new float[] {
		0.0f,
		1.0f,
		1.0f
	};
	public ColorChangeListener mColorListener;

	public ColorWheelView(Activity activity) {
		super(activity);
		mCursorPaint.setStyle(Paint.Style.STROKE);
		mCursorPaint.setStrokeWidth(3.0f);
		mCursorPaint.setColor(-1);
		super.setMinimumWidth(220);
		super.setMinimumHeight(220);
	}

	public static int channelToInt(float value) {
		// Maps a 0..1 channel to 0..255 with clamping, e.g. 0.5 gives round(127.5) = 128 and 1.2
		// gives 306, clamped to 255.
		return Math.max(0, Math.min(255, Math.round(value * 255.0f)));
	}

	public final void rebuildBitmap() {
		int sized = Math.min(this.getWidth(), this.getHeight());
		// Before layout the size is 0, so no bitmap is built yet; onDraw retries while it is null.
		if (sized <= 0) {
			return;
		}
		if (this.mWheelBitmap != null && this.mBitmapSized == sized) {
			this.mWheelBitmap.recycle();
		}
		this.mBitmapSized = sized;
		this.mWheelBitmap = Bitmap.createBitmap(sized, sized, Bitmap.Config.ARGB_8888);
		int sized2 = sized / 2;
		float[] hsv = new float[] {
			0.0f,
			0.0f,
			1.0f
		};
		for (int dy = 0; dy < sized; ++dy) {
			float deltaY = (float) dy - sized2;
			for (int dx = 0; dx < sized; ++dx) {
				float deltaX = (float) dx - sized2;
				float distance = (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
				// Pixels beyond the radius are fully transparent, leaving a round wheel in a
				// square bitmap.
				if (distance > sized2) {
					this.mWheelBitmap.setPixel(dx, dy, 0);
					continue;
				}
				double angle = Math.atan2(deltaY, deltaX);
				// atan2 gives (-180°, 180°]; adding 360 and taking the remainder maps it to [0,
				// 360). Screen y grows downward, so a pixel straight below the center gets hue
				// 90°.
				hsv[0] = (float) ((Math.toDegrees(angle) + 360.0) % 360.0);
				hsv[1] = Math.min(1.0f, distance / sized2);
				this.mWheelBitmap.setPixel(dx, dy, Color.HSVToColor(hsv));
			}
		}
	}

	public final void setRgb(float red, float green, float blue) {
		Color.RGBToHSV(ColorWheelView.channelToInt(red), ColorWheelView.channelToInt(green), ColorWheelView.channelToInt(blue), this.mHsv);
		this.rebuildBitmap();
		this.invalidate();
	}

	public void setValue(float value) {
		this.mHsv[2] = Math.max(0.0f, Math.min(1.0f, value));
		this.invalidate();
	}

	public float getHue() {
		return this.mHsv[0];
	}

	public float getSaturation() {
		return this.mHsv[1];
	}

	public float getValue() {
		return this.mHsv[2];
	}

	public void setOnColorChangedListener(ColorChangeListener listener) {
		this.mColorListener = listener;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.mWheelBitmap == null) {
			this.rebuildBitmap();
		}
		int sized = Math.min(this.getWidth(), this.getHeight());
		// Centers the square bitmap in a non-square view, matching the center that onTouchEvent
		// uses.
		float left = (this.getWidth() - sized) * 0.5f;
		float top = (this.getHeight() - sized) * 0.5f;
		if (this.mWheelBitmap != null) {
			canvas.drawBitmap(this.mWheelBitmap, left, top, this.mBitmapPaint);
		}
		float radius = (float) sized * 0.5f;
		double angle = Math.toRadians(this.mHsv[0]);
		float sat = this.mHsv[1];
		// The same angle convention as the bitmap, so the cursor lands on the touched pixel.
		float cursorX = (float) Math.cos(angle) * (sat * radius) + (left + radius);
		float cursorY = (float) Math.sin(angle) * (sat * radius) + (top + radius);
		canvas.drawCircle(cursorX, cursorY, 8.0f, this.mCursorPaint);
		// Draws a white ring of radius 8 inside a black ring of radius 10, then restores white
		// because the paint is shared between draws.
		this.mCursorPaint.setColor(-16777216);
		canvas.drawCircle(cursorX, cursorY, 10.0f, this.mCursorPaint);
		this.mCursorPaint.setColor(-1);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		this.rebuildBitmap();
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// Forces a square; a zero spec size (for example UNSPECIFIED) falls back to the 220-pixel
		// minimum.
		int desired = Math.min(width, height);
		if (desired <= 0) {
			desired = this.getMinimumWidth();
		}
		desired = Math.max(this.getMinimumWidth(), desired);
		this.setMeasuredDimension(desired, desired);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float locX = event.getX();
			float locY = event.getY();
			float radius = Math.min(this.getWidth(), this.getHeight()) * 0.5f;
			float centerX = (float) this.getWidth() * 0.5f;
			float centerY = (float) this.getHeight() * 0.5f;
			float deltaX = locX - centerX;
			float deltaY = locY - centerY;
			float distance = (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
			double angle = Math.atan2(deltaY, deltaX);
			this.mHsv[0] = (float) ((Math.toDegrees(angle) + 360.0) % 360.0);
			// Clamping lets a drag outside the circle still pick full saturation at the edge.
			this.mHsv[1] = Math.max(0.0f, Math.min(1.0f, distance / radius));
			this.invalidate();
			if (this.mColorListener != null) {
				this.mColorListener.onColorChanged(this.mHsv[0], this.mHsv[1], this.mHsv[2]);
			}
		}
		// Returning true even for other actions keeps the MOVE events coming after a DOWN.
		return true;
	}
}
