/*
 * Tests the microscope page of LabActivity under Robolectric with native graphics: how the speed
 * modes step the plate, the camera, touches and pinches, the tools, and bitmap captures. setUp
 * reports plenty of free memory, opens a new plate and runs frames, then keeps the microscope
 * fragment, its GL view and its renderer. The tests change the plate through view.queueEvent and
 * touch events, and those changes only show in the renderer after frames() advances the main
 * looper. Most tests freeze the plate with temperature mode 0 first, so cells stay where they were
 * put. screenX and screenY turn world positions into view pixels from the renderer's current
 * centre and visible size, so they must be recomputed after the camera moves.
 */
package com.welrarex.cell_lab_enzymeglv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The microscope page: the plate runs, the camera moves and the tools act through touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroscopeTest {
    private LabActivity lab;
    private MicroscopeFragment micro;
    private MicroscopeGlView view;
    private MicroscopeRenderer renderer;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The tutorial index is set to -1 before the activity starts, so tutorial state left by
        // another test cannot carry in.
        CellLabUtils.tutorialActiveIndex = -1;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2 GiB, reported to the activity manager shadow as available memory.
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Starts LabActivity with old set to 0 and the plate name "new plate". The 100 ms of
        // frames lets its fragments and the GL view come up.
        Intent intent = new Intent(context, LabActivity.class).putExtra("old", 0).putExtra("name", "new plate");
        lab = Robolectric.buildActivity(LabActivity.class, intent).setup().get();
        frames(100);
        micro = (MicroscopeFragment) lab.findLabFragmentByIndex(1);
        view = micro.microscopeGlView;
        renderer = view.renderer;
    }

    /** Runs the UI thread and the microscope's frames, which run the queued GL events in order. */
    private static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tool(int tool) {
        // Simulates choosing index 0 of a dialog list whose only entry is the tool number. The 4
        // is passed to the listener as it stands, and the frames let the choice reach the
        // renderer.
        new DialogActionListener(lab, new Integer[]{tool}, 4).onClick(null, 0);
        frames(50);
    }

    /** A cell from the editor's genome, placed as the injector places it; returns it. */
    private Cell addCell(final double x, final double y) {
        view.queueEvent(new Runnable() {
            public void run() {
                // Runs on the GL event queue like the injector tool. Once the frames have run, the
                // new cell is the last one, at cellCount - 1.
                renderer.injectCellAt(x, y);
            }
        });
        frames(50);
        return renderer.world.cells[renderer.world.cellCount - 1];
    }

    private float screenX(double worldX) {
        // The offset from the centre is taken as a fraction of the visible width and shifted by
        // 0.5. For example, worldX = centerX + viewWidth/4 gives 0.75 of the view's width.
        return (float) (((worldX - renderer.centerX) / renderer.viewWidth + 0.5) * view.getWidth());
    }

    private float screenY(double worldY) {
        // The y axis is flipped because world y grows upward and screen y grows downward. worldY =
        // centerY + viewHeight/4 gives 0.25 of the view's height.
        return (float) ((0.5 - (worldY - renderer.centerY) / renderer.viewHeight) * view.getHeight());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap well after the last one, so the two are no double tap. */
    private void tap(float x, float y) {
        // Waiting 350 ms before the tap exceeds Android's default 300 ms double-tap timeout.
        frames(350);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(50);
    }

    /** Two fingers at (x +- span/2, y). */
    private void pinch(int action, float x, float y, float span) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit at x minus half the span and x plus half the span. For example, x =
            // 100 with span 100 puts them at 50 and 150.
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static <T extends View> T findView(View root, Class<T> type, String text) {
        // A null text matches any view of the type. A non-null text casts the view to TextView, so
        // type must then be TextView or a subclass. The first match depth-first wins.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void speedModesStepThePlateAndTheOverlaysFollow() {
        micro.setPerformanceOverlayVisible(true);
        // The array is indexed by mode number, not by the order the loop visits the modes.
        double[] hours = new double[4];
        // Frozen, normal, slow motion, then incubation at x3.
        int[] modes = {0, 1, 3, 2};
        // Progress 2 is the setting that the speed label shows as x3.
        micro.incubationSpeedSeekBar.setProgress(2);
        for (int mode : modes) {
            lab.selectTemperatureMode(mode);
            frames(50);
            // Each mode first gets 50 ms to settle, and then the plate age is measured over one
            // second.
            double before = renderer.world.age;
            frames(1000);
            hours[mode] = renderer.world.age - before;
        }
        assertEquals(0.0, hours[0], 0.0);
        assertTrue(hours[1] > 0.0);
        // Slow motion must run at a quarter of normal speed, within 0.05.
        assertEquals(0.25, hours[3] / hours[1], 0.05);
        // Incubation is expected at x3, or at the renderer's maximum if that is lower, with a
        // loose tolerance of 0.3.
        assertEquals(Math.min(3, renderer.maxIncubationMultiplier), hours[2] / hours[1], 0.3);
        assertEquals(View.VISIBLE, micro.incubationSpeedLayout.getVisibility());
        assertEquals("x3", micro.incubationSpeedTextView.getText().toString());
        lab.selectTemperatureMode(0);
        frames(300);
        // After freezing, 300 ms of frames lets the renderer's food count match the world's, and
        // the performance overlay text must show it.
        assertEquals(renderer.world.foodCount, renderer.foodCount);
        assertTrue(micro.performanceTextView.getText().toString().contains("food " + renderer.foodCount));
    }

    @Test
    public void diagnosticsTapShowsTheCellAndTheCameraLockFollowsIt() {
        lab.selectTemperatureMode(0);
        final Cell cell = addCell(0.1, 0.05);
        tool(4);
        tap(screenX(cell.positionX), screenY(cell.positionY));
        // The only cell is at index 0, so a diagnostics tap on it must select index 0, mark the
        // cell and show a non-empty info panel.
        assertEquals(0, renderer.selectedCellIndex);
        assertEquals(1, cell.selectionState);
        assertEquals(View.VISIBLE, micro.cellInfoTextView.getVisibility());
        assertTrue(micro.cellInfoTextView.getText().length() > 0);

        // With the camera lock the view keeps the cell in its centre as it moves.
        micro.diagnosticsCameraLockCheckBox.performClick();
        assertTrue(micro.isDiagnosticsCameraLockEnabled());
        view.queueEvent(new Runnable() {
            public void run() {
                // The cell is moved on the GL queue. With the lock on, the camera centre must
                // follow it to -0.2.
                cell.positionX = -0.2;
            }
        });
        frames(50);
        assertEquals(-0.2, renderer.centerX, 1e-5);

        // A tap on empty space clears the selection and hides the panel.
        tap(screenX(0.3), screenY(-0.3));
        assertEquals(-1, renderer.selectedCellIndex);
        assertEquals(0, cell.selectionState);
        assertEquals(View.GONE, micro.cellInfoTextView.getVisibility());
    }

    @Test
    public void holdToolDragsACellAndEmptySpacePansTheCamera() {
        lab.selectTemperatureMode(0);
        Cell cell = addCell(0.0, 0.0);
        tool(1);
        float x = screenX(0.0);
        float y = screenY(0.0);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A 40 px drag on the cell must move it by 40 / pixelScale in world units and leave the
        // camera still. Lifting the finger must clear the pointer flag.
        touch(MotionEvent.ACTION_MOVE, x + 40, y);
        // The finger rests before it lifts, so the gesture is no fling.
        frames(100);
        touch(MotionEvent.ACTION_UP, x + 40, y);
        frames(50);
        assertEquals(40 / renderer.pixelScale, cell.positionX, 1e-4);
        assertEquals(0.0, renderer.centerX, 0.0);
        assertFalse(renderer.pointerDown[0]);

        // The same drag from empty space moves the camera the other way.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_MOVE, 45, 5);
        frames(100);
        touch(MotionEvent.ACTION_UP, 45, 5);
        frames(50);
        assertEquals(-40 / renderer.pixelScale, renderer.centerX, 1e-4);
        assertEquals(40 / renderer.pixelScale, cell.positionX, 1e-4);
    }

    @Test
    public void pinchZoomsAboutTheFingersAndTheCameraStaysOverTheDish() {
        tool(4);
        // Three quarters across the view, so zooming about an off-centre point is tested. The
        // world x under that point must not change.
        float x = view.getWidth() * 0.75F;
        float y = view.getHeight() * 0.5F;
        double worldX = renderer.screenToWorldX(x);
        float zoom = renderer.zoom;
        // The second pointer goes down at index 1, shifted into the action's pointer-index bits.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 100);
        pinch(MotionEvent.ACTION_MOVE, x, y, 120);
        // The span grows 100 to 120 to 144, a factor of 1.2 each step, so the zoom must grow by
        // 1.44 in all.
        pinch(MotionEvent.ACTION_MOVE, x, y, 144);
        frames(50);
        assertEquals(zoom * 1.44F, renderer.zoom, 1e-3);
        assertEquals(worldX, renderer.screenToWorldX(x), 1e-5);
        assertTrue(micro.zoomTextView.getText().toString().endsWith("x"));
        // The eyepiece overlay must copy the renderer's centre and visible width exactly.
        assertEquals(renderer.centerX, micro.eyepieceOverlayView.centerX, 0.0F);
        assertEquals(renderer.viewWidth, micro.eyepieceOverlayView.worldWidth, 0.0F);

        // However far the finger goes, the centre stays over the dish.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // A far larger drag than the dish: the centre must stop at minus the dish radius.
        touch(MotionEvent.ACTION_MOVE, 100000, 0);
        frames(100);
        touch(MotionEvent.ACTION_UP, 100000, 0);
        frames(50);
        assertEquals(-renderer.world.environment.radius, renderer.centerX, 1e-5);
    }

    @Test
    public void magnifyingLensesZoomOneStepPerPinch() {
        findView(micro.getView(), android.widget.CheckBox.class, lab.getString(com.massivemistakes.hydralab.dev.R.string.eyepiece_magnifying_lenses)).performClick();
        frames(50);
        assertTrue(CellLabUtils.isMagnifyingLensesEnabled(lab));
        float zoom = renderer.zoom;
        float x = view.getWidth() / 2F;
        // With the magnifying lenses on, growing spans of 100, 130 and 200 must give one lens
        // step. That means scaleStep 1, zoom times LENS_STEP and one overlay spin turn.
        pinch(MotionEvent.ACTION_MOVE, x, 100, 100);
        pinch(MotionEvent.ACTION_MOVE, x, 100, 130);
        pinch(MotionEvent.ACTION_MOVE, x, 100, 200);
        assertEquals(1, renderer.scaleStep);
        assertEquals(zoom * MicroscopeRenderer.LENS_STEP, renderer.zoom, 1e-3);
        assertEquals(1, micro.eyepieceOverlayView.spinTurns);
    }

    @Test
    public void injectorAddsCellsOnlyInsideTheDish() {
        lab.selectTemperatureMode(0);
        tool(0);
        // A tap at (0.05, 0) lies inside the dish and adds one cell there, with cellTag 1. The
        // corner tap must add none.
        tap(screenX(0.05), screenY(0.0));
        assertEquals(1, renderer.world.cellCount);
        assertEquals(0.05, renderer.world.cells[0].positionX, 1e-4);
        assertEquals(1, renderer.world.cells[0].cellTag);
        // The view's corner lies outside the round dish.
        tap(1, 1);
        assertEquals(1, renderer.world.cellCount);
    }

    @Test
    public void substanceAndColourInjectorsActOnTheTappedSpot() {
        lab.selectTemperatureMode(0);
        Cell cell = addCell(0.0, 0.0);
        tool(6);
        // Item 3 of the substance dialog is chosen, then the S3 selector and the + button. The tap
        // must set the cell's effect value at index 2 to -1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        frames(50);
        // Signal 3, negative, from the fragment's selector.
        findView(micro.getView(), TextView.class, "S3").performClick();
        findView(micro.getView(), Button.class, "+").performClick();
        frames(50);
        tap(screenX(cell.positionX), screenY(cell.positionY));
        assertEquals(-1F, cell.effectValues[2], 0F);

        tool(6);
        // Item 0 of the same dialog adds food. New food starts at the old count, and its x must
        // lie within viewWidth times SUBSTANCE_SPOT_OF_VIEW of the tap.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        frames(50);
        int food = renderer.world.foodCount;
        tap(screenX(0.3), screenY(0.0));
        assertTrue(renderer.world.foodCount > food);
        assertEquals(0.3, renderer.world.food[food].positionX, renderer.viewWidth * MicroscopeRenderer.SUBSTANCE_SPOT_OF_VIEW);

        tool(7);
        // The colour injector must copy the lab's colour into the cell. Red and blue are compared
        // as 0 to 1 fractions of 255.
        int color = lab.getColorInjectorColor();
        tap(screenX(cell.positionX), screenY(cell.positionY));
        assertEquals(Color.red(color) / 255F, cell.colorRgba[0], 1e-6F);
        assertEquals(Color.blue(color) / 255F, cell.colorRgba[2], 1e-6F);
    }

    @Test
    public void genomeInjectorTurnsTheHeldCellByTheConfirmedAngle() {
        lab.selectTemperatureMode(0);
        Cell cell = addCell(0.0, 0.0);
        double heading = cell.headingAngle;
        // Two genes are set so that the later length check proves the editor's genome replaced
        // them.
        cell.genes = SaveBundles.newGenes(2);
        tool(5);
        touch(MotionEvent.ACTION_DOWN, screenX(0.0), screenY(0.0));
        // Holding past the long-press timeout opens angle editing. While it is open the plate age
        // must not change, even at normal speed.
        frames(ViewConfiguration.getLongPressTimeout() + 100);
        touch(MotionEvent.ACTION_UP, screenX(0.0), screenY(0.0));
        frames(50);
        assertTrue(renderer.injectorAngleEditing);
        // The plate holds still while the angle is chosen, even at normal speed.
        lab.selectTemperatureMode(1);
        double age = renderer.world.age;
        frames(200);
        assertEquals(age, renderer.world.age, 0.0);

        View root = micro.getView();
        EditText angle = findView(root, EditText.class, null);
        // 90 is read as degrees: confirming must turn the heading by π/2, give the cell the
        // editor's genes and cellTag 4, and let the plate run again.
        angle.setText("90");
        findView(root, Button.class, lab.getString(com.massivemistakes.hydralab.dev.R.string.genome_injector_confirm)).performClick();
        frames(50);
        assertFalse(renderer.injectorAngleEditing);
        assertEquals(heading + Math.PI / 2, cell.headingAngle, 1e-5);
        assertEquals(lab.getEditorGenesForRenderer().length, cell.genes.length);
        assertEquals(4, cell.cellTag);
        assertTrue(renderer.world.age > age);
    }

    @Test
    public void injectorAngleReadsTheDecimalMarkInEitherLocale() {
        Locale locale = Locale.getDefault();
        try {
            // German groups thousands with the point and marks decimals with the comma.
            Locale.setDefault(Locale.GERMANY);
            // Under either locale both "12.5" and "12,5" must read as 12.5. An empty string gives
            // the fallback passed in, here -30.
            assertEquals(12.5F, micro.parseInjectorAngle("12.5", 0F), 0F);
            assertEquals(12.5F, micro.parseInjectorAngle("12,5", 0F), 0F);
            Locale.setDefault(Locale.US);
            assertEquals(12.5F, micro.parseInjectorAngle("12,5", 0F), 0F);
            assertEquals(-30F, micro.parseInjectorAngle("", -30F), 0F);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void microCameraSavesTheOrganismInItsFrameAsTheGenomeThumbnail() throws Exception {
        lab.selectTemperatureMode(0);
        addCell(0.0, 0.0);
        GenomeEditorFragment editor = (GenomeEditorFragment) lab.findLabFragmentByIndex(2);
        editor.currentGenomeFileName = "Fish";
        String file = GenomeFreezerFragment.genomeFilenameForName("Fish");
        // The editor's genes are saved under the file name for "Fish". Capturing in micro-camera
        // mode 1 at zoom fraction 0.6 must then write that genome's thumbnail, square and opaque
        // at its centre.
        ProfileStore.saveGenes(new java.io.File(lab.getFilesDir(), file), editor.editedGenes);
        lab.enterMicroCameraMode(1);
        lab.setMicroCameraZoomFraction(0.6F, true);
        frames(100);
        lab.captureActiveMicroCameraThumbnail();
        frames(100);
        Bitmap thumbnail;
        try (java.io.InputStream in = new java.io.FileInputStream(SaveEntry.thumbnailFile(lab, file))) {
            thumbnail = android.graphics.BitmapFactory.decodeStream(in);
        }
        assertNotNull(thumbnail);
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
        assertEquals(255, Color.alpha(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)));
    }

    @Test
    public void sepiaLensFilterTonesTheDrawnPlate() {
        lab.selectTemperatureMode(0);
        Cell cell = addCell(0.0, 0.0);
        int x = (int) screenX(cell.positionX);
        int y = (int) screenY(cell.positionY);
        // The pixel under the cell is read before the filter. The lens button opens a list whose
        // item 2 is clicked, and the pixel must then change and have red ≥ green ≥ blue.
        int plain = renderer.captureBitmap().getPixel(x, y);
        lab.findViewById(com.massivemistakes.hydralab.dev.R.id.lab_button_lens).performClick();
        android.widget.ListView filters = (android.widget.ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        shadowOf(filters).performItemClick(2); // sepia
        frames(50);
        int sepia = renderer.captureBitmap().getPixel(x, y);
        assertNotEquals(plain, sepia);
        assertTrue(Color.red(sepia) >= Color.green(sepia) && Color.green(sepia) >= Color.blue(sepia));
    }

    @Test
    public void capturesDrawTheCellsWithoutGl() {
        lab.selectTemperatureMode(0);
        Cell cell = addCell(0.0, 0.0);
        // captureBitmap draws without GL. The pixel under the cell must carry the cell's red
        // channel scaled to 0 to 255, and a view corner must stay transparent.
        Bitmap capture = renderer.captureBitmap();
        int pixel = capture.getPixel((int) screenX(cell.positionX), (int) screenY(cell.positionY));
        assertEquals(Math.round(cell.colorRgba[0] * 255), Color.red(pixel));
        assertEquals(0, Color.alpha(capture.getPixel(1, 1)));

        SimulationWorld world = new SimulationWorld(true, CellRenderer.createPreviewEnvironment());
        // A preview-world rendering of a phagocyte must be opaque at (83, 83) and transparent at
        // (0, 0).
        Bitmap icon = CellRenderer.renderCellBitmap(world, CellType.PHAGOCYTE, 0, 1);
        assertEquals(255, Color.alpha(icon.getPixel(83, 83)));
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
    }
}
