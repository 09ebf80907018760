/*
 * Robolectric tests that drive SimulationWorld directly and check its behaviour: growth, division,
 * lane signals, eating, light, dish edges, terrain, lookup, memory estimates, and saving, loading
 * and importing plates. The static helpers plate, mode, cell and food build an Environment, gene
 * modes, cells and food items. Each test then mutates these and adds them to a fresh world. Every
 * simulated step is a simulateStep call followed by updateAfterStep with the same time value. The
 * tests share only the application context taken in setUp, which is used for the files directory,
 * the cache directory and asset copying.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The simulation: stepping rules, division, eating, dish edges, saving and loading. */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Base dish used by every test: radius 1.0, maxWidth 200, maxHeight 500, viscosity 10 and
     * nitrate level 0.5. Each test sets the other fields it needs on the returned object before
     * building a world from it.
     */
    private static Environment plate() {
        Environment env = new Environment();
        env.radius = 1.0;
        env.maxWidth = 200;
        env.maxHeight = 500;
        env.viscosity = 10.0;
        env.nitrateLevel = 0.5;
        return env;
    }

    /**
     * Builds a gene mode whose rate is the split mass divided by 0.36. A split mass of 0.36 gives
     * rate 1.0, and 0.2 gives about 0.556. The ratio 0.5 is the share of mass given to child A;
     * the division test changes it to 0.25 and expects a 1:3 split.
     */
    private static Gene mode(CellType type, float splitMass) {
        Gene gene = new Gene();
        gene.type = type;
        gene.rate = splitMass / 0.36F;
        gene.ratio = 0.5F;
        gene.floatParams[7] = 30.0F;
        return gene;
    }

    /**
     * The varargs array becomes the cell's genes as passed, so callers that reuse a genome wrap it
     * in SaveBundles.copyGenes. The nitrogen reserve starts at 1.0 for every helper-made cell.
     */
    private static Cell cell(double x, double y, double mass, Gene... genes) {
        Cell cell = new Cell();
        cell.genes = genes;
        cell.positionX = x;
        cell.positionY = y;
        cell.cellMass = mass;
        cell.nitrogenReserve = 1.0;
        return cell;
    }

    /**
     * Both calls are needed on each step. The division test shows that simulateStep only records a
     * split in splitCount, and the new cell appears in cellCount after updateAfterStep.
     */
    private static void step(SimulationWorld world, int steps) {
        for (int i = 0; i < steps; i++) {
            world.simulateStep(false, 1.0);
            world.updateAfterStep(1.0);
        }
    }

    /**
     * Appends at index foodCount and then increments it, so items land in insertion order right
     * after any existing food. Each item has amount 0.02 and radius 0.005.
     */
    private static Food food(SimulationWorld world, float x, float y) {
        Food item = new Food();
        item.positionX = x;
        item.positionY = y;
        item.amount = 0.02F;
        item.radius = 0.005F;
        world.food[world.foodCount++] = item;
        return item;
    }

    @Test
    public void fedPlateGrowsAndDividesIntoDaughterModes() {
        Environment env = plate();
        env.lossRate = 10.0;
        env.uptakeRate = 0.5;
        env.decayRate = 1.0;
        env.speed = 0.5F;
        // No reset precedes the world's creation; reset is called next and seeds the dish with
        // food for these settings.
        SimulationWorld world = new SimulationWorld(false, env);
        world.reset();
        assertEquals(250, world.foodCount);
        Gene photo = mode(CellType.PHOTOCYTE, 0.2F);
        // With countA and countB both 1, both daughters of this photocyte take mode index 1, the
        // 0.45 split-mass photocyte.
        photo.countA = 1;
        photo.countB = 1;
        world.addCell(cell(0, 0, 0.12, photo, mode(CellType.PHOTOCYTE, 0.45F)));
        world.addCell(cell(0.5, 0, 0.12, mode(CellType.PHAGOCYTE, 0.2F)));
        step(world, 400);
        // 400 steps bring the age to 8.0, which is 0.02 per step under these settings.
        assertEquals(8.0, world.age, 1e-6);
        assertTrue(world.cellCount > 2);
        // The photocyte's daughters took mode 2 (countA = countB = 1)
        int secondMode = 0;
        for (int i = 0; i < world.cellCount; i++) {
            if (world.cells[i].getCurrentGene().type == CellType.PHOTOCYTE && world.cells[i].currentGeneIndex == 1) {
                secondMode++;
            }
        }
        // At least two cells must be photocytes in mode index 1, which can only come from the
        // first photocyte dividing.
        assertTrue(secondMode >= 2);
    }

    @Test
    public void fullPlateTakesNewFoodInPlaceOfTheOldest() {
        Environment env = plate();
        env.lossRate = 10.0;
        env.speed = 1.0F;
        SimulationWorld world = new SimulationWorld(false, env);
        world.reset();
        // With speed 1.0 and no uptake or decay settings, reset fills the dish to 500 food items.
        assertEquals(500, world.foodCount);
        float x = world.food[0].positionX, y = world.food[0].positionY;
        step(world, 1);
        assertEquals(500, world.foodCount);
        // The count stays at 500 after one step, and no item sits where index 0 did. This shows
        // the oldest item was replaced rather than new food being dropped.
        for (int i = 0; i < world.foodCount; i++) {
            assertFalse(world.food[i].positionX == x && world.food[i].positionY == y);
        }
    }

    @Test
    public void previewRepeatsForOneSeed() {
        // Two runs with seed 5 must match exactly, with a delta of 0.
        double[] first = preview(5L), again = preview(5L);
        assertEquals(first.length, again.length);
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], again[i], 0.0);
        }
        boolean differs = false;
        // Tries seeds 6 to 11 and stops at the first one whose cell count or weighted mode
        // checksum differs from seed 5.
        for (long seed = 6; seed < 12 && !differs; seed++) {
            double[] other = preview(seed);
            differs = other.length != first.length || other[other.length - 1] != first[first.length - 1];
        }
        assertTrue(differs);
    }

    /** The genome preview's path: clear, seed, one cell, steps of 0.02 h, then a zero step. */
    private static double[] preview(long seed) {
        SimulationWorld world = new SimulationWorld(true, CellRenderer.createPreviewEnvironment());
        // The width is changed after construction, so rebuildIndices is called to make the world's
        // indices match it before clear.
        world.environment.maxWidth = 128;
        world.rebuildIndices();
        world.clear();
        // Seeding after clear makes every later random draw, including cell.reset below, depend
        // only on the seed.
        world.random.setSeed(seed);
        // A stemocyte that randomly turns into mode 2 (a photocyte), at the chance of lane 12
        Gene stem = mode(CellType.STEMOCYTE, 0.2538F);
        stem.randomizeOn = true;
        stem.segments[12].posY = 1.0F;
        stem.intParams[0] = 1;
        stem.angleA = 0.7F;
        Cell cell = cell(0, 0, 0.288, stem, mode(CellType.PHOTOCYTE, 0.2538F));
        // Copying gives the preview cell its own gene array, so the gene objects built in this
        // method are not shared with the world.
        cell.genes = SaveBundles.copyGenes(cell.genes);
        cell.reset(world.random);
        world.addCell(cell);
        step(world, 150);
        // A final zero-length step runs the step path once more without advancing time before the
        // state is read.
        world.simulateStep(true, 0.0);
        world.updateAfterStep(0.0);
        // Layout: x, y and mode index for each cell, then one trailing slot holding the sum of
        // mode index times (position + 1). For example, cells in modes 0, 1 and 1 give 0·1 + 1·2 +
        // 1·3 = 5.
        double[] state = new double[world.cellCount * 3 + 1];
        for (int i = 0; i < world.cellCount; i++) {
            state[i * 3] = world.cells[i].positionX;
            state[i * 3 + 1] = world.cells[i].positionY;
            state[i * 3 + 2] = world.cells[i].currentGeneIndex;
            state[state.length - 1] += world.cells[i].currentGeneIndex * (i + 1);
        }
        return state;
    }

    @Test
    public void divisionAtSplitMassFollowsTheMode() {
        Environment env = plate();
        // A static world is used so that only the division itself moves the cells.
        env.staticWorld = true;
        SimulationWorld world = new SimulationWorld(false, env);
        Gene gene = mode(CellType.PHAGOCYTE, 0.3F);
        gene.ratio = 0.25F;
        gene.angleA = (float) (Math.PI / 2);
        gene.countA = 1;
        gene.countB = 2;
        gene.makesAdhesin = true;
        gene.intParams[10] = 1;
        Cell parent = cell(0, 0, 0.29, gene, mode(CellType.PHOTOCYTE, 0.3F), mode(CellType.FLAGELLOCYTE, 0.3F));
        world.addCell(parent);
        // addCell gives a new cell 5 telomeres.
        assertEquals(5, parent.telomeresLeft);
        // At mass 0.29, below the 0.3 split mass, a half step leaves one cell.
        world.simulateStep(false, 0.5);
        world.updateAfterStep(0.5);
        assertEquals(1, world.cellCount);
        // Raising the mass to exactly the split mass triggers the division on the next step.
        parent.cellMass = 0.3;
        world.simulateStep(false, 1.0);
        assertEquals(1, world.splitCount);
        world.updateAfterStep(1.0);
        assertEquals(2, world.cellCount);
        Cell a = world.cells[0], b = world.cells[1];
        assertEquals(1, a.currentGeneIndex);
        assertEquals(2, b.currentGeneIndex);
        // Heading 0 plus a quarter turn: child A above, child B below, mass 1:3
        assertTrue(a.positionY > 0 && b.positionY < 0);
        // With ratio 0.25, child A gets a quarter of the mass, for example 0.075 of 0.3.
        assertEquals(0.25, a.cellMass / (a.cellMass + b.cellMass), 0.01);
        // Each division takes one telomere from the child, so 5 becomes 4.
        assertEquals(4, a.telomeresLeft);
        // makesAdhesin joins the two children: each child's first adhesin names the other child's
        // index.
        assertEquals(1, a.linkCount);
        assertEquals(1, a.adhesins[0].partnerIndex);
        assertEquals(0, b.adhesins[0].partnerIndex);

        // Mirrored flips the side; a cell out of telomeres does not divide
        world.clear();
        // Both cells start at 0.31, above the 0.3 split mass, so each would divide on the next
        // step.
        Cell mirrored = cell(0, 0, 0.31, SaveBundles.copyGenes(parent.genes));
        world.addCell(mirrored);
        // isMirrored and telomeresLeft are set after addCell, because addCell assigns the starting
        // telomere count shown above.
        mirrored.isMirrored = true;
        Cell spent = cell(0.5, 0, 0.31, SaveBundles.copyGenes(parent.genes));
        world.addCell(spent);
        spent.telomeresLeft = 0;
        step(world, 1);
        // Only the mirrored cell divides, giving three cells: its child A stays at index 0 and its
        // child B is appended after the spent cell.
        assertEquals(3, world.cellCount);
        assertTrue(world.cells[0].positionY < 0 && world.cells[2].positionY > 0);
    }

    @Test
    public void modeLanesDriveTheCell() {
        SimulationWorld world = new SimulationWorld(false, plate());
        // A flagellocyte swims along its heading with lane 0; at the lane's minimum it stays
        Gene swim = mode(CellType.FLAGELLOCYTE, 0.5F);
        // Lane 0 at 1.0 makes the flagellocyte swim, and at -1.0 it stays put.
        swim.segments[0].posY = 1.0F;
        Gene idle = mode(CellType.FLAGELLOCYTE, 0.5F);
        idle.segments[0].posY = -1.0F;
        Cell swimmer = cell(0, -0.5, 0.2, swim);
        // A heading of π/2 points along +y, so the swimmer should move up while x stays exactly 0.
        swimmer.headingAngle = Math.PI / 2;
        Cell resting = cell(0, 0.5, 0.2, idle);
        // A gangliocyte lane: if S1 > 0 then S3 gets 0.5; the mode switch turns the cell into
        // mode 2 once S3 is high
        Gene ganglion = mode(CellType.GANGLIOCYTE, 0.5F);
        ChannelGene lane = ganglion.channels[0];
        lane.enabled = true;
        lane.mode = 0;
        lane.subMode = 1;
        lane.gain = 0.5F;
        lane.outputLevel = 2;
        ganglion.intParams[11] = 2;
        ganglion.mode = 1;
        ganglion.intParams[13] = 1;
        Gene photo = mode(CellType.PHOTOCYTE, 0.5F);
        photo.intParams[13] = 1;
        Cell thinker = cell(0.5, 0, 0.2, ganglion, photo);
        // effectValues[0] is S1. It starts at 0.8, above zero, so the lane writes its gain of 0.5
        // into S3 (outputLevel 2, index 2).
        thinker.effectValues[0] = 0.8F;
        world.addCell(swimmer);
        world.addCell(resting);
        world.addCell(thinker);
        step(world, 30);
        assertTrue(swimmer.positionY > -0.45);
        // Swimming straight up must not move the swimmer in x.
        assertEquals(0.0, swimmer.positionX, 1e-9);
        assertEquals(0.5, resting.positionY, 1e-9);
        // S3 rising above 0.2 shows the lane fired, and the cell then switches to mode index 1,
        // the photocyte mode.
        assertTrue(thinker.effectValues[2] > 0.2F);
        assertEquals(1, thinker.currentGeneIndex);
        assertEquals(CellType.PHOTOCYTE, thinker.getCurrentGene().type);
    }

    @Test
    public void onlyPhagocytesEatTheFoodTheyTouch() {
        SimulationWorld world = new SimulationWorld(false, plate());
        Cell eater = cell(-0.3, 0, 0.15, mode(CellType.PHAGOCYTE, 0.3F));
        Cell other = cell(0.3, 0, 0.15, mode(CellType.PHOTOCYTE, 0.3F));
        world.addCell(eater);
        world.addCell(other);
        // Three items: one away from both cells, one on the phagocyte and one on the photocyte.
        Food far = food(world, 0.0F, 0.5F);
        food(world, -0.3F, 0.0F);
        Food untouched = food(world, 0.3F, 0.0F);
        step(world, 1);
        // Only the food under the phagocyte is eaten. The remaining two may change places in the
        // array, so either order is accepted.
        assertEquals(2, world.foodCount);
        assertTrue(world.food[0] == far || world.food[1] == far);
        assertTrue(world.food[0] == untouched || world.food[1] == untouched);
        // The eater gains more than 0.015 of the 0.02 food amount over the photocyte.
        assertTrue(eater.cellMass > other.cellMass + 0.015);
    }

    @Test
    public void photocytesGainOnlyInLightAndCellsStarve() {
        Environment env = plate();
        env.decayRate = 1.0;
        env.acidity = -2.0;
        SimulationWorld world = new SimulationWorld(false, env);
        // The two photocytes sit at y = 0.9 and y = -0.9. The test expects mass gain only at the
        // top, so light here falls toward positive y.
        Cell top = cell(0, 0.9, 0.15, mode(CellType.PHOTOCYTE, 0.3F));
        Cell bottom = cell(0, -0.9, 0.15, mode(CellType.PHOTOCYTE, 0.3F));
        // Starting only 0.0001 above MIN_MASS, the hungry phagocyte is expected to be removed
        // within 10 steps, leaving two cells.
        Cell hungry = cell(0.5, 0, SimulationWorld.MIN_MASS + 0.0001, mode(CellType.PHAGOCYTE, 0.3F));
        world.addCell(top);
        world.addCell(bottom);
        world.addCell(hungry);
        step(world, 10);
        assertTrue(top.cellMass > 0.15);
        assertTrue(bottom.cellMass < 0.15);
        assertEquals(2, world.cellCount);
    }

    @Test
    public void cellsStayInTheDishOrDieAtItsEdge() {
        Environment env = plate();
        SimulationWorld world = new SimulationWorld(false, env);
        // The cell starts at x = 1.5, outside the unit-radius dish, moving outward.
        Cell out = cell(1.5, 0, 0.2, mode(CellType.PHAGOCYTE, 0.3F));
        out.linearVelocityX = 0.01;
        world.addCell(out);
        step(world, 1);
        // After one step the cell's centre is inside the dish by its own radius, with a 1e-9
        // tolerance, and its outward x velocity is gone.
        assertTrue(world.environment.containsWithInset(out.positionX, out.positionY, out.cellRadius - 1e-9));
        assertTrue(out.linearVelocityX <= 1e-12);

        // Shape 2 with half-extents 0.5 by 0.25 is expected to clamp a corner cell to (0.5 - r,
        // -0.25 + r), which is a rectangular bound.
        env.shape = 2;
        env.radiusX = 0.5;
        env.radiusY = 0.25;
        world = new SimulationWorld(false, env);
        Cell corner = cell(0.9, -0.9, 0.2, mode(CellType.PHAGOCYTE, 0.3F));
        world.addCell(corner);
        step(world, 1);
        assertEquals(0.5 - corner.cellRadius, corner.positionX, 1e-9);
        assertEquals(-0.25 + corner.cellRadius, corner.positionY, 1e-9);

        // With heating on, the cell at x = 0.49 touching the edge dies, and the centre cell is the
        // only one left.
        env.heated = true;
        world = new SimulationWorld(false, env);
        world.addCell(cell(0.49, 0, 0.2, mode(CellType.PHAGOCYTE, 0.3F)));
        world.addCell(cell(0, 0, 0.2, mode(CellType.PHAGOCYTE, 0.3F)));
        step(world, 1);
        assertEquals(1, world.cellCount);
        assertEquals(0.0, world.cells[0].positionX, 1e-9);
    }

    @Test
    public void terrainBlocksOrKills() {
        Environment env = plate();
        env.borderMode = 1;
        env.borderWidth = 3;
        env.colorGreen = 0.0F;
        env.colorAlpha = 1.0F;
        env.shininess = 0.0F;
        SimulationWorld world = new SimulationWorld(false, env);
        // With this border setup, a point near the rim at x = 0.95 is blocked and the centre is
        // open.
        assertTrue(world.isBlocked(0.95, 0));
        assertFalse(world.isBlocked(0, 0));
        Cell runner = cell(0.75, 0, 0.2, mode(CellType.PHAGOCYTE, 0.3F));
        runner.linearVelocityX = 0.2;
        world.addCell(runner);
        step(world, 1);
        // The runner is pushed outward at 0.2 but stays at x = 0.75, so blocked terrain stops it.
        assertEquals(0.75, runner.positionX, 1e-9);
        // Once the dish is sealed, the same push into the terrain kills the cell instead.
        world.environment.sealed = true;
        runner.linearVelocityX = 0.2;
        step(world, 1);
        assertEquals(0, world.cellCount);
    }

    @Test
    public void findCellAtAndMemoryEstimate() {
        SimulationWorld world = new SimulationWorld(false, plate());
        world.addCell(cell(0, 0, 0.36, mode(CellType.PHAGOCYTE, 0.5F)));
        world.addCell(cell(0.2, 0, 0.36, mode(CellType.PHAGOCYTE, 0.5F)));
        // The lookups run after a zero-length step, as in the preview.
        world.simulateStep(true, 0.0);
        // A point just off the second cell's centre finds index 1, and the midpoint x = 0.1
        // between the two cells finds nothing, returning -1.
        assertEquals(1, world.findCellAt(0.21, 0.01));
        assertEquals(-1, world.findCellAt(0.1, 0));
        Environment small = plate();
        Environment big = plate();
        big.maxWidth = 20000;
        // Widening maxWidth from 200 to 20000 must add more than 100 MiB to the estimate. Both
        // estimate methods must return the same value.
        assertTrue(SimulationWorld.estimateMemoryBytes(big) > SimulationWorld.estimateMemoryBytes(small) + 100L * 1024 * 1024);
        assertEquals(SimulationWorld.estimateMemoryBytes(big), SimulationWorld.estimateMemory(big));
    }

    @Test
    public void savedPlateLoadsBackWithItsHeader() throws IOException {
        Environment env = plate();
        env.lossRate = 3.0;
        env.uptakeRate = 0.3;
        env.speed = 0.2F;
        SimulationWorld world = new SimulationWorld(false, env);
        world.reset();
        Gene gene = mode(CellType.PHAGOCYTE, 0.2F);
        gene.makesAdhesin = true;
        gene.childAKeepsAdhesin = true;
        gene.childBKeepsAdhesin = true;
        world.addCell(cell(0.1, 0.2, 0.19, gene, mode(CellType.FLAGELLOCYTE, 0.3F)));
        step(world, 30);
        File file = new File(context.getFilesDir(), "round.substrate");
        FileOutputStream out = new FileOutputStream(file);
        world.save(out);
        out.close();
        assertTrue(ProfileStore.isValidSubstrateFile(file));
        InputStream in = new FileInputStream(file);
        SimulationWorld.SaveHeader header = SimulationWorld.readSaveHeader(in);
        in.close();
        // The header is readable without loading the world, and it carries format version 3088,
        // the age and the cell count.
        assertEquals(3088, header.version);
        assertEquals(world.age, header.age, 0.0);
        assertEquals(world.cellCount, header.cellCount);

        SimulationWorld loaded = new SimulationWorld(false, new Environment());
        in = new FileInputStream(file);
        // Loading into a world built with a default Environment must restore the saved environment
        // as well, shown by lossRate 3.0.
        loaded.load(in, -1);
        in.close();
        assertEquals(world.age, loaded.age, 0.0);
        assertEquals(3.0, loaded.environment.lossRate, 0.0);
        assertEquals(world.cellCount, loaded.cellCount);
        assertEquals(world.foodCount, loaded.foodCount);
        for (int i = 0; i < world.cellCount; i++) {
            assertEquals(world.cells[i].positionX, loaded.cells[i].positionX, 0.0);
            assertEquals(world.cells[i].currentGeneIndex, loaded.cells[i].currentGeneIndex);
            assertEquals(world.cells[i].adhesins[0].partnerIndex, loaded.cells[i].adhesins[0].partnerIndex);
            assertEquals(world.cells[i].genes.length, loaded.cells[i].genes.length);
        }
        assertEquals(world.food[3].amount, loaded.food[3].amount, 0.0);

        // A newer version is refused by the header reader and the file check
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream newer = new ObjectOutputStream(bytes);
        newer.writeInt(3089);
        newer.writeDouble(1.0);
        newer.writeInt(0);
        new Environment().writeTo(newer);
        newer.close();
        try {
            SimulationWorld.readSaveHeader(new ByteArrayInputStream(bytes.toByteArray()));
            fail();
        } catch (IOException expected) {
        }
        try {
            loaded.load(new ByteArrayInputStream(bytes.toByteArray()), -1);
            fail();
        } catch (IOException expected) {
        }
        // After the refused load, the world still holds the previous load's cells.
        assertEquals(world.cellCount, loaded.cellCount);
    }

    @Test
    public void importedOldPlateIsConvertedAndLoads() throws IOException {
        // A plate in the 3055 layout: the importer swaps each genome's child pairs once
        Gene gene = mode(CellType.PHAGOCYTE, 0.3F);
        gene.countA = 1;
        gene.countB = 0;
        Cell old = cell(0.25, 0, 0.2, gene, mode(CellType.PHOTOCYTE, 0.3F));
        File source = new File(context.getCacheDir(), "Old Dish.substrate");
        FileOutputStream out = new FileOutputStream(source);
        ObjectOutputStream header = new ObjectOutputStream(out);
        // The header is written uncompressed: version 3055, age 12.5, one cell, then the plate
        // environment.
        header.writeInt(3055);
        header.writeDouble(12.5);
        header.writeInt(1);
        plate().writeTo(header);
        // Flushing before wrapping the stream in GZIP makes the header bytes reach the file ahead
        // of the compressed body.
        header.flush();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        ObjectOutputStream body = new ObjectOutputStream(zip);
        body.writeDouble(Math.PI / 2);
        old.writeTo(body);
        // One food item follows the cell, written as six floats.
        body.writeInt(1);
        for (float v : new float[]{0.5F, 0.5F, 0.01F, 0F, 0F, 0F}) {
            body.writeFloat(v);
        }
        body.close();

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The import writes the converted plate under the same file name in the activity's files
        // directory and returns label index 1.
        IndexedLabel label = ProfileStore.importGenomeFile(activity, Uri.fromFile(source));
        assertEquals(1, label.index);
        File imported = new File(activity.getFilesDir(), "Old Dish.substrate");
        InputStream in = new FileInputStream(imported);
        // The imported file is rewritten in the current 3088 layout.
        assertEquals(3088, SimulationWorld.readSaveHeader(in).version);
        in.close();
        SimulationWorld world = new SimulationWorld(false, new Environment());
        in = new FileInputStream(imported);
        world.load(in, -1);
        in.close();
        assertEquals(12.5, world.age, 0.0);
        assertEquals(1, world.cellCount);
        // countA 1 and countB 0 come back swapped, as 0 and 1.
        assertEquals(0, world.cells[0].genes[0].countA);
        assertEquals(1, world.cells[0].genes[0].countB);
        assertEquals(1, world.foodCount);
        // The food radius is derived from the third float: sqrt(0.01 / 400) = 0.005.
        assertEquals((float) Math.sqrt(0.01 / 400.0), world.food[0].radius, 1e-6F);
    }

    @Test
    public void starterBundlesHoldAGenomeAndAPlate() throws IOException {
        File bundle = new File(context.getCacheDir(), "fish.zip");
        File data = new File(context.getCacheDir(), "fish.bin");
        File thumb = new File(context.getCacheDir(), "fish.png");
        SaveBundles.copyAsset((CellLabApplication) context, "starter/Starter Fish.genome", bundle);
        // Each starter asset is a bundle. Extracting it writes the data to fish.bin and the
        // thumbnail to fish.png, and both starters reuse the same three files.
        SaveBundles.extractBundle(bundle, data, thumb);
        // Reads three genes in the 3088 layout; the third gene is a flagellocyte.
        Gene[] genes = ProfileStore.readGenes(data, 3088, 3, true);
        assertEquals(CellType.FLAGELLOCYTE, genes[2].type);

        SaveBundles.copyAsset((CellLabApplication) context, "starter/Starter Plate.substrate", bundle);
        SaveBundles.extractBundle(bundle, data, thumb);
        SimulationWorld world = new SimulationWorld(false, new Environment());
        InputStream in = new FileInputStream(data);
        world.load(in, -1);
        in.close();
        assertEquals(6, world.cellCount);
        assertTrue(world.foodCount > 0);
        // The starter fish grows on the starter plate: a head and a swimming tail
        world.random.setSeed(1);
        app.graphics.SymmetricRandom.instance.setSeed(1);
        Cell seed = cell(0, 0, 0.288, genes);
        world.addCell(seed);
        step(world, 3);
        // Three steps take the 6 plate cells plus the seed to 8 cells, and the last one moves in
        // x.
        assertEquals(8, world.cellCount);
        assertNotEquals(0.0, world.cells[world.cellCount - 1].linearVelocityX);
    }
}
