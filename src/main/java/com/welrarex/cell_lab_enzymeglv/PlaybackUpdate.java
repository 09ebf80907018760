/*
 * Moves the preview renderer to a new playback time and redraws. The direction of the move decides
 * whether a reset is marked or the preview is reseeded. Times are compared with a 1e-9 tolerance,
 * so equal or nearly equal times count as neither direction and only update the time and display
 * flags.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class PlaybackUpdate implements Runnable {
	public final GenomeEditorFragment fragment;
	public final int index;
	public final double time;
	public final boolean showSplitIndicators;

	public PlaybackUpdate(GenomeEditorFragment fragment, int index, double time, boolean showSplitIndicators) {
		this.fragment = fragment;
		this.index = index;
		this.time = time;
		this.showSplitIndicators = showSplitIndicators;
	}

	@Override
	public final void run() {
		fragment.genomePreviewView.renderer.highlightedGeneIndex = index;
		CellRenderer renderer = fragment.genomePreviewView.renderer;
		double previous = renderer.timeAccumulator;
		// With previous 2.0, a time of 2.0000000005 is neither forward nor backward.
		boolean movedForward = time > previous + 1.0e-9d;
		boolean movedBackward = time < previous - 1.0e-9d;
		// Going back in time marks a pending reset; going forward may reseed the preview once
		if (movedBackward) {
			// Only the first backward step records seedStepLimit from world.spawnedCells. Later
			// backward steps keep it until a forward step clears pendingReset.
			if (!renderer.pendingReset) {
				renderer.pendingReset = true;
				renderer.seedStepLimit = renderer.world.spawnedCells;
			}
			renderer.seedPending = true;
		} else if (movedForward) {
			// Reseeds only when seedRestart is set and there are active genes. Raising the counter
			// makes successive seeds differ even if nanoTime repeats.
			if (renderer.seedRestart && renderer.hasActiveGenes()) {
				renderer.seedCounter++;
				renderer.seed = System.nanoTime() ^ (renderer.seedCounter * (-7046029254386353131L));
				renderer.seedRestart = false;
			}
			renderer.pendingReset = false;
			renderer.seedPending = false;
		}
		renderer.timeAccumulator = time;
		fragment.genomePreviewView.renderer.showForces = showSplitIndicators;
		fragment.genomePreviewView.renderer.simulated = false;
		fragment.genomePreviewView.requestRender();
	}
}
