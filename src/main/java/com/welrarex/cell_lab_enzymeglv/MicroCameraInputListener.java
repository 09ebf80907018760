/*
 * Applies a typed microscope camera value, rotation or zoom as chosen by mIsRotateMode, to the lab
 * activity. This happens when the user confirms the field with the keyboard's done action or an
 * Enter release. Both switch branches run identical code, so the action value stored as the mode
 * does not change behaviour.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class MicroCameraInputListener implements TextView.OnEditorActionListener {
	public final boolean mIsRotateMode;
	public final LabActivity activity;
	public final EditText mInput;
	public final int mMode;

	public MicroCameraInputListener(LabActivity activity, EditText input, boolean isRotate, int action) {
		mMode = action;
		this.activity = activity;
		mInput = input;
		mIsRotateMode = isRotate;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (mMode) {
            default:
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    activity.applyMicroCameraInput(mInput, mIsRotateMode);
                    handled = true;
                }
                // Returning false for other actions leaves them to the system's default handling.
                return handled;

            case 0:
                boolean handled2 = false;
                if(actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    activity.applyMicroCameraInput(mInput, mIsRotateMode);
                    handled2 = true;
                }
                return handled2;
        }
	}

}
