/*
 * Paints a SeekBar's track, fill and tick marks by hand in onDraw, while the transparent progress
 * drawable from applyThemeStyle only sets size. applyThemeStyle reads colours, thickness and tick
 * widths from the stored UI settings at construction and whenever a track colour setter runs. The
 * fill runs from fillOriginFraction to the thumb, and ticks show only while ticksVisible is set
 * and the bar is enabled.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

import com.massivemistakes.hydralab.dev.R;

public class TickedSeekBar extends SeekBar {

	public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF trackRect = new RectF();

	/** Whether ticks are shown. */
	public boolean ticksVisible = false;

	/**
	 * Resource defaults; the constructor's applyThemeStyle call replaces all four, since
	 * trackColorsLocked starts false.
	 */
	public int minorTickColor = getResources().getColor(R.color.highlight);
    public int majorTickColor = getResources().getColor(R.color.highlight);
    public int trackColor = getResources().getColor(R.color.disabled_border);
    public int fillColor = getResources().getColor(R.color.border);

	public float minorTickWidth = dpToPx(1f);
    public float majorTickWidth = dpToPx(3.0f);

    public final float minorTickHalfLength = dpToPx(3);
	public final float majorTickHalfLength = dpToPx(5.5f);

	/**
	 * Track height in pixels, kept between 1 and 14 dp by applyThemeStyle.
	 */
	public int trackThickness = (int) dpToPx(14f);

	/**
	 * Track fractions in 0..1 to draw as major ticks; null means none.
	 */
	public float[] majorTickFractions = null;

	/**
	 * Fraction of the track (0..1) from which the "filled" range is drawn instead of from 0.
	 * Defaults to 0 (normal fill from the minimum).
	 */
	public float fillOriginFraction = 0f;

	public TickedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.seekBarStyle);
		applyThemeStyle();
	}

	public final void applyThemeStyle() {
		if (!trackColorsLocked) {
			trackColor = SaveBundles.getIntSetting(getContext(),
					"macro_ui_slider_track_color");
			fillColor = SaveBundles.getIntSetting(getContext(),
					"macro_ui_slider_fill_color");
		}
		minorTickColor = SaveBundles.getIntSetting(getContext(),
				"macro_ui_slider_minor_tick_color");
		majorTickColor = SaveBundles.getIntSetting(getContext(),
				"macro_ui_slider_major_tick_color");
		// A stored thickness of 20 is clamped to 14 dp, and 0 to 1 dp.
		trackThickness = (int) dpToPx(Math.max(1f,
				Math.min(14f, SaveBundles.getIntSetting(getContext(),
						"macro_ui_slider_thickness"))));
		minorTickWidth = dpToPx(Math.max(0.75f,
				SaveBundles.getIntSetting(getContext(),
						"macro_ui_tick_thickness")));
		// At density 2, a tick setting of 1 gives minor 2.5 px and major max(4.5, 5) = 5 px.
		majorTickWidth = Math.max(dpToPx(2f), minorTickWidth * 2f);
		GradientDrawable trackShape = new GradientDrawable();
		trackShape.setShape(GradientDrawable.RECTANGLE);
		// Transparent, so the drawable only sets size and onDraw paints the visible track.
		trackShape.setColor(Color.TRANSPARENT);
		trackShape.setCornerRadius(dpToPx(7));
		trackShape.setSize(1, trackThickness);
		GradientDrawable progressShape = new GradientDrawable();
		progressShape.setShape(GradientDrawable.RECTANGLE);
		progressShape.setColor(Color.TRANSPARENT);
		progressShape.setCornerRadius(dpToPx(7));
		progressShape.setSize(1, trackThickness);
		ClipDrawable progress = new ClipDrawable(progressShape,
				Gravity.LEFT, ClipDrawable.HORIZONTAL);
		LayerDrawable progressDrawable = new LayerDrawable(
				new Drawable[] { trackShape, progress });
		progressDrawable.setId(0, android.R.id.background);
		progressDrawable.setId(1, android.R.id.progress);
		// Centres the layers when the view is taller than the track; minimum height 48 and
		// thickness 28 give an inset of 10, and the inset is never negative.
		int verticalInset = Math.max(0, (getMinimumHeight() - trackThickness) / 2);
		progressDrawable.setLayerInset(0, 0, verticalInset, 0, verticalInset);
		progressDrawable.setLayerInset(1, 0, verticalInset, 0, verticalInset);
		setProgressDrawable(progressDrawable);
	}

	public final float dpToPx(float dp) {
		// The added 0.5 makes an int cast round to nearest: 14 dp at density 2 gives 28.5, cast to
		// 28.
		return dp * getResources().getDisplayMetrics().density + 0.5f;
	}

	public final void drawMinorTicks(Canvas canvas, float left, float right, float centerY, int max) {
		if (!ticksVisible || !isEnabled())
			return;

		// One tick per progress step, but a max above 48 falls back to 24 divisions; a max of 1 or
		// less draws none.
		int steps = max;
		if (steps > 48) {
			steps = 24;
		}
		if (steps <= 1)
			return;

		// Only interior ticks are drawn and the two ends get none; with max 10 they fall at 0.1
		// through 0.9.
		for (int i = 1; i < steps; i++) {
			float fraction = i / (float) steps;
			float x = left + fraction * (right - left);

			boolean isMajor = false;
			if (majorTickFractions != null) {
				for (float mf : majorTickFractions) {
					// A step within 1e-3 of any major fraction is drawn as a major tick.
					if (Math.abs(fraction - mf) < 1e-3f) {
						isMajor = true;
						break;
					}
				}
			}

			tickPaint.setColor(isMajor ? majorTickColor : minorTickColor);
			tickPaint.setStrokeWidth(isMajor ? majorTickWidth : minorTickWidth);
			float halfLen = isMajor ? majorTickHalfLength : minorTickHalfLength;
			canvas.drawLine(x, centerY - halfLen, x, centerY + halfLen, tickPaint);
		}
	}

	@Override
	public final synchronized void onDraw(Canvas canvas) {
		int max = getMax();
		// Skips custom drawing when max is 0 or padding leaves no width, which avoids a division
		// by max and an inverted track.
		if (max > 0 && getWidth() > getPaddingLeft() + getPaddingRight()) {
			float left = getPaddingLeft();
			float right = getWidth() - getPaddingRight();
			float centerY = getHeight() * 0.5f;
			float halfThickness = trackThickness * 0.5f;
			float radius = dpToPx(7f);

			trackRect.set(left, centerY - halfThickness,
					right, centerY + halfThickness);
			trackPaint.setColor(trackColor);
			canvas.drawRoundRect(trackRect, radius, radius, trackPaint);

			if (isEnabled()) {
				// Fill from fillOriginFraction to the thumb, whichever side of it the thumb is on.
				float span = right - left;
				// Progress 30 of 100 with origin 0.5 fills from the thumb at 0.3 to the middle.
				float thumb = left + getProgress() / (float) max * span;
				float origin = left + fillOriginFraction * span;
				trackRect.set(Math.min(origin, thumb), centerY - halfThickness,
						Math.max(origin, thumb), centerY + halfThickness);
				trackPaint.setColor(fillColor);
				canvas.drawRoundRect(trackRect, radius, radius, trackPaint);
			}

			drawMinorTicks(canvas, left, right, centerY, max);

			boolean drawAboveThumb = ticksVisible && isEnabled();
			// Major ticks are drawn again on their own, so ones that match no minor step still
			// show; ends, NaN and infinite fractions are skipped.
			if (drawAboveThumb && majorTickFractions != null) {
				for (float fraction : majorTickFractions) {
					if (fraction <= 0f || fraction >= 1f || Float.isNaN(fraction)
							|| Float.isInfinite(fraction)) {
						continue;
					}
					float x = left + fraction * (right - left);
					tickPaint.setColor(majorTickColor);
					tickPaint.setStrokeWidth(majorTickWidth);
					float halfLen = majorTickHalfLength;
					canvas.drawLine(x, centerY - halfLen, x, centerY + halfLen, tickPaint);
				}
			}
		}

		// Called last, so the thumb is drawn over the track and ticks.
		super.onDraw(canvas);
	}

	public void setEmptyTrackColor(int color) {
		trackColor = color;
		// Unless trackColorsLocked is true, applyThemeStyle replaces this colour with the stored
		// setting.
		applyThemeStyle();
	}

	public void setFilledTrackColor(int color) {
		fillColor = color;
		applyThemeStyle();
	}

	/** While true, {@link #applyThemeStyle()} keeps the current track and fill colours instead of
	 * reading them from the theme settings. */
	public boolean trackColorsLocked = false;

	/**
	 * Sets the fraction of the track, clamped to 0..1, from which the filled range is drawn
	 * instead of from 0.
	 */
	public void setFillOriginFraction(float fraction) {
		float clamped = Math.max(0f, Math.min(1f, fraction));
		// Redraws only when the clamped value moves by more than 1e-4; 1.5 is stored as 1.
		if (Math.abs(fillOriginFraction - clamped) > 1e-4f) {
			fillOriginFraction = clamped;
			invalidate();
		}
	}

	public void setMajorTickFractions(float[] fractions) {
		// Keeps the caller's array itself, so later edits to it show on the next draw; null
		// removes the major ticks.
		majorTickFractions = fractions;
		invalidate();
	}

	/** Turns the tick marks on or off. Only affects the tick drawing ({@link #onDraw}). */
	public void setTicksVisible(boolean visible) {
		if (ticksVisible != visible) {
			ticksVisible = visible;
			invalidate();
		}
	}
}
