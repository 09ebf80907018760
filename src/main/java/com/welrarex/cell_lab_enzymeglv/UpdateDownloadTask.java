/*
 * Downloads an update in the background, then on the UI thread either installs it or tells the
 * user why not. doInBackground expects an UpdateInfo as its first argument and stores any
 * exception in error instead of throwing. onPostExecute then picks one outcome: install, a
 * hash-failure toast, a detailed error dialog, or a plain failure toast. Nothing is shown once the
 * activity is finishing.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;

public final class UpdateDownloadTask extends AsyncTask {
	public Exception error;
	public final Activity activity;

	public UpdateDownloadTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final Object doInBackground(Object[] args) {
		try {
			// A wrong argument type fails the cast inside the try, so it also ends up in error.
			return CellLabUtils.downloadUpdate((UpdateInfo) args[0], activity);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	public final void onPostExecute(Object fileObj) {
		File file = (File) fileObj;
		// Bails out before any install or UI call on an activity that is going away.
		if (activity.isFinishing()) return;
		if (file != null) {
			CellLabUtils.installUpdate(activity, file);
		} else if (error instanceof HashCheckException) {
			Toast.makeText(activity, activity.getString(R.string.hydra_update_hash_failed), Toast.LENGTH_LONG).show();
		} else if (error != null) {
			// The detail appends the exception's simple class name and message, so an IOException
			// with message "timeout" adds "IOException: timeout". A null message appears as
			// "null".
			CellLabUtils.showUpdateError(activity, activity.getString(R.string.hydra_update_download_failed) + "\n\n" + error.getClass().getSimpleName() + ": " + error.getMessage());
		} else {
			// Reached when the download returned null without raising an exception.
			Toast.makeText(activity, activity.getString(R.string.hydra_update_download_failed), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onPreExecute() {
		Toast.makeText(activity, activity.getString(R.string.hydra_update_downloading), Toast.LENGTH_SHORT).show();
	}
}
