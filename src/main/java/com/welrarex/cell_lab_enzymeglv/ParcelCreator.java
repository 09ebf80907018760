package com.welrarex.cell_lab_enzymeglv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Parcelable.Creator shared by the model classes, keyed by id: 2 AdhesinLink, 3 Gene, 4 Cell,
 * 5 Environment, 6 Food. Raw type, so it assigns to a Creator of any of them.
 */
@SuppressWarnings("rawtypes")
public final class ParcelCreator implements Parcelable.Creator {
    private final int id;

    public ParcelCreator(int id) {
        this.id = id;
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        switch (id) {
            case 2:
                return new AdhesinLink(in);
            case 3:
                return new Gene(in);
            case 4:
                return new Cell(in);
            case 5:
                return new Environment(in);
            default:
                return new Food(in);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (id) {
            case 2:
                return new AdhesinLink[size];
            case 3:
                return new Gene[size];
            case 4:
                return new Cell[size];
            case 5:
                return new Environment[size];
            default:
                return new Food[size];
        }
    }
}
