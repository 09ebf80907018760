/*
 * Builds and refreshes the genome editor row that opens the adipocyte draw blacklist dialog.
 * createView makes a row with an underlined, clickable label on the left and a button on the
 * right, and keeps both in fields. refreshView then reads the editor's selected gene and blacklist
 * text. The editor is both this row's owner and the label's click listener.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.massivemistakes.hydralab.dev.R;

/** Editor row for the adipocyte draw blacklist; only visible while the selected gene is an adipocyte. */
public final class AdipocyteBlacklistRow extends LaneRow {

    /**
     * The owning editor. It supplies the activity, the dp conversion, the selected gene and the
     * button text.
     */
    public final GenomeEditorFragment editor;
    public Button blacklistButton;

    public AdipocyteBlacklistRow(GenomeEditorFragment editor) {
        super(editor.getString(R.string.genome_editor_adipocyte_draw_blacklist),
                editor.getString(R.string.tip_adipocyte_draw_blacklist),
                -1, CellType.ADIPOCYTE, -1);
        this.editor = editor;
        this.tip = editor.getActivity().getString(R.string.tip_adipocyte_draw_blacklist);
    }

    @Override
    public final RelativeLayout createView() {
        // The views are created fresh on each call, and the fields then point at the newest ones.
        rowView = new RelativeLayout(editor.getActivity());
        rowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        rowView.setPadding(0, editor.dp(3.0F), 0, editor.dp(3.0F));

        label = new TextView(editor.getActivity());
        label.setText(title + ":");
        label.setClickable(true);
        // The label click goes to the editor itself rather than to a per-row listener, so the
        // editor must implement View.OnClickListener.
        label.setOnClickListener(editor);
        label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        label.setId(R.id.ge_tv);

        blacklistButton = new Button(editor.getActivity());
        // Zero minimums let the button shrink to its text instead of the platform's default button
        // size.
        blacklistButton.setMinHeight(0);
        blacklistButton.setMinWidth(0);
        blacklistButton.setOnClickListener(new DialogButtonClickListener(this, 1));

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        label.setLayoutParams(labelParams);

        RelativeLayout.LayoutParams blacklistParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        blacklistParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        blacklistParams.addRule(RelativeLayout.CENTER_VERTICAL);
        blacklistButton.setLayoutParams(blacklistParams);
        rowView.addView(label);
        rowView.addView(blacklistButton);
        return rowView;
    }

    @Override
    public final void refreshView() {
        if (rowView != null) {
            // GONE rather than INVISIBLE, so the row takes no space for other cell types.
            // editedGenes must have an entry at selectedGeneIndex.
            rowView.setVisibility(editor.editedGenes[editor.selectedGeneIndex].type == CellType.ADIPOCYTE
                    ? View.VISIBLE : View.GONE);
        }
        // The separate null checks let refreshView run before createView without failing.
        if (blacklistButton != null) {
            blacklistButton.setText(editor.getAdipocyteDrawBlacklistButtonText());
        }
    }
}
