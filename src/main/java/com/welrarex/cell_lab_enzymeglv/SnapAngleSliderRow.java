/*
 * Maps slider progress to a value in -20..20 and, in snap mode, moves the thumb onto the snapped
 * value so the bar and the stored value agree.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.SeekBar;

/**
 * A gene slider row over -20..20. While {@link GenomeEditorFragment#snapAngles} is on it uses 2000
 * steps and snaps the value to the grid or to the -0.02, 0 and 0.02 marks, whichever is closer;
 * otherwise it uses the normal slider resolution.
 */
public final class SnapAngleSliderRow extends GeneSliderRow {
	public final GenomeEditorFragment fragment;
	
	public SnapAngleSliderRow(GenomeEditorFragment fragment, String title, String tip, int description, CellType cellType) {
		super(fragment, title, tip, description, cellType, 0, -1, true, -20.0f, 20.0f);
		this.fragment = fragment;
	}
	
	@Override
	public final int getResolution() {
		if (fragment.snapAngles) {
			// 2000 steps over a range of 40 give 0.02 per step.
			return 2000;
		}
		return fragment.sliderResolution;
	}
	
	@Override
	public final float progressToValue(SeekBar bar, int progress) {
		float min = getMin();
		float range = getMax() - min;
		// Math.max(1, ...) keeps a zero bar max from dividing by zero; progress 1001 of 2000 gives
		// -20 + 40 * 1001 / 2000 = 0.02.
		float value = min + range * progress / Math.max(1, bar.getMax());
		if (fragment.snapAngles) {
			float domainMin = getMin();
			float domainMax = getMax();
			float snapped = GenomeEditorFragment.snapFloatToGrid(value, domainMin, domainMax);
			float bestValue = snapped;
			float bestDiff = Math.abs(value - snapped);
			float[] snapTickValues = { -0.02f, 0.0f, 0.02f };
			for (float candidate : snapTickValues) {
				if (candidate < domainMin || candidate > domainMax) continue;
				float diff = Math.abs(value - candidate);
				// Strictly less, so on a tie the grid value wins over a mark.
				if (diff < bestDiff) {
					bestDiff = diff;
					bestValue = candidate;
				}
			}
			float clampedValue = Math.max(domainMin, Math.min(domainMax, bestValue));
			// Moves the thumb to the chosen value, so the bar never rests between snap points.
			fragment.setSeekbarProgressFromFractionSilently(bar, (clampedValue - min) / range);
			return clampedValue;
		}
		return value;
	}

	@Override
	public final void configureTicks() {
		if (this.seekBar instanceof TickedSeekBar) {
			float min = getMin();
			// Over -20..20 the marks fall at fractions 0.4995, 0.5 and 0.5005.
			float range = getMax() - min;
			((TickedSeekBar) this.seekBar).setMajorTickFractions(new float[] {
					(-0.02f - min) / range,
					(0f - min) / range,
					(0.02f - min) / range
			});
		}
	}
}
