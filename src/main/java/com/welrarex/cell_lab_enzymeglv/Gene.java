/*
 * Holds one gene's settings and moves them through three paths: a Parcel round trip, a versioned
 * object-stream format, and a field-by-field copy. Scalars sit in public fields next to fixed-size
 * arrays of 14 SpatialRecord entries, 16 ints, 21 floats and 6 ChannelGene entries. The arrays are
 * final and allocated in the constructors, so every reader and copyFrom fill existing objects in
 * place. writeTo always writes the newest tag, 3088, while readFrom accepts older tags, rebuilds
 * fields they lack, then clamps values to the static range tables. mutateValue draws new values
 * inside a given range.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Gene implements Parcelable {
    /**
     * Always three entries; the Parcel path writes it with a length prefix, while the stream path
     * writes the three floats bare.
     */
    public final float[] position = new float[3];
    public float radius;
    public boolean dormant;
    public float ratio;
    public float angleA;
    public float angleB;
    public float angleC;
    public float rate;
    public int countA;
    public int countB;
    public boolean makesAdhesin;
    public boolean childAKeepsAdhesin;
    public boolean childBKeepsAdhesin;
    public CellType type;
    public boolean flagP;
    public boolean initialMode;
    public boolean childAMirrored;
    public boolean childBMirrored;
    public boolean targetColorOnly;
    public boolean flagU;
    public boolean flagV;
    public boolean randomizeOn;
    public boolean flagX;
    public float bias;
    public boolean flagZ;

    /**
     * Starts at 1, and readFrom keeps any value it reads inside 1..2.
     */
    public int mode = 1;
    public int generation;
    public int cycleTime;

    public int colorTexture;
    public int colorDistribution;
    public float distance;
    public int drawBlacklistType;

    public int typeIndex;
    /**
     * Fixed at 14 entries; the stream and Parcel formats both assume this count when they write.
     */
    public final SpatialRecord[] segments;
    /**
     * Index i is bounded by intLimits[i] whenever readFrom clamps it.
     */
    public final int[] intParams;
    /**
     * Index i is bounded by paramMins[i] and paramMaxs[i] in both readFrom and copyFrom.
     */
    public final float[] floatParams;
    public final ChannelGene[] channels;

    /**
     * Exclusive upper bounds per intParams index: readFrom turns a value at or above the limit
     * into limit - 1, so intLimits[2] = 16 allows 0..15.
     */
    public static final int[] intLimits = new int[16];
    public static final float[] floatMins = new float[14];
    public static final float[] floatMaxs = new float[14];
    /**
     * Inclusive per-index range for floatParams, used by the clamps in readFrom and copyFrom.
     */
    public static final float[] paramMins = new float[21];
    public static final float[] paramMaxs = new float[21];
    /**
     * Its length, 6, is also used as intLimits[10].
     */
    public static final int[] stepSizes = {-1, 5, 10, 20, 40, 127};


    static {
        intLimits[0] = 127;
        intLimits[1] = 127;
        intLimits[2] = 16;
        intLimits[3] = 6;
        intLimits[4] = 39;
        // Covers indices 5 through 8.
        for (int i = 0; i < 4; i++) intLimits[i + 5] = 16;
        intLimits[9] = 20;
        intLimits[10] = stepSizes.length;
        intLimits[11] = 21;
        intLimits[12] = 21;
        intLimits[13] = 127;
        intLimits[14] = 16;
        intLimits[15] = 16;

        floatMins[0] = 0f;
        floatMaxs[0] = 1f;
        floatMins[1] = -3f;
        floatMaxs[1] = 3f;
        floatMins[2] = -1f;
        floatMaxs[2] = 1f;
        floatMins[3] = -0.5f;
        floatMaxs[3] = 0.5f;
        floatMins[4] = -1f;
        floatMaxs[4] = 1f;
        floatMins[5] = -1f;
        floatMaxs[5] = 1f;
        floatMins[6] = -1f;
        floatMaxs[6] = 1f;
        for (int i = 0; i < 6; i++) {
            floatMins[7 + i] = -20f;
            floatMaxs[7 + i] = 20f;
        }
        floatMins[12] = -1f;
        floatMaxs[12] = 1f;
        floatMins[13] = 0f;
        floatMaxs[13] = 10f;

        paramMins[0] = -60f;
        paramMaxs[0] = 60f;
        paramMins[1] = 0f;
        paramMaxs[1] = 1f;
        paramMins[2] = 0f;
        paramMaxs[2] = 1f;
        paramMins[3] = 0f;
        paramMaxs[3] = 1f;
        paramMins[4] = .01f;
        // About 1.732, the upper bound for index 4 and for its matching slots 12 and 17 set
        // through setBounds.
        paramMaxs[4] = (float)Math.sqrt(3f);
        paramMins[5] = 0f;
        paramMaxs[5] = 0.01f;
        paramMins[6] = 0.5f;
        paramMaxs[6] = 2f;
        paramMins[7] = 15f;
        paramMaxs[7] = 30f;
        // Fills slots 8..12 and then 13..17 with the same five ranges that indices 0..4 use.
        setBounds(8, 9, 10, 11, 12);
        setBounds(13, 14, 15, 16, 17);
        paramMins[18] = 0;
        paramMaxs[18] = 1;
        paramMins[19] = 0;
        paramMaxs[19] = 1;
        paramMins[20] = 0;
        paramMaxs[20] = 1;
    }

    /**
     * Writes the five-slot range pattern into the given indices and does no bounds checks of its
     * own, so each index must lie below 21.
     */
    public static void setBounds(int l, int m, int n, int o, int p) {
        paramMins[l] = -60f;
        paramMaxs[l] = 60f;
        paramMins[m] = 0f;
        paramMaxs[m] = 1f;
        paramMins[n] = 0f;
        paramMaxs[n] = 1f;
        paramMins[o] = 0f;
        paramMaxs[o] = 1f;
        paramMins[p] = .01f;
        paramMaxs[p] = (float)Math.sqrt(3f);
    }

    /**
     * Allocates every array and fills it with fresh records, which the Parcel constructor relies
     * on through this().
     */
    public Gene() {
        segments = new SpatialRecord[14];
        intParams = new int[16];
        floatParams = new float[21];
        channels = new ChannelGene[6];
        type = CellType.PHAGOCYTE;
        for (int i = 0; i < 14; i++) segments[i] = new SpatialRecord();
        for (int i = 0; i < 6; i++) channels[i] = new ChannelGene();
        // Segment 13 gets posY = -1, the same value readFrom writes into segment 13 of older AXON
        // genes.
        segments[13].posY = -1f;
        // Sets slots 4, 12 and 17 to 0.01, their paramMins lower bound, so a fresh gene passes the
        // clamp unchanged.
        for (int i = 0; i < 21; i++) {
            if (i == 4 || i == 12 || i == 17) floatParams[i] = 0.01f;
        }
        // Slots 18 to 20 start at 1, the same default readFrom gives streams older than 3076 or
        // 3077.
        floatParams[18] = 1f;
        floatParams[19] = 1f;
        floatParams[20] = 1f;
    }

    /**
     * Allocates its own arrays and records before the copy, so the new gene shares no mutable
     * state with g.
     */
    public Gene(Gene g) {
        segments = new SpatialRecord[14];
        intParams = new int[16];
        floatParams = new float[21];
        channels = new ChannelGene[6];
        for (int i = 0; i < 14; i++) segments[i] = new SpatialRecord();
        for (int i = 0; i < 6; i++) channels[i] = new ChannelGene();
        // copyFrom also sets type, which this constructor leaves unset up to here.
        copyFrom(g);
    }

    public static final Creator<Gene> CREATOR = new ParcelCreator(3);

    /**
     * Reads the layout writeToParcel writes, in the same order.
     */
    public Gene(Parcel in) {
        // this() must run first so the loops below can write into records that already exist.
        this();
        // Depends on position already being three entries long, and matches the length-prefixed
        // form of writeFloatArray.
        in.readFloatArray(position);
        radius = in.readFloat();
        dormant = in.readInt() != 0;
        ratio = in.readFloat();
        angleA = in.readFloat();
        angleB = in.readFloat();
        angleC = in.readFloat();
        rate = in.readFloat();
        countA = in.readInt();
        countB = in.readInt();
        makesAdhesin = in.readInt() != 0;
        childAKeepsAdhesin = in.readInt() != 0;
        childBKeepsAdhesin = in.readInt() != 0;
        // The type travels as its enum ordinal, so reordering CellType changes what stored parcels
        // decode to, and an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        type = CellType.values()[in.readInt()];
        typeIndex = in.readInt();
        flagP = in.readInt() != 0;
        initialMode = in.readInt() != 0;
        childAMirrored = in.readInt() != 0;
        childBMirrored = in.readInt() != 0;
        targetColorOnly = in.readInt() != 0;
        flagU = in.readInt() != 0;
        flagV = in.readInt() != 0;
        randomizeOn = in.readInt() != 0;
        flagX = in.readInt() != 0;
        bias = in.readFloat();
        flagZ = in.readInt() != 0;
        generation = in.readInt();
        cycleTime = in.readInt();
        mode = in.readInt();
        colorTexture = in.readInt();
        colorDistribution = in.readInt();
        distance = in.readFloat();
        // Unlike readFrom, none of the values read here are clamped, so a parcel restores exactly
        // what writeToParcel wrote.
        for (int e = 0; e < 14; e++) {
            segments[e].typeCode = (short) in.readInt();
            segments[e].subtypeCode = (short) in.readInt();
            segments[e].posX = in.readFloat();
            segments[e].posY = in.readFloat();
            segments[e].posZ = in.readFloat();
        }
        // The counts 16 and 21 must match the array sizes and the write loops in writeToParcel.
        for (int p = 0; p < 16; p++) intParams[p] = in.readInt();
        for (int p = 0; p < 21; p++) floatParams[p] = in.readFloat();
        drawBlacklistType = in.readInt();
        for (int q = 0; q < 6; q++) {
            ChannelGene c = channels[q];
            c.enabled = in.readInt() != 0;
            c.inverted = in.readInt() != 0;
            c.mode = (short) in.readInt();
            c.subMode = (short) in.readInt();
            c.source = (short) in.readInt();
            c.inputChannel = (short) in.readInt();
            c.inputLevel = (short) in.readInt();
            c.outputLevel = (short) in.readInt();
            c.threshold = in.readFloat();
            c.gain = in.readFloat();
            c.offset = in.readFloat();
            c.firstChannel = (short) in.readInt();
            c.firstLevel = (short) in.readInt();
            c.thirdChannel = (short) in.readInt();
            c.thirdLevel = (short) in.readInt();
            c.outputMode = (short) in.readInt();
            c.minValue = in.readFloat();
            c.maxValue = in.readFloat();
            c.startTime = in.readInt();
            c.endTime = in.readInt();
            c.targetType = (short) in.readInt();
            c.targetMode = (short) in.readInt();
            c.secondChannel = (short) in.readInt();
            c.secondLevel = (short) in.readInt();
            c.fourthChannel = (short) in.readInt();
            c.fourthLevel = (short) in.readInt();
            c.locked = in.readInt() != 0;
        }
    }

    /**
     * Each write must line up one to one with a read in the Parcel constructor; the field order
     * here differs from the writeTo stream format, so the two layouts cannot be swapped.
     */
    @Override
    public final void writeToParcel(Parcel out, int i) {
        out.writeFloatArray(position);
        out.writeFloat(radius);
        out.writeInt(dormant ? 1 : 0);
        out.writeFloat(ratio);
        out.writeFloat(angleA);
        out.writeFloat(angleB);
        out.writeFloat(angleC);
        out.writeFloat(rate);
        out.writeInt(countA);
        out.writeInt(countB);
        out.writeInt(makesAdhesin ? 1 : 0);
        out.writeInt(childAKeepsAdhesin ? 1 : 0);
        out.writeInt(childBKeepsAdhesin ? 1 : 0);
        // Booleans go out as 1 or 0 and the type as its ordinal, both as ints.
        out.writeInt(type.ordinal());
        out.writeInt(typeIndex);
        out.writeInt(flagP ? 1 : 0);
        out.writeInt(initialMode ? 1 : 0);
        out.writeInt(childAMirrored ? 1 : 0);
        out.writeInt(childBMirrored ? 1 : 0);
        out.writeInt(targetColorOnly ? 1 : 0);
        out.writeInt(flagU ? 1 : 0);
        out.writeInt(flagV ? 1 : 0);
        out.writeInt(randomizeOn ? 1 : 0);
        out.writeInt(flagX ? 1 : 0);
        out.writeFloat(bias);
        out.writeInt(flagZ ? 1 : 0);
        out.writeInt(generation);
        out.writeInt(cycleTime);
        out.writeInt(mode);
        out.writeInt(colorTexture);
        out.writeInt(colorDistribution);
        out.writeFloat(distance);
        // Short segment and channel fields widen to int here and are cast back to short on read.
        for (int e = 0; e < 14; e++) {
            out.writeInt(segments[e].typeCode);
            out.writeInt(segments[e].subtypeCode);
            out.writeFloat(segments[e].posX);
            out.writeFloat(segments[e].posY);
            out.writeFloat(segments[e].posZ);
        }
        for (int p = 0; p < 16; p++) out.writeInt(intParams[p]);
        for (int p = 0; p < 21; p++) out.writeFloat(floatParams[p]);
        out.writeInt(drawBlacklistType);
        for (int q = 0; q < 6; q++) {
            // The channel field order here puts second and fourth after the target fields,
            // matching the reader rather than the order of copyFrom.
            out.writeInt(channels[q].enabled ? 1 : 0);
            out.writeInt(channels[q].inverted ? 1 : 0);
            out.writeInt(channels[q].mode);
            out.writeInt(channels[q].subMode);
            out.writeInt(channels[q].source);
            out.writeInt(channels[q].inputChannel);
            out.writeInt(channels[q].inputLevel);
            out.writeInt(channels[q].outputLevel);
            out.writeFloat(channels[q].threshold);
            out.writeFloat(channels[q].gain);
            out.writeFloat(channels[q].offset);
            out.writeInt(channels[q].firstChannel);
            out.writeInt(channels[q].firstLevel);
            out.writeInt(channels[q].thirdChannel);
            out.writeInt(channels[q].thirdLevel);
            out.writeInt(channels[q].outputMode);
            out.writeFloat(channels[q].minValue);
            out.writeFloat(channels[q].maxValue);
            out.writeInt(channels[q].startTime);
            out.writeInt(channels[q].endTime);
            out.writeInt(channels[q].targetType);
            out.writeInt(channels[q].targetMode);
            out.writeInt(channels[q].secondChannel);
            out.writeInt(channels[q].secondLevel);
            out.writeInt(channels[q].fourthChannel);
            out.writeInt(channels[q].fourthLevel);
            out.writeInt(channels[q].locked ? 1 : 0);
        }
    }

    /**
     * A zero bitmask says the parcel holds no file descriptors.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Reads one gene written by writeTo or by older writers, picking which fields to read from the
     * gene's own version tag; formatVersion, passed by the caller, only decides whether a tag is
     * present at all and whether the extra 3055 trailer follows. It then rebuilds fields older
     * streams lack and clamps the result into the static ranges, so callers get in-range values
     * for most fields.
     */
    public final void readFrom(ObjectInputStream in, int formatVersion) throws IOException {
        int version = 1;
        int bb = 0;
        // Streams with formatVersion 2 or lower carry no tag and are read as version 1.
        if(formatVersion > 2)
            version = in.readInt();

        int d = 0;
        float e = 0f;

        // Tags below 7 stored most scalars as doubles, narrowed to float here.
        if(version < 7) {
            position[0] = in.readFloat();
            position[1] = in.readFloat();
            position[2] = in.readFloat();
            radius = (float)in.readDouble();
            ratio = (float)in.readDouble();
            angleA = (float)in.readDouble();
            if(version == 5) angleB = (float)(in.readDouble() + Math.PI); else angleB = (float)in.readDouble();
            angleC = (float)in.readDouble();
            // Every tag in this branch is below 9, so the PI shift always applies here.
            if(version < 9) {
                angleA += Math.PI;
                angleB += Math.PI;
                angleC += Math.PI;
            }
            rate = (float)in.readDouble();

            countA = in.readInt();
            countB = in.readInt();
            makesAdhesin = in.readBoolean();
            childAKeepsAdhesin = in.readBoolean();
            childBKeepsAdhesin = in.readBoolean();
            type = CellType.values()[in.readInt()];
            typeIndex = in.readInt();
            flagP = in.readBoolean();
            // e, d and bb are legacy values that reach floatParams and intParams only in the
            // version < 9 block further down; below version 3 d and bb stay 0.
            e = (float)in.readDouble();
            if(version >= 3) {
                d = in.readInt();
                bb = in.readInt();
            }
            // Below version 4 these four fields are reset rather than left at their prior values,
            // since the stream does not carry them.
            if(version >= 4) {
                initialMode = in.readBoolean();
                childAMirrored = in.readBoolean();
                childBMirrored = in.readBoolean();
                distance = (float)in.readDouble();
            } else {
                initialMode = false;
                childAMirrored = false;
                childBMirrored = false;
                distance = 0f;
            }
        } else {
            position[0] = in.readFloat();
            position[1] = in.readFloat();
            position[2] = in.readFloat();
            radius = in.readFloat();
            ratio = in.readFloat();
            angleA = in.readFloat();
            angleB = in.readFloat();
            angleC = in.readFloat();
            if(version < 9) {
                angleA += Math.PI;
                angleB += Math.PI;
                angleC += Math.PI;
                // Tags 7 and 8 also store ratio the other way round, so 0.3 becomes 0.7.
                ratio = 1-ratio;
            }
            rate = in.readFloat();
            countA = in.readInt();
            countB = in.readInt();
            makesAdhesin = in.readBoolean();
            childAKeepsAdhesin = in.readBoolean();
            childBKeepsAdhesin = in.readBoolean();
            type = CellType.values()[in.readInt()];
            typeIndex = in.readInt();
            flagP = in.readBoolean();
            // These three legacy values appear in the newer layout only for tags 7 and 8.
            if(version < 9) {
                e = in.readFloat();
                d = in.readInt();
                bb = in.readInt();
            }
            initialMode = in.readBoolean();
            childAMirrored = in.readBoolean();
            childBMirrored = in.readBoolean();
            // The && short-circuits, so readBoolean runs only when the tag carries the field; for
            // older tags nothing is consumed and the field becomes false.
            targetColorOnly = version >= 3066 && in.readBoolean();
            flagU = version >= 3068 && in.readBoolean();
            if(version >= 3078) {
                flagZ = in.readBoolean();
                generation = in.readInt();
                cycleTime = in.readInt();
            }
            // A stored mode of 0 becomes 1 and 5 becomes 2; tags below 3079 get 1 without reading.
            mode = version >= 3079 ? Math.max(1, Math.min(2, in.readInt())) : 1;
            flagV = version >= 3080 && in.readBoolean();
            randomizeOn = version >= 3087 && in.readBoolean();
            flagX = version >= 3087 && in.readBoolean();
            bias = version >= 3087 ? in.readFloat() : 0f;
            // Tags below 16 store distance scaled down by 35, so a stored 0.5 becomes 17.5.
            if(version < 16)
                distance = in.readFloat()*35f;
            else
                distance = in.readFloat();
        }

        // g is read only for tag 8; it comes after distance in the stream, and tags below 8 use
        // the fixed 0.4.
        float g = version < 8 ? 0.4f : version == 8 ? in.readFloat() : 0f;
        // Negative counts are floored to 0; there is no upper limit.
        if(countA < 0) countA = 0;
        if(countB < 0) countB = 0;
        float[] fParams = floatParams;
        int[] iParams = intParams;
        SpatialRecord[] s = segments;

        ChannelGene[] q = channels;
        int[] limits = intLimits;
        // Tags below 9 have no segment or parameter arrays, so all are zeroed and then seeded from
        // the legacy values g, e, d and bb.
        if(version < 9) {
            for(int i = 0; i < 14; i++) {
                s[i].typeCode = 0;
                s[i].subtypeCode = 0;
                s[i].posX = 0f;
                s[i].posY = 0f;
                s[i].posZ = 0f;
            }
            for(int i = 0; i < 16; i++)
                iParams[i] = 0;
            for(int i = 0; i < 21; i++)
                fParams[i] = 0f;
            // Maps g from the floatMins[0]..floatMaxs[0] range of 0..1 onto -1..1: g = 0.4 gives
            // 0.4 * 2 / 1 - 1 = -0.2.
            s[0].posY = ((g - floatMins[0]) * 2f/(floatMaxs[0]-floatMins[0]) + -1f);
            s[1].posY = ((e - floatMins[0]) * 2f/(floatMaxs[0]-floatMins[0]) + -1f);
            iParams[0] = d;
            iParams[1] = bb;
            fParams[6] = 1;
            // Sets the top allowed value for index 9: limit 20 minus 1 gives 19.
            iParams[9] = limits[9]-1;
        } else {
            // How many segment records the tag stores: 14 from 3081, 13 from 3056, else 11; the
            // rest are zeroed below.
            int seg = version >= 3081 ? 14 : version >= 3056 ? 13 : 11;
            for(int i = 0; i < seg; i++) {
                s[i].typeCode = (short) in.readShort();
                if(version >= 17) {
                    s[i].subtypeCode = (short) in.readShort();
                } else {
                    // Before tag 17 a single short held both codes: -1 means empty, 0..3 keep
                    // their code with subtype 1, and larger codes drop by 4 with subtype 2, so 6
                    // becomes typeCode 2, subtype 2.
                    if(s[i].typeCode == -1) {
                        s[i].typeCode = 0;
                        s[i].subtypeCode = 0;
                    } else if(s[i].typeCode < 4) {
                        s[i].subtypeCode = 1;
                    } else {
                        s[i].typeCode -= 4;
                        s[i].subtypeCode = 2;
                    }
                }
                s[i].posX = in.readFloat();
                s[i].posY = in.readFloat();
                s[i].posZ = in.readFloat();
            }
            // Segments the tag does not store are reset so no earlier contents survive.
            for(int i = seg; i < 14; i++) {
                s[i].typeCode = 0;
                s[i].subtypeCode = 0;
                s[i].posX = 0f;
                s[i].posY = 0f;
                s[i].posZ = 0f;
            }
            // From tag 3056 all 16 ints are stored; older tags store 11, and slots 11..15 stay as
            // they were here until the final block sets some of them.
            int p = version >= 3056 ? 16 : 11;
            for(int i = 0; i < p; i++) {
                // For old tags some slots are fixed values instead of reads, which consumes
                // nothing from the stream: index 4 is 1 at tag 10, index 9 is 18 below 15, and
                // index 10 is 0 below 20.
                if(version < 3056 && version == 10 && i == 4) iParams[i] = 1;
                else if(version < 3056 && version < 15 && i == 9) iParams[i] = 18;
                else if(version < 3056 && version < 20 && i == 10) iParams[i] = 0;
                else iParams[i] = in.readInt();
            }
            // Stored float count by tag: for example 3070 gives 18, so slots 18..20 are then
            // defaulted to 1 below.
            int r = version >= 3077 ? 21 : version >= 3076 ? 19 : version >= 3067 ? 18 : version >= 3056 ? 8 : 7;
            for(int i = 0; i < r; i++) {
                if(version < 3056 && version < 14 && i == 6) fParams[i] = 1;
                else if(version < 3056 && version < 16 && i == 5) fParams[i] = 0;
                else fParams[i] = in.readFloat();
            }
            // Matches the constructor's default of 1 for slots the stream lacks.
            if(version < 3076) fParams[18] = 1;
            if(version < 3077) {
                fParams[19] = 1;
                fParams[20] = 1;
            }
            // The ternary reads an int only when the tag has the field.
            drawBlacklistType = version >= 3059 ? in.readInt() : 0;
            // Channels exist from tag 3062; older tags get fresh ChannelGene objects in the block
            // after this branch.
            if(version >= 3062) {
                for (int i = 0; i < 6; i++) {
                    q[i].enabled = in.readBoolean();
                    // Short-circuit again: tag 3062 has no inverted flag, so it reads nothing and
                    // yields false.
                    q[i].inverted = version >= 3063 && in.readBoolean();
                    q[i].mode = (short) in.readShort();
                    q[i].subMode = (short) in.readShort();
                    q[i].source = (short) in.readShort();
                    q[i].inputChannel = (short) in.readShort();
                    q[i].inputLevel = (short) in.readShort();
                    q[i].outputLevel = (short) in.readShort();
                    q[i].threshold = in.readFloat();
                    q[i].gain = in.readFloat();
                    q[i].offset = in.readFloat();
                    if(version >= 3064) {
                        q[i].firstChannel = (short) in.readShort();
                        q[i].firstLevel = (short) in.readShort();
                        q[i].thirdChannel = (short) in.readShort();
                        q[i].thirdLevel = (short) in.readShort();
                        q[i].outputMode = (short) in.readShort();
                        q[i].minValue = in.readFloat();
                        q[i].maxValue = in.readFloat();
                        q[i].startTime = in.readInt();
                        q[i].endTime = in.readInt();
                        if(version >= 3065) {
                            q[i].targetType = (short) in.readShort();
                            q[i].targetMode = (short) in.readShort();
                        } else {
                            q[i].targetType = 0;
                            q[i].targetMode = 0;
                        }
                        if(version >= 3074) {
                            q[i].secondChannel = (short) in.readShort();
                            q[i].secondLevel = (short) in.readShort();
                            q[i].fourthChannel = (short) in.readShort();
                            q[i].fourthLevel = (short) in.readShort();
                        } else {
                            // Migration for pre-3074 streams. When selector targetType is 2..5, the
                            // first channel/level move to the second, firstChannel resets to 0 and
                            // firstLevel takes outputLevel. The next block does the same for
                            // targetMode with third into fourth, and thirdLevel takes outputMode.
                            if(q[i].targetType == 2 || q[i].targetType == 3 || q[i].targetType == 4 || q[i].targetType == 5) {
                                q[i].secondChannel = q[i].firstChannel;
                                q[i].secondLevel = q[i].firstLevel;
                                q[i].firstChannel = 0;
                                q[i].firstLevel = q[i].outputLevel;
                            }
                            if(q[i].targetMode == 2 || q[i].targetMode == 3 || q[i].targetMode == 4 || q[i].targetMode == 5) {
                                q[i].fourthChannel = q[i].thirdChannel;
                                q[i].fourthLevel = q[i].thirdLevel;
                                q[i].thirdChannel = 0;
                                q[i].thirdLevel = q[i].outputMode;
                            }
                        }
                        q[i].locked = version >= 3080 && in.readBoolean();
                    } else {
                        // Pre-3064 streams carry none of these fields, so they get fixed defaults,
                        // and outputMode mirrors outputLevel.
                        q[i].firstChannel = 6;
                        q[i].firstLevel = 0;
                        q[i].secondChannel = 6;
                        q[i].secondLevel = 0;
                        q[i].thirdChannel = 6;
                        q[i].thirdLevel = 0;
                        q[i].fourthChannel = 6;
                        q[i].fourthLevel = 0;
                        q[i].outputMode = q[i].outputLevel;
                        q[i].minValue = 0;
                        q[i].maxValue = 0;
                        q[i].startTime = 0;
                        q[i].endTime = 0;
                        q[i].targetType = 0;
                        q[i].targetMode = 0;
                    }
                }
            }
            if(version >= 3086) {
                // writeTo stores these as raw ints, and both pass through the ChallengeManager
                // helpers here before being kept.
                colorTexture = ChallengeManager.texturePosition(in.readInt());
                colorDistribution = ChallengeManager.distributionPosition(in.readInt());
            } else {
                colorTexture = 0;
                colorDistribution = 0;
            }
            // Tags below 3088 consume nothing and default to false.
            dormant = version >= 3088 && in.readBoolean();
        }
        // The old branch never reads this field, so it is cleared here rather than left from a
        // previous load.
        if(version < 9)
            drawBlacklistType = 0;

        // Replaces the array slots with new objects, so references held elsewhere to the old
        // ChannelGene entries stop reflecting this gene.
        if(version < 3062) {
            for(int i = 0; i < 6; i++) {
                q[i] = new ChannelGene();
            }
        }

        // An AXON gene whose segment 13 is entirely zero gets posY = -1, the same default the
        // constructor gives.
        if(version < 3084) {
            SpatialRecord gfx = s[13];
            if (type == CellType.AXON && gfx.typeCode == 0 && gfx.subtypeCode == 0 && gfx.posX == 0f && gfx.posY == 0f && gfx.posZ == 0f)
                gfx.posY = -1f;
        }
        // Also snaps values near -1: (posY + 1) / 2 * 10 <= 0.15 holds for posY <= -0.97, so -0.98
        // gives 0.1 and is reset to -1.
        if(version < 3085 && type == CellType.AXON) {
            SpatialRecord gfx = s[13];
            if (gfx.typeCode == 0 && gfx.subtypeCode == 0 && gfx.posX == 0f && gfx.posZ == 0f && (gfx.posY+1f)/2f * 10f <= 0.15f)
                gfx.posY = -1f;
        }

        // Bias read from newer tags is held to -1..1; older tags already set 0.
        bias = Math.max(-1f, Math.min(1f, bias));

        // wrap the angles into [0, 2*PI)
        angleA = (float)(angleA - (Math.floor(angleA/(Math.PI*2d))*Math.PI*2d));
        // Same wrap as for angleA: -1 rad gives floor(-1 / 6.283) = -1, so -1 + 6.283 = 5.283.
        angleB = (float)(angleB - (Math.floor(angleB/(Math.PI*2d))*Math.PI*2d));
        angleC = (float)(angleC - (Math.floor(angleC/(Math.PI*2d))*Math.PI*2d));

        // Each float slot is clamped to its own range, so a legacy 0 in slot 4 becomes 0.01.
        for(int i = 0; i < 21; i++) {
            if(fParams[i] < paramMins[i]) fParams[i] = paramMins[i];
            if(fParams[i] > paramMaxs[i]) fParams[i] = paramMaxs[i];
        }

        // Negative ints become 0 for every index and tag.
        for(int i = 0; i < 16; i++) {
            if(iParams[i] < 0) iParams[i] = 0;
            // From tag 3057 indices 0, 1 and 13 get no upper cap; for the others a value at or
            // above the limit becomes limit - 1.
            if(version < 3057 || (i != 0 && i != 1 && i != 13)) {
                if (iParams[i] >= limits[i]) iParams[i] = limits[i] - 1;
            }
        }

        // Subtype codes are held to 0..3 and type codes to 0..20.
        for(int i = 0; i < 14; i++) {
            if(s[i].subtypeCode < 0) s[i].subtypeCode = 0;
            if(s[i].subtypeCode > 3) s[i].subtypeCode = 3;
            if(s[i].typeCode < 0) s[i].typeCode = 0;
            if(s[i].typeCode >= 21) s[i].typeCode = 20;
        }

        // Ratio is held to 0.1..0.9 and rate to 0.1..10.
        if(ratio < 0.1f) ratio = 0.1f;
        if(ratio > 0.9f) ratio = 0.9f;
        if(rate > 10f) rate = 10f;
        if(rate < 0.1f) rate = 0.1f;

        // A NaN rate or ratio passes the clamps above, since every comparison with NaN is false,
        // and this check then reports it.
        if(!(rate <= 10f && rate >= 0.1f && ratio >= 0.1f && ratio <= 0.9f)) {
            app.graphics.Analytics.logDebug("Illegal values, cosmic radiation or cheater..");
        }

        // Runs after the clamping passes above, so values it sets or shifts are not passed through
        // them.
        if(version < 3056) {
            // Only a stream whose formatVersion is exactly 3055 carries these four extra values,
            // read after the whole rest of the gene.
            if (3055 == formatVersion) {
                iParams[11] = in.readInt();
                iParams[12] = in.readInt();
                iParams[13] = in.readInt();
                fParams[7] = in.readFloat();
            } else {
                // Other pre-3056 streams get fixed defaults for these slots.
                iParams[11] = 20;
                iParams[12] = 0;
                iParams[14] = 0;
                iParams[15] = 0;
                fParams[7] = 30;
                // Segment type codes 4..7 move up by 12, so 5 becomes 17.
                for (int i = 0; i < 14; i++) {
                    int gt = s[i].typeCode;
                    if (gt >= 4 && gt <= 7)
                        s[i].typeCode = (short) (gt + 12);
                }
                // The same 12-step shift applies to intParams[4] when it is above 4, so 6 becomes
                // 18.
                if (iParams[4] > 4)
                    iParams[4] = iParams[4] + 12;
            }
        }
    }

    /**
     * Copies every field into this gene's existing arrays and records, never sharing g's objects,
     * so later edits to either gene stay separate.
     */
    public final void copyFrom(Gene g) {
        position[0] = g.position[0];
        position[1] = g.position[1];
        position[2] = g.position[2];
        radius = g.radius;
        dormant = g.dormant;
        ratio = g.ratio;
        angleA = g.angleA;
        angleB = g.angleB;
        angleC = g.angleC;
        rate = g.rate;
        countA = g.countA;
        countB = g.countB;
        makesAdhesin = g.makesAdhesin;
        childAKeepsAdhesin = g.childAKeepsAdhesin;
        childBKeepsAdhesin = g.childBKeepsAdhesin;
        type = g.type;
        typeIndex = g.typeIndex;
        flagP = g.flagP;
        initialMode = g.initialMode;
        childAMirrored = g.childAMirrored;
        childBMirrored = g.childBMirrored;
        targetColorOnly = g.targetColorOnly;
        flagU = g.flagU;
        flagV = g.flagV;
        randomizeOn = g.randomizeOn;
        flagX = g.flagX;
        bias = g.bias;
        flagZ = g.flagZ;
        generation = g.generation;
        cycleTime = g.cycleTime;
        mode = g.mode;
        colorTexture = g.colorTexture;
        colorDistribution = g.colorDistribution;
        distance = g.distance;
        drawBlacklistType = g.drawBlacklistType;
        // The copy order here differs from the serialized order but covers the same channel
        // fields.
        for(int i = 0; i < 6; i++) {
            // A missing or null source channel becomes a fresh ChannelGene rather than an error.
            if (i >= g.channels.length || g.channels[i] == null)
                channels[i] = new ChannelGene();
            else {
                ChannelGene qi = channels[i];
                qi.enabled = g.channels[i].enabled;
                qi.inverted = g.channels[i].inverted;
                qi.mode = g.channels[i].mode;
                qi.subMode = g.channels[i].subMode;
                qi.source = g.channels[i].source;
                qi.inputChannel = g.channels[i].inputChannel;
                qi.inputLevel = g.channels[i].inputLevel;
                qi.outputLevel = g.channels[i].outputLevel;
                qi.threshold = g.channels[i].threshold;
                qi.gain = g.channels[i].gain;
                qi.offset = g.channels[i].offset;
                qi.firstChannel = g.channels[i].firstChannel;
                qi.firstLevel = g.channels[i].firstLevel;
                qi.secondChannel = g.channels[i].secondChannel;
                qi.secondLevel = g.channels[i].secondLevel;
                qi.thirdChannel = g.channels[i].thirdChannel;
                qi.thirdLevel = g.channels[i].thirdLevel;
                qi.fourthChannel = g.channels[i].fourthChannel;
                qi.fourthLevel = g.channels[i].fourthLevel;
                qi.outputMode = g.channels[i].outputMode;
                qi.minValue = g.channels[i].minValue;
                qi.maxValue = g.channels[i].maxValue;
                qi.startTime = g.channels[i].startTime;
                qi.endTime = g.channels[i].endTime;
                qi.targetType = g.channels[i].targetType;
                qi.targetMode = g.channels[i].targetMode;
                qi.locked = g.channels[i].locked;
            }
        }
        // Source segments past g's length are zeroed.
        for(int i = 0; i < 14; i++) {
            if(i >= g.segments.length) {
                segments[i].typeCode = 0;
                segments[i].subtypeCode = 0;
                segments[i].posX = 0f;
                segments[i].posY = 0f;
                segments[i].posZ = 0f;
            } else {
                segments[i].typeCode = g.segments[i].typeCode;
                segments[i].subtypeCode = g.segments[i].subtypeCode;
                segments[i].posX = g.segments[i].posX;
                segments[i].posY = g.segments[i].posY;
                segments[i].posZ = g.segments[i].posZ;
            }
        }
        // Copies only as many entries as both arrays hold; any extra destination slots keep their
        // old values.
        System.arraycopy(g.intParams, 0, intParams, 0, Math.min(g.intParams.length, intParams.length));
        System.arraycopy(g.floatParams, 0, floatParams, 0, Math.min(g.floatParams.length, floatParams.length));
        // Float slots are clamped as in readFrom; the int slots are copied without clamping.
        for(int i = 0; i < 21; i++) {
            if(floatParams[i] < paramMins[i]) floatParams[i] = paramMins[i];
            if(floatParams[i] > paramMaxs[i]) floatParams[i] = paramMaxs[i];
        }
    }

    /**
     * Returns a value in min..max: half the time a uniform draw over the whole range, otherwise
     * the current value plus a small gaussian step.
     */
    public static float mutateValue(float min, float max, float value, app.graphics.SymmetricRandom mutationRandom) {
        if(mutationRandom.nextInt(2) == 0) { // uniform over the whole range
            return (max-min)*(float) mutationRandom.nextDouble()+min;
        }
        // small gaussian step around the current value
        float mutated = (max-min)*(float) mutationRandom.nextGaussian()*0.03f+value;
        // The step result is clamped at both ends, so 1.02 becomes 1.
        float result = mutated < min ? min : mutated;
        return result <= max ? result : max;
    }

    /**
     * Writes the newest layout that readFrom understands; the order must match readFrom's
     * version-3088 path field for field.
     */
    public final void writeTo(ObjectOutputStream out) throws IOException {
        // Adding a field means raising this tag and adding a matching tag-gated read in readFrom,
        // otherwise older streams would be over-read.
        out.writeInt(3088);
        out.writeFloat(position[0]);
        out.writeFloat(position[1]);
        out.writeFloat(position[2]);
        out.writeFloat(radius);
        out.writeFloat(ratio);
        out.writeFloat(angleA);
        out.writeFloat(angleB);
        out.writeFloat(angleC);
        out.writeFloat(rate);
        out.writeInt(countA);
        out.writeInt(countB);
        out.writeBoolean(makesAdhesin);
        out.writeBoolean(childAKeepsAdhesin);
        out.writeBoolean(childBKeepsAdhesin);
        out.writeInt(type.ordinal());
        out.writeInt(typeIndex);
        out.writeBoolean(flagP);
        out.writeBoolean(initialMode);
        out.writeBoolean(childAMirrored);
        out.writeBoolean(childBMirrored);
        out.writeBoolean(targetColorOnly);
        out.writeBoolean(flagU);
        out.writeBoolean(flagZ);
        out.writeInt(generation);
        out.writeInt(cycleTime);
        out.writeInt(mode);
        out.writeBoolean(flagV);
        out.writeBoolean(randomizeOn);
        out.writeBoolean(flagX);
        out.writeFloat(bias);
        out.writeFloat(distance);

        // All 14 segments are written, matching the 14-segment read for tags at or above 3081.
        SpatialRecord[] s = segments;
        for(int i = 0; i < 14; i++) {
            out.writeShort(s[i].typeCode);
            out.writeShort(s[i].subtypeCode);
            out.writeFloat(s[i].posX);
            out.writeFloat(s[i].posY);
            out.writeFloat(s[i].posZ);
        }

        for(int i = 0; i < 16; i++)
            out.writeInt(intParams[i]);
        for(int i = 0; i < 21; i++)
            out.writeFloat(floatParams[i]);

        // Channel writes follow the order readFrom uses from tag 3074 on, ending with the locked
        // flag read from 3080.
        out.writeInt(drawBlacklistType);
        ChannelGene[] q = channels;
        for(int i = 0; i < 6; i++) {
            out.writeBoolean(q[i].enabled);
            out.writeBoolean(q[i].inverted);
            out.writeShort(q[i].mode);
            out.writeShort(q[i].subMode);
            out.writeShort(q[i].source);
            out.writeShort(q[i].inputChannel);
            out.writeShort(q[i].inputLevel);
            out.writeShort(q[i].outputLevel);
            out.writeFloat(q[i].threshold);
            out.writeFloat(q[i].gain);
            out.writeFloat(q[i].offset);
            out.writeShort(q[i].firstChannel);
            out.writeShort(q[i].firstLevel);
            out.writeShort(q[i].thirdChannel);
            out.writeShort(q[i].thirdLevel);
            out.writeShort(q[i].outputMode);
            out.writeFloat(q[i].minValue);
            out.writeFloat(q[i].maxValue);
            out.writeInt(q[i].startTime);
            out.writeInt(q[i].endTime);
            out.writeShort(q[i].targetType);
            out.writeShort(q[i].targetMode);
            out.writeShort(q[i].secondChannel);
            out.writeShort(q[i].secondLevel);
            out.writeShort(q[i].fourthChannel);
            out.writeShort(q[i].fourthLevel);
            out.writeBoolean(q[i].locked);
        }

        // Stored as raw ints, and readFrom passes them through ChallengeManager on load.
        out.writeInt(colorTexture);
        out.writeInt(colorDistribution);
        // Read back only for tags at or above 3088.
        out.writeBoolean(dormant);
    }
}
