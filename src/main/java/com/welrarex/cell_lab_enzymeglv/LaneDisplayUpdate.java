/*
 * Leaves the renderer's genes, time and simulated flag untouched, so a highlight or
 * split-indicator change does not disturb preview playback.
 */
package com.welrarex.cell_lab_enzymeglv;

/**
 * Changes only the highlighted gene and force display, then redraws.
 */
public final class LaneDisplayUpdate implements Runnable {
	public final GenomeEditorFragment fragment;
	public final int geneIndex;
	public final boolean showSplitIndicators;

	public LaneDisplayUpdate(GenomeEditorFragment fragment, int geneIndex, boolean showSplitIndicators) {
		this.fragment = fragment;
		this.geneIndex = geneIndex;
		this.showSplitIndicators = showSplitIndicators;
	}

	@Override
	public final void run() {
		fragment.genomePreviewView.renderer.highlightedGeneIndex = geneIndex;
		fragment.genomePreviewView.renderer.showForces = showSplitIndicators;
		fragment.genomePreviewView.requestRender();
	}
}
