/*
 * Static helpers for UI settings, gene arrays and save bundles. Settings reads take the theme
 * profile's JSON from the override that runWithSettings installs, or else from a default that is
 * loaded lazily and cached; keys not in the JSON fall back to built-in values. The gene helpers
 * copy, resize, trim and clamp arrays of Gene whose fields hold indices into the same array. A
 * save bundle is a zip holding save.bin and, optionally, thumbnail.png: createShareIntent writes
 * one to the cache for sharing, and installStarter unpacks a bundled asset once, guarded by a
 * preference flag.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.massivemistakes.hydralab.dev.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public abstract class SaveBundles {

    /**
     * Filled on first use by currentSettings or set by setDefaultSettings; a non-null
     * overrideSettings wins over it.
     */
    public static ThemeProfile defaultSettings;
    public static ThemeProfile overrideSettings;

    public static synchronized void setDefaultSettings(ThemeProfile settings) {
        // A null argument installs a new, default ThemeProfile, so later reads never hit a null
        // profile.
        defaultSettings = settings == null ? new ThemeProfile() : settings.copy();
    }

    public static synchronized int getIntSetting(Context context, String key) {
        JSONObject json = (JSONObject) currentSettings(context).json;
        // A key missing from the profile JSON falls back to defaultSetting, which needs the
        // context to resolve colour resources.
        return json.optInt(key, defaultSetting(context, key));
    }

    /**
     * This method takes no lock itself; getIntSetting, getFontFamily and runWithSettings call it
     * while they hold the class lock.
     */
    public static ThemeProfile currentSettings(Context context) {
        if (overrideSettings != null) {
            return overrideSettings;
        }
        if (defaultSettings == null) {
            defaultSettings = ProfileStore.getActiveTheme(context.getApplicationContext());
        }
        return defaultSettings;
    }

    public static synchronized String getFontFamily(Context context) {
        return ((JSONObject) currentSettings(context).json).optString("macro_ui_font_family", "sans");
    }

    public static int defaultSetting(Context context, String key) {
        // Size and style keys return fixed numbers, colour keys resolve app colour resources, and
        // any unknown key returns 0. For example, the corner radius key gives 3.
        if ("macro_ui_font_scale".equals(key)) {
            return 100;
        }
        if ("macro_ui_dropdown_style".equals(key) ||
                "macro_ui_input_style".equals(key) ||
                "macro_ui_check_shape".equals(key) ||
                "macro_ui_slider_thumb_shape".equals(key)) {
            return 0;
        }
        if ("macro_ui_slider_thickness".equals(key)) {
            return 14;
        }
        if ("macro_ui_tick_thickness".equals(key) ||
                "macro_ui_line_width".equals(key)) {
            return 1;
        }
        if ("macro_ui_corner_radius".equals(key)) {
            return 3;
        }
        if ("macro_ui_surface_opacity".equals(key)) {
            return 100;
        }
        if ("macro_ui_button_surface".equals(key) ||
                "macro_ui_dropdown_surface".equals(key) ||
                "macro_ui_input_surface".equals(key)) {
            return resolveColor(context, R.color.ge_bg);
        }
        if ("macro_ui_panel_surface".equals(key)) {
            return resolveColor(context, R.color.bg);
        }
        if ("macro_ui_border_color".equals(key) ||
                "macro_ui_divider_color".equals(key)) {
            return resolveColor(context, R.color.border);
        }
        if ("macro_ui_highlight_color".equals(key) ||
                "macro_ui_slider_thumb_color".equals(key) ||
                "macro_ui_slider_thumb_secondary_color".equals(key) ||
                "macro_ui_slider_major_tick_color".equals(key) ||
                "macro_ui_slider_minor_tick_color".equals(key)) {
            return resolveColor(context, R.color.highlight);
        }
        if ("macro_ui_slider_track_color".equals(key)) {
            return resolveColor(context, R.color.disabled_border);
        }
        if ("macro_ui_slider_fill_color".equals(key)) {
            return resolveColor(context, R.color.border);
        }
        if ("macro_ui_text_color".equals(key)) {
            return Color.WHITE;
        }
        if ("macro_ui_disabled_text_color".equals(key)) {
            return 0xff8a8a8a;
        }
        return 0;
    }

    public static int resolveColor(Context context, int resId) {
        return context.getResources().getColor(resId);
    }

    public static void runWithSettings(ThemeProfile settings, Runnable action) {
        // The class lock is held for the whole action, so settings reads on other threads wait
        // until the override is removed. The finally block restores the previous override even if
        // the action throws, so nested calls unwind in the right order.
        synchronized (SaveBundles.class) {
            ThemeProfile previous = overrideSettings;
            overrideSettings = settings == null ? null : settings.copy();
            try {
                action.run();
            } finally {
                overrideSettings = previous;
            }
        }
    }

    public static void addFileToZip(ZipOutputStream output, String name, File file) throws IOException {
        // The file is copied in 16 KiB chunks. The entry is closed even if a read fails, but the
        // zip stream stays open so the caller can add more entries.
        output.putNextEntry(new ZipEntry(name));
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
            output.closeEntry();
        }
    }

    public static int clampIndex(int index, int length) {
        // Any index outside 0..length-1, and any length below 1, gives 0. For example,
        // clampIndex(5, 5) is 0 and clampIndex(4, 5) is 4.
        if (length < 1 || index < 0 || index >= length) {
            return 0;
        }
        return index;
    }

    // Keeps the first 40 genes, flagged genes and every gene they reference; drops the unused tail.
    public static Gene[] trimGenes(Gene[] genes) {
        // Arrays of 40 genes or fewer are returned as they are.
        if (genes == null || genes.length <= 40) {
            return genes;
        }
        int length = geneCount(genes);
        // Past the early return, the length is above 40, so keep is always 40.
        int keep = Math.min(length, Math.max(1, 40));
        // used marks the genes that are reachable. order lists them in the order they were found
        // and also serves as the work queue for the walk below.
        boolean[] used = new boolean[length];
        int[] order = new int[length];
        int used_count = 0;
        for (int i = 0; i < keep; i++) {
            used_count = markGene(i, used, order, used_count);
        }
        for (int i = 0; i < length; i++) {
            if (genes[i] != null && (genes[i].initialMode || genes[i].makesAdhesin)) {
                used_count = markGene(i, used, order, used_count);
            }
        }
        // This is a breadth-first walk: used_count grows as new references are marked, so genes
        // found during the walk are visited too. Each index enters order at most once, so the loop
        // ends.
        for (int used_index = 0; used_index < used_count; used_index++) {
            Gene gene = genes[order[used_index]];
            if (gene == null) {
                continue;
            }
            // References that fall outside the array are ignored by markGene, and clampGeneRefs
            // resets them to 0 later.
            used_count = markGene(gene.countA, used, order, used_count);
            used_count = markGene(gene.countB, used, order, used_count);
            used_count = markGene(gene.typeIndex, used, order, used_count);
            int[] params = gene.intParams;
            if (params.length > 0) {
                used_count = markGene(params[0], used, order, used_count);
            }
            if (params.length > 1) {
                used_count = markGene(params[1], used, order, used_count);
            }
            if (params.length > 13) {
                used_count = markGene(params[13], used, order, used_count);
            }
        }
        // The new length is one past the highest reachable index. Unused genes below that point
        // are kept, so no index shifts. Example: with 60 genes and highest reachable index 45, the
        // result has 46 genes.
        int max_used = 0;
        for (int i = 0; i < length; i++) {
            if (used[i]) {
                max_used = i + 1;
            }
        }
        length = Math.max(1, max_used);
        // If the last gene is reachable, nothing can be cut, and the original array is returned.
        if (length >= genes.length) {
            return genes;
        }
        Gene[] out = newGenes(length);
        copyGeneValues(out, genes);
        clampGeneRefs(out);
        return out;
    }

    public static int geneCount(Gene[] genes) {
        // A null or empty array counts as 127 genes, so copyGenes(null) and resizeGenes(null, n)
        // build at least 127 new genes.
        return genes == null || genes.length == 0 ? 127 : genes.length;
    }

    public static Gene[] newGenes(int length) {
        // A length of zero or less still gives one gene.
        Gene[] out = new Gene[Math.max(1, length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Gene();
        }
        return out;
    }

    public static int markGene(int index, boolean[] used, int[] order, int used_count) {
        // Out-of-range and already-marked indices are ignored, which keeps order free of
        // duplicates and within its length.
        if (index >= 0 && index < used.length && !used[index]) {
            used[index] = true;
            order[used_count++] = index;
        }
        return used_count;
    }

    // Adjusts a gene reference after the gene at oldIndex has been removed.
    public static int remapIndex(int value, int oldIndex, int length) {
        // length is the length after the removal. Example: remove gene 3 and keep 9 genes. A
        // reference of 5 becomes 4, a reference of 3 stays 3, a reference of 1 stays 1, and a
        // negative value becomes 0.
        if (length < 1 || value < 0) {
            return 0;
        }
        if (value > oldIndex) {
            return clampIndex(value - 1, length);
        }
        if (value == oldIndex) {
            // A reference to the removed gene now points to the gene that moved into its slot, or
            // to the new last gene if the removed gene was last.
            return Math.max(0, Math.min(oldIndex, length - 1));
        }
        return clampIndex(value, length);
    }

    public static void clampGeneRefs(Gene[] genes) {
        // The same reference fields that trimGenes follows are checked here; each out-of-range
        // value becomes 0.
        int length = geneCount(genes);
        for (int i = 0; i < length; i++) {
            Gene gene = genes[i];
            if (gene == null) {
                continue;
            }
            gene.countA = clampIndex(gene.countA, length);
            gene.countB = clampIndex(gene.countB, length);
            gene.typeIndex = clampIndex(gene.typeIndex, length);
            if (gene.intParams.length > 0) {
                gene.intParams[0] = clampIndex(gene.intParams[0], length);
            }
            if (gene.intParams.length > 1) {
                gene.intParams[1] = clampIndex(gene.intParams[1], length);
            }
            if (gene.intParams.length > 13) {
                gene.intParams[13] = clampIndex(gene.intParams[13], length);
            }
        }
    }

    /**
     * Copies up to the shorter length; an empty or null source copies nothing and leaves the fresh
     * genes of out. Null slots in the source are filled with new genes, so the source array is
     * modified.
     */
    public static void copyGeneValues(Gene[] out, Gene[] genes) {
        int length = Math.min(out.length, genes == null ? 0 : genes.length);
        for (int i = 0; i < length; i++) {
            if (out[i] == null) {
                out[i] = new Gene();
            }
            if (genes[i] == null) {
                genes[i] = new Gene();
            }
            out[i].copyFrom(genes[i]);
        }
    }

    public static Gene[] copyGenes(Gene[] source) {
        Gene[] out = newGenes(geneCount(source));
        copyGeneValues(out, source);
        return out;
    }

    public static Gene[] resizeGenes(Gene[] source, int wantedLength) {
        // The array never shrinks: the new length is the larger of the current count and
        // wantedLength. If the lengths already match, the same array is returned. Example: asking
        // for 5 on 10 genes returns the 10-gene array itself.
        int length = Math.max(geneCount(source), Math.max(1, wantedLength));
        if (source != null && source.length == length) {
            return source;
        }
        Gene[] out = newGenes(length);
        if (source != null) {
            copyGeneValues(out, source);
        }
        return out;
    }

    public static Intent createShareIntent(Activity activity, String name, String mime, String title, String message) {
        // If the cache folder can't be made or zipping throws, the IOException is swallowed and
        // the raw save file is shared instead, because dataFile is only reassigned after the zip
        // has been closed.
        File dataFile = new File(activity.getFilesDir(), name);
        try {
            File shareDir = new File(activity.getCacheDir(), "shared_saves");
            if (shareDir.exists() || shareDir.mkdirs()) {
                File output = new File(shareDir, name);
                // The zip replaces any earlier share file of the same name in the cache.
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
                try {
                    addFileToZip(out, "save.bin", dataFile);
                    File thumbnail = SaveEntry.thumbnailFile(activity, name);
                    if (thumbnail.isFile()) {
                        addFileToZip(out, "thumbnail.png", thumbnail);
                    }
                } finally {
                    out.close();
                }
                dataFile = output;
            }
        } catch (IOException ignored) {
        }
        // The FileProvider authority is the package name plus ".fileprovider".
        Uri uri = files.FileUris.getUriForFile(activity, activity.getPackageName() + ".fileprovider", dataFile);
        File thumbnail = SaveEntry.thumbnailFile(activity, name);
        // With a thumbnail, both the bundle and the image are sent through ACTION_SEND_MULTIPLE.
        // The type is the wildcard, and EXTRA_MIME_TYPES lists the two real types.
        if (thumbnail.isFile()) {
            Uri thumbUri = files.FileUris.getUriForFile(activity, activity.getPackageName() + ".fileprovider", thumbnail);
            ArrayList<Uri> uris = new ArrayList<>(2);
            uris.add(uri);
            uris.add(thumbUri);
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType("*/*");
            send.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { mime, "image/png" });
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, message);
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The ClipData holds both URIs, so FLAG_GRANT_READ_URI_PERMISSION gives the receiving
            // app read access to each of them.
            ClipData clip = ClipData.newUri(activity.getContentResolver(), name, uri);
            clip.addItem(new ClipData.Item(thumbUri));
            send.setClipData(clip);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return send;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, message);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.setClipData(ClipData.newUri(activity.getContentResolver(), name, uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    public static void installStarter(CellLabApplication application, SharedPreferences prefs, String name, String key) {
        // This runs once per key; the flag is set only after the save file is confirmed to exist.
        if (prefs.getBoolean(key, false)) {
            return;
        }
        File dataFile = new File(application.getFilesDir(), name);
        File thumbFile = SaveEntry.thumbnailFile(application, name);
        File bundle = new File(application.getCacheDir(), "starter-" + name);
        File extractedData = new File(application.getCacheDir(), "starter-save-" + name);
        File extractedThumb = new File(application.getCacheDir(), "starter-thumb-" + name + ".png");
        boolean ok = false;
        try {
            copyAsset(application, "starter/" + name, bundle);
            extractBundle(bundle, extractedData, extractedThumb);
            // Files the user already has are never overwritten; a copy is made only when the
            // target is missing.
            if (!dataFile.exists()) {
                copyFile(extractedData, dataFile);
            }
            if (!thumbFile.exists() && extractedThumb.exists()) {
                copyFile(extractedThumb, thumbFile);
            }
            ok = dataFile.exists();
        } catch (IOException ignored) {
        } finally {
            // The temporary cache files are deleted whether or not extraction worked.
            bundle.delete();
            extractedData.delete();
            extractedThumb.delete();
        }
        if (!ok) {
            return;
        }
        prefs.edit().putBoolean(key, true).apply();
        // name must contain a dot, or substring is given -1 and throws.
        String base = name.substring(0, name.lastIndexOf('.'));
        boolean isGenome = name.endsWith(".genome");
        // The SaveEntry call is chosen by whether the name ends in .genome and whether the
        // thumbnail file exists.
        if (isGenome && thumbFile.exists()) {
            SaveEntry.saveGenomeThumbnailEntry(application, base);
        } else if (!isGenome && thumbFile.exists()) {
            SaveEntry.saveSubstrateThumbnailEntry(application, base);
        } else if (isGenome) {
            SaveEntry.loadGenomeEntry(application, base);
        } else {
            SaveEntry.loadSubstrateEntry(application, base);
        }
    }

    public static void copyAsset(CellLabApplication application, String name, File output) throws IOException {
        // The output file is overwritten, and both streams are closed even if a copy step fails.
        InputStream input = application.getAssets().open(name);
        FileOutputStream out = new FileOutputStream(output);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            input.close();
            out.close();
        }
    }

    public static void extractBundle(File zip, File outputData, File outputImage) throws IOException {
        // Only save.bin and thumbnail.png are written out; any other entries are skipped. The
        // limits are 64 MiB for the save data and 16 MiB for the thumbnail.
        ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        ZipEntry entry;
        boolean foundData = false;
        try {
            while ((entry = input.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                if ("save.bin".equals(entry.getName())) {
                    extractEntry(input, outputData, 67108864L);
                    foundData = true;
                } else if ("thumbnail.png".equals(entry.getName())) {
                    extractEntry(input, outputImage, 16777216L);
                }
                input.closeEntry();
            }
        } finally {
            input.close();
        }
        // Without save.bin, any thumbnail already written is deleted and the method throws, so
        // installStarter does not mark the starter as installed.
        if (!foundData) {
            outputData.delete();
            outputImage.delete();
            throw new IOException("Save bundle is missing its save data");
        }
    }

    public static void extractEntry(ZipInputStream input, File output, long byteLimit) throws IOException {
        FileOutputStream out = new FileOutputStream(output);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            long total = 0;
            while ((read = input.read(buffer)) != -1) {
                // Bytes are counted before they are written, so a chunk that would go over the
                // limit is never written. The partial file is left behind, and callers delete it.
                total += read;
                if (total > byteLimit) {
                    throw new IOException("Save bundle entry is too large");
                }
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    public static void copyFile(File source, File output) throws IOException {
        // The output is overwritten. The streams are closed in finally once both files are open.
        InputStream input = new FileInputStream(source);
        FileOutputStream out = new FileOutputStream(output);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            input.close();
            out.close();
        }
    }
}
