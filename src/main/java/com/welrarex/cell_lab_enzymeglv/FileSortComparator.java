/*
 * Orders save names for one of three list owners, chosen by ownerKind, using the same rule for
 * each. Only the source of the sort mode and the name-to-file mapping differ between them. Modes 2
 * and 3 compare the last-modified times of the named files in the app's files directory, with mode
 * 2 newest first and mode 3 oldest first; equal times fall back to the name. Any other mode
 * compares names ignoring case, and mode 1 reverses that order. The raw Comparator casts both
 * elements to String.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;

import java.io.File;
import java.util.Comparator;

public final class FileSortComparator implements Comparator {
    // Selects the kind of owner: 0 GenomeLoadBrowser, 1 GenomeFreezerFragment, otherwise PlateFreezerFragment
    public final int ownerKind;
    /**
     * Must be an instance of the type that ownerKind selects, or the cast in compare throws
     * ClassCastException.
     */
    public final Object owner;

    public FileSortComparator(Object owner, int ownerKind) {
        this.ownerKind = ownerKind;
        this.owner = owner;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (ownerKind) {
            case 0: {
                String nameA = (String) a;
                String nameB = (String) b;
                GenomeLoadBrowser browser = (GenomeLoadBrowser) owner;
                int cmp;
                // Modes 2 and 3 sort by modification time, others by name
                if (browser.sortModeHolder[0] == 2 || browser.sortModeHolder[0] == 3) {
                    Fragment fragment = browser.fragment;
                    // Both files are looked up in the owning activity's files directory, so the
                    // fragment must be attached when sorting by time.
                    File fileA = new File(fragment.getActivity().getFilesDir(), GenomeFreezerFragment.genomeFilenameForName(nameA));
                    File fileB = new File(fragment.getActivity().getFilesDir(), GenomeFreezerFragment.genomeFilenameForName(nameB));
                    // File.lastModified returns 0 for a missing or unreadable file, so such names
                    // sort as the oldest.
                    long modA = fileA.lastModified();
                    long modB = fileB.lastModified();
                    // Equal times fall back to the name, so files saved in the same instant still
                    // get a fixed order.
                    if (modA == modB) {
                        cmp = nameA.compareToIgnoreCase(nameB);
                    } else if (modA < modB) {
                        cmp = -1;
                    } else {
                        cmp = 1;
                    }
                    // Example: A modified at 100 and B at 200 give -1, which mode 2 negates to 1
                    // so the newer B comes first; mode 3 keeps A first.
                    if (browser.sortModeHolder[0] == 2) {
                        cmp = -cmp;
                    }
                } else {
                    // Example: "alpha" against "Beta" is negative, so "alpha" comes first, and in
                    // mode 1 the negation puts "Beta" first.
                    cmp = nameA.compareToIgnoreCase(nameB);
                    if (browser.sortModeHolder[0] == 1) {
                        cmp = -cmp;
                    }
                }
                return cmp;
            }
            case 1: {
                String nameA = (String) a;
                String nameB = (String) b;
                // The same rule as above, but the mode is the fragment's own saveSortMode.
                GenomeFreezerFragment fragment = (GenomeFreezerFragment) owner;
                int cmp;
                if (fragment.saveSortMode == 2 || fragment.saveSortMode == 3) {
                    File fileA = new File(fragment.getActivity().getFilesDir(), GenomeFreezerFragment.genomeFilenameForName(nameA));
                    File fileB = new File(fragment.getActivity().getFilesDir(), GenomeFreezerFragment.genomeFilenameForName(nameB));
                    long modA = fileA.lastModified();
                    long modB = fileB.lastModified();
                    if (modA == modB) {
                        cmp = nameA.compareToIgnoreCase(nameB);
                    } else if (modA < modB) {
                        cmp = -1;
                    } else {
                        cmp = 1;
                    }
                    if (fragment.saveSortMode == 2) {
                        cmp = -cmp;
                    }
                } else {
                    cmp = nameA.compareToIgnoreCase(nameB);
                    if (fragment.saveSortMode == 1) {
                        cmp = -cmp;
                    }
                }
                return cmp;
            }
            default: {
                String nameA = (String) a;
                String nameB = (String) b;
                PlateFreezerFragment fragment = (PlateFreezerFragment) owner;
                int cmp;
                if (fragment.saveSortMode == 2 || fragment.saveSortMode == 3) {
                    // Plate names map to files through the plate filename rule, not the genome
                    // one.
                    File fileA = new File(fragment.getActivity().getFilesDir(), PlateFreezerFragment.plateFilenameForName(nameA));
                    File fileB = new File(fragment.getActivity().getFilesDir(), PlateFreezerFragment.plateFilenameForName(nameB));
                    long modA = fileA.lastModified();
                    long modB = fileB.lastModified();
                    if (modA == modB) {
                        cmp = nameA.compareToIgnoreCase(nameB);
                    } else if (modA < modB) {
                        cmp = -1;
                    } else {
                        cmp = 1;
                    }
                    if (fragment.saveSortMode == 2) {
                        cmp = -cmp;
                    }
                } else {
                    cmp = nameA.compareToIgnoreCase(nameB);
                    if (fragment.saveSortMode == 1) {
                        cmp = -cmp;
                    }
                }
                return cmp;
            }
        }
    }
}
