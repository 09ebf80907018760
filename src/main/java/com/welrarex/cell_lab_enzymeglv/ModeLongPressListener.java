/*
 * Long press on an entry of the mode spinner's list. For a valid mode index it sends a Back press
 * through the item's root view, then opens the editor's long-press actions for that mode.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.massivemistakes.hydralab.dev.R;

public final class ModeLongPressListener implements View.OnLongClickListener {

    public final ModeSpinnerAdapter owner;
    public final int modeIndex;
    public final ViewGroup parent;

    public ModeLongPressListener(ModeSpinnerAdapter adapter, int i, ViewGroup viewGroup) {
        this.owner = adapter;
        this.modeIndex = i;
        this.parent = viewGroup;
    }

    @Override
    public final boolean onLongClick(View view) {
        GenomeEditorFragment editor = this.owner.fragment;
        int modeIndex = this.modeIndex;
        if (!editor.isModeIndex(modeIndex)) {
            // Returning false leaves the long press unconsumed for indices that are not modes.
            return false;
        }
        View rootView = this.parent.getRootView();
        // A full Back press (down, then up) is dispatched to the root of the item's view tree
        // before the actions are shown.
        rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        this.owner.fragment.showModeLongPressActions(modeIndex, null, R.id.spinner_cells);
        return true;
    }
}
