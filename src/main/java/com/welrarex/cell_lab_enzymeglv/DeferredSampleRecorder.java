/*
 * Holds one sample (an index and an x, y position) until it is run, then appends it to the owner
 * view's renderer. The renderer's sampleX, sampleY and sampleIndices arrays are filled in parallel
 * at slot sampleCount, and sampleCount then grows by one. When the buffer is already full, the
 * arrays and the count stay unchanged.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class DeferredSampleRecorder implements Runnable {
    public final MicroscopeGlView owner;
    public final int index;
    public final float x;
    public final float y;
    public final boolean refreshFirst;

    public DeferredSampleRecorder(MicroscopeGlView owner, int index, float x, float y, boolean refreshFirst) {
        this.owner = owner;
        this.index = index;
        this.x = x;
        this.y = y;
        this.refreshFirst = refreshFirst;
    }

    @Override
    public final void run() {
        MicroscopeRenderer microscopeRenderer = owner.renderer;
        // The refresh runs before the append, and only when the caller asked for it and the
        // renderer's toolMode is 1.
        if (this.refreshFirst && microscopeRenderer.toolMode == 1) {
            microscopeRenderer.refresh();
        }
        int count = microscopeRenderer.sampleCount;
        // At most 200 pending samples are kept; further ones are dropped
        if (count >= MicroscopeRenderer.SAMPLE_SLOTS) {
            return;
        }
        microscopeRenderer.sampleX[count] = this.x;
        microscopeRenderer.sampleY[count] = this.y;
        microscopeRenderer.sampleIndices[count] = this.index;
        microscopeRenderer.sampleCount = count + 1;
    }
}
