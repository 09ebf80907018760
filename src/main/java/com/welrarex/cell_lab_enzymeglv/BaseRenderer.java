package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera and frame plumbing shared by the genome preview and the microscope. The camera is a
 * centre in world units and a zoom; at zoom 1 the short edge of the surface spans 2 * size world
 * units. Events queued through the owning view run in order at the start of the next frame. When
 * no GL surface ever comes (a host without GL), a main-looper driver runs the frames instead.
 * Stand-in: where GL gives no pixels (no GL on the host), captures draw the cells with Canvas
 * (drawCellsWithCanvas) in place of the GL read-back.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    public static final long HEADLESS_FRAME_MILLIS = 16L;
    private static final String RING_VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec2 vPosition;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * vec4(vPosition, 0.0, 1.0);\n"
            + "}\n";
    private static final String RING_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "void main() {\n"
            + "    gl_FragColor = uColor;\n"
            + "}\n";
    private static final int RING_SEGMENTS = 48;

    public final Context context;
    public final float size;
    public final boolean draggable;
    /**
     * Volatile because pan and zoom write them on the UI thread while the frame reads them.
     */
    public volatile float centerX;
    public volatile float centerY;
    public volatile float zoom;
    public volatile float viewWidth;
    public volatile float viewHeight;
    /**
     * Screen pixels per world unit.
     */
    public volatile float pixelScale;
    public volatile int surfaceWidth;
    public volatile int surfaceHeight;
    public volatile boolean surfaceCreated;
    /**
     * Identity: the subclasses' own view matrix already maps the visible area onto -1..1.
     */
    public final float[] projection;
    public final ConcurrentLinkedQueue<Runnable> queuedEvents;
    public int ringProgram;
    public int ringPositionAttrib;
    public int ringMvpUniform;
    public int ringColorUniform;
    public final FloatBuffer ringVertices;
    public final float[] ringCoords;
    public Handler headlessHandler;
    public boolean headlessRunning;

    public BaseRenderer(float size, boolean draggable, Context context) {
        this.size = size;
        this.draggable = draggable;
        this.context = context;
        this.zoom = 1.0F;
        this.projection = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
        this.queuedEvents = new ConcurrentLinkedQueue<>();
        this.ringCoords = new float[RING_SEGMENTS * 2];
        ByteBuffer ringBytes = ByteBuffer.allocateDirect(RING_SEGMENTS * 8);
        ringBytes.order(ByteOrder.nativeOrder());
        this.ringVertices = ringBytes.asFloatBuffer();
    }

    public abstract int getViewMode();

    public abstract void drawScene(float[] projection);

    public abstract boolean isNeutralColor(int red, int green, int blue);

    /**
     * When false the camera stays on the origin at zoom 1.
     */
    public abstract boolean isCameraEnabled();

    /**
     * The view rotation in radians, counter-clockwise. The preview has none.
     */
    public float viewAngle() {
        return 0.0F;
    }

    /**
     * The world the software capture draws when GL gives no pixels. Null draws nothing.
     */
    public SimulationWorld sceneWorld() {
        return null;
    }

    /**
     * Work of a frame that needs no GL: the microscope steps its plate here.
     */
    public void stepFrame() {
    }

    /**
     * Derives the visible world size and the pixel scale from zoom and the surface size. Before
     * the surface size is known the display size stands in, so touches never divide by zero.
     */
    public void updateView() {
        int width = surfaceWidth;
        int height = surfaceHeight;
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = Math.max(1, metrics.widthPixels);
            height = Math.max(1, metrics.heightPixels);
        }
        if (!isCameraEnabled()) {
            centerX = 0.0F;
            centerY = 0.0F;
            zoom = 1.0F;
        }
        float currentZoom = zoom > 0.0F ? zoom : 1.0F;
        float scale = Math.min(width, height) * currentZoom / (2.0F * size);
        pixelScale = scale;
        viewWidth = width / scale;
        viewHeight = height / scale;
    }

    public final int viewPixelWidth() {
        return surfaceWidth > 0 ? surfaceWidth : Math.max(1, context.getResources().getDisplayMetrics().widthPixels);
    }

    public final int viewPixelHeight() {
        return surfaceHeight > 0 ? surfaceHeight : Math.max(1, context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Inverse of the overlays' projection (CellHighlightView, EyepieceOverlayView): screen x grows right,
     * screen y grows down, world y grows up. The view rotation is left out, as in those overlays.
     */
    public double screenToWorldX(float screenX) {
        return centerX + (screenX / (double) viewPixelWidth() - 0.5) * viewWidth;
    }

    public double screenToWorldY(float screenY) {
        return centerY + (0.5 - screenY / (double) viewPixelHeight()) * viewHeight;
    }

    public void initGl() {
        ringProgram = 0;
        int vertex = app.graphics.GlUtils.compileShader(GLES20.GL_VERTEX_SHADER, RING_VERTEX_SHADER);
        int fragment = app.graphics.GlUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, RING_FRAGMENT_SHADER);
        if (vertex == 0 || fragment == 0) {
            return;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            GLES20.glDeleteProgram(program);
            return;
        }
        ringProgram = program;
        ringPositionAttrib = GLES20.glGetAttribLocation(program, "vPosition");
        ringMvpUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        ringColorUniform = GLES20.glGetUniformLocation(program, "uColor");
    }

    /**
     * Draws a white ring of the given world radius at (x, y). Does nothing before initGl.
     */
    public void drawCircle(float[] mvp, float x, float y, float radius, float alpha) {
        if (ringProgram == 0) {
            return;
        }
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double angle = i * 2.0 * Math.PI / RING_SEGMENTS;
            ringCoords[i * 2] = x + (float) Math.cos(angle) * radius;
            ringCoords[i * 2 + 1] = y + (float) Math.sin(angle) * radius;
        }
        ((Buffer) ringVertices).position(0);
        ringVertices.put(ringCoords);
        ((Buffer) ringVertices).position(0);
        GLES20.glUseProgram(ringProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(ringPositionAttrib);
        GLES20.glVertexAttribPointer(ringPositionAttrib, 2, GLES20.GL_FLOAT, false, 8, ringVertices);
        GLES20.glUniformMatrix4fv(ringMvpUniform, 1, false, mvp, 0);
        GLES20.glUniform4f(ringColorUniform, 1.0F, 1.0F, 1.0F, alpha);
        GLES20.glLineWidth(2.0F);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, RING_SEGMENTS);
        GLES20.glDisableVertexAttribArray(ringPositionAttrib);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceCreated = true;
        initGl();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceCreated = true;
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        updateView();
    }

    /**
     * Queued events first, then the frame's GL-free work, then the drawing. Synchronized because the
     * headless driver and a GL thread that starts late may both call it.
     */
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Only the GL thread passes a GL10; subclasses may create the surface without calling up.
        if (gl != null) {
            surfaceCreated = true;
        }
        runQueuedEvents();
        stepFrame();
        drawScene(projection);
    }

    public final void runQueuedEvents() {
        Runnable event;
        while ((event = queuedEvents.poll()) != null) {
            event.run();
        }
    }

    /**
     * Runs the frames on the main looper while the view is attached and no GL surface has been
     * created; a real surface takes over as soon as it exists.
     */
    public final void attachHeadlessDriver(final View view) {
        headlessHandler = new Handler(Looper.getMainLooper());
        final Runnable frame = new Runnable() {
            public void run() {
                if (surfaceCreated || !view.isAttachedToWindow()) {
                    headlessRunning = false;
                    return;
                }
                onDrawFrame(null);
                headlessHandler.postDelayed(this, HEADLESS_FRAME_MILLIS);
            }
        };
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                if (!headlessRunning && !surfaceCreated) {
                    headlessRunning = true;
                    headlessHandler.postDelayed(frame, HEADLESS_FRAME_MILLIS);
                }
            }

            public void onViewDetachedFromWindow(View v) {
                headlessHandler.removeCallbacks(frame);
                headlessRunning = false;
            }
        });
    }

    /**
     * Draws the scene and reads it back. Pixels of the clear colour (isNeutralColor) become
     * transparent. When GL gives no pixels at all, the cells are drawn with Canvas instead.
     */
    public Bitmap captureBitmap() {
        int width = viewPixelWidth();
        int height = viewPixelHeight();
        drawScene(projection);
        GLES20.glFinish();
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        int[] pixels = new int[width * height];
        // GL always reports alpha for a drawn surface; an all-zero buffer means no GL pixels.
        boolean anyPixel = false;
        for (int row = 0; row < height; row++) {
            // GL rows run bottom-up, Bitmap rows top-down.
            int sourceRow = height - 1 - row;
            for (int column = 0; column < width; column++) {
                int offset = (sourceRow * width + column) * 4;
                int red = pixelBuffer.get(offset) & 255;
                int green = pixelBuffer.get(offset + 1) & 255;
                int blue = pixelBuffer.get(offset + 2) & 255;
                int alpha = pixelBuffer.get(offset + 3) & 255;
                if (alpha != 0) {
                    anyPixel = true;
                }
                if (alpha == 0 || isNeutralColor(red, green, blue)) {
                    continue;
                }
                pixels[row * width + column] = 0xff000000 | red << 16 | green << 8 | blue;
            }
        }
        if (!anyPixel) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawCellsWithCanvas(new Canvas(bitmap), sceneWorld(), centerX, centerY, viewWidth, viewHeight, viewAngle(), width, height);
            return bitmap;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Software stand-in for the GL cell drawing: each cell is a disc of its colour (as the world's
     * render mode draws it) and radius at its projected position, on a transparent background.
     */
    public static void drawCellsWithCanvas(Canvas canvas, SimulationWorld world, float centerX, float centerY,
                                           float viewWidth, float viewHeight, float angle, int width, int height) {
        if (world == null || world.cells == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        float scale = width / Math.max(1e-6F, viewWidth);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        int count = Math.min(world.cellCount, world.cells.length);
        for (int i = 0; i < count; i++) {
            Cell cell = world.cells[i];
            if (cell == null) {
                continue;
            }
            double dx = cell.positionX - centerX;
            double dy = cell.positionY - centerY;
            double u = cos * dx - sin * dy;
            double v = sin * dx + cos * dy;
            float x = (float) ((u / viewWidth + 0.5) * width);
            float y = (float) ((0.5 - v / viewHeight) * height);
            float radius = Math.max(1.0F, (float) cell.cellRadius * scale);
            float[] color = world.renderColor(cell.colorRgba[0], cell.colorRgba[1], cell.colorRgba[2]);
            paint.setARGB(255, colorByte(color[0]), colorByte(color[1]), colorByte(color[2]));
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    /**
     * True when no pixel has any colour or alpha, which is what a read-back without GL gives.
     */
    public static boolean isBlank(int[] pixels) {
        for (int pixel : pixels) {
            if (pixel != 0) {
                return false;
            }
        }
        return true;
    }

    private static int colorByte(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }
}
