package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;

import com.massivemistakes.hydralab.dev.R;

/**
 * The cell types. Gene files store a type by its ordinal, and CellRenderer poses icons by ordinal,
 * so the order of the constants is part of the file format. The RESERVED slots have no behaviour
 * and are offered nowhere; they only keep the ordinals of the named types where they are.
 */
public enum CellType {
    PHAGOCYTE,
    FLAGELLOCYTE,
    PHOTOCYTE,
    LIPOCYTE,
    RESERVED_4,
    RESERVED_5,
    CILIOCYTE,
    RESERVED_7,
    RESERVED_8,
    RESERVED_9,
    NEUROCYTE,
    GANGLIOCYTE,
    MYOCYTE,
    AXON,
    SECROCYTE,
    STEMOCYTE,
    RESERVED_16,
    BUOYOCYTE,
    RESERVED_18,
    ADIPOCYTE,
    SENSEOCYTE,
    STEREOCYTE,
    SCOPOCYTE;

    /** Equal to values(), in ordinal order. */
    public static final CellType[] VALUES = values();
    public static final CellType[] TYPES = VALUES;

    /** The types offered as gene-pool checkboxes, in display order. */
    public static CellType[] nutrientDodderTypes = {PHAGOCYTE, FLAGELLOCYTE, PHOTOCYTE, LIPOCYTE, ADIPOCYTE, MYOCYTE,
            STEMOCYTE, BUOYOCYTE, SECROCYTE, CILIOCYTE, NEUROCYTE, GANGLIOCYTE, AXON, SENSEOCYTE, STEREOCYTE, SCOPOCYTE};

    /** The name from R.array.cell_type_names, which is indexed by ordinal. */
    public String getDisplayName(Context context) {
        return context.getResources().getStringArray(R.array.cell_type_names)[ordinal()];
    }

    /** Types that keep a lipid store (Cell.lipidStore, in mass units) and live on it when short. */
    public boolean usesLipids() {
        return this == LIPOCYTE || this == ADIPOCYTE;
    }

    public boolean hasDefaultSize() {
        return usesLipids();
    }

    /** The starting lipid store of a new cell of this type: 3.6 ng. */
    public float defaultSize() {
        return usesLipids() ? 0.36F : 0.0F;
    }
}
