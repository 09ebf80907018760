/*
 * Builds and caches display cards for saved genome and substrate files. A card's stats come from
 * reading the save file's version and header through an ObjectInputStream, plus its size and
 * modification time; cards are cached as a JSON sidecar named after the save with .meta.json, and
 * thumbnails use the .thumb.png suffix. The load methods always re-read the save file and take
 * only the thumbnail name from the sidecar, writing a sidecar if none exists. Renaming and
 * deleting move or remove sidecar and thumbnail together, and entries flagged locked or hasError
 * are never written.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.massivemistakes.hydralab.dev.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SaveEntry
{
    /**
     * Written into every sidecar; readMetaFile does not check it when reading.
     */
    private static final int META_SCHEMA_VERSION = 1;

    public final String type;
    public final String name;
    public final String title;
    public final String stats;
    public final String details;
    public final String fileSize;
    public final String savedAt;
    /**
     * Empty means no thumbnail; callers test length() > 0 rather than null.
     */
    public final String thumbnailFileName;
    public final int imageResId;
    public final boolean locked;
    /**
     * Either flag makes writeMetaFile skip writing, so an error card is never cached to disk.
     */
    public final boolean hasError;

    public SaveEntry( String type, String name, String title, String stats, String details, String fileSize, String savedAt, String thumbnailFileName, int imageResId, boolean locked, boolean hasError )
    {
        this.type = type;
        this.name = name;
        this.title = title;
        this.stats = stats;
        this.details = details;
        this.fileSize = fileSize;
        this.savedAt = savedAt;
        this.thumbnailFileName = thumbnailFileName;
        this.imageResId = imageResId;
        this.locked = locked;
        this.hasError = hasError;
    }

    /**
     * Builds a genome card straight from the save file, ignoring any sidecar; read failures become
     * an error card instead of an exception.
     */
    public static SaveEntry readGenomeEntry( ContextWrapper activity, String filename )
    {
        activity.getString( R.string.hydra_card_genome );
        String _cardStats;
        String _details = activity.getString( R.string.hydra_card_no_preview );
        boolean hasError = false;

        ObjectInputStream inStream = null;
        InputStream fileStream = null;

        try {
            fileStream = activity.openFileInput ( GenomeFreezerFragment.genomeFilenameForName ( filename ) );
            inStream = new ObjectInputStream ( fileStream );
            // The first int is the save format version; anything above 3088 is newer than this
            // reader handles, so only a message is shown and the entry is flagged.
            int saveFileVersion = inStream.readInt();

            if ( saveFileVersion > 3088 ) {
                _cardStats = activity.getString( R.string.toast_file_is_newer_version );
                _details = "";
                hasError = true;
            }
            else {
                int nrModes;

                // Older formats did not store the mode count, so version implies it: 3057 and up
                // read it, 3055 to 3056 mean 127, up to 3 mean 15, 4 to 17 mean 20, and 18 to 3054
                // mean 40; for example version 10 gives 20.
                if ( saveFileVersion >= 3057 )
                    nrModes = inStream.readInt();
                else if ( saveFileVersion >= 3055 )
                    nrModes = 127;
                else {
                    if ( saveFileVersion <= 3 )
                        nrModes = 15;
                    else if ( saveFileVersion <= 17 )
                        nrModes = 20;
                    else
                        nrModes = 40;
                }

                _cardStats = activity.getString( R.string.hydra_card_genome_modes ) + " " + nrModes;
            }
        } catch ( IOException e ) {
            // Reached for a missing file and for a stream header ObjectInputStream rejects, since
            // both are IOExceptions.
            _cardStats = "Error reading genome";
            hasError = true;
        } finally {
            // Closing the object stream also closes the file stream; the second close covers the
            // case where the object stream was never created.
            closeQuietly ( inStream );
            closeQuietly ( fileStream );
        }

        File fileInfo = new File ( activity.getFilesDir(), GenomeFreezerFragment.genomeFilenameForName ( filename ) );
        // File.length is 0 for a missing file, which formatFileSize turns into an empty string.
        String fileSize = formatFileSize ( fileInfo.length() );
        // The exists check keeps a missing file from showing the time for lastModified's 0.
        String savedAt = fileInfo.exists() ? DateFormat.getDateTimeInstance ( DateFormat.SHORT, DateFormat.SHORT ).format ( new Date ( fileInfo.lastModified() ) ) : "";

        return new SaveEntry ( "genome", filename, filename, _cardStats, _details, fileSize, savedAt, "", R.drawable.default_noimage_organism_hd, false, hasError );
    }

    /**
     * Builds a substrate card from the plate save file; after the version it reads the total time
     * as a double and then the cell count as an int.
     */
    public static SaveEntry readSubstrateEntry( ContextWrapper activity, String filename )
    {
        String _cardStats;
        String _details = "";
        boolean hasError = false;

        ObjectInputStream inStream = null;
        InputStream fileStream = null;

        try {
            fileStream = activity.openFileInput ( PlateFreezerFragment.plateFilenameForName ( filename ) );
            inStream = new ObjectInputStream ( fileStream );
            int saveFileVersion = inStream.readInt();

            if ( saveFileVersion > 3088 ) {
                _cardStats = activity.getString ( R.string.toast_file_is_newer_version );
                hasError = true;
            }
            else {
                double totalTime = inStream.readDouble();
                final int cells = inStream.readInt();

                _cardStats = activity.getString ( R.string.sample_info_cells ) + Integer.toString ( cells );
                // Locale.US with %1$,.1f groups thousands and keeps one decimal, so 1234.56
                // becomes 1,234.6.
                _details = activity.getString ( R.string.freezer_unfrozen_age ) + " " + String.format ( Locale.US, "%1$,.1f", totalTime ) + " " + activity.getString ( R.string.hour_abbreviation );
            }
        } catch ( IOException e ) {
            _cardStats = "Error reading substrate";
            hasError = true;
        } finally {
            closeQuietly ( inStream );
            closeQuietly ( fileStream );
        }

        File fileInfo = new File ( activity.getFilesDir(), PlateFreezerFragment.plateFilenameForName ( filename ) );
        String fileSize = formatFileSize ( fileInfo.length() );
        String savedAt = fileInfo.exists() ? DateFormat.getDateTimeInstance ( DateFormat.SHORT, DateFormat.SHORT ).format ( new Date ( fileInfo.lastModified() ) ) : "";

        return new SaveEntry ( "substrate", filename, filename, _cardStats, _details, fileSize, savedAt, "", 0, false, hasError );
    }

    /**
     * Stats are always recomputed from the save file; the sidecar contributes only its thumbnail
     * name. With no recorded thumbnail, the fresh entry is written without overwrite, which
     * creates a sidecar only if none exists yet.
     */
    public static SaveEntry loadGenomeEntry( ContextWrapper activity, String filename )
    {
        SaveEntry metaEntry = readMetaFile ( activity, GenomeFreezerFragment.genomeFilenameForName ( filename ) );
        SaveEntry entry = readGenomeEntry ( activity, filename );

        if ( metaEntry != null && metaEntry.thumbnailFileName.length() > 0 )
            return entry.withThumbnail ( metaEntry.thumbnailFileName );

        entry.writeMetaFile ( activity, GenomeFreezerFragment.genomeFilenameForName ( filename ), false );
        return entry;
    }

    /**
     * Same combination as loadGenomeEntry, for plate files.
     */
    public static SaveEntry loadSubstrateEntry( ContextWrapper activity, String filename )
    {
        SaveEntry metaEntry = readMetaFile ( activity, PlateFreezerFragment.plateFilenameForName ( filename ) );
        SaveEntry entry = readSubstrateEntry ( activity, filename );

        if ( metaEntry != null && metaEntry.thumbnailFileName.length() > 0 )
            return entry.withThumbnail ( metaEntry.thumbnailFileName );

        entry.writeMetaFile ( activity, PlateFreezerFragment.plateFilenameForName ( filename ), false );
        return entry;
    }

    /**
     * Returns null when the sidecar is missing, unreadable or not valid JSON. Missing keys default
     * to empty strings, with type "action" and title falling back to name; imageResId, locked and
     * hasError are not stored and come back as 0 and false.
     */
    public static SaveEntry readMetaFile ( Context context, String savedGameFileName )
    {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader ( new InputStreamReader ( context.openFileInput ( metaFileName ( savedGameFileName ) ), "UTF-8" ) );
            StringBuilder contents = new StringBuilder();
            String line;

            // Lines are joined without separators, which is harmless for the single-line JSON that
            // JSONObject.toString produces in writeMetaFile.
            while ( ( line = reader.readLine() ) != null )
                contents.append ( line );

            JSONObject object = new JSONObject ( contents.toString() );
            return new SaveEntry ( object.optString ( "type", "action" ), object.optString ( "name", "" ), object.optString ( "title", object.optString ( "name", "" ) ), object.optString ( "stats", "" ), object.optString ( "details", "" ), object.optString ( "fileSize", "" ), object.optString ( "savedAt", "" ), object.optString ( "thumbnailFileName", "" ), 0, false, false );
        } catch ( FileNotFoundException e ) {
            return null;
        } catch ( IOException e ) {
            return null;
        } catch ( JSONException e ) {
            return null;
        } finally {
            closeQuietly ( reader );
        }
    }

    /**
     * Rewrites the genome sidecar with a known mode count, overwriting any existing one; size and
     * date are left empty. The thumbnail name is kept from the old sidecar or, if none was
     * recorded, taken from the conventional thumbnail file when it exists.
     */
    public static void saveGenomeEntry ( Activity activity, String filename, int nrModes )
    {
        String genomeFileName = GenomeFreezerFragment.genomeFilenameForName ( filename );
        SaveEntry existingEntry = readMetaFile ( activity, genomeFileName );
        String thumbnailFileName = existingEntry == null ? "" : existingEntry.thumbnailFileName;

        if ( thumbnailFileName.length() == 0 && thumbnailFile ( activity, genomeFileName ).isFile() )
            thumbnailFileName = thumbnailName ( genomeFileName );

        SaveEntry entry = new SaveEntry (
            "genome",
            filename,
            filename,
            activity.getString ( R.string.hydra_card_genome_modes ) + " " + nrModes,
            activity.getString ( R.string.hydra_card_no_preview ),
            "",
            "",
            thumbnailFileName,
            0,
            false,
            false
        );
        entry.writeMetaFile ( activity, genomeFileName, true );
    }

    /**
     * Points the genome sidecar at the conventional thumbnail name whether or not that file
     * exists; if the genome cannot be read, the error entry is not written.
     */
    public static void saveGenomeThumbnailEntry ( ContextWrapper activity, String filename )
    {
        String genomeFileName = GenomeFreezerFragment.genomeFilenameForName ( filename );
        String thumbnailFileName = thumbnailName ( genomeFileName );
        SaveEntry entry = readGenomeEntry ( activity, filename ).withThumbnail ( thumbnailFileName );
        entry.writeMetaFile ( activity, genomeFileName, true );
    }

    /**
     * Same as saveGenomeThumbnailEntry, for plate files.
     */
    public static void saveSubstrateThumbnailEntry ( ContextWrapper activity, String filename )
    {
        String plateFileName = PlateFreezerFragment.plateFilenameForName ( filename );
        String thumbnailFileName = thumbnailName ( plateFileName );
        SaveEntry entry = readSubstrateEntry ( activity, filename ).withThumbnail ( thumbnailFileName );
        entry.writeMetaFile ( activity, plateFileName, true );
    }

    public static File thumbnailFile ( ContextWrapper activity, String savedGameFileName )
    {
        return new File ( activity.getFilesDir(), thumbnailName ( savedGameFileName ) );
    }

    /**
     * Entries are immutable, so this returns a copy differing only in thumbnail name.
     */
    public final SaveEntry withThumbnail ( String thumbnailFileName )
    {
        return new SaveEntry ( type, name, title, stats, details, fileSize, savedAt, thumbnailFileName, imageResId, locked, hasError );
    }

    public final void writeMetaFile ( Context context, String savedGameFileName, boolean overwrite )
    {
        File metaFile = new File ( context.getFilesDir(), metaFileName ( savedGameFileName ) );

        // && binds tighter than ||: writing is skipped when the sidecar exists and overwrite is
        // false, or whenever the entry is locked or has an error.
        if ( !overwrite && metaFile.exists() || locked || hasError )
            return;

        OutputStreamWriter writer = null;

        try {
            JSONObject object = new JSONObject();
            object.put ( "schemaVersion", META_SCHEMA_VERSION );
            object.put ( "type", type );
            object.put ( "name", name );
            object.put ( "title", title );
            object.put ( "stats", stats );
            object.put ( "details", details );
            object.put ( "fileSize", fileSize );
            object.put ( "savedAt", savedAt );
            object.put ( "thumbnailFileName", thumbnailFileName );

            // MODE_PRIVATE replaces any existing sidecar content; write and JSON failures are
            // swallowed.
            writer = new OutputStreamWriter ( context.openFileOutput ( metaFileName ( savedGameFileName ), Context.MODE_PRIVATE ), "UTF-8" );
            writer.write ( object.toString() );
        } catch ( IOException e ) {
        } catch ( JSONException e ) {
        } finally {
            closeQuietly ( writer );
        }
    }

    /**
     * oldName and newName are save file names as passed to metaFileName. Moves the recorded
     * thumbnail to the conventional name for newName, moves the sidecar, then rewrites the moved
     * sidecar so it points at the new thumbnail name.
     */
    public static void renameSave ( Context context, String oldName, String newName )
    {
        File oldMetaFile = new File ( context.getFilesDir(), metaFileName ( oldName ) );
        SaveEntry oldEntry = readMetaFile ( context, oldName );
        String newThumbnailFileName = thumbnailName ( newName );

        if ( oldEntry != null && oldEntry.thumbnailFileName.length() > 0 ) {
            File oldThumbnailFile = new File ( context.getFilesDir(), oldEntry.thumbnailFileName );

            if ( oldThumbnailFile.exists() )
                oldThumbnailFile.renameTo ( new File ( context.getFilesDir(), newThumbnailFileName ) );
        }

        if ( oldMetaFile.exists() )
            oldMetaFile.renameTo ( new File ( context.getFilesDir(), metaFileName ( newName ) ) );

        // The sidecar is re-read under its new name, so a move that did not happen leaves nothing
        // to update.
        SaveEntry newEntry = readMetaFile ( context, newName );

        if ( newEntry != null && newEntry.thumbnailFileName.length() > 0 )
            newEntry.withThumbnail ( newThumbnailFileName ).writeMetaFile ( context, newName, true );
    }

    /**
     * The sidecar is read first because it is the only record of a thumbnail stored under another
     * name; that file and the conventional thumbnail are both deleted, then the sidecar. Deleting
     * a file that does not exist does nothing.
     */
    public static void deleteSaveFiles ( Activity activity, String savedGameFileName )
    {
        SaveEntry entry = readMetaFile ( activity, savedGameFileName );

        if ( entry != null && entry.thumbnailFileName.length() > 0 )
            new File ( activity.getFilesDir(), entry.thumbnailFileName ).delete();

        new File ( activity.getFilesDir(), thumbnailName ( savedGameFileName ) ).delete();
        new File ( activity.getFilesDir(), metaFileName ( savedGameFileName ) ).delete();
    }

    /**
     * For example "plate1" becomes "plate1.meta.json".
     */
    public static String metaFileName ( String savedGameFileName )
    {
        return savedGameFileName + ".meta.json";
    }

    /**
     * For example "plate1" becomes "plate1.thumb.png".
     */
    public static String thumbnailName ( String savedGameFileName )
    {
        return savedGameFileName + ".thumb.png";
    }

    /**
     * Uses 1024-based units with one decimal: 500 gives "500 B", 1536 gives "1.5 KB", 3145728
     * gives "3.0 MB"; zero or negative gives an empty string.
     */
    public static String formatFileSize ( long fileSize )
    {
        if ( fileSize <= 0 )
            return "";

        if ( fileSize >= 1024 * 1024 )
            return String.format ( Locale.US, "%.1f MB", (double)fileSize / ( 1024.0 * 1024.0 ) );

        if ( fileSize >= 1024 )
            return String.format ( Locale.US, "%.1f KB", (double)fileSize / 1024.0 );

        return Long.toString ( fileSize ) + " B";
    }

    /**
     * Accepts null and swallows any IOException from close, so finally blocks can call it
     * unconditionally.
     */
    public static void closeQuietly ( Closeable closeable )
    {
        if ( closeable == null ) {
        }
        else {
            try {
                closeable.close();
            } catch ( IOException ignored ) {
            }
        }
    }
}
