/*
 * Renders a preview of one genome growing in a static SimulationWorld, and can also draw a single
 * posed cell into a bitmap. The constructor builds the world and a quad used for split markers,
 * and onSurfaceCreated loads the marker shader. drawScene builds a rotated, scaled view matrix,
 * seeds and fast-forwards the world once, and then draws the world in several passes. The
 * simulated, seed and viewDirty fields are shared between drawScene and panView. The world is
 * rebuilt only while simulated is false, and view bounds are re-sent after a pan. The static
 * renderCellBitmap draws one cell of a given type offscreen for a chosen animation frame, and
 * falls back to Canvas drawing when the GL read-back is blank.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;

import app.graphics.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CellRenderer extends BaseRenderer {
   /**
    * Seeds the world's random generator in drawScene when hasActiveGenes is true; otherwise the
    * fixed seed 1337 is used, so the same genes always give the same preview.
    */
   public long seed;
   public final SimulationWorld world;
   public final float[] modelMatrix;
   public final float[] combinedMatrix;
   public int program;
   public int positionAttrib;
   public int centerAttrib;
   public int mvpMatrixUniform;
   public int colorUniform;
   public final FloatBuffer quadVertices;
   public final ShortBuffer quadIndices;
   public boolean shaderReady;
   /**
    * Passed to the world's draw passes; the value 2 also sets world.renderMode to 2.
    */
   public int viewMode;
   public boolean overlayHidden;
   public float rotation;
   public boolean showForces;
   public Gene[] genes;
   /**
    * Simulated time to fast-forward in drawScene, turned into whole steps of 0.02.
    */
   public double timeAccumulator;
   /**
    * Cells whose currentGeneIndex equals this get a circle drawn under them, unless overlayHidden
    * is set.
    */
   public int highlightedGeneIndex;
   public CellSelection selection;
   public double zoomLevel;
   public float lastLeft;
   public float lastRight;
   public float lastBottom;
   public float lastTop;
   /**
    * True once the current bounds have been sent to the world; a new simulation and panView clear
    * it, so the next frame sends the bounds again.
    */
   public boolean viewDirty;
   /**
    * Shared by all instances and incremented by each constructor, so renderers created within the
    * same nanoTime tick still get different seeds.
    */
   public static long seedCounter;
   public boolean pendingReset;
   /**
    * When set, the next simulation compares world.spawnedCells with seedStepLimit and may set
    * seedRestart; the flag is cleared afterwards either way.
    */
   public boolean seedPending;
   public int seedStepLimit;
   public boolean seedRestart;
   /**
    * Guards the rebuild and fast-forward block in drawScene; that block sets it, so later frames
    * redraw the same world until the flag is cleared.
    */
   public boolean simulated;

   public static Bitmap renderCellBitmap(SimulationWorld world, CellType type, int frame, int frameCount) {
      boolean flagellocyte = type == CellType.FLAGELLOCYTE;
      // 336 px over 0.174 units and 166 px over 0.086 units give about 1931 px per unit, so both
      // widths keep the same pixel density.
      int width = flagellocyte ? 336 : 166;
      int height = 166;
      float sceneWidth = flagellocyte ? 0.174F : 0.086F;
      // Column-major scale that maps x in ±sceneWidth/2 and y in ±0.043 to clip space; 23.255814
      // is 2/0.086.
      float[] projection = new float[]{2.0F / sceneWidth, 0.0F, 0.0F, 0.0F, 0.0F, 23.255814F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
      GLES20.glViewport(0, 0, width, height);
      // Clearing first leaves the new cell as the only one in the world, so it lands in slot 0,
      // which the loop below writes into.
      world.clear();
      Cell cell = new Cell();
      Gene gene = new Gene();
      gene.type = type;
      gene.position[0] = 0.6156863F;
      gene.position[1] = 0.9254902F;
      gene.position[2] = 0.96862745F;
      gene.radius = 0.2538F;
      gene.ratio = 0.5F;
      gene.rate = 1.0F;
      gene.countA = 0;
      gene.countB = 0;
      gene.makesAdhesin = true;
      gene.childAKeepsAdhesin = true;
      gene.childBKeepsAdhesin = true;
      gene.flagP = true;
      gene.initialMode = true;
      // The guard keeps genes with a shorter parameter array from throwing.
      if (gene.floatParams.length > 7) {
         gene.floatParams[7] = 30.0F;
      }

      cell.genes = new Gene[]{gene};
      cell.currentGeneIndex = 0;
      cell.positionX = flagellocyte ? -0.002 : 0.0;
      cell.positionY = 0.0;
      cell.cellMass = 0.288;
      cell.cellRadius = 0.034;
      // Lipocytes start with half their default size; other types with a default size get all of
      // it.
      if (type == CellType.LIPOCYTE) {
         cell.lipidStore = type.defaultSize() * 0.5F;
      } else if (type.hasDefaultSize()) {
         cell.lipidStore = type.defaultSize();
      }

      cell.colorRgba[0] = gene.position[0];
      cell.colorRgba[1] = gene.position[1];
      cell.colorRgba[2] = gene.position[2];
      cell.colorRgba[3] = 1.0F;
      cell.linearVelocityY = 0.0;
      cell.linearVelocityX = 0.0;
      cell.carbon = 0.0;
      cell.sulfur = 0.0;
      cell.headingAngle = 0.0;
      cell.velocityY = 0.9;
      cell.displayScale = 1.45F;
      cell.linkCount = 0;
      cell.adhesinCount = 0;
      cell.nitrogenReserve = 1.0;
      cell.parentIndex = -1;
      cell.swellAmount = 0.65F;
      cell.shrinkAmount = 2.1F;
      cell.isMirrored = false;
      cell.contractionLevel = 0.25F;
      cell.bendLevel = 0.35F;
      cell.liftLevel = 0.0F;
      cell.swellLevel = 0.0F;

      int index;
      for(index = 0; index < cell.effectValues.length; ++index) {
         cell.effectValues[index] = index % 2 == 0 ? 0.9F : 0.75F;
      }

      for(index = 0; index < cell.spareValues.length; ++index) {
         cell.spareValues[index] = index % 2 == 0 ? 12.0F : 10.0F;
      }

      // Pose the cell for the requested animation frame, chosen by cell type ordinal
      if (frameCount > 1 && isStructuredType(type)) {
         // One full turn spread over the frames; for example, frame 2 of 8 gives angle π/2 ≈
         // 1.5708 and phase ≈ 0.01396.
         double angle = (double)frame * 6.283185307179586 / (double)frameCount;
         float phase = (float)(angle / 112.5);
         switch(type.ordinal()) {
         case 1:
            cell.swellAmount = phase * 3.0F;
            break;
         case 2:
         case 19:
            cell.headingAngle = angle;
            cell.velocityY = -angle;
            break;
         case 6:
            cell.headingAngle = 0.0;
            cell.velocityY = angle;
            break;
         case 10:
         case 11:
         case 13:
         case 20:
         case 21:
         case 22: {
            // Two sine waves with amplitude 0.92, the second 0.18 of a cycle behind the first; the
            // floor keeps each phase in [0, 1) before scaling by 2π.
            double progress = (double)frame / (double)frameCount;
            double firstPhase = progress + 0.0;
            cell.effectValues[0] = (float)(Math.sin((firstPhase - Math.floor(firstPhase)) * 6.283185307179586) * 0.92);
            double secondPhase = progress + 0.18;
            cell.effectValues[1] = (float)(Math.sin((secondPhase - Math.floor(secondPhase)) * 6.283185307179586) * 0.92);
            cell.spareValues[0] = 0.0F;
            cell.spareValues[1] = 0.0F;
            break;
         }
         case 12:
            cell.contractionLevel = 0.18F;
            cell.bendLevel = (float)(Math.sin(angle) * 0.68);
            break;
         case 14:
            // Ramps linearly from 0 at frame 0 toward 5 at the last frame.
            cell.swellAmount = (float)(5.0 * (double)frame / (double)frameCount);
            break;
         case 15: {
            float swing = (float)(Math.sin(angle) * 0.45);
            Gene selected = cell.genes[cell.currentGeneIndex];
            // Segments 5 and 6 swing in opposite directions, up to ±0.45.
            selected.segments[5].posY = swing;
            selected.segments[6].posY = -swing;
            break;
         }
         case 17:
            // Both amounts are set to the same negative value, for example −0.0558 at phase
            // 0.01396.
            cell.swellAmount = -phase * 4.0F;
            cell.shrinkAmount = cell.swellAmount;
            break;
         default:
            break;
         }
      }

      world.addCell(cell);

      // This writes 16 entries, so both arrays are assumed to hold at least 16 values.
      for(index = 0; index < 16; ++index) {
         if (type != CellType.AXON && type != CellType.GANGLIOCYTE && type != CellType.NEUROCYTE && type != CellType.STEREOCYTE && type != CellType.SENSEOCYTE && type != CellType.SCOPOCYTE) {
            world.cells[0].effectValues[index] = index % 2 == 0 ? 0.9F : -0.8F;
            world.cells[0].spareValues[index] = index % 2 == 0 ? 12.0F : -10.0F;
         } else {
            // The types listed above reuse the two posed effect values, alternating, with spare
            // values set to zero; all other types get fixed alternating values.
            world.cells[0].effectValues[index] = index % 2 == 0 ? cell.effectValues[0] : cell.effectValues[1];
            world.cells[0].spareValues[index] = 0.0F;
         }
      }

      world.setViewBounds(-sceneWidth * 0.5F, sceneWidth * 0.5F, -0.043F, 0.043F);
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      // The opaque pass writes depth; the blended pass after it reads depth without writing it, so
      // transparent parts do not hide one another.
      GLES20.glDepthMask(true);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      GLES20.glDisable(GLES20.GL_BLEND);
      world.drawOpaque(projection, 0);
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      GLES20.glDepthMask(false);
      world.drawBlended(projection, 0);
      // Holds height × 4 bytes per column (166 × 4 = 664), which is one RGBA byte quad per pixel.
      ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * 664);
      pixelBuffer.order(ByteOrder.nativeOrder());
      GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
      int[] pixels = new int[width * height];

      for(int row = 0; row < height; ++row) {
         // glReadPixels returns rows from the bottom up, while Bitmap rows run from the top down,
         // so rows are read in reverse order.
         int sourceRow = height - 1 - row;

         for(int column = 0; column < width; ++column) {
            int offset = (sourceRow * width + column) * 4;
            int red = pixelBuffer.get(offset) & 255;
            int green = pixelBuffer.get(offset + 1) & 255;
            int blue = pixelBuffer.get(offset + 2) & 255;
            int alpha = pixelBuffer.get(offset + 3) & 255;
            // Only nearly transparent pixels keep their alpha, the rest become opaque
            if (alpha <= 32) {
               offset = alpha;
            } else {
               offset = 255;
            }

            // Packs the bytes as ARGB_8888, with offset now holding the adjusted alpha.
            pixels[row * width + column] = red << 16 | offset << 24 | green << 8 | blue;
         }
      }

      // Without GL the read-back stays empty, and the cell is drawn with Canvas instead.
      if (BaseRenderer.isBlank(pixels)) {
         Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         // Canvas drawing uses the same scene width and a height of 0.086, so the fallback matches
         // the GL framing.
         BaseRenderer.drawCellsWithCanvas(new Canvas(bitmap), world, 0.0F, 0.0F, sceneWidth, 0.086F, 0.0F, width, height);
         return bitmap;
      }

      return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
   }

   /**
    * Selects the types whose animation frames are posed by the ordinal switch in renderCellBitmap;
    * every other type is drawn unposed in each frame.
    */
   public static boolean isStructuredType(CellType type) {
      return type == CellType.PHOTOCYTE
              || type == CellType.ADIPOCYTE
              || type == CellType.FLAGELLOCYTE
              || type == CellType.MYOCYTE
              || type == CellType.STEMOCYTE
              || type == CellType.BUOYOCYTE
              || type == CellType.SECROCYTE
              || type == CellType.CILIOCYTE
              || type == CellType.NEUROCYTE
              || type == CellType.GANGLIOCYTE
              || type == CellType.AXON
              || type == CellType.SENSEOCYTE
              || type == CellType.STEREOCYTE
              || type == CellType.SCOPOCYTE;
   }

   /**
    * Builds the same settings as the constructor's environment, except that maxWidth is 4 instead
    * of 128.
    */
   public static Environment createPreviewEnvironment() {
      Environment environment = new Environment();
      environment.lossRate = 0.0;
      environment.decayRate = 0.0;
      environment.ionLevel = 0.0;
      environment.viscosity = 1.0;
      environment.radiationChance = 0.0;
      environment.staticWorld = true;
      environment.radius = 75.0;
      environment.mirrorMode = 0;
      environment.maxWidth = 4;
      environment.timeScale = 1.0;
      return environment;
   }

   /**
    * The world uses a static environment, and the view starts centred on the origin at zoom 8.
    */
   public CellRenderer(Context context) {
      super(1.1F, true, context);
      this.seed = 1337L;
      this.viewMode = 0;
      this.modelMatrix = new float[16];
      this.combinedMatrix = new float[16];
      this.timeAccumulator = 0.0;
      this.selection = null;
      Environment environment = new Environment();
      environment.lossRate = 0.0;
      environment.decayRate = 0.0;
      environment.ionLevel = 0.0;
      environment.viscosity = 1.0;
      environment.radiationChance = 0.0;
      environment.staticWorld = true;
      environment.radius = 75.0;
      environment.mirrorMode = 0;
      environment.maxWidth = 128;
      environment.timeScale = 1.0;
      this.world = new SimulationWorld(true, environment);
      this.centerX = 0.0F;
      this.centerY = 0.0F;
      this.zoom = 8.0F;
      this.timeAccumulator = 0.0;
      // Mixes the clock with a per-instance counter so each renderer's seed differs.
      this.seed = System.nanoTime() ^ ++seedCounter * -7046029254386353131L;
      this.showForces = false;
      // 32 bytes hold the 8 floats of four corner points (x, y) of a unit quad; native byte order
      // is required for GL to read them.
      ByteBuffer vertexBytes = ByteBuffer.allocateDirect(32);
      vertexBytes.order(ByteOrder.nativeOrder());
      this.quadVertices = vertexBytes.asFloatBuffer();
      this.quadVertices.put(new float[]{-1.0F, -1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F});
      ((Buffer) this.quadVertices).position(0);
      // 12 bytes hold 6 shorts: two triangles, 0-1-2 and 0-2-3, covering the quad.
      ByteBuffer indexBytes = ByteBuffer.allocateDirect(12);
      indexBytes.order(ByteOrder.nativeOrder());
      this.quadIndices = indexBytes.asShortBuffer();
      this.quadIndices.put(new short[]{0, 1, 2, 0, 2, 3});
      ((Buffer) this.quadIndices).position(0);
      this.updateView();
   }

   @Override
   public final int getViewMode() {
      return this.viewMode;
   }

   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      GLES20.glClearColor(0.8F, 0.8F, 1.0F, 1.0F);
      this.world.loadGraphics(this.context);
      // The program id is stored only after loading; drawSprite skips drawing while it is still 0.
      this.initGl();
      this.program = GlUtils.loadProgram(this.context, com.massivemistakes.hydralab.dev.R.raw.split_indicator_vert, com.massivemistakes.hydralab.dev.R.raw.split_indicator_frag);
      this.positionAttrib = GLES20.glGetAttribLocation(this.program, "vPosition");
      this.centerAttrib = GLES20.glGetAttribLocation(this.program, "vCenter");
      this.mvpMatrixUniform = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
      this.colorUniform = GLES20.glGetUniformLocation(this.program, "fillColor");
      this.shaderReady = true;
   }

   @Override
   public final void drawScene(float[] projection) {
      GLES20.glClearColor(0.1254902F, 0.1254902F, 0.1254902F, 1.0F);
      GLES20.glDepthMask(true);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      float scaleX = this.viewWidth;
      scaleX = 2.0F / scaleX;
      float scaleY = this.viewHeight;
      scaleY = 2.0F / scaleY;
      float angle = (float)Math.toRadians((double)this.rotation);
      float cos = (float)Math.cos((double)angle);
      float sin = (float)Math.sin((double)angle);
      // Column-major rotation by rotation degrees, scaled by 2/viewWidth and 2/viewHeight, then
      // translated so the view centre maps to clip origin. For example, with rotation 0, viewWidth
      // 4 and centerX 1, scaleX is 0.5, the x translation is −0.5, and x = 1 maps to 0.
      this.modelMatrix[0] = scaleX * cos;
      this.modelMatrix[1] = scaleY * sin;
      this.modelMatrix[2] = 0.0F;
      this.modelMatrix[3] = 0.0F;
      this.modelMatrix[4] = -scaleX * sin;
      this.modelMatrix[5] = scaleY * cos;
      this.modelMatrix[6] = 0.0F;
      this.modelMatrix[7] = 0.0F;
      this.modelMatrix[8] = 0.0F;
      this.modelMatrix[9] = 0.0F;
      this.modelMatrix[10] = 1.0F;
      this.modelMatrix[11] = 0.0F;
      this.modelMatrix[12] = -(scaleX * (this.centerX * cos - this.centerY * sin));
      this.modelMatrix[13] = -(scaleY * (this.centerX * sin + this.centerY * cos));
      this.modelMatrix[14] = 0.0F;
      this.modelMatrix[15] = 1.0F;

      int index;
      // Column-major product: combined(c, r) = Σk projection(c, k) · model(k, r), which is
      // projection × model, so the model transform is applied first.
      for(int column = 0; column < 4; ++column) {
         for(int row = 0; row < 4; ++row) {
            this.combinedMatrix[column + row * 4] = 0.0F;

            for(int k = 0; k < 4; ++k) {
               float[] combined = this.combinedMatrix;
               combined[column + row * 4] += this.modelMatrix[k + row * 4] * projection[column + k * 4];
            }
         }
      }

      if (!this.simulated) {
         // For example, 0.1 / 0.02 can land just under 5 in floating point; adding 1e-9 makes the
         // floor give 5 steps. A negative accumulator gives 0 steps.
         int stepCount = Math.max(0, (int)Math.floor(this.timeAccumulator / 0.02 + 1.0E-9));
         this.world.clear();
         long randomSeed;
         if (this.hasActiveGenes()) {
            randomSeed = this.seed;
         } else {
            randomSeed = 1337L;
         }

         this.world.random.setSeed(randomSeed);
         if (this.genes != null) {
            Cell cell = new Cell();
            // The genes are copied, so the simulation can change them without touching this.genes.
            cell.genes = SaveBundles.copyGenes(this.genes);
            cell.positionX = 0.0;
            cell.positionY = 0.0;
            cell.mutationCount = 0;
            cell.currentGeneIndex = 0;

            // The last gene with initialMode set wins. If none has it set, gene 0 is used, so `genes`
            // must not be empty.
            for(int geneIndex = 0; geneIndex < cell.genes.length; ++geneIndex) {
               if (cell.genes[geneIndex].initialMode) {
                  cell.currentGeneIndex = geneIndex;
               }
            }

            cell.cellMass = 0.288;
            if (cell.genes[cell.currentGeneIndex].type.hasDefaultSize()) {
               cell.lipidStore = cell.genes[cell.currentGeneIndex].type.defaultSize();
            }

            Gene gene = cell.genes[cell.currentGeneIndex];
            // floatParams[7] is stored in thousandths; for example, 30 gives a radius of 0.03.
            cell.cellRadius = gene.floatParams[7] / 1000.0F;
            cell.colorRgba[0] = gene.position[0];
            cell.colorRgba[1] = gene.position[1];
            cell.colorRgba[2] = gene.position[2];
            cell.colorRgba[3] = 1.0F;
            cell.linearVelocityY = 0.0;
            cell.linearVelocityX = 0.0;
            cell.carbon = 0.0;
            cell.sulfur = 0.0;
            cell.headingAngle = 0.0;
            cell.velocityY = 0.0;
            cell.displayScale = 0.0F;
            cell.linkCount = 0;
            cell.nitrogenReserve = 1.0;
            cell.parentIndex = -1;
            cell.swellAmount = 0.0F;

            for(index = 0; index < 16; ++index) {
               cell.effectValues[index] = 0.01F;
            }

            cell.isMirrored = false;
            // Called after the fields above are set and before the cell is added; it receives the
            // freshly seeded random generator, so the result depends on the seed.
            cell.reset(this.world.random);
            ++this.world.spawnedCells;
            // Myocytes start with their levels taken from the gene values and the computed signal,
            // instead of the zeros used for other types.
            if (cell.genes[cell.currentGeneIndex].type == CellType.MYOCYTE) {
               cell.contractionLevel = cell.getGeneValue(3, 0);
               cell.bendLevel = cell.getGeneValue(2, 0);
               cell.liftLevel = cell.getGeneValue(4, 0);
               cell.swellLevel = cell.computeSignal();
            }

            this.world.addCell(cell);
         }

         // Stop fast-forwarding once the dish has stayed crowded for more than ten steps
         int crowdedSteps = 0;

         for(index = 0; index < stepCount && crowdedSteps <= 10; ++index) {
            this.world.simulateStep(false, 1.0);
            this.world.updateAfterStep(1.0);
            if (this.world.cellCount >= 128) {
               ++crowdedSteps;
            }
         }

         // A final call with the flag set to true and a step size of 0.0 runs after the
         // fast-forward, even when stepCount is 0.
         this.world.simulateStep(true, 0.0);
         this.world.updateAfterStep(0.0);
         if (this.seedPending) {
            // seedRestart is set only for genes with active features whose run spawned fewer cells
            // than seedStepLimit.
            if (this.hasActiveGenes() && this.world.spawnedCells < this.seedStepLimit) {
               this.seedRestart = true;
            }

            this.seedPending = false;
         }

         // Clearing viewDirty forces the view bounds to be sent again below for the new world.
         this.viewDirty = false;
         this.simulated = true;
      }

      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glDepthMask(false);

      for(index = 0; index < this.world.cellCount; ++index) {
         if (!this.overlayHidden && this.world.cells[index].currentGeneIndex == this.highlightedGeneIndex) {
            // Drawn before the world passes, with a radius 0.01 larger than the cell.
            this.drawCircle(this.combinedMatrix, (float)this.world.cells[index].positionX, (float)this.world.cells[index].positionY, (float)(this.world.cells[index].cellRadius + 0.01), 0.3F);
         }
      }

      this.world.overlayHidden = this.overlayHidden;
      float left = (float)(this.centerX - this.viewWidth / 2.0F);
      float right = (float)(this.centerX + this.viewWidth / 2.0F);
      float bottom = (float)(this.centerY - this.viewHeight / 2.0F);
      float top = (float)(this.centerY + this.viewHeight / 2.0F);
      // Bounds are sent when viewDirty is false or any edge moved since the last send, and are
      // cached so unchanged frames skip the call.
      if (!this.viewDirty || left != this.lastLeft || right != this.lastRight || bottom != this.lastBottom || top != this.lastTop) {
         this.world.setViewBounds(left, right, bottom, top);
         this.lastLeft = left;
         this.lastRight = right;
         this.lastBottom = bottom;
         this.lastTop = top;
         this.viewDirty = true;
      }

      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      GLES20.glDepthMask(false);
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      // The background ignores depth, so it never hides later geometry.
      GLES20.glDepthFunc(GLES20.GL_ALWAYS);
      if (!this.overlayHidden) {
         this.world.drawBackground(this.combinedMatrix, 0);
      }

      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glDepthMask(true);
      this.world.renderMode = this.viewMode == 2 ? 2 : 0;
      this.world.drawOpaque(this.combinedMatrix, this.viewMode);
      // With the overlay hidden, details are drawn blended and without a depth test; otherwise
      // they use the depth state left by the opaque pass.
      if (this.overlayHidden) {
         GLES20.glDisable(GLES20.GL_DEPTH_TEST);
         GLES20.glDepthMask(false);
         GLES20.glEnable(GLES20.GL_BLEND);
         GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      }

      this.world.drawDetails(this.combinedMatrix, this.viewMode);
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      // Depth testing is restored to LESS, with writes off, so blended parts are hidden behind
      // opaque cells but not behind each other.
      GLES20.glDepthFunc(GLES20.GL_LESS);
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glDepthMask(false);
      this.world.drawBlended(this.combinedMatrix, this.viewMode);
      if (!this.overlayHidden && this.showForces && this.world != null && this.world.cellCount > 0) {
         GLES20.glDisable(GLES20.GL_DEPTH_TEST);
         GLES20.glDepthMask(false);
         GLES20.glEnable(GLES20.GL_BLEND);
         GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

         // Mark where the two daughter cells of each cell will appear
         for(index = 0; index < this.world.cellCount; ++index) {
            Cell cell = this.world.cells[index];
            // Each check guards getCurrentGene and the gene lookups against cells without a valid
            // current gene.
            if (cell != null && cell.genes != null && cell.currentGeneIndex >= 0 && cell.currentGeneIndex < cell.genes.length) {
               Gene gene = cell.getCurrentGene();
               double baseAngle = cell.headingAngle;
               double direction;
               if (cell.isMirrored) {
                  direction = -1.0;
               } else {
                  direction = 1.0;
               }

               // headingAngle is the cell heading, and mirroring flips the sign of angleA.
               double splitAngle = baseAngle + direction * (double)gene.angleA;
               // For example, cellRadius 0.034 gives radius max(0.006, 0.00918) = 0.00918 and
               // distance 0.034 + 0.42 × 0.00918 ≈ 0.0379, so each marker sits just outside the
               // cell edge.
               float radius = (float)Math.max(0.006, cell.cellRadius * 0.27);
               float distance = (float)(cell.cellRadius + (double)(0.42F * radius));
               float splitCos = (float)Math.cos(splitAngle);
               float splitSin = (float)Math.sin(splitAngle);
               float x = (float)cell.positionX;
               float offsetX = splitCos * distance;
               float y = (float)cell.positionY;
               float offsetY = splitSin * distance;
               Gene[] cellGenes = cell.genes;
               // Both child gene indices go through clampIndex with the gene array length before
               // indexing.
               Gene firstChild = cellGenes[SaveBundles.clampIndex(gene.countA, cellGenes.length)];
               cellGenes = cell.genes;
               // Child B is drawn on the side opposite the split direction with marker 2.0; child
               // A is drawn along it with marker 1.0 and coloured by its own gene.
               this.drawSprite(this.combinedMatrix, x - offsetX, y - offsetY, radius, 2.0F, cellGenes[SaveBundles.clampIndex(gene.countB, cellGenes.length)]);
               this.drawSprite(this.combinedMatrix, x + offsetX, y + offsetY, radius, 1.0F, firstChild);
            }
         }
      }

   }

   /**
    * Returns true if any non-null gene has randomizeOn set, has a segment with typeCode 20 and a nonzero
    * subtype, or has an enabled channel with any of its six codes equal to 7.
    */
   public final boolean hasActiveGenes() {
      // A null array counts as no active genes, which makes drawScene use the fixed seed.
      if (this.genes == null) {
         return false;
      } else {
         for(Gene gene : this.genes) {
            if (gene == null) {
               continue;
            }

            if (gene.randomizeOn) {
               return true;
            }

            for(SpatialRecord effect : gene.segments) {
               if (effect != null && effect.subtypeCode != 0 && effect.typeCode == 20) {
                  return true;
               }
            }

            for(ChannelGene channel : gene.channels) {
               if (channel != null
                       && channel.enabled
                       && (channel.mode == 7 || channel.inputChannel == 7 || channel.firstChannel == 7 || channel.secondChannel == 7 || channel.thirdChannel == 7 || channel.fourthChannel == 7)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   public final void drawSprite(float[] matrix, float x, float y, float radius, float marker, Gene gene) {
      // Does nothing until onSurfaceCreated has loaded the program.
      if (this.program != 0) {
         GLES20.glUseProgram(this.program);
         GLES20.glEnableVertexAttribArray(this.positionAttrib);
         GLES20.glVertexAttribPointer(this.positionAttrib, 2, GLES20.GL_FLOAT, false, 8, this.quadVertices);
         // With the array disabled, the constant value (x, y, radius, marker) applies to all four
         // vertices, so one quad is placed and sized without rebuilding the vertex buffer.
         GLES20.glDisableVertexAttribArray(this.centerAttrib);
         GLES20.glVertexAttrib4f(this.centerAttrib, x, y, radius, marker);
         // When the uniform is missing or gene is null, the colour is not set, and the program
         // keeps whatever colour it last had.
         if (this.colorUniform != -1 && gene != null) {
            GLES20.glUniform3f(this.colorUniform, gene.position[0], gene.position[1], gene.position[2]);
         }

         GLES20.glUniformMatrix4fv(this.mvpMatrixUniform, 1, false, matrix, 0);
         // Draws the two indexed triangles that form the quad, then disables the position array
         // again.
         GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, this.quadIndices);
         GLES20.glDisableVertexAttribArray(this.positionAttrib);
      }
   }

   @Override
   public final boolean isNeutralColor(int red, int green, int blue) {
      // Each channel must be within 2 of 32, the value of drawScene's clear colour; for example,
      // (33, 31, 32) matches but (35, 32, 32) does not.
      return Math.abs(red - 32) <= 2 && Math.abs(green - 32) <= 2 && Math.abs(blue - 32) <= 2;
   }

   @Override
   public final boolean isCameraEnabled() {
      return true;
   }

   @Override
   public final SimulationWorld sceneWorld() {
      return this.world;
   }

   public final void panView(float dx, float dy) {
      // Converts the pixel delta to world units by dividing by pixelScale. For example, with
      // rotation 0 and pixelScale 100, dx = 50 moves centerX down by 0.5.
      if (this.draggable) {
         // Rotations of 0.01 degrees or less skip the trigonometry; larger ones rotate the delta
         // so dragging follows the rotated view.
         if (Math.abs(this.rotation) > 0.01F) {
            float scale = this.pixelScale;
            double scaledX = dx / scale;
            double scaledY = dy / scale;
            double angle = Math.toRadians((double)this.rotation);
            this.centerX = this.centerX - (float)(Math.cos(angle) * scaledX - Math.sin(angle) * scaledY);
            this.centerY = this.centerY + (float)(Math.cos(angle) * scaledY + Math.sin(angle) * scaledX);
         } else {
            this.centerX = this.centerX - dx / this.pixelScale;
            this.centerY = dy / this.pixelScale + this.centerY;
         }

         this.updateView();
         // Clearing viewDirty makes the next drawScene send the new bounds to the world.
         this.viewDirty = false;
      }
   }
}
