package com.welrarex.cell_lab_enzymeglv;

/**
 * Changes only the highlighted gene and force display, then redraws; lane is used as the
 * highlighted gene index.
 */
public final class LaneDisplayUpdate implements Runnable {
	public final GenomeEditorFragment fragment;
	public final int lane;
	public final boolean flag;

	public LaneDisplayUpdate(GenomeEditorFragment fragment, int lane, boolean flag) {
		this.fragment = fragment;
		this.lane = lane;
		this.flag = flag;
	}

	@Override
	public final void run() {
		fragment.genomePreviewView.renderer.highlightedGeneIndex = lane;
		fragment.genomePreviewView.renderer.showForces = flag;
		fragment.genomePreviewView.requestRender();
	}
}
