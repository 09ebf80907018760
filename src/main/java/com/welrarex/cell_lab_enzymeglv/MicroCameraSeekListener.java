/*
 * Maps a microscope camera seek bar onto the lab activity's rotation or zoom, chosen by
 * mIsRotateMode. Both mode branches are identical. Only user drags are forwarded, so progress
 * changes made by code do not call back into the activity. The tracking start and stop callbacks
 * do nothing.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.SeekBar;

public final class MicroCameraSeekListener implements SeekBar.OnSeekBarChangeListener {
	public final boolean mIsRotateMode;
	public final LabActivity activity;
	public final int mMode;

	public MicroCameraSeekListener(LabActivity activity, boolean isRotate, int action) {
		mMode = action;
		this.activity = activity;
		mIsRotateMode = isRotate;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mMode) {
            default:
                // Progress changes not made by the user are ignored here.
                if(fromUser) {
                    if(mIsRotateMode) {
                        // Progress is read on a 0..1200 scale and spread over a full turn; for
                        // example 300 gives 0.25 × 360 = 90 degrees and 1200 gives 360.
                        activity.setMicroCameraRotationDegrees(progress / 1200.0f * 360.0f, false);
                    }
                    else {
                        // The same scale gives the zoom fraction directly; for example 600 gives
                        // 0.5.
                        activity.setMicroCameraZoomFraction(progress / 1200.0f, false);
                    }
                }
                break;
            case 0:
                if(fromUser) {
                    if(mIsRotateMode) {
                        activity.setMicroCameraRotationDegrees(progress / 1200.0f * 360.0f, false);
                    }
                    else {
                        activity.setMicroCameraZoomFraction(progress / 1200.0f, false);
                    }
                }
                break;
        }
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (mMode) {
            default:
                break;
        }
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (mMode) {
            default:
                break;
        }
	}

}
