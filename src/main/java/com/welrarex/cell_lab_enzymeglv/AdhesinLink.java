/*
 * Holds one link to a partner, identified by index, with anchor coordinates on both sides, an
 * active flag, strength and damping, plus four float transient coordinates. There are two
 * persistence paths. Parcel writing and reading use one fixed field order and omit the transient
 * fields. readFrom reads a versioned ObjectInputStream layout in which later fields depend on the
 * format version. copyFrom is the only path that carries the transient fields.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;

public class AdhesinLink implements Parcelable {
    /**
     * Starts at -1 until a partner index is assigned.
     */
    public int partnerIndex = -1;
    public double anchorX;
    public double anchorY;
    public boolean active = true;
    public double partnerAnchorX;
    public double partnerAnchorY;
    /**
     * The four transient fields are neither parceled nor read by readFrom, so they reset to 0
     * after either round trip.
     */
    public float transientX;
    public float transientY;
    public float transientPartnerX;
    public float transientPartnerY;
    public float strength;
    public float damping;

    public static final Creator<AdhesinLink> CREATOR = new ParcelCreator(2);

    public AdhesinLink() {
    }

    /**
     * Reads the layout writeToParcel writes.
     */
    public AdhesinLink(Parcel in) {
        // The order must match writeToParcel exactly. active travels as an int, where any nonzero
        // value is true.
        this.partnerIndex = in.readInt();
        this.anchorX = in.readDouble();
        this.anchorY = in.readDouble();
        this.active = in.readInt() != 0;
        this.partnerAnchorX = in.readDouble();
        this.partnerAnchorY = in.readDouble();
        this.strength = in.readFloat();
        this.damping = in.readFloat();
    }

    /**
     * Copies every field, transient ones included, unlike a parcel round trip.
     */
    public final void copyFrom(AdhesinLink link) {
        this.partnerIndex = link.partnerIndex;
        this.anchorX = link.anchorX;
        this.anchorY = link.anchorY;
        this.active = link.active;
        this.partnerAnchorX = link.partnerAnchorX;
        this.partnerAnchorY = link.partnerAnchorY;
        this.transientX = link.transientX;
        this.transientY = link.transientY;
        this.transientPartnerX = link.transientPartnerX;
        this.transientPartnerY = link.transientPartnerY;
        this.strength = link.strength;
        this.damping = link.damping;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The version picks the layout. Below 4 there is no strength (set to 0). From 4 to 6 strength
     * is read as a double and narrowed. From 7 on it is a float. Damping exists only from 16. For
     * example, version 10 reads a float strength and leaves damping 0.
     */
    public final void readFrom(ObjectInputStream input, int version) throws IOException {
        this.partnerIndex = input.readInt();
        this.anchorX = input.readDouble();
        this.anchorY = input.readDouble();
        // This is a boolean in the stream but an int in the Parcel form.
        this.active = input.readBoolean();
        this.partnerAnchorX = input.readDouble();
        this.partnerAnchorY = input.readDouble();
        // Older save formats lack these values or store them as doubles
        float value;
        if (version >= 4) {
            if (version >= 7) {
                value = input.readFloat();
            } else {
                value = (float) input.readDouble();
            }
            this.strength = value;
        } else {
            this.strength = 0.0F;
        }

        if (version >= 16) {
            value = input.readFloat();
        } else {
            value = 0.0F;
        }
        this.damping = value;
    }

    /**
     * The order must mirror the Parcel constructor. Transient fields are deliberately left out.
     */
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.partnerIndex);
        out.writeDouble(this.anchorX);
        out.writeDouble(this.anchorY);
        out.writeInt(this.active ? 1 : 0);
        out.writeDouble(this.partnerAnchorX);
        out.writeDouble(this.partnerAnchorY);
        out.writeFloat(this.strength);
        out.writeFloat(this.damping);
    }
}
