package com.welrarex.cell_lab_enzymeglv;

/**
 * Applies a float value to the microscope fragment, selected by {@code kind}: the micro camera zoom
 * fraction, the zoom label, or the view rotation in degrees.
 */
public final class RunnableDispatcher implements Runnable {
	public final int kind;
	public final MicroscopeFragment fragment;
	public final float value;

	public RunnableDispatcher(MicroscopeFragment fragment, int kind, float value) {
		this.kind = kind;
		this.fragment = fragment;
		this.value = value;
	}

	@Override
	public final void run() {
		// Kind 0 sets the zoom fraction, kind 1 the label; any other kind writes the rotation
		// straight into the renderer.
		switch (kind) {
		case 0:
			fragment.updateMicroCameraZoomFraction(value);
			break;
		case 1:
			fragment.updateZoomLabel(value);
			break;
		default: {
			// For example, 270 is clamped to 180 degrees and stored as about 3.1416 radians.
			MicroscopeRenderer renderer = fragment.microscopeGlView.renderer;
			// Clamp to [-180, 180] degrees and store in radians
			renderer.rotation = (float) Math.toRadians(Math.max(-180f, Math.min(180f, value)));
		}
		}
	}
}
