package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.massivemistakes.hydralab.dev.R;

import org.json.JSONObject;

/**
 * Fetches the update description from the first of the given URLs that answers (primary, then
 * mirror), and offers the update when its versionCode is newer than the installed one. A manual
 * check also says when there is nothing newer or the check failed.
 */
public final class UpdateCheckTask extends AsyncTask {
    public final Activity activity;
    public final boolean manual;
    public Exception error;

    public UpdateCheckTask(Activity activity, boolean manual) {
        this.activity = activity;
        this.manual = manual;
    }

    /**
     * Reads the update JSON: {"versionCode", "title", "message", "downloadUrl", "fileName",
     * "hash"}; each field of the result holds the key of its name.
     */
    public static UpdateInfo parseUpdateInfo(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        UpdateInfo info = new UpdateInfo();
        info.versionCode = object.getInt("versionCode");
        info.title = object.optString("title", "");
        info.message = object.optString("message", "");
        info.downloadUrl = object.getString("downloadUrl");
        info.fileName = object.optString("fileName", "");
        info.hash = object.optString("hash", "");
        return info;
    }

    @Override
    public final Object doInBackground(Object[] urls) {
        activity.getSharedPreferences("hydra_update", Context.MODE_PRIVATE).edit()
                .putLong("last_auto_check", System.currentTimeMillis()).apply();
        for (Object url : urls) {
            if (!CellLabUtils.isNonBlank((String) url)) {
                continue;
            }
            try {
                return parseUpdateInfo(CellLabUtils.fetchText((String) url));
            } catch (Exception e) {
                // Kept for the report if no later URL answers either.
                error = e;
            }
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        synchronized (CellLabUtils.class) {
            CellLabUtils.updateCheckRunning = false;
        }
        if (activity.isFinishing()) return;
        UpdateInfo info = (UpdateInfo) result;
        if (info == null) {
            if (manual) {
                CellLabUtils.showUpdateError(activity, error == null ? "No update server answered."
                        : error.getClass().getSimpleName() + ": " + error.getMessage());
            }
            return;
        }
        int installed = 0;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // 0 offers any update
        }
        if (info.versionCode > installed) {
            if (CellLabUtils.updateDialog != null && CellLabUtils.updateDialog.isShowing()) {
                CellLabUtils.updateDialog.dismiss();
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(info.title)
                    .setMessage(info.message)
                    .setPositiveButton(activity.getString(R.string.hydra_update_download), new DialogActionListener(this, info, 2))
                    .setNegativeButton(activity.getString(R.string.hydra_update_later), null)
                    .create();
            dialog.setOnDismissListener(new DialogDismissClearer(1));
            CellLabUtils.updateDialog = dialog;
            dialog.show();
        } else if (manual) {
            Toast.makeText(activity, activity.getString(R.string.hydra_update_up_to_date), Toast.LENGTH_LONG).show();
        }
    }
}
