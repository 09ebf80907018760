/*
 * Handles overlay touches in one of two ways chosen by mode. Mode 0 treats the fragment as a
 * GenomeEditorFragment: on a press it removes the touched Spinner from
 * programmaticSpinnerSelections and leaves the event unhandled. Any other mode treats it as a
 * MicroscopeFragment: it records the press point, flags drags, forwards a copy of each event to
 * the GL view, and dismisses the injector controls on a tap.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

public final class OverlayTouchListener implements View.OnTouchListener {
	public final int mode;
	public final Fragment fragment;

	public OverlayTouchListener(Fragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		switch (mode) {
		case 0:
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) ((GenomeEditorFragment) fragment).programmaticSpinnerSelections.remove((Spinner) view);
			// Returning false lets the Spinner still process the touch normally.
			return false;
		default:
			int action = event.getActionMasked();
			MicroscopeFragment microscopeFragment = (MicroscopeFragment) fragment;
			if (action == MotionEvent.ACTION_DOWN) {
				microscopeFragment.genomeInjectorOverlayDownX = event.getX();
				microscopeFragment.genomeInjectorOverlayDownY = event.getY();
				microscopeFragment.genomeInjectorOverlayMoved = false;
			} else if (event.getPointerCount() > 1 || Math.abs(event.getX() - microscopeFragment.genomeInjectorOverlayDownX) > microscopeFragment.dp(8) || Math.abs(event.getY() - microscopeFragment.genomeInjectorOverlayDownY) > microscopeFragment.dp(8)) {
				microscopeFragment.genomeInjectorOverlayMoved = true;
			}
			// Forward a copy of the touch to the GL view underneath the overlay
			if (microscopeFragment.microscopeGlView != null) {
				// The forwarded copy is recycled after dispatch, leaving the original event for
				// the overlay.
				MotionEvent glEvent = MotionEvent.obtain(event);
				microscopeFragment.microscopeGlView.dispatchTouchEvent(glEvent);
				glEvent.recycle();
			}
			// Only a release with no drag dismisses the controls; drags and pinches just reach the
			// GL view.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && !microscopeFragment.genomeInjectorOverlayMoved) microscopeFragment.dismissGenomeInjectorControls(true);
			return true;
		}
	}
}
