/*
 * Selects a list row and then smoothly scrolls to it; both kinds do exactly the same thing.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.widget.ListView;

// Selects and smoothly scrolls a list to the given position.
public final class ListScrollRunnable implements Runnable {

    public final int kind;
    public final ListView listView;
    public final int position;

    public ListScrollRunnable(ListView listView, int position, int kind) {
        this.kind = kind;
        this.listView = listView;
        this.position = position;
    }
    @Override public final void run() {
        switch (kind) {
            // The position is not range-checked here and goes to the ListView as given, first as
            // the selection and then as the scroll target.
            case 0 -> { listView.setSelection(position); listView.smoothScrollToPosition(position); }
            default -> { listView.setSelection(position); listView.smoothScrollToPosition(position); }
        }
    }
}
