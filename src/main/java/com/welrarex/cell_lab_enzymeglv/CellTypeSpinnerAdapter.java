/*
 * Builds each row of a cell-type spinner in code: a white label next to an animated or still
 * preview of that type, taken from the fragment. getView and getDropDownView both call buildRow
 * and differ only in the dropDown flag. The dropdown also adds a bordered heading above entries
 * that carry a section header. In the closed spinner, the flagellocyte preview is shifted by
 * padBitmapLeft and placed in a double-width slot. Those shifted frames and the shifted icon are
 * cached in the adapter's fields once they are first built.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.util.ArrayList;

/** Spinner adapter for the cell type dropdown — shows each type's name with its preview image. */
public final class CellTypeSpinnerAdapter extends ArrayAdapter<CellTypeEntry> {
    /**
     * Left-padded flagellocyte frames, built from the fragment's previews on the first closed-row
     * build and reused afterwards; stays null while the fragment returns no frames, so later
     * builds try again.
     */
    public Bitmap[] flagellocyteFrames;
    public Bitmap flagellocyteIcon;
    public final GenomeEditorFragment fragment;

    public CellTypeSpinnerAdapter(GenomeEditorFragment fragment, Activity ctx, ArrayList<CellTypeEntry> rows) {
        super(ctx, R.layout.spinner_item, rows);
        this.fragment = fragment;
    }

    /** Shifts the bitmap right by about a fifth of its width, leaving transparent space on the left. */
    public static Bitmap padBitmapLeft(Bitmap src) {
        if (src == null) return null;
        // Example: a 100-pixel-wide source gives round(19.6) = 20 pixels of offset; the output
        // keeps the source size, so the source's rightmost 20 columns fall outside and are cut
        // off.
        int pad = Math.round(src.getWidth() * 0.196f);
        Bitmap padded = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        canvas.drawBitmap(src, pad, 0, null);
        return padded;
    }

    /**
     * Creates a new row on every call; the dropdown gets a 60 dp minimum height and 10 dp left
     * padding, the closed spinner 48 dp and 2 dp.
     */
    public final LinearLayout buildRow(CellTypeEntry entry, boolean dropDown) {
        LinearLayout row = new LinearLayout(this.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(16);
        float minDp = dropDown ? 60f : 48f;
        row.setMinimumHeight(this.fragment.dp(minDp));
        float horizontalPadding = dropDown ? 10f : 2f;
        float rightPadding = dropDown ? 4f : 0f;
        row.setPadding(this.fragment.dp(horizontalPadding), this.fragment.dp(2f), this.fragment.dp(rightPadding), this.fragment.dp(2f));
        TextView textView = new TextView(this.getContext());
        textView.setText(entry.label);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(16);
        // Clearing the bit with value 8 removes Paint.UNDERLINE_TEXT_FLAG, so the label is not
        // drawn underlined.
        textView.setPaintFlags(textView.getPaintFlags() & -9);
        if (!dropDown) {
            textView.setSingleLine(true);
            textView.setTextSize(14.5f);
        }
        // Zero width with weight 1 lets the label take all the space the icon leaves, at full row
        // height.
        row.addView(textView, new LinearLayout.LayoutParams(0, -1, 1f));
        ImageView imageView = new ImageView(this.getContext());
        CellType type = entry.cellType;
        boolean useFlagellocyteOffset = false;
        // True only for the flagellocyte in the closed spinner; the dropdown always uses the
        // unshifted preview.
        if (!(dropDown || type != CellType.FLAGELLOCYTE)) {
            useFlagellocyteOffset = true;
        }
        Bitmap[] frames = null;
        if (useFlagellocyteOffset) {
            if (this.flagellocyteFrames == null) {
                Bitmap[] src = this.fragment.cellTypePreviewFrames(CellType.FLAGELLOCYTE);
                // A null frame array leaves the cache and frames null, so the row falls back to
                // the still bitmap below.
                if (src != null) {
                    this.flagellocyteFrames = new Bitmap[src.length];
                    for (int frameIndex = 0; frameIndex < src.length; frameIndex++) {
                        this.flagellocyteFrames[frameIndex] = CellTypeSpinnerAdapter.padBitmapLeft(src[frameIndex]);
                    }
                    frames = this.flagellocyteFrames;
                }
            } else {
                frames = this.flagellocyteFrames;
            }
        } else {
            frames = this.fragment.cellTypePreviewFrames(type);
        }
        if (frames != null) {
            AnimationDrawable drawable = new AnimationDrawable();
            drawable.setOneShot(false);
            Bitmap[] frameArray = frames;
            int frameCount = frameArray.length;
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                Bitmap frame = frameArray[frameIndex];
                // Frame durations in milliseconds: 103 for photocytes and adipocytes, 48 for
                // flagellocytes, 50 for the six types listed next, 95 for all others; every frame
                // of one row gets the same delay.
                int frameDelay = 95;
                if (type == CellType.PHOTOCYTE || type == CellType.ADIPOCYTE) {
                    frameDelay = 103;
                } else if (type == CellType.FLAGELLOCYTE) {
                    frameDelay = 48;
                } else if (type == CellType.NEUROCYTE || type == CellType.GANGLIOCYTE || type == CellType.AXON || type == CellType.SENSEOCYTE || type == CellType.STEREOCYTE || type == CellType.SCOPOCYTE) {
                    frameDelay = 50;
                }
                drawable.addFrame(new BitmapDrawable(this.getContext().getResources(), frame), frameDelay);
            }
            imageView.setImageDrawable(drawable);
            // Posted to the image view's queue, so the DeferredCall runs only after buildRow has
            // returned the row.
            imageView.post(new DeferredCall(drawable, 7));
        } else {
            Bitmap bitmap;
            if (useFlagellocyteOffset) {
                if (this.flagellocyteIcon == null) {
                    // If the fragment has no bitmap, padBitmapLeft returns null and the cache
                    // stays empty for the next attempt.
                    this.flagellocyteIcon = CellTypeSpinnerAdapter.padBitmapLeft(this.fragment.cellTypePreviewBitmap(CellType.FLAGELLOCYTE));
                }
                bitmap = this.flagellocyteIcon;
            } else {
                bitmap = this.fragment.cellTypePreviewBitmap(type);
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageDrawable(null);
            }
        }
        // Closed-spinner sizes: the shifted flagellocyte gets an 88 x 44 dp slot, right-aligned
        // and nudged 6 dp further right, and other types get 44 x 44 dp; the dropdown always uses
        // 112 x 56 dp.
        int iconWidthDp = useFlagellocyteOffset ? 88 : 44;
        imageView.setAdjustViewBounds(true);
        if (useFlagellocyteOffset) {
            imageView.setScaleType(ImageView.ScaleType.FIT_END);
            imageView.setTranslationX(this.fragment.dp(6f));
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        row.addView(imageView, new LinearLayout.LayoutParams(this.fragment.dp(dropDown ? 112f : (float)iconWidthDp), this.fragment.dp(dropDown ? 56f : 44f)));
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CellTypeEntry entry = this.getItem(position);
        // A section entry becomes one item made of a border line, the highlighted header text,
        // another border line, and then the normal dropdown row.
        if (entry.sectionHeader != null) {
            LinearLayout wrapper = new LinearLayout(this.getContext());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            View topSep = new View(this.getContext());
            topSep.setBackgroundColor(this.fragment.getResources().getColor(R.color.border));
            // Math.max keeps each separator at least 1 pixel tall, even if dp(1) rounds to 0.
            wrapper.addView(topSep, new LinearLayout.LayoutParams(-1, Math.max(1, this.fragment.dp(1f))));
            TextView header = new TextView(this.getContext());
            header.setText(entry.sectionHeader);
            header.setTextColor(this.fragment.getResources().getColor(R.color.highlight));
            header.setBackgroundColor(this.fragment.getResources().getColor(R.color.ge_bg));
            header.setPadding(this.fragment.dp(8f), this.fragment.dp(5f), this.fragment.dp(8f), this.fragment.dp(5f));
            header.setPaintFlags(header.getPaintFlags() & -9);
            wrapper.addView(header, new LinearLayout.LayoutParams(-1, -2));
            View bottomSep = new View(this.getContext());
            bottomSep.setBackgroundColor(this.fragment.getResources().getColor(R.color.border));
            wrapper.addView(bottomSep, new LinearLayout.LayoutParams(-1, Math.max(1, this.fragment.dp(1f))));
            LinearLayout item = this.buildRow(entry, true);
            wrapper.addView(item, new LinearLayout.LayoutParams(-1, -2));
            return wrapper;
        }
        return this.buildRow(entry, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellTypeEntry entry = this.getItem(position);
        return this.buildRow(entry, false);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position stays selectable, header entries included, because each header is drawn
        // inside the same item as its row.
        return true;
    }
}
