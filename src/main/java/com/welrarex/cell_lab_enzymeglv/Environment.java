/*
 * Holds the settings of one simulated world and the geometry of its dish, and carries them along
 * three paths: a versioned stream through writeTo and readFrom, an Android Parcel through
 * writeToParcel and the Parcel constructor, and in-memory copies through copyFrom and apply. The
 * stream writes a version number and a flag count, so readFrom can accept older files and fill
 * defaults for the fields each version lacks. The Parcel path has no version, so its reader must
 * mirror its writer exactly. normalize repairs shape, radius and colour fields, and the three
 * geometry queries call it before testing a point, so they also rewrite this object's fields.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Environment implements Parcelable {
    public double lossRate;

    public double uptakeRate;

    public double radiationChance;

    public double decayRate;

    public double pressure;

    public double temperature;

    public double viscosity;

    /**
     * One flag per entry of CellType.TYPES, indexed the same way; its length is fixed at
     * construction, so the readers and copyFrom fill it in place.
     */
    public final boolean[] enabledFlags;

    public double ionLevel;

    public double acidity;

    public double nitrateLevel;

    public int maxWidth;

    public int maxHeight;

    public double radius;

    public static final Creator<Environment> CREATOR = new ParcelCreator(5);

    /**
     * Written first by writeTo; readFrom rejects any stream whose version is above this or not
     * positive, and gates each newer field on its own threshold at or below it.
     */
    public static final int FORMAT_VERSION = 3088;

    public boolean mixed;

    public boolean heated;

    public boolean sealed;

    public int shape;

    public double radiusX;

    public double radiusY;

    public int mirrorMode;

    public int borderMode;

    public int borderWidth;

    public float colorRed;

    public float colorGreen;

    public float colorBlue;

    public float colorAlpha;

    public float shininess;

    public boolean hasColor;

    public int colorArgb;

    public boolean visible;

    public int zOrder;

    public int sunlightMode;

    public int sunlightLevel;

    public int windMode;

    public int windLevel;

    public double driftX;

    public double driftY;

    public boolean dirty;

    public float salinity;

    public boolean agingEnabled;

    public double foodLumps;

    public double offsetY;

    public boolean animated;

    public float speed;

    public double oxygenLevel;

    /**
     * Not persisted. staticWorld is the genome preview's world: no food, light or gravity, and
     * cells grow at a fixed rate without upkeep. timeScale multiplies the length of each step.
     */
    public boolean staticWorld;

    public double timeScale = 1.0;

    /**
     * The colour and shininess defaults here match the ones readFrom uses for streams older than
     * version 3072.
     */
    public Environment() {
        this.sunlightMode = 0;
        this.sunlightLevel = 0;
        this.windMode = 0;
        this.windLevel = 0;
        this.driftX = (this.driftY = 0);
        this.enabledFlags = new boolean[CellType.TYPES.length];
        this.colorRed = (this.colorGreen = (this.colorBlue = (this.colorAlpha = 0.5f)));
        this.shininess = 0.65f;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side without the other shifts every later value. Unlike the stream format, no
     * flag count is stored, so both ends must agree on CellType.TYPES.length.
     */
    public Environment(Parcel src) {
        this.sunlightMode = 0;
        this.sunlightLevel = 0;
        this.windMode = 0;
        this.windLevel = 0;
        this.driftX = (this.driftY = 0);
        this.lossRate = src.readDouble();
        this.uptakeRate = src.readDouble();
        this.radiationChance = src.readDouble();
        this.decayRate = src.readDouble();
        this.pressure = src.readDouble();
        this.temperature = src.readDouble();
        this.viscosity = src.readDouble();
        this.enabledFlags = new boolean[CellType.TYPES.length];
        for (int j = 0; j < CellType.TYPES.length; j++) {
            this.enabledFlags[j] = src.readInt() != 0;
        }
        this.mixed = src.readInt() != 0;
        this.ionLevel = src.readDouble();
        this.oxygenLevel = src.readDouble();
        this.acidity = src.readDouble();
        this.heated = src.readInt() != 0;
        this.sealed = src.readInt() != 0;
        this.nitrateLevel = src.readDouble();
        this.maxWidth = src.readInt();
        this.maxHeight = src.readInt();
        this.radius = src.readDouble();
        this.shape = src.readInt();
        this.radiusX = src.readDouble();
        this.radiusY = src.readDouble();
        this.mirrorMode = src.readInt();
        this.borderMode = src.readInt();
        this.borderWidth = src.readInt();
        this.colorRed = src.readFloat();
        this.colorGreen = src.readFloat();
        this.colorBlue = src.readFloat();
        this.colorAlpha = src.readFloat();
        this.shininess = src.readFloat();
        this.hasColor = src.readInt() == 1;
        this.colorArgb = src.readInt();
        this.visible = src.readInt() == 1;
        this.zOrder = src.readInt();
        // In the Parcel layout sunlight and wind come before drift, whereas the stream format puts
        // them last; each value passes through ChallengeManager before it is stored.
        this.sunlightMode = ChallengeManager.clampMode(src.readInt());
        this.sunlightLevel = ChallengeManager.clampLevel(src.readInt());
        this.windMode = ChallengeManager.clampMode(src.readInt());
        this.windLevel = ChallengeManager.clampLevel(src.readInt());
        // normalize runs once the geometry and colour fields are in; the fields read after it are
        // ones it does not touch.
        this.normalize();
        this.driftX = src.readDouble();
        this.driftY = src.readDouble();
        this.dirty = src.readInt() == 1;
        this.salinity = src.readFloat();
        this.agingEnabled = src.readInt() == 1;
        this.foodLumps = src.readDouble();
        this.offsetY = src.readDouble();
        this.animated = src.readInt() == 1;
        this.speed = src.readFloat();
    }

    // Older format versions fall back to defaults for the fields they lack.
    public final void readFrom(ObjectInputStream src) {
        try {
            int j;
            // The first int is the format version. For example, a version-5 stream reads width,
            // height and radius, takes the nitrate level from a boolean, and gets shape 0 with
            // both radii equal to radius, zero drift, salinity 0.3, and default sealed, mirror,
            // border and colour data.
            int version = src.readInt();
            if (version > FORMAT_VERSION || version <= 0) {
                throw new RuntimeException("Incompatible environment format");
            }
            this.lossRate = src.readDouble();
            // For version 1 streams the stored loss value is multiplied by 0.15; those streams
            // also lack uptakeRate, which then defaults to 0.15.
            if (version == 1) {
                this.lossRate *= 0.15;
            }
            if (version > 1) {
                this.uptakeRate = src.readDouble();
            } else {
                this.uptakeRate = 0.15;
            }
            this.radiationChance = src.readDouble();
            this.decayRate = src.readDouble();
            this.pressure = src.readDouble();
            this.temperature = src.readDouble();
            // Streams up to version 23 hold one more double between temperature and viscosity; it
            // is read and discarded so the later reads stay aligned.
            if (version <= 23) {
                src.readDouble();
            }
            this.viscosity = src.readDouble();
            int flagCount = src.readInt();
            // All flags are cleared first, so a stream with fewer flags than CellType.TYPES leaves
            // the rest false.
            for (j = 0; j < CellType.TYPES.length; ++j) {
                this.enabledFlags[j] = false;
            }
            j = 0;
            while (j < flagCount) {
                // Flags for types this build does not have are read and dropped.
                boolean flag = src.readBoolean();
                if (j < CellType.TYPES.length) this.enabledFlags[j] = flag;
                ++j;
            }
            this.mixed = src.readBoolean();
            this.ionLevel = src.readDouble();
            this.oxygenLevel = src.readDouble();
            this.acidity = src.readDouble();
            this.heated = src.readBoolean();
            // Each optional block is gated on its own version threshold; the checks run in field
            // order, not version order, because the reads must follow the byte layout writeTo
            // produces.
            if (version >= 3075) {
                this.sealed = src.readBoolean();
            } else {
                this.sealed = false;
            }
            if (version > 20) {
                this.nitrateLevel = src.readDouble();
            } else {
                boolean bl = src.readBoolean();
                // Before version 21, nitrateLevel was a boolean, so it maps to 1.0 or 0.0.
                double d = bl ? 1.0 : 0.0;
                this.nitrateLevel = d;
            }
            if (version < 3) {
                this.maxWidth = 800;
                this.maxHeight = 3500;
                this.radius = 1.0;
            } else {
                this.maxWidth = src.readInt();
                this.maxHeight = src.readInt();
                this.radius = src.readDouble();
            }
            if (version >= 3069) {
                this.shape = src.readInt();
                this.radiusX = src.readDouble();
                this.radiusY = src.readDouble();
            } else {
                this.shape = 0;
                this.radiusX = this.radius;
                this.radiusY = this.radiusX;
            }
            if (version >= 3070) {
                this.mirrorMode = src.readInt();
            } else {
                this.mirrorMode = 0;
            }
            if (version >= 3071) {
                this.borderMode = src.readInt();
                this.borderWidth = src.readInt();
            } else {
                this.borderMode = 0;
                this.borderWidth = 0;
            }
            if (version >= 3072) {
                this.colorRed = src.readFloat();
                this.colorGreen = src.readFloat();
                this.colorBlue = src.readFloat();
                this.colorAlpha = src.readFloat();
                this.shininess = src.readFloat();
            } else {
                this.colorRed = 0.5f;
                this.colorGreen = 0.5f;
                this.colorBlue = 0.5f;
                this.colorAlpha = 0.5f;
                this.shininess = 0.65f;
            }
            if (version >= 3073) {
                this.hasColor = src.readBoolean();
                this.colorArgb = src.readInt();
                this.visible = src.readBoolean();
                this.zOrder = src.readInt();
            } else {
                this.hasColor = false;
                this.colorArgb = 0;
                this.visible = false;
                this.zOrder = 0;
            }
            // Placed after the geometry and colour blocks, so defaults or out-of-range values from
            // old streams are repaired before the remaining fields are read.
            this.normalize();
            if (version < 9) {
                this.driftX = (this.driftY = 0);
                this.dirty = false;
            } else {
                this.driftX = src.readDouble();
                this.driftY = src.readDouble();
                this.dirty = src.readBoolean();
            }
            if (version < 10) {
                this.salinity = 0.3f;
            } else {
                this.salinity = src.readFloat();
            }
            if (version >= 14) {
                this.agingEnabled = src.readBoolean();
                this.foodLumps = src.readDouble();
                this.offsetY = src.readDouble();
            } else {
                this.agingEnabled = true;
                this.foodLumps = 0;
                this.offsetY = 0.009999999776482582;
            }
            if (version >= 22) {
                this.animated = src.readBoolean();
                this.speed = src.readFloat();
            } else {
                this.animated = false;
                this.speed = 0;
            }
            // Streams from version 3086 on carry sunlight and wind after speed; older ones get 0
            // for all four.
            if (version >= 3086) {
                this.sunlightMode = ChallengeManager.clampMode(src.readInt());
                this.sunlightLevel = ChallengeManager.clampLevel(src.readInt());
                this.windMode = ChallengeManager.clampMode(src.readInt());
                this.windLevel = ChallengeManager.clampLevel(src.readInt());
            } else {
                this.sunlightMode = 0;
                this.sunlightLevel = 0;
                this.windMode = 0;
                this.windLevel = 0;
            }
            // Any stream without a colour, including each one before version 3073, ends with
            // hasColor true and this fixed colorArgb value, so hasColor is always true once
            // readFrom returns normally.
            if (!this.hasColor) {
                this.hasColor = true;
                this.colorArgb = 0xFFB8B5F1;
            }
            return;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps NaN to 0.5 and clamps everything else into [0, 1]; for example 1.3 becomes 1 and -0.2
     * becomes 0.
     */
    public static float clampUnit(float value) {
        if (Float.isNaN(value)) {
            return 0.5f;
        }
        if (value < 0f) {
            return 0f;
        }
        if (value > 1f) {
            return 1f;
        }
        return value;
    }

    /**
     * Strict test against the dish outline: shape 2 is a rectangle with half-widths radiusX and
     * radiusY, shape 1 an ellipse, anything else a circle of radius. With shape 1, radiusX 2 and
     * radiusY 1, the point (1, 0.5) gives 0.25 + 0.25 = 0.5, so it is inside. Points exactly on
     * the edge count as outside.
     */
    public final boolean containsPoint(double x, double y) {
        this.normalize();
        if (this.shape == 2) {
            return Math.abs((double) x) < this.radiusX && Math.abs((double) y) < this.radiusY;
        } else if (this.shape == 1) {
            double normalizedX = x / this.radiusX;
            double normalizedY = y / this.radiusY;
            return normalizedX * normalizedX + normalizedY * normalizedY < 1.0;
        } else {
            double radiusSquared = this.radius * this.radius;
            return x * x + y * y < radiusSquared;
        }
    }

    /**
     * Normalizes before writing, so the stream never holds out-of-range geometry or colour. The
     * field order here is the layout readFrom expects for the current FORMAT_VERSION, so any
     * change must be matched by a gated read there.
     */
    public final void writeTo(ObjectOutputStream outputStream) throws IOException {
        this.normalize();
        outputStream.writeInt(FORMAT_VERSION);
        outputStream.writeDouble(this.lossRate);
        outputStream.writeDouble(this.uptakeRate);
        outputStream.writeDouble(this.radiationChance);
        outputStream.writeDouble(this.decayRate);
        outputStream.writeDouble(this.pressure);
        outputStream.writeDouble(this.temperature);
        outputStream.writeDouble(this.viscosity);
        // The flag count is written so readers built with a different number of cell types can
        // drop extra flags or default missing ones.
        outputStream.writeInt(CellType.TYPES.length);
        for (int i = 0; i < CellType.TYPES.length; i++) {
            outputStream.writeBoolean(this.enabledFlags[i]);
        }
        outputStream.writeBoolean(this.mixed);
        outputStream.writeDouble(this.ionLevel);
        outputStream.writeDouble(this.oxygenLevel);
        outputStream.writeDouble(this.acidity);
        outputStream.writeBoolean(this.heated);
        outputStream.writeBoolean(this.sealed);
        outputStream.writeDouble(this.nitrateLevel);
        outputStream.writeInt(this.maxWidth);
        outputStream.writeInt(this.maxHeight);
        outputStream.writeDouble(this.radius);
        outputStream.writeInt(this.shape);
        outputStream.writeDouble(this.radiusX);
        outputStream.writeDouble(this.radiusY);
        outputStream.writeInt(this.mirrorMode);
        outputStream.writeInt(this.borderMode);
        outputStream.writeInt(this.borderWidth);
        outputStream.writeFloat(this.colorRed);
        outputStream.writeFloat(this.colorGreen);
        outputStream.writeFloat(this.colorBlue);
        outputStream.writeFloat(this.colorAlpha);
        outputStream.writeFloat(this.shininess);
        outputStream.writeBoolean(this.hasColor);
        outputStream.writeInt(this.colorArgb);
        outputStream.writeBoolean(this.visible);
        outputStream.writeInt(this.zOrder);
        outputStream.writeDouble(this.driftX);
        outputStream.writeDouble(this.driftY);
        outputStream.writeBoolean(this.dirty);
        outputStream.writeFloat(this.salinity);
        outputStream.writeBoolean(this.agingEnabled);
        outputStream.writeDouble(this.foodLumps);
        outputStream.writeDouble(this.offsetY);
        outputStream.writeBoolean(this.animated);
        outputStream.writeFloat(this.speed);
        // Sunlight and wind go last, after speed, matching the version 3086 block at the end of
        // readFrom.
        outputStream.writeInt(this.sunlightMode);
        outputStream.writeInt(this.sunlightLevel);
        outputStream.writeInt(this.windMode);
        outputStream.writeInt(this.windLevel);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Afterwards, radiationChance and mirrorMode are always 0, shape is 0 to 2, and borderMode is 0
     * or 1. Colours lie in [0, 1] and radius is positive.
     */
    public final void normalize() {
        this.radiationChance = 0;
        if (this.radius <= 0) {
            this.radius = 1;
        }
        if (this.shape < 0 || this.shape > 2) {
            this.shape = 0;
        }
        this.mirrorMode = 0;
        if (this.borderMode < 0 || this.borderMode > 1) {
            this.borderMode = 0;
        }
        this.colorRed = clampUnit(this.colorRed);
        this.colorGreen = clampUnit(this.colorGreen);
        this.colorBlue = clampUnit(this.colorBlue);
        this.colorAlpha = clampUnit(this.colorAlpha);
        this.shininess = clampUnit(this.shininess);
        if (this.shape != 2) {
            this.mirrorMode = 0;
        }
        // A non-positive axis radius falls back to radius, which is already positive at this
        // point.
        if (this.radiusX <= 0) {
            this.radiusX = this.radius;
        }
        if (this.radiusY <= 0) {
            this.radiusY = this.radius;
        }
        // Circles force both axes to radius; ellipses and rectangles instead take radius as the
        // larger axis, so radiusX 3 and radiusY 2 give radius 3.
        if (this.shape == 0) {
            this.radiusX = this.radius;
            this.radiusY = this.radiusX;
        } else {
            this.radius = Math.max((double) this.radiusX, (double) this.radiusY);
        }
    }

    /**
     * Like containsPoint, but shrinks the outline by padding and counts the boundary as inside.
     * Rectangle and circle radii floor at 0, so with padding at least the radius only the exact
     * centre stays inside. A circle of radius 5 with padding 1 rejects (3, 3), since 18 exceeds
     * 16.
     */
    public final boolean containsWithInset(double x, double y, double padding) {
        this.normalize();
        if (this.shape == 2) {
            double innerRadiusX = Math.max(0.0, this.radiusX - padding);
            double innerRadiusY = Math.max(0.0, this.radiusY - padding);
            return Math.abs((double) x) <= innerRadiusX && Math.abs((double) y) <= innerRadiusY;
        } else if (this.shape == 1) {
            // The ellipse floors its radii at a tiny positive value instead of 0 so the divisions
            // below never divide by zero.
            double radiusXValue = Math.max(0.000001, this.radiusX - padding);
            double radiusYValue = Math.max(0.000001, this.radiusY - padding);
            double normalizedX = x / radiusXValue;
            double normalizedY = y / radiusYValue;
            return normalizedX * normalizedX + normalizedY * normalizedY <= 1.0;
        } else {
            double radiusValue = Math.max(0.0, this.radius - padding);
            return x * x + y * y <= radiusValue * radiusValue;
        }
    }

    /** copyFrom, plus the fields that are not persisted. */
    public final void apply(Environment source) {
        copyFrom(source);
        this.staticWorld = source.staticWorld;
        this.timeScale = source.timeScale;
    }

    /**
     * Copies every persisted field from source but not staticWorld or timeScale;
     * source.enabledFlags must hold at least CellType.TYPES.length entries.
     */
    public final void copyFrom(Environment source) {
        this.lossRate = source.lossRate;
        this.uptakeRate = source.uptakeRate;
        this.radiationChance = source.radiationChance;
        this.decayRate = source.decayRate;
        this.pressure = source.pressure;
        this.viscosity = source.viscosity;
        this.temperature = source.temperature;
        System.arraycopy(source.enabledFlags, 0, this.enabledFlags, 0, CellType.TYPES.length);
        this.mixed = source.mixed;
        this.ionLevel = source.ionLevel;
        this.oxygenLevel = source.oxygenLevel;
        this.acidity = source.acidity;
        this.heated = source.heated;
        this.sealed = source.sealed;
        this.nitrateLevel = source.nitrateLevel;
        this.maxWidth = source.maxWidth;
        this.maxHeight = source.maxHeight;
        this.radius = source.radius;
        this.shape = source.shape;
        this.radiusX = source.radiusX;
        this.radiusY = source.radiusY;
        this.mirrorMode = source.mirrorMode;
        this.borderMode = source.borderMode;
        this.borderWidth = source.borderWidth;
        this.colorRed = source.colorRed;
        this.colorGreen = source.colorGreen;
        this.colorBlue = source.colorBlue;
        this.colorAlpha = source.colorAlpha;
        this.shininess = source.shininess;
        this.hasColor = source.hasColor;
        this.colorArgb = source.colorArgb;
        this.visible = source.visible;
        this.zOrder = source.zOrder;
        this.sunlightMode = source.sunlightMode;
        this.sunlightLevel = source.sunlightLevel;
        this.windMode = source.windMode;
        this.windLevel = source.windLevel;
        // Runs on the copied geometry and colour before the remaining fields arrive, so this
        // object ends normalized even when source is not; source itself is left unchanged.
        this.normalize();
        this.driftX = source.driftX;
        this.driftY = source.driftY;
        this.dirty = source.dirty;
        this.salinity = source.salinity;
        this.agingEnabled = source.agingEnabled;
        this.foodLumps = source.foodLumps;
        this.offsetY = source.offsetY;
        this.animated = source.animated;
        this.speed = source.speed;
    }

    /**
     * Signed distance from the point to the outline: positive inside, zero on the edge, negative
     * outside. For a circle of radius 10, (6, 8) gives 10 - 10 = 0. For an ellipse with radiusX 4
     * and radiusY 2, (2, 0) gives (1 - 0.5) times 2 = 1, an estimate scaled by the smaller axis
     * rather than an exact distance.
     */
    public final double distanceToEdge(double x, double y) {
        this.normalize();
        if (this.shape == 2) {
            return Math.min((double) (this.radiusX - Math.abs((double) x)), (double) (this.radiusY - Math.abs((double) y)));
        } else if (this.shape == 1) {
            double normalizedX = x / this.radiusX;
            double normalizedY = y / this.radiusY;
            double normalizedDistance = 1.0 - Math.sqrt(normalizedX * normalizedX + normalizedY * normalizedY);
            return normalizedDistance * Math.min((double) this.radiusX, (double) this.radiusY);
        } else {
            return this.radius - Math.sqrt(x * x + y * y);
        }
    }

    /**
     * Writes in the order the Parcel constructor reads. It stores no version and no flag count,
     * and leaves out staticWorld and timeScale. Unlike writeTo, it does not call normalize first.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lossRate);
        dest.writeDouble(this.uptakeRate);
        dest.writeDouble(this.radiationChance);
        dest.writeDouble(this.decayRate);
        dest.writeDouble(this.pressure);
        dest.writeDouble(this.temperature);
        dest.writeDouble(this.viscosity);
        for (int j = 0; j < CellType.TYPES.length; j++) {
            dest.writeInt(this.enabledFlags[j] ? 1 : 0);
        }
        dest.writeInt(this.mixed ? 1 : 0);
        dest.writeDouble(this.ionLevel);
        dest.writeDouble(this.oxygenLevel);
        dest.writeDouble(this.acidity);
        dest.writeInt(this.heated ? 1 : 0);
        dest.writeInt(this.sealed ? 1 : 0);
        dest.writeDouble(this.nitrateLevel);
        dest.writeInt(this.maxWidth);
        dest.writeInt(this.maxHeight);
        dest.writeDouble(this.radius);
        dest.writeInt(this.shape);
        dest.writeDouble(this.radiusX);
        dest.writeDouble(this.radiusY);
        dest.writeInt(this.mirrorMode);
        dest.writeInt(this.borderMode);
        dest.writeInt(this.borderWidth);
        dest.writeFloat(this.colorRed);
        dest.writeFloat(this.colorGreen);
        dest.writeFloat(this.colorBlue);
        dest.writeFloat(this.colorAlpha);
        dest.writeFloat(this.shininess);
        dest.writeInt(this.hasColor ? 1 : 0);
        dest.writeInt(this.colorArgb);
        dest.writeInt(this.visible ? 1 : 0);
        dest.writeInt(this.zOrder);
        dest.writeInt(this.sunlightMode);
        dest.writeInt(this.sunlightLevel);
        dest.writeInt(this.windMode);
        dest.writeInt(this.windLevel);
        dest.writeDouble(this.driftX);
        dest.writeDouble(this.driftY);
        dest.writeInt(this.dirty ? 1 : 0);
        dest.writeFloat(this.salinity);
        dest.writeInt(this.agingEnabled ? 1 : 0);
        dest.writeDouble(this.foodLumps);
        dest.writeDouble(this.offsetY);
        dest.writeInt(this.animated ? 1 : 0);
        dest.writeFloat(this.speed);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the cast is unchecked and the
        // original throwable, checked or not, leaves unchanged; the RuntimeException return type
        // only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
