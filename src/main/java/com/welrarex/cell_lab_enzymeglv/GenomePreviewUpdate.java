/*
 * Genes, index and time are fixed when the update is built, and run applies them as they were
 * then. showForces is read from the fragment when run executes, not at construction. The genes
 * array reference is handed to the renderer as is.
 */
package com.welrarex.cell_lab_enzymeglv;

/**
 * Pushes a genome snapshot, highlight and preview time into the preview renderer and asks for
 * one redraw.
 */
public final class GenomePreviewUpdate implements Runnable {
	public final GenomeEditorFragment fragment;
	public final Gene[] genes;
	public final int index;
	public final double previewTime;

	public GenomePreviewUpdate(GenomeEditorFragment fragment, Gene[] genes, int index, double previewTime) {
		this.fragment = fragment;
		this.genes = genes;
		this.index = index;
		this.previewTime = previewTime;
	}

	@Override
	public final void run() {
		fragment.genomePreviewView.renderer.genes = genes;
		fragment.genomePreviewView.renderer.highlightedGeneIndex = index;
		fragment.genomePreviewView.renderer.timeAccumulator = previewTime;
		fragment.genomePreviewView.renderer.showForces = fragment.showSplitIndicators;
		fragment.genomePreviewView.renderer.simulated = false;
		fragment.genomePreviewView.requestRender();
	}
}
