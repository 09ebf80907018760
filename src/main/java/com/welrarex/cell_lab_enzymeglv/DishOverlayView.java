/*
 * Draws a square frame centred in the view: everything outside the square is dimmed, the square
 * gets a thin border, and each corner gets two short, thick tick lines. The square is recomputed
 * from the current size on every draw, so it follows layout changes, and dishRect keeps the last
 * result. All three paints are set up once in the constructor, with widths scaled through the
 * activity's dp conversion.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class DishOverlayView extends View {
	public final LabActivity activity;
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF dishRect = new RectF();

	/**
	 * The activity supplies dp scaling and is kept in a field, while context goes only to the View
	 * superclass.
	 */
	public DishOverlayView(LabActivity activity, LabActivity context) {
		super(context);
		this.activity = activity;
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.fillPaint.setColor(Color.argb(28, 0, 0, 0));
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setStrokeWidth(activity.dp(2.0f));
		this.borderPaint.setColor(Color.argb(230, 190, 230, 245));
		this.tickPaint.setStyle(Paint.Style.STROKE);
		this.tickPaint.setStrokeWidth(activity.dp(4.0f));
		this.tickPaint.setStrokeCap(Paint.Cap.SQUARE);
		this.tickPaint.setColor(Color.argb(245, 235, 220, 120));
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// If inset comes out as 54 px on a 1080x1920 view, available = min(1920-108, 1080-108) =
		// 972, left = (1080-972)/2 = 54 and top = (1920-972)/2 = 474. The floor of 1 keeps the
		// side positive when the view is smaller than both insets.
		float inset = this.activity.dp(18.0f);
		float available = Math.max(1.0f, Math.min(getHeight() - (2.0f * inset), getWidth() - (2.0f * inset)));
		float left = (getWidth() - available) * 0.5f;
		float top = (getHeight() - available) * 0.5f;
		this.dishRect.set(left, top, left + available, top + available);
		// Four non-overlapping strips cover the areas above, below, left and right of the square.
		// Top and bottom span the full width, while left and right span only the square's height,
		// so the translucent fill is never painted twice at the corners.
		canvas.drawRect(0.0f, 0.0f, getWidth(), this.dishRect.top, this.fillPaint);
		canvas.drawRect(0.0f, this.dishRect.bottom, getWidth(), getHeight(), this.fillPaint);
		canvas.drawRect(0.0f, this.dishRect.top, this.dishRect.left, this.dishRect.bottom, this.fillPaint);
		canvas.drawRect(this.dishRect.right, this.dishRect.top, getWidth(), this.dishRect.bottom, this.fillPaint);
		canvas.drawRect(this.dishRect, this.borderPaint);
		// The tick is at least dp(24) long and grows to 8% of the side on large squares, so a 972
		// px side gives 77.76 px.
		float tick = Math.max(this.activity.dp(24.0f), available * 0.08f);
		// Each corner draws one horizontal and one vertical leg, both starting at the corner and
		// pointing into the square.
		canvas.drawLine(this.dishRect.left, this.dishRect.top, this.dishRect.left + tick, this.dishRect.top, this.tickPaint);
		canvas.drawLine(this.dishRect.left, this.dishRect.top, this.dishRect.left, this.dishRect.top + tick, this.tickPaint);
		canvas.drawLine(this.dishRect.right, this.dishRect.top, this.dishRect.right - tick, this.dishRect.top, this.tickPaint);
		canvas.drawLine(this.dishRect.right, this.dishRect.top, this.dishRect.right, this.dishRect.top + tick, this.tickPaint);
		canvas.drawLine(this.dishRect.left, this.dishRect.bottom, this.dishRect.left + tick, this.dishRect.bottom, this.tickPaint);
		canvas.drawLine(this.dishRect.left, this.dishRect.bottom, this.dishRect.left, this.dishRect.bottom - tick, this.tickPaint);
		canvas.drawLine(this.dishRect.right, this.dishRect.bottom, this.dishRect.right - tick, this.dishRect.bottom, this.tickPaint);
		canvas.drawLine(this.dishRect.right, this.dishRect.bottom, this.dishRect.right, this.dishRect.bottom - tick, this.tickPaint);
	}
}
