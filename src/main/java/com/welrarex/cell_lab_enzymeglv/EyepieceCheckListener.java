/*
 * Saves each eyepiece option the user toggles and pushes the change to the views that show it.
 * Kind 0 works on a MicroscopeFragment and updates its overlay and zoom label directly; any other
 * kind works on LabActivity and reapplies the eyepiece to the renderer. The option index picks the
 * setting: 0 magnifying lenses, 1 ruler, 2 indicators, 3 hemocytometer, 4 easygrid, 5 easyhex.
 * Both branches return early while their owner is setting the checkboxes itself, so refreshing
 * checks never writes settings back.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * Checked-change listener for the microscope eyepiece option checkboxes, either of the microscope
 * fragment (kind 0) or of the lab activity (any other kind).
 */
public final class EyepieceCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final int kind, option;
	public final Object target;

	public EyepieceCheckListener(Object target, int index, int kind) {
		this.kind = kind;
		this.target = target;
		option = index;
	}

	@Override
	public final void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean isChecked) {
		switch(kind) {
			case 0: {
				MicroscopeFragment fragment = (MicroscopeFragment) target;
				if (fragment.updatingEyepieceControlChecks) {
					return;
				}
				if (option == 0) {
					PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
							.putBoolean("hydra_microscope_magnifying_lenses_enabled", isChecked).apply();
					if (isChecked && fragment.microscopeGlView != null) {
						// The DeferredCall is handed to the GL view's event queue rather than run
						// here.
						fragment.microscopeGlView.queueEvent(new DeferredCall(this, 22));
					}
					// Turning the lenses off blanks the zoom readout.
					if (fragment.zoomTextView != null && !isChecked) {
						fragment.zoomTextView.setText("");
					}
				} else if (option == 1) {
					// Toggling the ruler in either direction also clears its x and y flags.
					PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
							.putBoolean("hydra_microscope_ruler_enabled", isChecked)
							.putBoolean("hydra_microscope_ruler_x_enabled", false)
							.putBoolean("hydra_microscope_ruler_y_enabled", false)
							.apply();
					// A newly shown ruler starts level, with snapping on and no drag in progress.
					if (isChecked && fragment.eyepieceOverlayView != null) {
						fragment.eyepieceOverlayView.angle = 0f;
						fragment.eyepieceOverlayView.snapEnabled = true;
						fragment.eyepieceOverlayView.dragging = false;
						fragment.eyepieceOverlayView.invalidate();
					}
				} else if (option == 2) {
					PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
							.putBoolean("hydra_microscope_indicators_enabled", isChecked).apply();
				} else if (option == 3) {
					CellLabUtils.setHemocytometerEnabled(fragment.getActivity(), isChecked);
				} else if (option == 4) {
					CellLabUtils.setEasygridEnabled(fragment.getActivity(), isChecked);
				} else if (option == 5) {
					CellLabUtils.setEasyhexEnabled(fragment.getActivity(), isChecked);
				}
				// After a grid option changes, the checkboxes are reread from the stored settings.
				if (option == 3 || option == 4 || option == 5) {
					fragment.refreshEyepieceControlChecks();
				}
				// Runs for every option, so the overlay shows or hides whatever was toggled.
				if (fragment.eyepieceOverlayView != null) {
					fragment.eyepieceOverlayView.updateVisibility();
					fragment.eyepieceOverlayView.invalidate();
				}
				break;
			}
			default: {
				LabActivity activity = (LabActivity) target;
				if (activity.updatingEyepieceOptionChecks) {
					return;
				}
				if (option == 0) {
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putBoolean("hydra_microscope_magnifying_lenses_enabled", isChecked).apply();
					// The microscope fragment is looked up by index 1 and is only updated if it
					// exists and has a GL view; as with the fragment's checkbox, the view snaps to
					// a lens step.
					Fragment microscopeFragment = activity.findLabFragmentByIndex(1);
					if (isChecked && microscopeFragment instanceof MicroscopeFragment && ((MicroscopeFragment) microscopeFragment).microscopeGlView != null) {
						((MicroscopeFragment) microscopeFragment).microscopeGlView.queueEvent(new DeferredCall(new EyepieceCheckListener(microscopeFragment, option, 0), 22));
					}
				} else if (option == 1) {
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putBoolean("hydra_microscope_ruler_enabled", isChecked)
							.putBoolean("hydra_microscope_ruler_x_enabled", false)
							.putBoolean("hydra_microscope_ruler_y_enabled", false)
							.apply();
				} else if (option == 2) {
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putBoolean("hydra_microscope_indicators_enabled", isChecked).apply();
				} else if (option == 3) {
					CellLabUtils.setHemocytometerEnabled(activity, isChecked);
				} else if (option == 4) {
					CellLabUtils.setEasygridEnabled(activity, isChecked);
				} else {
					CellLabUtils.setEasyhexEnabled(activity, isChecked);
				}
				// Only turning a grid option on refreshes the sibling checkboxes in the same
				// parent.
				if (isChecked && (option == 3 || option == 4 || option == 5)
						&& compoundButton.getParent() instanceof ViewGroup) {
					activity.refreshEyepieceGridOptionCheckBoxes((ViewGroup) compoundButton.getParent());
				}
				// Reapplied for every option, from the combined eyepiece state rather than from
				// isChecked.
				activity.applyMicroscopeEyepieceToRenderer(CellLabUtils.isEyepieceEnabled(activity));
				activity.playSoundEffect((short) 11);
			}
		}
	}
}
