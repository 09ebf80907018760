/*
 * Static helpers for two jobs: keeping named UI theme profiles in the default SharedPreferences,
 * and importing .substrate and .genome files from a content Uri into the app's files directory.
 * Profile readers first call migrateLegacyPrefs, which seeds the macro_ui_v2_ keys once; saving
 * writes the name list and one JSON entry per profile, keyed by the Base64 of the name. An import
 * copies the Uri to a cache file, unpacks it if it is a zip bundle, then checks or rewrites the
 * result in the version 3088 layout before registering a save entry. Any failed import deletes the
 * target and its thumbnail before throwing.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.massivemistakes.hydralab.dev.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every member is static and the class has no fields, so it is only used through the class name.
 */
public abstract class ProfileStore {

    /**
     * getElementsByTagName searches all descendants in document order, so this reads the first
     * matching element at any depth, not only a direct child.
     */
    public static String getChildText(Element parent, String childName) {
        Node child = parent.getElementsByTagName(childName).item(0);
        if (child == null || !child.hasChildNodes()) {
            return "";
        } else {
            // Only TEXT_NODE children count, so text held only in a CDATA section or nested
            // elements yields "", as does a missing or empty element.
            for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.TEXT_NODE) {
                    return n.getNodeValue();
                }
            }

            return "";
        }
    }

    /**
     * Static synchronized, so it cannot interleave with migration or saving; a blank or missing
     * stored name comes back as "Default Theme".
     */
    public static synchronized String getActiveProfileName(Context context) {
        migrateLegacyPrefs(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return normalizeProfileName(prefs.getString("macro_ui_v2_active_name", "Default Theme"));
    }

    public static synchronized ThemeProfile getActiveTheme(Context context) {
        migrateLegacyPrefs(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Migration guarantees the active theme key holds at least {"schema":1}, unless something
        // else has removed it since.
        return ThemeProfile.parse(prefs.getString("macro_ui_v2_active_theme", null));
    }

    /**
     * Copies in 64 KiB chunks; if opening dest fails, the finally block still closes src.
     */
    public static void copyFile(File source, File dest) throws IOException {
        InputStream src = new FileInputStream(source);
        FileOutputStream dst = null;
        try {
            dst = new FileOutputStream(dest);
            byte[] buf = new byte[65536];
            int bytesRead;
            while ((bytesRead = src.read(buf)) != -1) {
                dst.write(buf, 0, bytesRead);
            }
        } finally {
            src.close();
            if (dst != null) dst.close();
        }
    }

    public static String encodeBase64(String value) {
        // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP drops line breaks, so the result
        // can be embedded in a preference key; '=' padding is kept.
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns the imported entry's type (1 substrate, 2 genome) and its name without extension;
     * throws IOException with a localized message when the type is unknown or the content fails
     * validation.
     */
    public static IndexedLabel importGenomeFile(Activity activity, Uri uri) throws IOException {
        String name = null;
        Cursor cursor = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // The provider's DISPLAY_NAME is preferred because a content Uri's last segment is
            // often an opaque id; any query failure is swallowed and falls back to that segment
            // below.
            cursor = activity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception e) {
            // Fallback to Uri segment
        } finally {
            if (cursor != null) cursor.close();
        }

        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }

        if (name == null) name = "";
        // Only the extension check uses the lowercased name; "Cell.GENOME" is accepted, and the
        // substring below still works because both spellings have the same length.
        String lowerName = name.toLowerCase();

        int fileType = 0; // 0=Unknown, 1=Substrate, 2=Genome
        if (lowerName.endsWith(".substrate")) fileType = 1;
        else if (lowerName.endsWith(".genome")) fileType = 2;

        if (fileType == 0) {
            throw new IOException(activity.getString(R.string.hydra_save_import_unsupported));
        }

        String extension = (fileType == 1) ? ".substrate" : ".genome";

        // Strip the extension and replace characters that are not allowed in file names
        String baseName = name.substring(0, name.length() - extension.length()).trim()
                .replace('\\', '_').replace('/', '_').replace(':', '_')
                .replace('*', '_').replace('?', '_').replace('"', '_').replace('<', '_').replace('>', '_')
                .replace('|', '_');
        // A name that is only the extension or only blanks, such as ".genome", leaves an empty
        // base, which becomes "Imported".
        if (baseName.length() == 0) {
            baseName = "Imported";
        }
        File filesDir = activity.getFilesDir();
        File finalTarget = new File(filesDir, baseName.concat(extension));
        // Picks the first free name: if "My Cell.genome" exists the target becomes "My Cell
        // (2).genome", then "My Cell (3).genome", and so on, so an import never overwrites an
        // existing save.
        int suffix = 2;
        while (finalTarget.exists()) {
            finalTarget = new File(filesDir, baseName + " (" + suffix + ")" + extension);
            suffix++;
        }

        // The content lands in a cache file first, so bundle detection and extraction read a local
        // file; nanoTime keeps concurrent imports from sharing a temp name.
        File tempFile = new File(activity.getCacheDir(), "macro-import-" + System.nanoTime());
        try {
            inputStream = activity.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IOException(activity.getString(R.string.hydra_save_import_failed));
            }
            outputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Streams are closed and nulled here so the outer finally does not close them again.
            inputStream.close();
            inputStream = null;
            outputStream.close();
            outputStream = null;

            // Bundle Detection and Extraction
            File thumbFile = SaveEntry.thumbnailFile(activity, finalTarget.getName());

            // A zip archive starts with the bytes 'P' 'K'; a file shorter than two bytes reads -1
            // and is treated as a plain save.
            boolean isZip = false;
            FileInputStream fis = new FileInputStream(tempFile);
            try {
                if (fis.read() == 'P' && fis.read() == 'K') {
                    isZip = true;
                }
            } finally {
                fis.close();
            }

            if (isZip) {
                SaveBundles.extractBundle(tempFile, finalTarget, thumbFile);
            } else {
                // renameTo can fail, for example across file systems, so the bytes are copied
                // instead; the delete below then removes the temp file, or does nothing if the
                // rename moved it.
                if (!tempFile.renameTo(finalTarget)) {
                    copyFile(tempFile, finalTarget);
                }
            }
            tempFile.delete();

            boolean valid = false;
            if (fileType == 2) {
                ObjectInputStream ois = null;
                FileInputStream fileIn = null;
                try {
                    fileIn = new FileInputStream(finalTarget);
                    ois = new ObjectInputStream(new BufferedInputStream(fileIn));
                    int version = ois.readInt();
                    // Only versions 1 to 3088 are accepted; from 3057 onward an explicit gene
                    // count follows the version, and older files leave count at -1.
                    if (version >= 1 && version <= 3088) {
                        int count = -1;
                        if (version >= 3057) count = ois.readInt();
                        ois.close();
                        ois = null;
                        Gene[] genes = null;
                        // A stored count above 4096 leaves genes null and rejects the file; a
                        // count of zero or less, including the -1 of older files, falls back to
                        // guessing the size.
                        if (count > 0) {
                            if (count <= 4096) {
                                genes = readGenes(finalTarget, version, count, true);
                            }
                        } else {
                            genes = readGenesAutoSize(finalTarget, version);
                        }
                        if (genes != null) {
                            // Genes from version 3055 or earlier go through resetGeneTransients;
                            // 3056 and later keep their fields as read.
                            if (version <= 3055) resetGeneTransients(genes);
                            SaveBundles.clampGeneRefs(genes);
                            // The genome is always rewritten in the 3088 layout with an explicit
                            // count, so a successful import never leaves an older format on disk.
                            valid = saveGenes(finalTarget, genes);
                        }
                    }
                } catch (Exception e) {
                    valid = false;
                } finally {
                    if (ois != null) {
                        try { ois.close(); } catch (IOException e) {}
                    }
                    SaveEntry.closeQuietly(fileIn);
                }
                if (!valid) {
                    finalTarget.delete();
                    thumbFile.delete();
                    throw new IOException(activity.getString(R.string.hydra_save_import_unsupported));
                }
            }

            // Legacy Conversion for Substrates
            if (fileType == 1) {
                // Conversion writes to a sibling ".converting" file and only replaces the target
                // after that file passes validation.
                File convertingFile = new File(finalTarget.getParentFile(), finalTarget.getName() + ".converting");
                boolean converted = false;
                ObjectInputStream ois = null;
                ObjectInputStream simOis = null;
                OutputStream os = null;
                OutputStream gzos = null;
                ObjectOutputStream oos = null;
                ObjectOutputStream goos = null;
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(finalTarget), 65536);
                    ois = new ObjectInputStream(bis);
                    int version = ois.readInt();
                    if (version >= 1 && version <= 3088) {
                        // Versions after 3055 are kept as they are, provided the header reader
                        // accepts them.
                        if (version > 3055) {
                            if (isValidSubstrateFile(finalTarget)) {
                                converted = true;
                            }
                        } else {
                            double toroidalWorldSize = ois.readDouble();
                            int elementCount = ois.readInt();
                            Environment environment = new Environment();
                            environment.readFrom(ois);

                            // Keeps maxWidth between elementCount and elementCount plus a margin
                            // of a quarter of it, bounded to 100..2000. For 400 elements: margin
                            // min(2000, 100) = 100, so values outside 400..500 become 500; for 0
                            // elements the capacity is 1 and the limit 101.
                            int defaultCapacity = Math.max(1, elementCount);
                            int maxCapacity = defaultCapacity + Math.max(100, Math.min(2000, defaultCapacity / 4));
                            if (environment.maxWidth < defaultCapacity || environment.maxWidth > maxCapacity) {
                                environment.maxWidth = maxCapacity;
                            }

                            // Older files store the simulation uncompressed in the same stream
                            if (version <= 12) {
                                // Files up to version 12 keep reading cell data from the same
                                // object stream; newer ones wrap the same buffered file stream in
                                // GZIP for the rest.
                                simOis = ois;
                            } else {
                                simOis = new ObjectInputStream(new GZIPInputStream(bis, 65536));
                            }
                            // Files up to version 23 carry no stored value here, so Math.PI / 2.0
                            // is written in its place.
                            double checksum = version > 23 ? simOis.readDouble() : Math.PI / 2.0;

                            os = new BufferedOutputStream(new FileOutputStream(convertingFile), 65536);
                            oos = new ObjectOutputStream(os);
                            oos.writeInt(3088);
                            oos.writeDouble(toroidalWorldSize);
                            oos.writeInt(elementCount);
                            environment.writeTo(oos);
                            // The header is flushed before GZIPOutputStream wraps the same stream,
                            // so it stays uncompressed and the cell data follows compressed, the
                            // layout the newer reader expects.
                            oos.flush();
                            gzos = new GZIPOutputStream(os);
                            goos = new ObjectOutputStream(gzos);

                            goos.writeDouble(checksum);
                            for (int i = 0; i < elementCount; ++i) {
                                Cell c = new Cell();
                                c.readFrom(simOis);
                                resetGeneTransients(c.genes);

                                Gene[] cellGenes = c.genes;
                                // Only arrays of two or more genes go through trimGenes;
                                // clampGeneRefs then runs on every cell's genes.
                                if (cellGenes != null && cellGenes.length > 1) {
                                    c.genes = SaveBundles.trimGenes(cellGenes);
                                }
                                SaveBundles.clampGeneRefs(c.genes);
                                // Trimming can shorten the gene array, so currentGeneIndex is clamped to
                                // the new length after the refs are clamped.
                                c.currentGeneIndex = SaveBundles.clampIndex(c.currentGeneIndex, c.genes.length);
                                c.writeTo(goos);
                            }

                            int bondCount = simOis.readInt();
                            goos.writeInt(bondCount);
                            for (int i = 0; i < bondCount; ++i) {
                                float cx0, cy0, cz0, cx1, cy1, cz1;
                                // Bond first positions are floats from version 8 and doubles
                                // before that; the second position exists from version 22 and is
                                // written as zeros for older files.
                                if (version >= 8) {
                                    cx0 = simOis.readFloat();
                                    cy0 = simOis.readFloat();
                                    cz0 = simOis.readFloat();
                                } else {
                                    cx0 = (float) simOis.readDouble();
                                    cy0 = (float) simOis.readDouble();
                                    cz0 = (float) simOis.readDouble();
                                }
                                if (version >= 22) {
                                    cx1 = simOis.readFloat();
                                    cy1 = simOis.readFloat();
                                    cz1 = simOis.readFloat();
                                } else {
                                    cx1 = 0f;
                                    cy1 = 0f;
                                    cz1 = 0f;
                                }
                                goos.writeFloat(cx0);
                                goos.writeFloat(cy0);
                                goos.writeFloat(cz0);
                                goos.writeFloat(cx1);
                                goos.writeFloat(cy1);
                                goos.writeFloat(cz1);
                            }
                            goos.flush();
                            goos.close();
                            // For version 12 and older simOis is ois itself, so it is closed only
                            // once.
                            if (simOis != ois) simOis.close();
                            ois.close();

                            if (isValidSubstrateFile(convertingFile)) {
                                // The target is only replaced if it can be deleted first;
                                // otherwise converted stays false and the import fails below.
                                if (!finalTarget.exists() || finalTarget.delete()) {
                                    if (!convertingFile.renameTo(finalTarget)) {
                                        copyFile(convertingFile, finalTarget);
                                        convertingFile.delete();
                                    }
                                    converted = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    converted = false;
                    Log.e("ZDebug", "Legacy substrate conversion failed: " + finalTarget.getName(), e);
                } finally {
                    // Runs on both success and failure, closing whatever was opened, and removes a
                    // leftover ".converting" file, for example after an exception midway.
                    if (simOis != null && simOis != ois) {
                        try { simOis.close(); } catch (IOException e) {}
                    }
                    if (ois != null) {
                        try { ois.close(); } catch (IOException e) {}
                    }
                    SaveEntry.closeQuietly(bis);
                    if (goos != null) {
                        try { goos.close(); } catch (IOException e) {}
                    }
                    if (gzos != null) {
                        try { gzos.close(); } catch (IOException e) {}
                    }
                    if (oos != null) {
                        try { oos.close(); } catch (IOException e) {}
                    }
                    if (os != null) {
                        try { os.close(); } catch (IOException e) {}
                    }
                    if (convertingFile.exists() && !convertingFile.equals(finalTarget)) {
                        convertingFile.delete();
                    }
                }
                if (!converted) {
                    finalTarget.delete();
                    thumbFile.delete();
                    throw new IOException(activity.getString(R.string.hydra_save_import_unsupported));
                }
            }

            // Entry Registration
            String entryName = finalTarget.getName().substring(0, finalTarget.getName().length() - extension.length());
            if (fileType == 1) {
                // The registration call depends on whether a thumbnail file exists, which happens
                // when the bundle extraction produced one.
                if (thumbFile.exists()) SaveEntry.saveSubstrateThumbnailEntry(activity, entryName);
                else SaveEntry.loadSubstrateEntry(activity, entryName);
            } else {
                if (thumbFile.exists()) SaveEntry.saveGenomeThumbnailEntry(activity, entryName);
                else SaveEntry.loadGenomeEntry(activity, entryName);
            }

            return new IndexedLabel(fileType, entryName);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Returns false rather than throwing for unreadable files, bad headers or versions outside
     * 1..3088.
     */
    public static boolean isValidSubstrateFile(File file) {
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file), 65536);
            int version = SimulationWorld.readSaveHeader(input).version;
            return version >= 1 && version <= 3088;
        } catch (Exception e) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static synchronized ThemeProfile loadProfile(Context context, String name) {
        String profileName = normalizeProfileName(name);
        // The default profile is never stored; it is always a freshly constructed ThemeProfile.
        if ("Default Theme".equals(profileName)) {
            return new ThemeProfile();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String prefKey = "macro_ui_v2_profile_" + encodeBase64(profileName);
            String json = prefs.getString(prefKey, null);
            return ThemeProfile.parse(json);
        }
    }

    /**
     * For each gene, swaps the A and B values of the count, angle (angleB with angleC), adhesin
     * and mirror fields, clears three flags, zeroes generation and cycleTime, and sets mode to 2.
     * For myocytes with more than four segments, segment 4's codes and position are zeroed.
     */
    public static void resetGeneTransients(Gene[] genes) {
        for (int i = 0; i < genes.length; ++i) {
            Gene g = genes[i];
            int tempCountA = g.countA;
            g.countA = g.countB;
            g.countB = tempCountA;
            float tempAngleB = g.angleB;
            g.angleB = g.angleC;
            g.angleC = tempAngleB;
            boolean tempChildAKeepsAdhesin = g.childAKeepsAdhesin;
            g.childAKeepsAdhesin = g.childBKeepsAdhesin;
            g.childBKeepsAdhesin = tempChildAKeepsAdhesin;
            boolean tempChildAMirrored = g.childAMirrored;
            g.childAMirrored = g.childBMirrored;
            g.childBMirrored = tempChildAMirrored;

            g.targetColorOnly = false;
            g.flagU = false;
            g.flagZ = false;
            g.generation = 0;
            g.cycleTime = 0;
            g.mode = 2;
            if (g.type == CellType.MYOCYTE) {
                SpatialRecord[] segments = g.segments;
                if (segments.length > 4) {
                    SpatialRecord s = segments[4];
                    s.typeCode = 0;
                    s.subtypeCode = 0;
                    s.posX = 0.0F;
                    s.posY = 0.0F;
                    s.posZ = 0.0F;
                }
            }
        }
    }

    public static synchronized void migrateLegacyPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs once: the migrated flag stops later calls from wiping profiles saved since.
        if (!prefs.getBoolean("macro_ui_v2_migrated", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Removals are only staged in the editor and committed by apply, so the preference map
            // being iterated does not change.
            java.util.Iterator keys = prefs.getAll().keySet().iterator();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Clears pre-v2 "macro_ui_" keys and keeps every "macro_ui_v2_" key.
                if (key.startsWith("macro_ui_") && !key.startsWith("macro_ui_v2_")) {
                    editor.remove(key);
                }
            }

            editor.remove("hydra_ui_style").putString("macro_ui_v2_active_name", "Default Theme");
            JSONObject defaults = new JSONObject();
            // The fallback string and the built object both come out as {"schema":1}, so the
            // stored active theme is the same either way.
            String defaultJson = "{\"schema\":1}";

            try {
                defaults = new JSONObject(defaults.toString());
                defaults.put("schema", 1);
                defaultJson = defaults.toString();
            } catch (JSONException e) {
            }

            // apply commits asynchronously; the in-memory preferences show the new values at once
            // for the calls that follow.
            editor.putString("macro_ui_v2_active_theme", defaultJson).putBoolean("macro_ui_v2_migrated", true).apply();
        }
    }

    public static synchronized ArrayList getProfileNames(Context context) {
        migrateLegacyPrefs(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // "Default Theme" is always first; stored names are trimmed and blank, default or exact
        // duplicate names are skipped, though "Red" and "red" both stay.
        ArrayList names = new ArrayList();
        names.add("Default Theme");

        JSONArray list;
        try {
            // Malformed stored JSON is ignored, leaving only the default in the list.
            list = new JSONArray(prefs.getString("macro_ui_v2_profile_names", "[]"));

            for (int i = 0; i < list.length(); ++i) {
                String name = list.optString(i, "").trim();
                if (name.length() > 0 && !"Default Theme".equals(name) && !names.contains(name)) {
                    names.add(name);
                }
            }
        } catch (JSONException e) {
        }

        // Only the custom names are sorted, case-insensitively, so the default stays at index 0:
        // stored ["b","A","c"] returns ["Default Theme","A","b","c"].
        ArrayList custom = new ArrayList(names.subList(1, names.size()));
        Collections.sort(custom, String.CASE_INSENSITIVE_ORDER);
        names.clear();
        names.add("Default Theme");
        names.addAll(custom);
        return names;
    }

    public static String normalizeProfileName(String name) {
        // Null, empty and blank names all map to "Default Theme", so callers never have to handle
        // a blank profile name.
        String trimmed = name == null ? "" : name.trim();
        return trimmed.length() == 0 ? "Default Theme" : trimmed;
    }

    public static JSONArray toJsonArray(ArrayList names) {
        JSONArray out = new JSONArray();
        int size = names.size();
        for (int i = 0; i < size; i++) {
            String name = (String) names.get(i);
            // The default name is left out because getProfileNames always puts it back first.
            if (!"Default Theme".equals(name)) {
                out.put(name);
            }
        }

        return out;
    }

    /**
     * Returns null when the stored version differs, when exactCount is set and the stored count
     * differs, or when bytes follow the last gene; I/O and parse errors propagate. Without
     * exactCount no count field is read, as in files that do not store one.
     */
    public static Gene[] readGenes(File file, int fileVersion, int geneCount, boolean exactCount) throws IOException {
        ObjectInputStream input = null;

        try {
            input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            int storedVersion = input.readInt();
            if (storedVersion != fileVersion) {
                return null;
            }
            if (exactCount && input.readInt() != geneCount) {
                return null;
            }
            Gene[] genes = SaveBundles.newGenes(geneCount);
            for (int gi = 0; gi < geneCount; gi++) {
                Gene gene = new Gene();
                gene.readFrom(input, fileVersion);
                genes[gi] = gene;
            }
            try {
                // ObjectInputStream.read returns -1 at the end of data, so any extra byte means
                // the guessed count was wrong.
                if (input.read() != -1) {
                    return null;
                }
            } catch (EOFException expected) {}
            return genes;
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    public static Gene[] readGenesAutoSize(File file, int fileVersion) {
        // Candidate counts by version: up to 3 tries 15, up to 17 tries 20, later tries 127, 80,
        // 40, 20, then 15. The first count that reads cleanly to the end of the file wins;
        // failures are swallowed and null means none fit.
        int[] geneCounts = fileVersion <= 3 ? new int[]{15} :
                (fileVersion <= 17 ? new int[]{20} :
                new int[]{127, 80, 40, 20, 15});
        for (int geneCount : geneCounts) {
            try {
                Gene[] genes = readGenes(file, fileVersion, geneCount, false);
                if (genes != null) {
                    return genes;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static synchronized void saveNamedProfile(Context context, String name, ThemeProfile theme) {
        String profileName = normalizeProfileName(name);
        // Saving under the default name does nothing.
        if (!"Default Theme".equals(profileName)) {
            // getProfileNames returns a sorted list with the default first; a new name is appended
            // and stored in that order.
            ArrayList names = getProfileNames(context);
            if (!names.contains(profileName)) {
                names.add(profileName);
            }

            writeProfileEntries(context, names, profileName, theme);
        }
    }

    public static double snapToStep(double value, double step) {
        // Rounds to the nearest multiple of step, with ties going to the even multiple: 7.3 with
        // step 0.5 gives 15 * 0.5 = 7.5. A step at or below 1e-9 returns value unchanged.
        return step <= 1.0E-9D ? value : Math.rint(value / step) * step;
    }

    public static double nextPowerOfTwo(double value, double minValue) {
        // value is floored at 1e-6 and minValue at 1, and the result is the smallest power of two
        // at or above their ratio: value 5 with minValue 2 gives ratio 2.5, ceil(log2 2.5) = 2,
        // result 4.
        double v = Math.max(1.0E-6D, value) / Math.max(1.0D, minValue);
        if (v <= 1.0E-9D) {
            return 1.0E-9D;
        } else {
            return Math.pow(2.0D, Math.ceil(Math.log(v) / Math.log(2.0D)));
        }
    }

    /**
     * Writes version 3088, the gene count and each gene to "<name>.converting", then replaces
     * target. Returns false if an existing target cannot be deleted, otherwise whether target is
     * now a non-empty file.
     */
    public static boolean saveGenes(File target, Gene[] genes) throws IOException {
        File tempFile = new File(target.getParentFile(), target.getName() + ".converting");
        ObjectOutputStream output = null;

        try {
            output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            output.writeInt(3088);
            output.writeInt(genes.length);
            for (int gi = 0; gi < genes.length; gi++) {
                genes[gi].writeTo(output);
            }
            output.close();
            output = null;

            if (target.exists() && !target.delete()) {
                return false;
            }
            if (!tempFile.renameTo(target)) {
                copyFile(tempFile, target);
                tempFile.delete();
            }
            return target.isFile() && target.length() > 0;
        } finally {
            if (output != null) {
                output.close();
            }
            // Removes the temp file left behind by a failed write or a copy fallback.
            if (tempFile.exists() && !tempFile.equals(target)) {
                tempFile.delete();
            }
        }
    }

    public static void writeProfileEntries(Context context, ArrayList names, String selected, ThemeProfile theme) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes the full name list and the selected profile's JSON together; the active name and
        // theme keys are left as they were.
        SharedPreferences.Editor editor = prefs.edit().putString("macro_ui_v2_profile_names", toJsonArray(names).toString()).putString("macro_ui_v2_profile_" + encodeBase64(selected), theme.copy().toJsonString());

        editor.apply();
    }
}
