/*
 * Static helpers that check for, download and install app updates, keep microscope overlay and
 * genome folder settings in shared preferences, build a genome list layout, and show tutorial
 * pages. The update path runs autoCheckUpdates or checkForUpdates, which start an UpdateCheckTask
 * with both server addresses; downloadUpdate then fetches the APK with retries, resume and an
 * optional SHA-256 check, and installUpdate hands it to the system installer. When install
 * permission is missing, installUpdate stores the APK path in the "hydra_update" preferences so
 * resumePendingUpdate can retry later. Shared state lives in the static fields and in the default
 * and "hydra_update" preference files.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;


import com.massivemistakes.hydralab.dev.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Declared abstract and holds only static members, so it works as a namespace and is never
 * instantiated.
 */
public abstract class CellLabUtils {

    /**
     * Guarded by the class lock in checkForUpdates so that only one update check runs at a time.
     * Once set, it stays true until something clears it, and until then further checks return
     * without starting a task.
     */
    public static boolean updateCheckRunning;
    /**
     * autoCheckUpdates reads this and skips a check while the dialog is showing. This class never
     * assigns it.
     */
    public static AlertDialog updateDialog;
    // Update server addresses; the system properties hydra.update_url and hydra.mirror_url point
    // them at another server, such as the stand-in in stubs/
    public static String updateUrl = System.getProperty("hydra.update_url", "https://updates.example/update-alpha.json");
    public static String mirrorUrl = System.getProperty("hydra.mirror_url", "https://mirror.example/update-alpha.json");

    // For tutorials
    public static int tutorialPage;
    /**
     * Titles of the active tutorial, indexed by tutorialPage together with tutorialTexts. While
     * either is null, showTutorialPage does nothing.
     */
    public static CharSequence[] tutorialTitles;
    public static CharSequence[] tutorialTexts;
    public static LabActivity labActivity;
    /**
     * showTutorialPage dereferences this when it reaches the last page, so it must be set before a
     * tutorial reaches its end.
     */
    public static LabActivity currentLabActivity;
    /**
     * -1 means no tutorial is active, and showTutorialPage returns immediately.
     */
    public static int tutorialActiveIndex = -1;
    /**
     * Parallel to tutorialTextIds: the title and text arrays for one tutorial share an index, from
     * 0 to 3.
     */
    public static final int[] tutorialTitleIds = new int[]{
            R.array.tut_title_1,
            R.array.tut_title_2,
            R.array.tut_title_3,
            R.array.tut_title_4
    };
    public static final int[] tutorialTextIds = new int[]{
            R.array.tut_text_1,
            R.array.tut_text_2,
            R.array.tut_text_3,
            R.array.tut_text_4
    };

    /**
     * Background update check that is silently skipped when no server is configured, when the user
     * turned auto checks off (the default is on), when an update dialog is open, or when the last
     * check was under 15 minutes ago.
     */
    public static void autoCheckUpdates(Activity activity) {
        if (!(isNonBlank(updateUrl)
                || isNonBlank(mirrorUrl))) {
            return;
        }

        if (!PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("auto_check_updates", true)) {
            return;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("hydra_update", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first run always passes the interval test.
        long lastCheck = prefs.getLong("last_auto_check", 0L);
        long fifteenMinutes = 15L * 60L * 1000L;
        // Example: last check 10 minutes ago gives 600000 ms, which is less than 900000, so it
        // returns. A stored time later than now gives a negative difference and also counts as
        // recent.
        if (now - lastCheck < fifteenMinutes) {
            return;
        }
        checkForUpdates(activity, false);
    }

    /**
     * Retries an install that installUpdate deferred while waiting for install permission. If
     * permission is still missing, installUpdate stores the path again and asks again.
     */
    public static void resumePendingUpdate(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("hydra_update", Context.MODE_PRIVATE);
        String pendingPath = prefs.getString("pending_apk_path", "");
        if (pendingPath.length() == 0) {
            return;
        }

        File pendingApk = new File(pendingPath);
        // Drops a stale path so that each later resume doesn't keep reporting the same missing
        // file.
        if (!isValidApk(pendingApk)) {
            prefs.edit().remove("pending_apk_path").apply();
            showUpdateError(activity, "Pending update APK is missing or unreadable.");
            return;
        }

        installUpdate(activity, pendingApk);
    }

    /**
     * Enabling one grid overlay clears the other two in the same edit. Disabling one clears only
     * its own key, so all three can be off.
     */
    public static void setEasygridEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("hydra_microscope_easygrid_enabled", enabled);
        // Only one grid overlay may be active at a time
        if (enabled) {
            editor.putBoolean("hydra_microscope_hemocytometer_enabled", false);
            editor.putBoolean("hydra_microscope_easyhex_enabled", false);
        }
        editor.apply();
    }

    public static void setEasyhexEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("hydra_microscope_easyhex_enabled", enabled);
        // Only one grid overlay may be active at a time
        if (enabled) {
            editor.putBoolean("hydra_microscope_hemocytometer_enabled", false);
            editor.putBoolean("hydra_microscope_easygrid_enabled", false);
        }
        editor.apply();
    }

    public static void setHemocytometerEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("hydra_microscope_hemocytometer_enabled", enabled);
        // Only one grid overlay may be active at a time
        if (enabled) {
            editor.putBoolean("hydra_microscope_easygrid_enabled", false);
            editor.putBoolean("hydra_microscope_easyhex_enabled", false);
        }
        editor.apply();
    }

    /**
     * Reports the problem twice, as a long toast and as a dialog. A null or finishing activity
     * gets neither, because a dialog can't be shown on it.
     */
    public static void showUpdateError(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        new AlertDialog.Builder(activity)
                .setTitle("Update problem")
                .setMessage(message)
                .setNeutralButton(activity.getString(R.string.dialog_button_ok), null)
                .show();
    }

    /**
     * Requires a non-empty readable file. It then either launches the installer or, where install
     * permission is missing, parks the path for resumePendingUpdate and asks the user to grant it.
     */
    public static void installUpdate(Activity activity, File apkFile) {
        if (!isValidApk(apkFile)) {
            showUpdateError(activity, "Update APK is missing or unreadable.");
            return;
        }
        // From Android O the user must allow this app to request package installs. Below O no
        // check is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            SharedPreferences prefs = activity.getSharedPreferences("hydra_update", Context.MODE_PRIVATE);
            // The path is saved before the dialog, so it survives if the user leaves for settings
            // and the activity is recreated.
            prefs.edit().putString("pending_apk_path", apkFile.getAbsolutePath()).apply();

            new AlertDialog.Builder(activity)
                    .setTitle("Allow update installs")
                    .setMessage("Android needs permission to install Cell Lab: Macro updates from this app. Enable \"Allow from this source\", then return to Cell Lab: Macro and the installer will continue.")
                    .setPositiveButton("Open settings", new DialogChoiceListener(activity, 3))
                    .setNegativeButton(activity.getString(R.string.hydra_update_later), null)
                    .show();
            return;
        }

        // The pending path is cleared only after the installer launched. If the launch throws, any
        // earlier pending path stays and the user sees the exception type and message.
        try {
            launchApkInstaller(activity, apkFile);
            SharedPreferences prefs = activity.getSharedPreferences("hydra_update", Context.MODE_PRIVATE);
            prefs.edit().remove("pending_apk_path").apply();
        } catch (Exception ex) {
            showUpdateError(activity, "Could not open Android installer: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Starts the system installer for the APK. On N and later it passes a content URI from
     * files.FileUris with authority "<package>.fileprovider" instead of a raw file URI.
     */
    public static void launchApkInstaller(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = files.FileUris.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            // The flag and the ClipData carry the read grant along with the intent to whichever
            // activity receives it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "Cell Lab: Macro update", apkUri));
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Also grants read access explicitly to every activity that resolves the intent, so
            // the installer chosen can open the URI.
            List<ResolveInfo> installers = activity.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo installer : installers) {
                activity.grantUriPermission(installer.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // NEW_TASK lets the installer run in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Checks only that a non-empty, readable regular file exists. It does not inspect the archive
     * contents.
     */
    public static boolean isValidApk(File file) {
        return file != null && file.exists() && file.isFile() && file.canRead() && file.length() > 0L;
    }

    /**
     * Shared entry for automatic and manual checks. Only manual checks show the "not configured"
     * and "checking" toasts; automatic checks stay silent.
     */
    public static void checkForUpdates(Activity activity, boolean manual) {
        if (activity == null) {
            return;
        }
        boolean configured = isNonBlank(updateUrl)
                || isNonBlank(mirrorUrl);
        if (!configured) {
            if (manual) {
                Toast.makeText(activity, activity.getString(R.string.hydra_update_not_configured), Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (manual) {
            // The "checking" toast appears before the running test, so a manual tap during a
            // running check shows it and then returns without starting another.
            Toast.makeText(activity, activity.getString(R.string.hydra_update_checking), Toast.LENGTH_SHORT).show();
        }

        // The test and the set happen under one lock, so two callers can't both see false and
        // start two tasks.
        synchronized (CellLabUtils.class) {
            if (updateCheckRunning) {
                return;
            }
            updateCheckRunning = true;
        }

        new UpdateCheckTask(activity, manual).execute(
                updateUrl,
                mirrorUrl);
    }

    /**
     * Downloads the APK into a ".part" file and renames it to "hydra-update-<versionCode>.apk" in
     * app storage. It tries the original URL and then the same path on the mirror, with three
     * attempts each. Any error from the last attempt is rethrown.
     */
    public static File downloadUpdate(UpdateInfo info, Activity activity) throws Exception {
        File outFile = new File(activity.getFilesDir(), "hydra-update-" + info.versionCode + ".apk");
        Exception lastError = null;
        // The mirror entry is "" when no mirror is configured or the URL can't be parsed, and the
        // loop skips blank entries.
        String[] urls = new String[]{info.downloadUrl, toMirrorUrl(info.downloadUrl)};

        for (int i = 0; i < urls.length; i++) {
            String urlString = urls[i];
            if (!isNonBlank(urlString)) {
                continue;
            }
            // A failed attempt keeps the part file, so the next attempt, including one against the
            // mirror, asks to resume from the bytes already saved.
            for (int attempt = 0; attempt < 3; attempt++) {
                HttpURLConnection conn = null;
                InputStream input = null;
                RandomAccessFile output = null;
                File partFile = new File(activity.getFilesDir(), "hydra-update-" + info.versionCode + ".apk.part");
                try {
                    long existing = partFile.exists() ? partFile.length() : 0L;
                    conn = (HttpURLConnection) new URL(urlString).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(45000);
                    conn.setUseCaches(false);
                    // Ask to continue a partial download
                    if (existing > 0L) {
                        conn.setRequestProperty("Range", "bytes=" + existing + "-");
                    }
                    int responseCode = conn.getResponseCode();
                    // Append only when the server answered 206 to the range request. A plain 200
                    // means the server sent the whole file, so the part file is truncated and
                    // rewritten from the start.
                    boolean resuming = existing > 0L && responseCode == HttpURLConnection.HTTP_PARTIAL;
                    // For an error status such as 416, getInputStream throws, and the catch below
                    // counts that as a failed attempt.
                    input = new BufferedInputStream(conn.getInputStream());
                    output = new RandomAccessFile(partFile, "rw");
                    if (resuming) {
                        output.seek(existing);
                    } else {
                        output.setLength(0L);
                    }
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                    // The finished file replaces any older one with the same version code. If the
                    // old file can't be deleted, the rename is not attempted.
                    if (outFile.exists() && !outFile.delete()) {
                        throw new IOException("Could not replace previous update APK");
                    }
                    if (!partFile.renameTo(outFile)) {
                        throw new IOException("Could not finalize downloaded APK");
                    }
                    // Clearing the error marks success for the outer loop, which then stops trying
                    // the mirror.
                    lastError = null;
                    break;
                } catch (Exception ex) {
                    lastError = ex;
                    // Waits 750 ms after the first failure and 1500 ms after the second. There is
                    // no wait after the third, which moves on to the next URL or ends.
                    if (attempt < 2) {
                        try {
                            Thread.sleep(750L * (attempt + 1));
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag before rethrowing, so the caller still
                            // sees the interruption.
                            Thread.currentThread().interrupt();
                            throw ie;
                        }
                    }
                } finally {
                    if (output != null) {
                        try { output.close(); } catch (Exception ignored) { }
                    }
                    if (input != null) {
                        try { input.close(); } catch (Exception ignored) { }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            if (lastError == null) {
                break;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        // The hash check runs only when the update info has a non-empty hash. Otherwise any
        // non-empty file is accepted.
        if (info.hash != null && info.hash.length() > 0) {
            String expected = info.hash;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream hashInput = new FileInputStream(outFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = hashInput.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                hashInput.close();
            }

            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // Each byte becomes two lowercase hex digits. Formatter treats a negative byte as
                // unsigned, so -1 prints "ff", and the string for SHA-256 is 64 characters long.
                hex.append(String.format(java.util.Locale.US, "%02x", value));
            }
            // The case-insensitive match accepts an expected hash in upper case too. On a mismatch
            // both files are deleted, so the next download starts from zero instead of resuming
            // corrupt bytes.
            if (!expected.equalsIgnoreCase(hex.toString())) {
                outFile.delete();
                File partFile = new File(activity.getFilesDir(), "hydra-update-" + info.versionCode + ".apk.part");
                partFile.delete();
                throw new HashCheckException();
            }
        }
        if (!isValidApk(outFile)) {
            throw new IOException("Downloaded APK is empty or unreadable: " + outFile.getAbsolutePath());
        }
        return outFile;
    }

    /**
     * Fetches a whole response body as UTF-8 text, with 12-second connect and read timeouts. An
     * HTTP error status makes getInputStream throw IOException, which is passed to the caller.
     */
    public static String fetchText(String urlString) throws IOException {
        java.net.URL url = new java.net.URL(urlString);
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setUseCaches(false);
        java.io.InputStream input = new java.io.BufferedInputStream(conn.getInputStream());
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            input.close();
            conn.disconnect();
        }
    }

    // Puts the path of the given URL onto the mirror's protocol, host and port
    public static String toMirrorUrl(String urlString) {
        // Keeps only the source path and puts it on the mirror's protocol, host and port. The
        // query and fragment are dropped. A mirror without a port has port -1, which leaves the
        // port out. Example: a source path "/builds/app.apk" with a mirror on host m and port 8443
        // gives that path on m:8443. A blank input or an unparsable URL gives "".
        if (isNonBlank(urlString) && isNonBlank(mirrorUrl)) {
            try {
                URL source = new URL(urlString);
                URL mirror = new URL(mirrorUrl);
                return new URL(mirror.getProtocol(), mirror.getHost(), mirror.getPort(), source.getPath()).toString();
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Whitespace-only strings count as blank, as does null.
     */
    public static boolean isNonBlank(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Switches off every eyepiece option and the three grid overlays once per install. The marker
     * key is written in the same batch, so later calls return early and leave the user's choices
     * alone.
     */
    public static void applyMicroscopeDefaults(Context context) {
        boolean defaulted = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_eyepiece_options_defaulted_v3", false);
        if (defaulted) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("hydra_microscope_magnifying_lenses_enabled", false)
                .putBoolean("hydra_microscope_ruler_enabled", false)
                .putBoolean("hydra_microscope_ruler_x_enabled", false)
                .putBoolean("hydra_microscope_ruler_y_enabled", false)
                .putBoolean("hydra_microscope_hemocytometer_enabled", false)
                .putBoolean("hydra_microscope_easygrid_enabled", false)
                .putBoolean("hydra_microscope_easyhex_enabled", false)
                .putBoolean("hydra_microscope_indicators_enabled", false)
                .putBoolean("hydra_microscope_eyepiece_options_defaulted_v3", true)
                .apply();
    }

    /**
     * Each overlay getter below applies the one-time defaults first, so the first read after the
     * marker is missing sees them all off.
     */
    public static boolean isMagnifyingLensesEnabled(Context context) {
        applyMicroscopeDefaults(context);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_magnifying_lenses_enabled", false);
    }

    /**
     * The ruler counts as enabled when any of its three keys (combined, x or y) is set.
     */
    public static boolean isRulerEnabled(Context context) {
        applyMicroscopeDefaults(context);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_ruler_enabled", false)
                || PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_ruler_x_enabled", false)
                || PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_ruler_y_enabled", false);
    }

    public static boolean isHemocytometerEnabled(Context context) {
        applyMicroscopeDefaults(context);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_hemocytometer_enabled", false);
    }

    public static boolean isEasygridEnabled(Context context) {
        applyMicroscopeDefaults(context);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_easygrid_enabled", false);
    }

    public static boolean isEasyhexEnabled(Context context) {
        applyMicroscopeDefaults(context);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_easyhex_enabled", false);
    }

    public static boolean isIndicatorsEnabled(Context context) {
        applyMicroscopeDefaults(context);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_indicators_enabled", false);
    }

    /**
     * This getter and getLensFilter don't apply the one-time defaults; they read stored values
     * with their own fallbacks.
     */
    public static boolean isEyepieceEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("hydra_microscope_eyepiece_enabled", false);
    }

    public static int getLensFilter(Context context) {
        int filter = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("hydra_microscope_lens_filter_v2", 0);
        // Valid filters are 0 to 4. Any other stored value, such as 7 or -1, falls back to 0.
        if (filter < 0 || filter >= 5) {
            return 0;
        }
        return filter;
    }

    /**
     * Only filter 2 has an eyepiece counterpart. Every other value, for example 3, maps to 0.
     */
    public static int lensFilterToEyepiece(int filter) {
        switch (filter) {
            case 2:
                return 2;
            case 0:
            default:
                return 0;
        }
    }

    /**
     * Filter 0 and any unknown value get the default name.
     */
    public static String lensFilterName(LabActivity activity, int filter) {
        switch (filter) {
            case 1:
                return activity.getString(R.string.lens_filter_chromium);
            case 2:
                return activity.getString(R.string.lens_filter_sepia);
            case 3:
                return activity.getString(R.string.lens_filter_fov);
            case 4:
                return activity.getString(R.string.lens_filter_fused);
            case 0:
            default:
                return activity.getString(R.string.lens_filter_default);
        }
    }

    /**
     * Builds a vertical layout: a button row, a single-line text field and a list that fills the
     * rest. The created views are returned through the first slot of each array. editOut and
     * listOut must have at least one slot, and saveViewOut and saveSortOut must be non-null. The
     * import and folder buttons are created only when their arrays are non-null and non-empty.
     */
    public static LinearLayout buildGenomeFolderView(Context context,
                                                    int hintRes,
                                                    EditText[] editOut,
                                                    ListView[] listOut,
                                                    Button[] saveViewOut,
                                                    Button[] saveSortOut,
                                                    Button[] importOut,
                                                    Button[] folderOut) {
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dpToPx(context, 6), dpToPx(context, 6), dpToPx(context, 6), 0);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        Button saveViewButton = new Button(context);
        saveViewButton.setText(R.string.hydra_save_view_button);
        // Width 0 with weight 1 makes each button in the row take an equal share of the width,
        // whether there are two, three or four buttons.
        LinearLayout.LayoutParams saveViewParams = new LinearLayout.LayoutParams(
                0, dpToPx(context, 42), 1f);
        buttonRow.addView(saveViewButton, saveViewParams);

        Button saveSortButton = new Button(context);
        saveSortButton.setText(R.string.hydra_save_sort_button);
        LinearLayout.LayoutParams saveSortParams = new LinearLayout.LayoutParams(
                0, dpToPx(context, 42), 1f);
        saveSortParams.leftMargin = dpToPx(context, 5);
        buttonRow.addView(saveSortButton, saveSortParams);

        Button importButton = null;
        if (importOut != null && importOut.length > 0) {
            importButton = new Button(context);
            importButton.setText(R.string.hydra_save_import_button);
            LinearLayout.LayoutParams importParams = new LinearLayout.LayoutParams(
                    0, dpToPx(context, 42), 1f);
            importParams.leftMargin = dpToPx(context, 5);
            buttonRow.addView(importButton, importParams);
        }

        Button foldersButton = null;
        if (folderOut != null && folderOut.length > 0) {
            foldersButton = new Button(context);
            foldersButton.setText(R.string.hydra_genome_folders);
            LinearLayout.LayoutParams foldersParams = new LinearLayout.LayoutParams(
                    0, dpToPx(context, 42), 1f);
            foldersParams.leftMargin = dpToPx(context, 5);
            buttonRow.addView(foldersButton, foldersParams);
        }
        // The row is 46 dp tall so it fits the 42 dp buttons.
        wrap.addView(buttonRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 46)));

        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHint(hintRes);
        editText.setTextColor(0xfff3f3f3);
        editText.setHintTextColor(0xff9e9e9e);
        editText.setPadding(dpToPx(context, 10), 0, dpToPx(context, 10), 0);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 42));
        editParams.topMargin = dpToPx(context, 2);
        editParams.bottomMargin = dpToPx(context, 4);
        wrap.addView(editText, editParams);

        ListView listView = new ListView(context);
        // The list gets the platform list id, so code that looks it up by that id finds it.
        listView.setId(android.R.id.list);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        // Height 0 with weight 1 lets the list take all the height left after the row and the text
        // field.
        wrap.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        editOut[0] = editText;
        listOut[0] = listView;
        if (saveViewOut.length > 0) {
            saveViewOut[0] = saveViewButton;
        }
        if (saveSortOut.length > 0) {
            saveSortOut[0] = saveSortButton;
        }
        if (importOut != null && importOut.length > 0 && importButton != null) {
            importOut[0] = importButton;
        }
        if (folderOut != null && folderOut.length > 0 && foldersButton != null) {
            folderOut[0] = foldersButton;
        }
        return wrap;
    }

    /**
     * Returns the saved folder names sorted case-insensitively. The stored set is copied first,
     * because the set returned by getStringSet must not be modified.
     */
    public static ArrayList loadGenomeFolders(Activity activity) {
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        Set<String> saved = prefs.getStringSet("hydra_genome_folders_v1", Collections.<String>emptySet());
        ArrayList folders = new ArrayList(saved == null ? Collections.<String>emptySet() : saved);
        Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
        return folders;
    }

    /**
     * Trims the name and rejects empty or null names. Duplicates are case-sensitive, so "A" and
     * "a" are distinct. It returns false for an existing name, though the set is still written
     * back.
     */
    public static boolean addGenomeFolder(Context context, String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.length() == 0) {
            return false;
        }
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh copy is stored, because editing and re-putting the set returned by getStringSet
        // may not be persisted.
        Set<String> folders = new HashSet(prefs.getStringSet("hydra_genome_folders_v1",
                Collections.<String>emptySet()));
        boolean added = folders.add(trimmed);
        prefs.edit()
                .putStringSet("hydra_genome_folders_v1", folders)
                .apply();
        return added;
    }

    /**
     * The folder for each genome sits under its own key, "hydra_genome_folder_v1:" plus the name
     * mapped by GenomeFreezerFragment.genomeFilenameForName, so the remove, get and set calls must
     * all pass the name the same way.
     */
    public static void removeGenomeFolderPath(Context context, String fileName) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("hydra_genome_folder_v1:" + GenomeFreezerFragment.genomeFilenameForName(fileName))
                .apply();
    }

    /**
     * Returns "" when no folder is stored, which is the same value setGenomeFolderPath stores for
     * null.
     */
    public static String getGenomeFolderPath(Context context, String fileName) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("hydra_genome_folder_v1:" + GenomeFreezerFragment.genomeFilenameForName(fileName), "");
    }

    public static void setGenomeFolderPath(Context context, String fileName, String folder) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("hydra_genome_folder_v1:" + GenomeFreezerFragment.genomeFilenameForName(fileName),
                        folder == null ? "" : folder)
                .apply();
    }

    /**
     * Rounds to the nearest pixel. Example: 42 dp at density 1.5 gives 63.0 + 0.5, which truncates
     * to 63, and 6 dp at density 2.75 gives 16.5 + 0.5, which becomes 17.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Shows the current page's title and text in a dialog on the UI thread, so it can be called
     * from any thread. tutorialPage must be a valid index into both arrays, because no bounds
     * check is made.
     */
    public static void showTutorialPage(Activity activity) {
        if (tutorialActiveIndex == -1 || tutorialTitles == null || tutorialTexts == null) {
            return;
        }
        CharSequence title = tutorialTitles[tutorialPage];
        CharSequence text = tutorialTexts[tutorialPage];
        // The last page finishes the challenge
        if (tutorialPage == tutorialTitles.length - 1) {
            ChallengeProgress.markCompleted(activity, currentLabActivity.challengeId);
            currentLabActivity.challengeWinDonationReminderPending = true;
        }
        activity.runOnUiThread(new DialogTaskRunnable(activity, title, text));
    }

    /**
     * Posts the checkpoint to the main looper, so it runs on the UI thread after delayMs whatever
     * thread calls it.
     */
    public static void runAfterDelay(Activity activity, int tutorialStage, int page, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(
                new TutorialCheckpointRunnable(activity, tutorialStage, page), delayMs);
    }

    /**
     * Shorthand for runAfterDelay with a 500 ms delay.
     */
    public static void runAfterHalfSecond(Activity activity, int tutorialStage, int page) {
        runAfterDelay(activity, tutorialStage, page, 500);
    }

}
