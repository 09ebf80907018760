package com.welrarex.cell_lab_enzymeglv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card grid for the save browsers. Each list row holds getColumnCount() cards, so list position
 * p shows the entries p * columns .. p * columns + columns - 1. A card click goes to
 * ListItemClickListener mode 0 and a long click to ItemLongClickListener, both with the entry
 * index; profile.kind tells them which browser owns the cards.
 */
public final class SaveCardAdapter extends BaseAdapter {
    /* View modes, in the order of the browsers' view menu. */
    public static final int VIEW_TILES = 0;
    public static final int VIEW_SMALL = 1;
    public static final int VIEW_MEDIUM = 2;
    public static final int VIEW_LARGE = 3;
    public static final int VIEW_EXTRA_LARGE = 4;

    public final Activity activity;
    public final ArrayList<SaveEntry> entries;
    public final int viewMode;
    /* May be null; the click listeners then ignore clicks. */
    public final ThemeProfile profile;

    /* Decoded thumbnails by file name, so scrolling does not decode them again. */
    private final HashMap<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();

    public SaveCardAdapter(Activity activity, ArrayList<SaveEntry> entries, int viewMode, ThemeProfile profile) {
        this.activity = activity;
        this.entries = entries;
        // An unknown mode shows as tiles, as the browsers' view menus do.
        this.viewMode = viewMode >= VIEW_TILES && viewMode <= VIEW_EXTRA_LARGE ? viewMode : VIEW_TILES;
        this.profile = profile;
    }

    /**
     * Tiles 4, medium 3, large 2; small and extra large are one card per row.
     */
    public final int getColumnCount() {
        switch (viewMode) {
            case VIEW_TILES:
                return 4;
            case VIEW_MEDIUM:
                return 3;
            case VIEW_LARGE:
                return 2;
            default:
                return 1;
        }
    }

    @Override
    public final int getCount() {
        int columns = getColumnCount();
        return (entries.size() + columns - 1) / columns;
    }

    /**
     * The first entry of the row.
     */
    @Override
    public final Object getItem(int position) {
        return entries.get(position * getColumnCount());
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int columns = getColumnCount();
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int gap = CellLabUtils.dpToPx(activity, 3);
        row.setPadding(0, gap, 0, gap);
        for (int column = 0; column < columns; column++) {
            int entryIndex = position * columns + column;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.leftMargin = gap;
            params.rightMargin = gap;
            if (entryIndex < entries.size()) {
                row.addView(buildCard(entryIndex), params);
            } else {
                // Empty cells keep the last row's cards as wide as the others.
                row.addView(new View(activity), params);
            }
        }
        return row;
    }

    private View buildCard(int entryIndex) {
        SaveEntry entry = entries.get(entryIndex);
        boolean horizontal = viewMode == VIEW_SMALL;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setGravity(horizontal ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        int pad = CellLabUtils.dpToPx(activity, 5);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(activity.getResources().getColor(R.color.ge_bg));
        background.setCornerRadius(CellLabUtils.dpToPx(activity, 4));
        // A card whose save could not be read gets a red frame.
        background.setStroke(CellLabUtils.dpToPx(activity, entry.hasError ? 2 : 1),
                entry.hasError ? 0xFFFF4444 : activity.getResources().getColor(R.color.border));
        card.setBackground(background);

        ImageView image = new SquareImageView(imageMaxSize(), activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap thumbnail = loadThumbnail(entry.thumbnailFileName);
        if (thumbnail != null) {
            image.setImageBitmap(thumbnail);
        } else if (entry.imageResId != 0) {
            image.setImageResource(entry.imageResId);
        } else {
            // No picture at all: a plain square in the background colour.
            image.setBackgroundColor(activity.getResources().getColor(R.color.bg));
        }
        if (horizontal) {
            int side = CellLabUtils.dpToPx(activity, 56);
            card.addView(image, new LinearLayout.LayoutParams(side, side));
        } else {
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(horizontal ? pad * 2 : 0, horizontal ? 0 : pad, 0, 0);
        TextView title = addText(texts, entry.title, 0xFFF3F3F3, viewMode == VIEW_TILES ? 12 : 15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Tiles show only the title, medium also the stats line, the other modes everything.
        if (viewMode != VIEW_TILES) {
            addText(texts, entry.stats, entry.hasError ? 0xFFFF4444 : 0xFFD0D0D0, 13);
        }
        if (viewMode != VIEW_TILES && viewMode != VIEW_MEDIUM) {
            addText(texts, entry.details, 0xFFB0B0B0, 12);
            String fileInfo = entry.fileSize.length() > 0 && entry.savedAt.length() > 0
                    ? entry.fileSize + "  \u00b7  " + entry.savedAt
                    : entry.fileSize + entry.savedAt;
            addText(texts, fileInfo, 0xFF9E9E9E, 11);
        }
        card.addView(texts, new LinearLayout.LayoutParams(horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, horizontal ? 1f : 0f));

        card.setOnClickListener(new ListItemClickListener(this, entryIndex, 0));
        card.setOnLongClickListener(new ItemLongClickListener(this, entryIndex));
        return card;
    }

    /**
     * Empty text adds nothing, so cards without details stay short.
     */
    private TextView addText(LinearLayout parent, String text, int color, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setSingleLine(viewMode == VIEW_TILES);
        if (text != null && text.length() > 0) {
            parent.addView(view);
        }
        return view;
    }

    /**
     * Caps the picture height of the one-column extra large cards; the grid modes are limited by
     * their column width.
     */
    private int imageMaxSize() {
        return viewMode == VIEW_EXTRA_LARGE ? CellLabUtils.dpToPx(activity, 320) : 0;
    }

    /**
     * Thumbnails live in the files directory. A missing or undecodable file gives null.
     */
    private Bitmap loadThumbnail(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        if (thumbnails.containsKey(fileName)) {
            return thumbnails.get(fileName);
        }
        File file = new File(activity.getFilesDir(), fileName);
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        thumbnails.put(fileName, bitmap);
        return bitmap;
    }
}
