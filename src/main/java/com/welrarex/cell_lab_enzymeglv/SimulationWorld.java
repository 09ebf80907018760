package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.opengl.GLES20;

import app.graphics.GlUtils;
import app.graphics.SymmetricRandom;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The plate: cells, food and the environment they live in, stepped on the GL thread. All state
 * and rules are plain Java; GL is touched only by loadGraphics and the draw methods, which do
 * nothing before loadGraphics has run.
 *
 * Units: one world unit is 500 µm, one step is 0.02 h of plate age (times the step scale and
 * environment.timeScale). Cell fields the world reads: positionX/Y, linearVelocityX/Y, headingAngle,
 * cellMass, cellRadius, ageHours, nitrogenReserve (0..1), linkCount (adhesins), signalLevel (a random
 * value), signals effectValues[0..15] with this step's production in spareValues, mode
 * currentGeneIndex, mutationTotal, lipidStore, toxinLevel, damage (injury, 0..1), the myocyte's
 * liftLevel, contractionLevel, bendLevel and swellLevel, telomeresLeft (-1 none), cellTag and
 * isMirrored.
 *
 * Mode (Gene) fields the world reads: rate split mass (×3.6 ng), ratio split ratio (share of child A),
 * angleA split angle, angleB/angleC child A/B heading, countA/countB child A/B mode, makesAdhesin,
 * childAKeepsAdhesin/childBKeepsAdhesin, childAMirrored/childBMirrored,
 * intParams[10] telomeres (index into Gene.stepSizes), intParams[11]/mode/intParams[13] the mode
 * switch, floatParams[7] the largest radius ×1000, position the colour; the per-type lanes
 * through Cell.getGeneValue and the per-type parameters the genome editor sets.
 *
 * Reads from the UI thread (findCellAt, isBlocked, cells/cellCount, age, food) never throw: slots
 * below a count are never null, a count rises only after the slots it covers are filled, and it
 * drops before its array is swapped for a shorter one.
 */
public final class SimulationWorld {
    /** Plate age added by one step of scale 1, in hours. */
    public static final double STEP_HOURS = 0.02;
    /** A cell below this mass starves. */
    public static final double MIN_MASS = 0.015;
    /** Growth stops at this mass (or just above the split mass, if higher). */
    public static final double MAX_MASS = 0.5;
    /** The least split mass: that of the least rate Gene.readFrom keeps (0.1), also for rate 0. */
    public static final double MIN_SPLIT_MASS = 0.036;
    /** Cells die of age after this many hours when aging is on. */
    public static final double AGE_LIMIT = 240.0;
    public static final int DEFAULT_MAX_CELLS = 800;
    public static final int DEFAULT_MAX_FOOD = 3500;
    public static final int SAVE_VERSION = 3088;

    static final double GRID = 0.08;
    static final int BUCKETS = 1 << 14;
    static final double SENSE_RANGE = 0.3;
    static final double SECRETE_RANGE = 0.1;
    static final int TERRAIN_SIZE = 256;

    public final boolean preview;
    public final Environment environment;
    /** The same object as environment; SimulationResetTask applies updates through it. */
    public final Environment environmentState;
    public final SymmetricRandom random = new SymmetricRandom();

    public volatile Cell[] cells;
    public volatile int cellCount;
    public volatile Food[] food;
    public volatile int foodCount;
    public volatile double age;
    /** Cells added or born since clear(); the genome preview compares runs by it. */
    public int spawnedCells;
    /** Divisions in the last step and where the last one happened, for the split sound. */
    public int splitCount;
    public float splitX, splitY;
    /** The "up" direction in radians: gravity pulls the other way and light comes from it. */
    public double upAngle = Math.PI / 2.0;

    public boolean overlayHidden;
    public boolean needsRefresh;
    /** 2 (the sepia lens filter's view mode) draws every colour in sepia tones; see renderColor. */
    public int renderMode;
    public boolean changed;
    public volatile boolean locked;

    int[] cellHead = new int[BUCKETS];
    int[] cellNext = new int[0];
    int[] foodHead = new int[BUCKETS];
    int[] foodNext = new int[0];
    boolean[] terrain;
    double terrainMinX, terrainMinY, terrainStep;
    String terrainKey;
    float[] lumpX = new float[0], lumpY = new float[0];

    float viewLeft = -1f, viewRight = 1f, viewBottom = -1f, viewTop = 1f;
    int program;
    int positionAttrib, localAttrib, colorAttrib, matrixUniform;
    FloatBuffer vertices;
    int vertexCount;

    public SimulationWorld(boolean preview, Environment env) {
        this.preview = preview;
        this.environment = new Environment();
        this.environmentState = this.environment;
        this.environment.apply(env);
        this.cells = new Cell[cellCapacity(environment)];
        this.food = new Food[foodCapacity(environment)];
        this.cellNext = new int[cells.length];
        this.foodNext = new int[food.length];
        rebuildStructures();
    }

    /** The header of a saved plate: the fields before the compressed part. */
    public static final class SaveHeader {
        public int version;
        public double age;
        public int cellCount;
        public Environment environment;
    }

    public static SaveHeader readSaveHeader(InputStream in) throws IOException {
        ObjectInputStream stream = new ObjectInputStream(in);
        SaveHeader header = new SaveHeader();
        header.version = stream.readInt();
        if (header.version < 1 || header.version > SAVE_VERSION) {
            throw new IOException("bad plate format version " + header.version);
        }
        header.age = stream.readDouble();
        header.cellCount = stream.readInt();
        header.environment = new Environment();
        header.environment.readFrom(stream);
        return header;
    }

    static int cellCapacity(Environment env) {
        return env.maxWidth > 0 ? env.maxWidth : DEFAULT_MAX_CELLS;
    }

    static int foodCapacity(Environment env) {
        return env.maxHeight;
    }

    /**
     * Bytes a world for this environment holds at full capacity: per cell the Cell with its 20
     * links and keys, its arrays and a genome of a few modes; per food item the Food; plus the
     * grids, the terrain and the vertex buffer.
     */
    public static long estimateMemoryBytes(Environment env) {
        long perCell = 12L * 1024L;
        long perFood = 64L;
        long fixed = 4L * BUCKETS * 2 + TERRAIN_SIZE * TERRAIN_SIZE + 4L * 1024L * 1024L;
        return cellCapacity(env) * perCell + foodCapacity(env) * perFood + fixed;
    }

    public static long estimateMemory(Environment env) {
        return estimateMemoryBytes(env);
    }

    // ---- cells ----

    /** Empties the plate: no cells, no food, age 0. */
    public void clear() {
        cellCount = 0;
        foodCount = 0;
        age = 0;
        spawnedCells = 0;
        splitCount = 0;
        changed = true;
    }

    /**
     * Appends the cell itself (not a copy) at index cellCount; a full plate ignores it. The caller
     * counts it in spawnedCells.
     */
    public void addCell(Cell cell) {
        int n = cellCount;
        Cell[] array = cells;
        if (n >= array.length) {
            return;
        }
        array[n] = cell;
        cell.removed = false;
        // A new cell starts with its mode's telomeres
        cell.telomeresLeft = Gene.stepSizes[SaveBundles.clampIndex(cell.getCurrentGene().intParams[10], Gene.stepSizes.length)];
        updateRadius(cell);
        cellCount = n + 1;
        changed = true;
    }

    /** The index of the cell under the point (the nearest whose disc holds it), or -1. */
    public int findCellAt(double x, double y) {
        Cell[] array = cells;
        int n = Math.min(cellCount, array.length);
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            if (cell == null) {
                continue;
            }
            double dx = cell.positionX - x;
            double dy = cell.positionY - y;
            double d = dx * dx + dy * dy;
            double r = cell.cellRadius;
            if (d <= r * r && d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    public void clearSelection() {
        Cell[] array = cells;
        int n = Math.min(cellCount, array.length);
        for (int i = 0; i < n; i++) {
            if (array[i] != null) {
                array[i].selectionState = 0;
            }
        }
    }

    // ---- environment, terrain ----

    /** Sterilizes the plate and lays the environment's starting food layer. */
    public void reset() {
        clear();
        layFood();
    }

    /** True when the terrain or the capacities no longer match the environment. */
    public boolean needsRebuild() {
        return !terrainSignature().equals(terrainKey) || cells.length != cellCapacity(environment)
                || food.length != foodCapacity(environment);
    }

    /** Rebuilds the terrain from the environment's terrain parameters. */
    public void rebuildStructures() {
        Environment env = environment;
        terrainKey = terrainSignature();
        if (env.borderMode != 1) {
            terrain = null;
            vertices = null;
            return;
        }
        double halfX = env.shape == 0 ? env.radius : env.radiusX;
        double halfY = env.shape == 0 ? env.radius : env.radiusY;
        double step = 2.0 * Math.max(halfX, halfY) / TERRAIN_SIZE;
        boolean[] grid = new boolean[TERRAIN_SIZE * TERRAIN_SIZE];
        // Parameters: feature size, coverage, roughness, wall thickness, clear centre.
        double scale = 0.05 + env.colorRed * 0.45;
        double coverage = env.colorGreen;
        double roughness = env.colorBlue;
        double wall = env.colorAlpha * 0.2 * env.radius;
        double clearing = env.shininess * 0.5 * env.radius;
        long seed = env.borderWidth;
        for (int j = 0; j < TERRAIN_SIZE; j++) {
            for (int i = 0; i < TERRAIN_SIZE; i++) {
                double x = -halfX + (i + 0.5) * step;
                double y = -halfY + (j + 0.5) * step;
                double value = (valueNoise(seed, x / scale, y / scale)
                        + roughness * 0.5 * valueNoise(seed + 1, x * 2 / scale, y * 2 / scale)
                        + roughness * 0.25 * valueNoise(seed + 2, x * 4 / scale, y * 4 / scale))
                        / (1 + roughness * 0.75);
                boolean blocked = value < coverage;
                if (wall > 0 && env.distanceToEdge(x, y) < wall) {
                    blocked = true;
                }
                if (Math.sqrt(x * x + y * y) < clearing) {
                    blocked = false;
                }
                grid[j * TERRAIN_SIZE + i] = blocked;
            }
        }
        terrainMinX = -halfX;
        terrainMinY = -halfY;
        terrainStep = step;
        terrain = grid;
        vertices = null;
    }

    /** Grows (or shrinks) the cell and food arrays to the environment's capacities. */
    public void rebuildIndices() {
        int cellCap = cellCapacity(environment);
        if (cellCap != cells.length) {
            Cell[] array = new Cell[cellCap];
            int n = Math.min(cellCount, cellCap);
            System.arraycopy(cells, 0, array, 0, n);
            // The count drops before the array is swapped, so readers never index past it
            cellCount = n;
            cells = array;
            cellNext = new int[cellCap];
        }
        int foodCap = foodCapacity(environment);
        if (foodCap != food.length) {
            Food[] array = new Food[foodCap];
            int n = Math.min(foodCount, foodCap);
            System.arraycopy(food, 0, array, 0, n);
            foodCount = n;
            food = array;
            foodNext = new int[foodCap];
        }
    }

    String terrainSignature() {
        Environment env = environment;
        return env.borderMode + "/" + env.borderWidth + "/" + env.colorRed + "/" + env.colorGreen + "/" + env.colorBlue
                + "/" + env.colorAlpha + "/" + env.shininess + "/" + env.shape + "/" + env.radius + "/" + env.radiusX
                + "/" + env.radiusY;
    }

    /** Terrain at the point. */
    public boolean isBlocked(double x, double y) {
        boolean[] grid = terrain;
        if (grid == null || environment.borderMode != 1) {
            return false;
        }
        int i = (int) Math.floor((x - terrainMinX) / terrainStep);
        int j = (int) Math.floor((y - terrainMinY) / terrainStep);
        if (i < 0 || j < 0 || i >= TERRAIN_SIZE || j >= TERRAIN_SIZE) {
            return false;
        }
        return grid[j * TERRAIN_SIZE + i];
    }

    static double valueNoise(long seed, double x, double y) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        double fx = x - x0;
        double fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = lattice(seed, x0, y0);
        double b = lattice(seed, x0 + 1, y0);
        double c = lattice(seed, x0, y0 + 1);
        double d = lattice(seed, x0 + 1, y0 + 1);
        return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
    }

    static double lattice(long seed, int x, int y) {
        long h = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + y * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** Light at a point: level, day cycle (range, phase) and the gradient away from "up". */
    public double lightAt(double x, double y) {
        Environment env = environment;
        double light = env.decayRate;
        if (env.temperature > 0) {
            double day = 0.5 * (1 + Math.cos(2 * Math.PI * (age / 24.0 + env.pressure)));
            light *= 1 - env.temperature * (1 - day);
        }
        if (env.acidity != 0) {
            double up = (x * Math.cos(upAngle) + y * Math.sin(upAngle)) / env.radius;
            double depth = Math.max(0, Math.min(1, (1 - up) * 0.5));
            light *= Math.max(0, 1 + env.acidity * depth);
        }
        return light;
    }

    // ---- stepping ----

    /**
     * One step of scale × environment.timeScale; refreshOnly (or a zero scale) only refreshes the
     * values derived from the current state (radii, muscle and signal outputs) without time
     * passing.
     */
    public void simulateStep(boolean refreshOnly, double scale) {
        Environment env = environment;
        double h = scale * env.timeScale;
        splitCount = 0;
        if (!terrainSignature().equals(terrainKey)) {
            // Terrain settings applied without a rebuild (kind 0 updates) take effect here
            rebuildStructures();
        }
        int n = cellCount;
        Cell[] array = cells;
        for (int i = 0; i < n; i++) {
            updateRadius(array[i]);
        }
        if (refreshOnly || h <= 0) {
            for (int i = 0; i < n; i++) {
                computeOutputs(array[i], 0);
            }
            needsRefresh = true;
            return;
        }
        buildCellGrid();
        // Type behaviour: signal production, forces and mass gains
        for (int i = 0; i < n; i++) {
            behave(i, h);
        }
        diffuseSignals(h);
        shareNutrients(h);
        buildFoodGrid();
        eat();
        compactFood();
        move(h);
        buildCellGrid();
        collide();
        bonds(h);
        confine();
        spawnFood(h);
        moveFood(h);
        upkeep(h);
        divide();
        age += h * STEP_HOURS;
        changed = true;
    }

    /** Bookkeeping after a step: removes the dead and renumbers links, counts links. */
    public void updateAfterStep(double scale) {
        Cell[] array = cells;
        int n = cellCount;
        int[] map = new int[n];
        int live = 0;
        for (int i = 0; i < n; i++) {
            map[i] = array[i].removed ? -1 : live++;
        }
        if (live != n) {
            for (int i = 0; i < n; i++) {
                Cell cell = array[i];
                if (cell.removed) {
                    continue;
                }
                for (int k = 0; k < 20; k++) {
                    AdhesinLink link = cell.adhesins[k];
                    if (link.partnerIndex >= 0) {
                        link.partnerIndex = link.partnerIndex < n ? map[link.partnerIndex] : -1;
                    }
                }
            }
            // Stable compaction; dead cells move behind the live ones, so a reader still using the
            // old count finds no empty slot
            Cell[] dead = new Cell[n - live];
            int d = 0;
            for (int i = 0; i < n; i++) {
                if (map[i] < 0) {
                    dead[d++] = array[i];
                } else if (map[i] != i) {
                    array[map[i]] = array[i];
                }
            }
            System.arraycopy(dead, 0, array, live, d);
            cellCount = live;
        }
        for (int i = 0; i < live; i++) {
            Cell cell = array[i];
            int links = 0;
            for (int k = 0; k < 20; k++) {
                if (cell.adhesins[k].partnerIndex >= 0) {
                    links++;
                }
            }
            cell.linkCount = links;
            cell.adhesinCount = links;
            if (scale > 0) {
                cell.parentIndex = -1;
            }
        }
        needsRefresh = true;
    }

    void updateRadius(Cell cell) {
        Gene gene = cell.getCurrentGene();
        double mass = cell.getSurfaceArea();
        double radius = Math.min(Math.sqrt(Math.max(0, mass) / 400.0), gene.floatParams[7] / 1000.0);
        if (gene.type == CellType.MYOCYTE) {
            radius *= 1 + 0.3 * cell.swellLevel;
        }
        cell.cellRadius = radius;
        cell.radius = (float) radius;
    }

    /** Muscle states and signal production from the current mode; dt 0 only refreshes. */
    void computeOutputs(Cell cell, double h) {
        Gene gene = cell.getCurrentGene();
        java.util.Arrays.fill(cell.spareValues, 0f);
        switch (gene.type) {
            case MYOCYTE:
                cell.contractionLevel = cell.getGeneValue(3, 0);
                cell.bendLevel = cell.getGeneValue(2, 0);
                cell.liftLevel = cell.getGeneValue(4, 0);
                cell.swellLevel = cell.computeSignal();
                break;
            case SECROCYTE: {
                int substance = cell.getGeneInt(4);
                float amount = cell.getGeneValue(0, 0);
                if (substance >= 7 && substance < 23) {
                    cell.spareValues[substance - 7] -= amount;
                } else if (substance >= 23 && substance < 39) {
                    cell.spareValues[substance - 23] += amount;
                }
                break;
            }
            case NEUROCYTE:
                cell.spareValues[SaveBundles.clampIndex(cell.getGeneInt(2), 16)] += cell.computeSignal();
                break;
            case GANGLIOCYTE:
                for (ChannelGene channel : gene.channels) {
                    if (channel.enabled) {
                        lane(cell, channel);
                    }
                }
                break;
            case SENSEOCYTE:
            case STEREOCYTE:
                sense(cell, gene, 3, 2, 0, 1, 4);
                break;
            case SCOPOCYTE:
                sense(cell, gene, 3, 2, 0, 1, 4);
                sense(cell, gene, 4, 5, 8, 9, 12);
                sense(cell, gene, 6, 7, 13, 14, 17);
                break;
            default:
                break;
        }
    }

    /**
     * A cell input as the gene lanes read it: 0..15 signals, 16 mass/3.6 ng, 17 age/240 h, 18
     * nitrogen reserve, 19 links/20, 20 the cell's random value.
     */
    static double input(Cell cell, int input) {
        switch (input) {
            case 16:
                return cell.cellMass / 0.36;
            case 17:
                return cell.ageHours / 240.0;
            case 18:
                return cell.nitrogenReserve;
            case 19:
                return cell.linkCount / 20.0;
            case 20:
                return cell.signalLevel;
            default:
                return input >= 0 && input < 16 ? cell.effectValues[input] : 0;
        }
    }

    /**
     * A gangliocyte lane: if input mode compares (subMode 0 "<", 1 ">") with the value threshold
     * or signal source-1, the lane outputs the first expression, otherwise (when inverted, the
     * "else" box) the second; each is amount, amount×A, amount×(A+B) or amount×A×B, limited to
     * none, 0..1 or -1..1. The result goes to signal outputLevel.
     */
    void lane(Cell cell, ChannelGene channel) {
        double value = input(cell, channel.mode);
        double reference = channel.source > 0 ? input(cell, channel.source - 1) : channel.threshold;
        boolean holds = channel.subMode == 0 ? value < reference : value > reference;
        double out;
        if (holds) {
            out = expression(cell, channel.targetType, channel.firstChannel, channel.secondChannel, channel.firstLevel, channel.gain);
        } else if (channel.inverted) {
            out = expression(cell, channel.targetMode, channel.thirdChannel, channel.fourthChannel, channel.thirdLevel, channel.offset);
        } else {
            return;
        }
        cell.spareValues[SaveBundles.clampIndex(channel.outputLevel, 16)] += (float) out;
    }

    static double expression(Cell cell, int operation, int a, int b, int limit, double amount) {
        double out = operation == 1 ? amount * input(cell, a)
                : operation == 2 ? amount * (input(cell, a) + input(cell, b))
                : operation == 3 ? amount * input(cell, a) * input(cell, b) : amount;
        if (limit == 1) {
            out = Math.max(0, Math.min(1, out));
        } else if (limit == 2) {
            out = Math.max(-1, Math.min(1, out));
        }
        return out;
    }

    /**
     * A sensor: kind intParams[modeSlot] (0 cell, 1 food, 2 coated food, 3 light, 4 velocity, 5
     * wall), output signal intParams[channelSlot], gain floatParams[amountSlot]/60. Cells count
     * only when their colour lies within floatParams[toleranceSlot] of the target colour
     * floatParams[redSlot..redSlot+2].
     */
    void sense(Cell cell, Gene gene, int modeSlot, int channelSlot, int amountSlot, int redSlot, int toleranceSlot) {
        int kind = gene.intParams[modeSlot];
        int channel = SaveBundles.clampIndex(gene.intParams[channelSlot], 16);
        double gain = gene.floatParams[amountSlot] / 60.0;
        double value = 0;
        double dirX = 0, dirY = 0;
        if (kind == 0 || kind == 1 || kind == 2) {
            double best = SENSE_RANGE;
            if (kind == 0) {
                Cell[] array = cells;
                for (int i = 0; i < cellCount; i++) {
                    Cell other = array[i];
                    if (other == cell || isLinked(cell, i) || colorDistance(other, gene, redSlot) > gene.floatParams[toleranceSlot]) {
                        continue;
                    }
                    double dx = other.positionX - cell.positionX, dy = other.positionY - cell.positionY;
                    double d = Math.sqrt(dx * dx + dy * dy) - other.cellRadius;
                    if (d < best) {
                        best = d;
                        dirX = dx;
                        dirY = dy;
                    }
                }
            } else {
                // Food: the food items and cells secreting food smell; coated food: cells
                // secreting coated food
                Food[] items = food;
                for (int i = 0; kind == 1 && i < foodCount; i++) {
                    double dx = items[i].positionX - cell.positionX, dy = items[i].positionY - cell.positionY;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    if (d < best) {
                        best = d;
                        dirX = dx;
                        dirY = dy;
                    }
                }
                Cell[] array = cells;
                for (int i = 0; i < cellCount; i++) {
                    Cell other = array[i];
                    if (other == cell || other.getCurrentGene().type != CellType.SECROCYTE
                            || other.getGeneInt(4) != (kind == 1 ? 0 : 4) || other.getGeneValue(0, 0) <= 0) {
                        continue;
                    }
                    double dx = other.positionX - cell.positionX, dy = other.positionY - cell.positionY;
                    double d = Math.sqrt(dx * dx + dy * dy) - other.cellRadius;
                    if (d < best) {
                        best = d;
                        dirX = dx;
                        dirY = dy;
                    }
                }
            }
            value = Math.max(0, 1 - Math.max(0, best - cell.cellRadius) / SENSE_RANGE);
        } else if (kind == 3) {
            value = lightAt(cell.positionX, cell.positionY);
        } else if (kind == 4) {
            value = Math.sqrt(cell.linearVelocityX * cell.linearVelocityX + cell.linearVelocityY * cell.linearVelocityY) * 100;
        } else {
            value = Math.max(0, 1 - Math.max(0, environment.distanceToEdge(cell.positionX, cell.positionY)) / SENSE_RANGE);
        }
        if (gene.type == CellType.STEREOCYTE && (dirX != 0 || dirY != 0)) {
            // Signed by the side of the heading the target is on
            double side = Math.cos(cell.headingAngle) * dirY - Math.sin(cell.headingAngle) * dirX;
            value = side < 0 ? -value : value;
        }
        cell.spareValues[channel] += (float) (value * gain);
    }

    static double colorDistance(Cell cell, Gene gene, int redSlot) {
        double dr = cell.colorRgba[0] - gene.floatParams[redSlot];
        double dg = cell.colorRgba[1] - gene.floatParams[redSlot + 1];
        double db = cell.colorRgba[2] - gene.floatParams[redSlot + 2];
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    boolean isLinked(Cell cell, int index) {
        for (int k = 0; k < 20; k++) {
            if (cell.adhesins[k].partnerIndex == index) {
                return true;
            }
        }
        return false;
    }

    void behave(int index, double h) {
        Cell cell = cells[index];
        Environment env = environment;
        Gene gene = cell.getCurrentGene();
        computeOutputs(cell, h);
        double mirror = cell.isMirrored ? -1 : 1;
        double ax = 0, ay = 0;
        double upX = Math.cos(upAngle), upY = Math.sin(upAngle);
        switch (gene.type) {
            case FLAGELLOCYTE: {
                double thrust = cell.getGeneValue(0, 0) * 0.0006;
                ax += Math.cos(cell.headingAngle) * thrust;
                ay += Math.sin(cell.headingAngle) * thrust;
                cell.cellMass -= cell.getGeneValue(0, 0) * 0.0001 * h;
                break;
            }
            case CILIOCYTE:
                sweep(index, cell, gene, mirror, h);
                break;
            case PHOTOCYTE:
                if (!env.staticWorld) {
                    double area = cell.cellRadius / 0.03;
                    gain(cell, lightAt(cell.positionX, cell.positionY) * 0.002 * area * area * h);
                }
                break;
            case MYOCYTE:
                ax += upX * cell.liftLevel * 0.0003;
                ay += upY * cell.liftLevel * 0.0003;
                break;
            case STEMOCYTE: {
                // Randomize on (randomizeOn): lane 12, the random trigger (fixed or from a signal), is the
                // chance per hour of a change to mode intParams[0] or [1], picked with bias (-1
                // always the first, 1 always the second). Off: lanes 5 and 6 above 0.5 turn the
                // cell into its child A and child B modes
                if (gene.randomizeOn) {
                    if (random.nextDouble() < cell.getGeneValue(12, 0) * h * STEP_HOURS) {
                        setMode(cell, random.nextDouble() * 2 - 1 < gene.bias ? gene.intParams[1] : gene.intParams[0]);
                    }
                } else {
                    float first = cell.getGeneValue(5, 0), second = cell.getGeneValue(6, 0);
                    if (first > 0.5f || second > 0.5f) {
                        setMode(cell, first > 0.5f ? gene.countA : gene.countB);
                    }
                }
                break;
            }
            case SECROCYTE:
                secrete(index, cell, h);
                break;
            case LIPOCYTE: {
                // Mass above 80% of the split mass goes into the lipid store
                double keep = 0.8 * splitMass(gene);
                if (cell.cellMass > keep && cell.lipidStore < 1.0) {
                    double moved = Math.min(0.002 * h, cell.cellMass - keep);
                    cell.cellMass -= moved;
                    cell.lipidStore += moved;
                }
                break;
            }
            case ADIPOCYTE:
                drawFat(cell, gene, h);
                break;
            default:
                break;
        }
        if (gene.type.usesLipids() && cell.cellMass < 2 * MIN_MASS && cell.lipidStore > 0) {
            // A hungry cell lives on its lipids
            double moved = Math.min(0.002 * h, cell.lipidStore);
            cell.lipidStore -= moved;
            cell.cellMass += moved;
        }
        switchMode(cell, gene);
        if (env.staticWorld) {
            // The genome preview: fixed growth, no gravity
            cell.cellMass += 0.004 * h;
        } else if (env.ionLevel != 0) {
            double density = env.oxygenLevel + (gene.type == CellType.BUOYOCYTE ? cell.getGeneValue(1, 0) : 0);
            ax -= upX * env.ionLevel * density * 0.0001;
            ay -= upY * env.ionLevel * density * 0.0001;
        }
        cell.linearVelocityX += ax * h;
        cell.linearVelocityY += ay * h;
    }

    /**
     * The mode switch: when input intParams[11] is high (mode 1: above 0.5) or low (mode 2: below
     * -0.5), the cell turns into mode intParams[13].
     */
    void switchMode(Cell cell, Gene gene) {
        double value = input(cell, gene.intParams[11]);
        if ((gene.mode == 2 ? value < -0.5 : value > 0.5) && gene.intParams[13] != cell.currentGeneIndex) {
            setMode(cell, gene.intParams[13]);
        }
    }

    /**
     * Cilia push touching cells sideways (lane 0 is the force), and the ciliocyte the other way;
     * with targetColorOnly only cells near the target colour floatParams[18..20] are pushed.
     */
    void sweep(int index, Cell cell, Gene gene, double mirror, double h) {
        double force = cell.getGeneValue(0, 0) * 0.0004 * mirror;
        double sideX = -Math.sin(cell.headingAngle), sideY = Math.cos(cell.headingAngle);
        Cell[] array = cells;
        for (int i = 0; i < cellCount; i++) {
            Cell other = array[i];
            if (i == index || (gene.targetColorOnly && colorDistance(other, gene, 18) > 0.3)) {
                continue;
            }
            double dx = other.positionX - cell.positionX, dy = other.positionY - cell.positionY;
            double reach = cell.cellRadius + other.cellRadius + 0.005;
            if (dx * dx + dy * dy <= reach * reach) {
                other.linearVelocityX += sideX * force * h;
                other.linearVelocityY += sideY * force * h;
                cell.linearVelocityX -= sideX * force * h * 0.5;
                cell.linearVelocityY -= sideY * force * h * 0.5;
            }
        }
        cell.cellMass -= Math.abs(cell.getGeneValue(0, 0)) * 0.0002 * h;
    }

    /**
     * An adipocyte below 80% of its split mass lives on the lipids of the cells it is linked to,
     * except on those of type drawBlacklistType-1 (0 = none barred).
     */
    void drawFat(Cell cell, Gene gene, double h) {
        if (cell.cellMass >= 0.8 * splitMass(gene)) {
            return;
        }
        for (int k = 0; k < 20; k++) {
            int p = cell.adhesins[k].partnerIndex;
            if (p < 0 || p >= cellCount) {
                continue;
            }
            Cell other = cells[p];
            if (other.lipidStore <= 0 || other.getCurrentGene().type.ordinal() == gene.drawBlacklistType - 1) {
                continue;
            }
            double moved = Math.min(other.lipidStore, 0.002 * h);
            other.lipidStore -= moved;
            cell.cellMass += moved;
        }
    }

    void gain(Cell cell, double amount) {
        // Growth needs nitrogen: an empty reserve quarters it. A cell that cannot divide (a full
        // plate) stops growing at the largest mass.
        double room = Math.max(MAX_MASS, splitMass(cell.getCurrentGene()) + 0.01) - cell.cellMass;
        double taken = Math.min(Math.max(0, room), amount * (0.25 + 0.75 * cell.nitrogenReserve));
        cell.cellMass += taken;
        cell.nitrogenReserve = Math.max(0, cell.nitrogenReserve - taken * 2);
    }

    /**
     * Substances reach the cells within SECRETE_RANGE: cyanide poisons and injures, lipase eats
     * lipid stores, protease injures all but linked cells. Coated food is dropped as food items
     * from the cell's own mass. Food smell is found by the sensors (sense).
     */
    void secrete(int index, Cell cell, double h) {
        int substance = cell.getGeneInt(4);
        double amount = cell.getGeneValue(0, 0) * h;
        if (amount > 0 && substance == 4 && cell.cellMass > 0.05 && random.nextDouble() < amount * 0.05) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double r = cell.cellRadius + 0.006;
            if (dropFood(cell.positionX + Math.cos(angle) * r, cell.positionY + Math.sin(angle) * r, 0.01F)) {
                cell.cellMass -= 0.01;
            }
            return;
        }
        if (amount <= 0 || substance < 1 || substance > 3) {
            return;
        }
        cell.cellMass -= amount * 0.0004;
        Cell[] array = cells;
        for (int i = 0; i < cellCount; i++) {
            Cell other = array[i];
            if (i == index) {
                continue;
            }
            double dx = other.positionX - cell.positionX, dy = other.positionY - cell.positionY;
            if (dx * dx + dy * dy > SECRETE_RANGE * SECRETE_RANGE) {
                continue;
            }
            if (substance == 1) {
                other.toxinLevel += (float) (amount * 0.05);
                other.damage += amount * 0.02;
            } else if (substance == 2) {
                other.lipidStore = (float) Math.max(0, other.lipidStore - amount * 0.01);
            } else if (!isLinked(cell, i)) {
                other.damage += amount * 0.03;
            }
        }
    }

    void diffuseSignals(double h) {
        Cell[] array = cells;
        int n = cellCount;
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            for (int s = 0; s < 16; s++) {
                float value = (float) (cell.effectValues[s] * Math.pow(0.98, h) + cell.spareValues[s] * 0.1 * h);
                cell.effectValues[s] = Math.max(-1f, Math.min(1f, value));
            }
            cell.toxinLevel = (float) (cell.toxinLevel * Math.pow(0.99, h));
        }
        // Along adhesins; axons pass signals faster
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            for (int k = 0; k < 20; k++) {
                int p = cell.adhesins[k].partnerIndex;
                if (p <= i || p >= n) {
                    continue;
                }
                Cell other = array[p];
                double rate = Math.min(0.5, (0.1 + axonSpeed(cell) + axonSpeed(other)) * h);
                for (int s = 0; s < 16; s++) {
                    float flow = (float) ((cell.effectValues[s] - other.effectValues[s]) * rate * 0.5);
                    cell.effectValues[s] -= flow;
                    other.effectValues[s] += flow;
                }
            }
        }
    }

    static double axonSpeed(Cell cell) {
        return cell.getCurrentGene().type == CellType.AXON ? cell.getGeneValue(13, 0) * 0.04 : 0;
    }

    /** Mass flows along adhesins until mass/split mass is equal on both sides. */
    void shareNutrients(double h) {
        Cell[] array = cells;
        int n = cellCount;
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            for (int k = 0; k < 20; k++) {
                int p = cell.adhesins[k].partnerIndex;
                if (p <= i || p >= n) {
                    continue;
                }
                Cell other = array[p];
                double ra = splitMass(cell.getCurrentGene()), rb = splitMass(other.getCurrentGene());
                double flow = 0.05 * h * (cell.cellMass * rb - other.cellMass * ra) / (ra + rb);
                cell.cellMass -= flow;
                other.cellMass += flow;
            }
        }
    }

    void eat() {
        Cell[] array = cells;
        Food[] items = food;
        int n = cellCount;
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            if (cell.getCurrentGene().type != CellType.PHAGOCYTE) {
                continue;
            }
            int cx = cellKey(cell.positionX), cy = cellKey(cell.positionY);
            for (int b = 0; b < 9; b++) {
                int bucket = bucket(cx + b % 3 - 1, cy + b / 3 - 1);
                if (seenBefore(cx, cy, b, bucket)) {
                    continue;
                }
                for (int f = foodHead[bucket]; f >= 0; f = foodNext[f]) {
                    Food item = items[f];
                    if (item.amount <= 0) {
                        continue;
                    }
                    double dx = item.positionX - cell.positionX, dy = item.positionY - cell.positionY;
                    double reach = cell.cellRadius + item.radius;
                    if (dx * dx + dy * dy < reach * reach) {
                        gain(cell, item.amount);
                        item.amount = 0;
                    }
                }
            }
        }
    }

    void compactFood() {
        Food[] items = food;
        int live = 0;
        for (int i = 0; i < foodCount; i++) {
            if (items[i].amount > 0) {
                if (live != i) {
                    Food t = items[live];
                    items[live] = items[i];
                    items[i] = t;
                }
                live++;
            }
        }
        foodCount = live;
    }

    void move(double h) {
        Environment env = environment;
        double drag = 1.0 / (1.0 + h * (0.05 + env.viscosity * 0.02));
        double dynamic = env.driftX * 0.00002 * h;
        double still = env.driftY * 0.00002;
        Cell[] array = cells;
        for (int i = 0; i < cellCount; i++) {
            Cell cell = array[i];
            double vx = cell.linearVelocityX * drag, vy = cell.linearVelocityY * drag;
            double speed = Math.sqrt(vx * vx + vy * vy);
            if (speed <= still || speed <= dynamic) {
                vx = 0;
                vy = 0;
            } else if (dynamic > 0) {
                vx -= vx / speed * dynamic;
                vy -= vy / speed * dynamic;
            }
            cell.linearVelocityX = vx;
            cell.linearVelocityY = vy;
            double x = cell.positionX + vx * h, y = cell.positionY + vy * h;
            if (isBlocked(x, y)) {
                if (env.sealed) {
                    kill(cell);
                } else {
                    x = cell.positionX;
                    y = cell.positionY;
                    cell.linearVelocityX = 0;
                    cell.linearVelocityY = 0;
                }
            }
            cell.positionX = x;
            cell.positionY = y;
        }
    }

    /** Overlapping cells push each other apart, the lighter one further. */
    void collide() {
        Cell[] array = cells;
        int n = cellCount;
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            int cx = cellKey(cell.positionX), cy = cellKey(cell.positionY);
            for (int b = 0; b < 9; b++) {
                int bucket = bucket(cx + b % 3 - 1, cy + b / 3 - 1);
                if (seenBefore(cx, cy, b, bucket)) {
                    continue;
                }
                for (int j = cellHead[bucket]; j >= 0; j = cellNext[j]) {
                    if (j <= i) {
                        continue;
                    }
                    Cell other = array[j];
                    double dx = other.positionX - cell.positionX, dy = other.positionY - cell.positionY;
                    double reach = cell.cellRadius + other.cellRadius;
                    double d2 = dx * dx + dy * dy;
                    if (d2 >= reach * reach) {
                        continue;
                    }
                    double d = Math.sqrt(d2);
                    if (d < 1e-9) {
                        // Coincident centres separate along a random direction
                        double angle = random.nextDouble() * 2 * Math.PI;
                        dx = Math.cos(angle);
                        dy = Math.sin(angle);
                        d = 1;
                        d2 = 0;
                    } else {
                        dx /= d;
                        dy /= d;
                    }
                    double overlap = reach - Math.sqrt(d2);
                    double ma = Math.max(cell.cellMass, 1e-6), mb = Math.max(other.cellMass, 1e-6);
                    double shareA = mb / (ma + mb), shareB = ma / (ma + mb);
                    cell.positionX -= dx * overlap * 0.8 * shareA;
                    cell.positionY -= dy * overlap * 0.8 * shareA;
                    other.positionX += dx * overlap * 0.8 * shareB;
                    other.positionY += dy * overlap * 0.8 * shareB;
                    // The approaching part of the velocities is shared (an inelastic push)
                    double closing = (cell.linearVelocityX - other.linearVelocityX) * dx + (cell.linearVelocityY - other.linearVelocityY) * dy;
                    if (closing > 0) {
                        cell.linearVelocityX -= dx * closing * shareA;
                        cell.linearVelocityY -= dy * closing * shareA;
                        other.linearVelocityX += dx * closing * shareB;
                        other.linearVelocityY += dy * closing * shareB;
                    }
                }
            }
        }
    }

    /** Adhesins are springs between centres; myocytes contract and bend them. */
    void bonds(double h) {
        Cell[] array = cells;
        int n = cellCount;
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            for (int k = 0; k < 20; k++) {
                AdhesinLink link = cell.adhesins[k];
                int p = link.partnerIndex;
                if (p <= i || p >= n) {
                    continue;
                }
                Cell other = array[p];
                double dx = other.positionX - cell.positionX, dy = other.positionY - cell.positionY;
                double d = Math.sqrt(dx * dx + dy * dy);
                double rest = (cell.cellRadius + other.cellRadius) * (1 + contraction(cell)) * (1 + contraction(other));
                if (d > 3 * (cell.cellRadius + other.cellRadius)) {
                    unlink(cell, i, other, p);
                    continue;
                }
                if (d < 1e-9) {
                    continue;
                }
                double ux = dx / d, uy = dy / d;
                double pull = (d - rest) * Math.min(1, 0.3 * link.strength * h) * 0.5;
                double bend = (bending(cell) - bending(other)) * 0.0005 * h;
                cell.positionX += ux * pull + uy * bend;
                cell.positionY += uy * pull - ux * bend;
                other.positionX -= ux * pull + uy * bend;
                other.positionY -= uy * pull - ux * bend;
                // Each cell turns so the link leaves it at its anchor point again
                double turn = Math.min(1, 0.2 * h) * 0.5;
                double bondAngle = Math.atan2(uy, ux);
                cell.headingAngle += turn * wrap(bondAngle - Math.atan2(link.anchorY, link.anchorX) - cell.headingAngle);
                other.headingAngle += turn * wrap(bondAngle + Math.PI - Math.atan2(link.partnerAnchorY, link.partnerAnchorX) - other.headingAngle);
                // Damping: the partners' velocities along the link move towards each other
                double relative = (other.linearVelocityX - cell.linearVelocityX) * ux + (other.linearVelocityY - cell.linearVelocityY) * uy;
                double damp = relative * Math.min(0.5, link.damping * h) * 0.5;
                cell.linearVelocityX += ux * damp;
                cell.linearVelocityY += uy * damp;
                other.linearVelocityX -= ux * damp;
                other.linearVelocityY -= uy * damp;
            }
        }
    }

    /** The angle in -pi..pi. */
    static double wrap(double angle) {
        return angle - 2 * Math.PI * Math.floor((angle + Math.PI) / (2 * Math.PI));
    }

    static double contraction(Cell cell) {
        return cell.getCurrentGene().type == CellType.MYOCYTE ? cell.contractionLevel : 0;
    }

    static double bending(Cell cell) {
        return cell.getCurrentGene().type == CellType.MYOCYTE ? cell.bendLevel * (cell.isMirrored ? -1 : 1) : 0;
    }

    /** Keeps cells inside the dish; with "die at edge" a cell touching it dies. */
    void confine() {
        Environment env = environment;
        Cell[] array = cells;
        for (int i = 0; i < cellCount; i++) {
            Cell cell = array[i];
            double r = cell.cellRadius;
            if (env.heated && env.distanceToEdge(cell.positionX, cell.positionY) <= r) {
                kill(cell);
                continue;
            }
            if (env.containsWithInset(cell.positionX, cell.positionY, r)) {
                continue;
            }
            double x = cell.positionX, y = cell.positionY;
            if (env.shape == 2) {
                double limitX = Math.max(0, env.radiusX - r), limitY = Math.max(0, env.radiusY - r);
                if (Math.abs(x) > limitX) {
                    cell.positionX = Math.signum(x) * limitX;
                    cell.linearVelocityX = 0;
                }
                if (Math.abs(y) > limitY) {
                    cell.positionY = Math.signum(y) * limitY;
                    cell.linearVelocityY = 0;
                }
            } else {
                double rx = Math.max(1e-6, (env.shape == 1 ? env.radiusX : env.radius) - r);
                double ry = Math.max(1e-6, (env.shape == 1 ? env.radiusY : env.radius) - r);
                double scale = 1.0 / Math.sqrt((x / rx) * (x / rx) + (y / ry) * (y / ry));
                cell.positionX = x * scale;
                cell.positionY = y * scale;
                double nx = x / (rx * rx), ny = y / (ry * ry);
                double nl = Math.sqrt(nx * nx + ny * ny);
                double outward = (cell.linearVelocityX * nx + cell.linearVelocityY * ny) / nl;
                if (outward > 0) {
                    cell.linearVelocityX -= nx / nl * outward;
                    cell.linearVelocityY -= ny / nl * outward;
                }
            }
        }
    }

    /** Upkeep, healing, aging and death. */
    void upkeep(double h) {
        Environment env = environment;
        Cell[] array = cells;
        for (int i = 0; i < cellCount; i++) {
            Cell cell = array[i];
            cell.ageHours += h * STEP_HOURS;
            if (env.staticWorld) {
                continue;
            }
            cell.cellMass -= 0.0002 * h * (0.5 + cell.cellMass / 0.36) * (1 + env.salinity);
            cell.nitrogenReserve = Math.min(1, cell.nitrogenReserve + env.nitrateLevel * 0.004 * h);
            cell.damage = Math.max(0, cell.damage - 0.001 * h);
            if (cell.cellMass < MIN_MASS || cell.damage >= 1 || (env.agingEnabled && cell.ageHours > AGE_LIMIT)) {
                kill(cell);
            }
        }
    }

    void kill(Cell cell) {
        cell.removed = true;
    }

    /**
     * The mode's split mass: rate, in units of 3.6 ng (the mass scale of the gene inputs), so the
     * default 1 divides a cell at the size where floatParams[7] 30 caps its radius.
     */
    static double splitMass(Gene gene) {
        return Math.max(MIN_SPLIT_MASS, gene.rate * 0.36);
    }

    /** Cells at their mode's split mass divide, unless out of telomeres. */
    void divide() {
        int n = cellCount;
        for (int i = 0; i < n; i++) {
            Cell cell = cells[i];
            Gene gene = cell.getCurrentGene();
            if (cell.removed || cell.telomeresLeft == 0 || cell.cellMass < splitMass(gene)) {
                continue;
            }
            if (cellCount >= cells.length) {
                break;
            }
            split(i);
        }
    }

    void split(int index) {
        Cell parent = cells[index];
        Gene gene = parent.getCurrentGene();
        int childIndex = cellCount;
        Cell child = new Cell();
        child.copyFrom(parent);
        child.reset(random);
        double sign = parent.isMirrored ? -1 : 1;
        double heading = parent.headingAngle, centreX = parent.positionX, centreY = parent.positionY;
        double splitAngle = heading + sign * gene.angleA;
        double ux = Math.cos(splitAngle), uy = Math.sin(splitAngle);
        double r = parent.cellRadius;
        double ratio = gene.ratio;
        double mass = parent.cellMass, lipid = parent.lipidStore;
        int telomeres = parent.telomeresLeft > 0 ? parent.telomeresLeft - 1 : -1;
        boolean mirroredA = parent.isMirrored ^ gene.childAMirrored, mirroredB = parent.isMirrored ^ gene.childBMirrored;
        // Child A keeps the parent's slot, on the + side; child B goes to a new slot on the - side
        Cell a = parent, b = child;
        a.positionX = centreX + ux * r * (1 - ratio);
        a.positionY = centreY + uy * r * (1 - ratio);
        b.positionX = centreX - ux * r * ratio;
        b.positionY = centreY - uy * r * ratio;
        a.cellMass = mass * ratio;
        b.cellMass = mass * (1 - ratio);
        a.lipidStore = (float) (lipid * ratio);
        b.lipidStore = (float) (lipid * (1 - ratio));
        a.headingAngle = heading + sign * gene.angleB;
        b.headingAngle = heading + sign * gene.angleC;
        a.isMirrored = mirroredA;
        b.isMirrored = mirroredB;
        a.ageHours = 0;
        b.ageHours = 0;
        a.damage = 0;
        b.damage = 0;
        setMode(a, gene.countA);
        setMode(b, gene.countB);
        a.telomeresLeft = telomeres >= 0 ? telomeres : Gene.stepSizes[SaveBundles.clampIndex(a.getCurrentGene().intParams[10], Gene.stepSizes.length)];
        b.telomeresLeft = telomeres >= 0 ? telomeres : Gene.stepSizes[SaveBundles.clampIndex(b.getCurrentGene().intParams[10], Gene.stepSizes.length)];
        b.parentIndex = index;
        b.removed = false;
        b.selectionState = 0;
        // Existing links go to the child on their side, if that child keeps adhesins
        for (int k = 0; k < 20; k++) {
            b.adhesins[k].partnerIndex = -1;
        }
        for (int k = 0; k < 20; k++) {
            AdhesinLink link = a.adhesins[k];
            int p = link.partnerIndex;
            if (p < 0 || p >= cellCount) {
                continue;
            }
            Cell partner = cells[p];
            boolean sideA = (partner.positionX - centreX) * ux + (partner.positionY - centreY) * uy >= 0;
            if (sideA ? gene.childAKeepsAdhesin : gene.childBKeepsAdhesin) {
                if (sideA) {
                    turnAnchor(link, partner, index, heading - a.headingAngle);
                } else {
                    AdhesinLink moved = freeLink(b);
                    if (moved != null) {
                        moved.copyFrom(link);
                        relink(partner, index, childIndex);
                        turnAnchor(moved, partner, childIndex, heading - b.headingAngle);
                    } else {
                        unlinkSide(partner, index);
                    }
                    link.partnerIndex = -1;
                }
            } else {
                unlinkSide(partner, index);
                link.partnerIndex = -1;
            }
        }
        cells[childIndex] = b;
        cellCount = childIndex + 1;
        if (gene.makesAdhesin) {
            link(a, index, b, childIndex);
        }
        mutate(a);
        mutate(b);
        updateRadius(a);
        updateRadius(b);
        spawnedCells++;
        splitCount++;
        splitX = (float) centreX;
        splitY = (float) centreY;
    }

    void setMode(Cell cell, int mode) {
        cell.currentGeneIndex = SaveBundles.clampIndex(mode, cell.genes.length);
        Gene gene = cell.getCurrentGene();
        cell.colorRgba[0] = gene.position[0];
        cell.colorRgba[1] = gene.position[1];
        cell.colorRgba[2] = gene.position[2];
        cell.colorRgba[3] = 1.0F;
    }

    /** With the radiation chance, one lane of the cell's mode takes a new value. */
    void mutate(Cell cell) {
        double chance = environment.radiationChance;
        if (chance <= 0 || random.nextDouble() >= chance) {
            return;
        }
        Gene gene = cell.getCurrentGene();
        int lane = random.nextInt(gene.segments.length);
        gene.segments[lane].posY = Gene.mutateValue(-1f, 1f, gene.segments[lane].posY, random);
        cell.mutationTotal++;
        cell.mutationCount++;
    }

    static AdhesinLink freeLink(Cell cell) {
        for (int k = 0; k < 20; k++) {
            if (cell.adhesins[k].partnerIndex < 0) {
                return cell.adhesins[k];
            }
        }
        return null;
    }

    void link(Cell a, int ia, Cell b, int ib) {
        AdhesinLink la = freeLink(a), lb = freeLink(b);
        if (la == null || lb == null) {
            return;
        }
        setLink(la, ib, a, b);
        setLink(lb, ia, b, a);
    }

    /** Anchors are where the link leaves each cell, as unit points in that cell's own frame. */
    static void setLink(AdhesinLink link, int partner, Cell from, Cell to) {
        double angle = Math.atan2(to.positionY - from.positionY, to.positionX - from.positionX);
        link.partnerIndex = partner;
        link.active = true;
        link.anchorX = Math.cos(angle - from.headingAngle);
        link.anchorY = Math.sin(angle - from.headingAngle);
        link.partnerAnchorX = Math.cos(angle + Math.PI - to.headingAngle);
        link.partnerAnchorY = Math.sin(angle + Math.PI - to.headingAngle);
        link.strength = 1.0F;
        link.damping = 0.5F;
    }

    /**
     * Moves the anchor of a cell that turned by -angle, on its own link and on the partner's link
     * back to it (index).
     */
    static void turnAnchor(AdhesinLink link, Cell partner, int index, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double x = link.anchorX, y = link.anchorY;
        link.anchorX = x * cos - y * sin;
        link.anchorY = x * sin + y * cos;
        for (int k = 0; k < 20; k++) {
            AdhesinLink back = partner.adhesins[k];
            if (back.partnerIndex == index) {
                x = back.partnerAnchorX;
                y = back.partnerAnchorY;
                back.partnerAnchorX = x * cos - y * sin;
                back.partnerAnchorY = x * sin + y * cos;
            }
        }
    }

    static void relink(Cell cell, int from, int to) {
        for (int k = 0; k < 20; k++) {
            if (cell.adhesins[k].partnerIndex == from) {
                cell.adhesins[k].partnerIndex = to;
                return;
            }
        }
    }

    static void unlinkSide(Cell cell, int partner) {
        for (int k = 0; k < 20; k++) {
            if (cell.adhesins[k].partnerIndex == partner) {
                cell.adhesins[k].partnerIndex = -1;
            }
        }
    }

    static void unlink(Cell a, int ia, Cell b, int ib) {
        unlinkSide(a, ib);
        unlinkSide(b, ia);
    }

    // ---- food ----

    /**
     * Food appears by the rate, in lumps when set, away from terrain; on a full plate the oldest
     * food gives way, so food keeps coming at its rate.
     */
    void spawnFood(double h) {
        Environment env = environment;
        if (env.staticWorld || env.lossRate <= 0) {
            return;
        }
        double area = env.shape == 0 ? Math.PI * env.radius * env.radius
                : env.shape == 1 ? Math.PI * env.radiusX * env.radiusY : 4 * env.radiusX * env.radiusY;
        double expected = env.lossRate * 0.2 * area * h;
        int count = (int) expected + (random.nextDouble() < expected - (int) expected ? 1 : 0);
        for (int i = 0; i < foodCount + count - food.length && i < foodCount; i++) {
            food[i].amount = 0;
        }
        compactFood();
        for (int c = 0; c < count; c++) {
            addFood(env);
        }
    }

    /** The starting food layer: that share of the food capacity, spread over the dish. */
    void layFood() {
        Environment env = environment;
        int count = (int) (env.speed * food.length);
        for (int c = 0; c < count; c++) {
            addFood(env);
        }
    }

    void addFood(Environment env) {
        if (foodCount >= food.length) {
            return;
        }
        int lumps = (int) env.foodLumps;
        updateLumps(lumps);
        double x = 0, y = 0;
        boolean placed = false;
        for (int tries = 0; tries < 20 && !placed; tries++) {
            if (lumps > 0) {
                int lump = random.nextInt(lumps);
                double spread = env.offsetY * env.radius;
                x = lumpX[lump] + random.nextGaussian() * spread;
                y = lumpY[lump] + random.nextGaussian() * spread;
            } else {
                x = (random.nextDouble() * 2 - 1) * (env.shape == 0 ? env.radius : env.radiusX);
                y = (random.nextDouble() * 2 - 1) * (env.shape == 0 ? env.radius : env.radiusY);
            }
            placed = env.containsPoint(x, y) && !isBlocked(x, y);
        }
        if (placed) {
            // The food size is the item's mass; below the editor's least value (an unset
            // environment) it counts as that value
            dropFood(x, y, (float) Math.max(env.uptakeRate, 0.0216));
        }
    }

    /** A food item of the given amount at a point inside the dish, if there is room. */
    boolean dropFood(double x, double y, float amount) {
        if (foodCount >= food.length || !environment.containsPoint(x, y) || isBlocked(x, y)) {
            return false;
        }
        Food item = food[foodCount] != null ? food[foodCount] : new Food();
        item.positionX = (float) x;
        item.positionY = (float) y;
        item.velocityX = 0;
        item.velocityY = 0;
        item.amount = amount;
        item.radius = (float) Math.sqrt(amount / 400.0);
        food[foodCount] = item;
        foodCount++;
        return true;
    }

    void updateLumps(int lumps) {
        if (lumpX.length == lumps) {
            return;
        }
        // Lump centres depend only on their count and the dish, so they survive save and load
        Random lumpRandom = new Random(lumps * 7919L);
        float[] xs = new float[lumps], ys = new float[lumps];
        for (int i = 0; i < lumps; i++) {
            double angle = lumpRandom.nextDouble() * 2 * Math.PI;
            double distance = Math.sqrt(lumpRandom.nextDouble()) * 0.9;
            xs[i] = (float) (Math.cos(angle) * distance * (environment.shape == 0 ? environment.radius : environment.radiusX));
            ys[i] = (float) (Math.sin(angle) * distance * (environment.shape == 0 ? environment.radius : environment.radiusY));
        }
        lumpX = xs;
        lumpY = ys;
    }

    /** Mobile food drifts at random and stays in the dish. */
    void moveFood(double h) {
        if (!environment.animated) {
            return;
        }
        Food[] items = food;
        for (int i = 0; i < foodCount; i++) {
            Food item = items[i];
            item.velocityX = (float) (item.velocityX * 0.9 + random.nextGaussian() * 0.0002);
            item.velocityY = (float) (item.velocityY * 0.9 + random.nextGaussian() * 0.0002);
            float x = (float) (item.positionX + item.velocityX * h), y = (float) (item.positionY + item.velocityY * h);
            if (environment.containsPoint(x, y) && !isBlocked(x, y)) {
                item.positionX = x;
                item.positionY = y;
            } else {
                item.velocityX = -item.velocityX;
                item.velocityY = -item.velocityY;
            }
        }
    }

    // ---- spatial grid ----

    static int cellKey(double v) {
        return (int) Math.floor(v / GRID);
    }

    static int bucket(int x, int y) {
        return ((x * 73856093) ^ (y * 19349663)) & (BUCKETS - 1);
    }

    /** True when neighbour bucket b of (cx, cy) hashes like an earlier one, so it is not scanned twice. */
    static boolean seenBefore(int cx, int cy, int b, int bucket) {
        for (int e = 0; e < b; e++) {
            if (bucket(cx + e % 3 - 1, cy + e / 3 - 1) == bucket) {
                return true;
            }
        }
        return false;
    }

    void buildCellGrid() {
        java.util.Arrays.fill(cellHead, -1);
        if (cellNext.length < cells.length) {
            cellNext = new int[cells.length];
        }
        for (int i = cellCount - 1; i >= 0; i--) {
            int b = bucket(cellKey(cells[i].positionX), cellKey(cells[i].positionY));
            cellNext[i] = cellHead[b];
            cellHead[b] = i;
        }
    }

    void buildFoodGrid() {
        java.util.Arrays.fill(foodHead, -1);
        if (foodNext.length < food.length) {
            foodNext = new int[food.length];
        }
        for (int i = foodCount - 1; i >= 0; i--) {
            int b = bucket(cellKey(food[i].positionX), cellKey(food[i].positionY));
            foodNext[i] = foodHead[b];
            foodHead[b] = i;
        }
    }

    // ---- saving and loading ----

    /**
     * Writes the plate: an object stream with version, age, cell count and environment, then a
     * gzip part with the up angle, the cells, and the food as (x, y, amount, vx, vy, radius). The
     * stream is finished but not closed.
     */
    public void save(OutputStream out) throws IOException {
        ObjectOutputStream header = new ObjectOutputStream(out);
        int n = cellCount;
        header.writeInt(SAVE_VERSION);
        header.writeDouble(age);
        header.writeInt(n);
        environment.writeTo(header);
        header.flush();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        ObjectOutputStream body = new ObjectOutputStream(zip);
        body.writeDouble(upAngle);
        for (int i = 0; i < n; i++) {
            cells[i].writeTo(body);
        }
        body.writeInt(foodCount);
        for (int i = 0; i < foodCount; i++) {
            Food item = food[i];
            body.writeFloat(item.positionX);
            body.writeFloat(item.positionY);
            body.writeFloat(item.amount);
            body.writeFloat(item.velocityX);
            body.writeFloat(item.velocityY);
            body.writeFloat(item.radius);
        }
        body.flush();
        zip.finish();
        out.flush();
    }

    /**
     * Replaces the plate with a saved one (any version 1..3088). With tag -1 the cells keep their
     * saved tags; otherwise every loaded cell gets that tag (0 = challenge). The world is left as
     * it was when the stream cannot be read.
     */
    public void load(InputStream in, int tag) throws IOException {
        ObjectInputStream header = new ObjectInputStream(in);
        int version = header.readInt();
        if (version < 1 || version > SAVE_VERSION) {
            throw new IOException("bad plate format version " + version);
        }
        double savedAge = header.readDouble();
        int n = header.readInt();
        Environment env = new Environment();
        env.readFrom(header);
        env.staticWorld = environment.staticWorld;
        env.timeScale = environment.timeScale;
        if (n < 0) {
            throw new IOException("bad cell count " + n);
        }
        if (cellCapacity(env) < n) {
            env.maxWidth = n + Math.max(100, Math.min(2000, n / 4));
        }
        ObjectInputStream body = version <= 12 ? header : new ObjectInputStream(new GZIPInputStream(in));
        double angle = version > 23 ? body.readDouble() : Math.PI / 2.0;
        Cell[] loaded = new Cell[cellCapacity(env)];
        for (int i = 0; i < n; i++) {
            Cell cell = new Cell();
            cell.readFrom(body);
            if (version <= 3055) {
                ProfileStore.resetGeneTransients(cell.genes);
            }
            if (tag >= 0) {
                cell.cellTag = tag;
            }
            loaded[i] = cell;
        }
        int foods = Math.max(0, body.readInt());
        Food[] items = new Food[Math.max(foodCapacity(env), 0)];
        int kept = 0;
        for (int i = 0; i < foods; i++) {
            float[] v = new float[6];
            for (int k = 0; k < 3; k++) {
                v[k] = version >= 8 ? body.readFloat() : (float) body.readDouble();
            }
            if (version >= 22) {
                for (int k = 3; k < 6; k++) {
                    v[k] = body.readFloat();
                }
            }
            if (kept < items.length && v[2] > 0) {
                Food item = new Food();
                item.positionX = v[0];
                item.positionY = v[1];
                item.amount = v[2];
                item.velocityX = v[3];
                item.velocityY = v[4];
                item.radius = v[5] > 0 ? v[5] : (float) Math.sqrt(v[2] / 400.0);
                items[kept++] = item;
            }
        }
        for (int i = 0; i < n; i++) {
            for (AdhesinLink link : loaded[i].adhesins) {
                if (link.partnerIndex >= n) {
                    link.partnerIndex = -1;
                }
            }
            updateRadius(loaded[i]);
        }
        // Publish: counts drop first, arrays are swapped, then the new counts are set
        cellCount = 0;
        foodCount = 0;
        environment.apply(env);
        cells = loaded;
        food = items;
        cellNext = new int[loaded.length];
        foodNext = new int[items.length];
        upAngle = angle;
        age = savedAge;
        spawnedCells = n;
        foodCount = kept;
        cellCount = n;
        rebuildStructures();
        changed = false;
    }

    // ---- drawing ----

    public void setViewBounds(float left, float right, float bottom, float top) {
        viewLeft = left;
        viewRight = right;
        viewBottom = bottom;
        viewTop = top;
    }

    /** Compiles the disc shader; call on the GL thread once a context exists. */
    public void loadGraphics(Context context) {
        program = GlUtils.loadProgram(context, com.massivemistakes.hydralab.dev.R.raw.world_disc_vert, com.massivemistakes.hydralab.dev.R.raw.world_disc_frag);
        if (program == 0) {
            return;
        }
        positionAttrib = GLES20.glGetAttribLocation(program, "aPosition");
        localAttrib = GLES20.glGetAttribLocation(program, "aLocal");
        colorAttrib = GLES20.glGetAttribLocation(program, "aColor");
        matrixUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");
    }

    /** The dish, and the terrain in its colour, one quad per run of blocked cells in a row. */
    public void drawBackground(float[] matrix, int viewMode) {
        if (program == 0) {
            return;
        }
        Environment env = environment;
        boolean[] grid = terrain;
        int runs = 0;
        if (grid != null) {
            for (int k = 0; k < grid.length; k++) {
                if (grid[k] && (k % TERRAIN_SIZE == 0 || !grid[k - 1])) {
                    runs++;
                }
            }
        }
        begin(1 + runs);
        float rx = (float) (env.shape == 0 ? env.radius : env.radiusX);
        float ry = (float) (env.shape == 0 ? env.radius : env.radiusY);
        quad(0, 0, rx, ry, 0.12f, 0.13f, 0.17f, 1f, env.shape == 2);
        if (grid != null) {
            int argb = env.hasColor ? env.colorArgb : 0xFFB8B5F1;
            float red = ((argb >> 16) & 255) / 255f, green = ((argb >> 8) & 255) / 255f, blue = (argb & 255) / 255f;
            float half = (float) terrainStep * 0.5f;
            for (int j = 0; j < TERRAIN_SIZE; j++) {
                int start = -1;
                for (int i = 0; i <= TERRAIN_SIZE; i++) {
                    boolean blocked = i < TERRAIN_SIZE && grid[j * TERRAIN_SIZE + i];
                    if (blocked && start < 0) {
                        start = i;
                    } else if (!blocked && start >= 0) {
                        float width = (float) ((i - start) * terrainStep * 0.5);
                        float x = (float) (terrainMinX + start * terrainStep) + width;
                        float y = (float) (terrainMinY + (j + 0.5) * terrainStep);
                        if (visible(x, y, Math.max(width, half))) {
                            quad(x, y, width, half, red, green, blue, 1f, true);
                        }
                        start = -1;
                    }
                }
            }
        }
        flush(matrix);
    }

    /** The cells as discs in their mode colour. */
    public void drawOpaque(float[] matrix, int viewMode) {
        if (program == 0) {
            return;
        }
        Cell[] array = cells;
        int n = Math.min(cellCount, array.length);
        begin(n);
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            float r = (float) cell.cellRadius;
            if (visible((float) cell.positionX, (float) cell.positionY, r)) {
                quad((float) cell.positionX, (float) cell.positionY, r, r, cell.colorRgba[0], cell.colorRgba[1], cell.colorRgba[2], 1f, false);
            }
        }
        flush(matrix);
    }

    /** A dark nucleus on each cell, shifted towards its heading. */
    public void drawDetails(float[] matrix, int viewMode) {
        if (program == 0) {
            return;
        }
        Cell[] array = cells;
        int n = Math.min(cellCount, array.length);
        begin(n);
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            float r = (float) cell.cellRadius * 0.3f;
            float x = (float) (cell.positionX + Math.cos(cell.headingAngle) * r), y = (float) (cell.positionY + Math.sin(cell.headingAngle) * r);
            if (visible(x, y, r)) {
                quad(x, y, r, r, cell.colorRgba[0] * 0.4f, cell.colorRgba[1] * 0.4f, cell.colorRgba[2] * 0.4f, 1f, false);
            }
        }
        flush(matrix);
    }

    /** Food, and a ring on selected cells unless the overlay is hidden. */
    public void drawBlended(float[] matrix, int viewMode) {
        if (program == 0) {
            return;
        }
        Food[] items = food;
        int foods = Math.min(foodCount, items.length);
        Cell[] array = cells;
        int n = Math.min(cellCount, array.length);
        begin(foods + n);
        for (int i = 0; i < foods; i++) {
            Food item = items[i];
            float r = Math.max(item.radius, 0.002f);
            if (visible(item.positionX, item.positionY, r)) {
                quad(item.positionX, item.positionY, r, r, 0.55f, 0.85f, 0.35f, 0.8f, false);
            }
        }
        for (int i = 0; i < n; i++) {
            Cell cell = array[i];
            if (cell.selectionState != 0 && !overlayHidden) {
                float r = (float) cell.cellRadius + 0.01f;
                quad((float) cell.positionX, (float) cell.positionY, r, r, 1f, 1f, 1f, 0.35f, false);
            }
        }
        flush(matrix);
    }

    boolean visible(float x, float y, float r) {
        return x + r >= viewLeft && x - r <= viewRight && y + r >= viewBottom && y - r <= viewTop;
    }

    void begin(int quads) {
        int floats = Math.max(1, quads) * 6 * 8;
        if (vertices == null || vertices.capacity() < floats) {
            vertices = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        vertices.clear();
        vertexCount = 0;
    }

    /** Two triangles; a square (box) quad fills its whole area, others are discs. */
    void quad(float x, float y, float rx, float ry, float red, float green, float blue, float alpha, boolean box) {
        if (vertices.remaining() < 48) {
            return;
        }
        float[] color = renderColor(red, green, blue);
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
        for (float[] c : corners) {
            vertices.put(x + c[0] * rx).put(y + c[1] * ry);
            vertices.put(box ? 0 : c[0]).put(box ? 0 : c[1]);
            vertices.put(color[0]).put(color[1]).put(color[2]).put(alpha);
        }
        vertexCount += 6;
    }

    final float[] renderColor = new float[3];

    /** The colour as drawn in the render mode; the returned array is reused by the next call. */
    public float[] renderColor(float red, float green, float blue) {
        boolean sepia = renderMode == 2;
        renderColor[0] = sepia ? Math.min(1f, 0.393f * red + 0.769f * green + 0.189f * blue) : red;
        renderColor[1] = sepia ? Math.min(1f, 0.349f * red + 0.686f * green + 0.168f * blue) : green;
        renderColor[2] = sepia ? Math.min(1f, 0.272f * red + 0.534f * green + 0.131f * blue) : blue;
        return renderColor;
    }

    void flush(float[] matrix) {
        if (vertexCount == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);
        ((Buffer) vertices).position(0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 32, vertices);
        ((Buffer) vertices).position(2);
        GLES20.glEnableVertexAttribArray(localAttrib);
        GLES20.glVertexAttribPointer(localAttrib, 2, GLES20.GL_FLOAT, false, 32, vertices);
        ((Buffer) vertices).position(4);
        GLES20.glEnableVertexAttribArray(colorAttrib);
        GLES20.glVertexAttribPointer(colorAttrib, 4, GLES20.GL_FLOAT, false, 32, vertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(localAttrib);
        GLES20.glDisableVertexAttribArray(colorAttrib);
        vertexCount = 0;
    }
}
