/*
 * Exposes three float parameters of the genome editor's selected gene as the red, green and blue
 * channels of a ColorState, so a color control can read and write them. Every getter and setRgb
 * looks the gene up through the fragment's selectedGeneIndex at call time, so the binding follows
 * the current selection rather than one fixed gene.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class GeneVectorBinding implements ColorState {
    public final GenomeEditorFragment fragment;
    public final int xIndex;
    public final int yIndex;
    public final int zIndex;

    public GeneVectorBinding(GenomeEditorFragment fragment, int xIndex, int yIndex, int zIndex) {
        this.fragment = fragment;
        this.xIndex = xIndex;
        this.yIndex = yIndex;
        this.zIndex = zIndex;
    }

    @Override
    public final float getRed() {
        Gene gene = this.fragment.editedGenes[this.fragment.selectedGeneIndex];
        return gene.floatParams[this.xIndex];
    }

    @Override
    public final float getGreen() {
        Gene gene = this.fragment.editedGenes[this.fragment.selectedGeneIndex];
        return gene.floatParams[this.yIndex];
    }

    @Override
    public final float getBlue() {
        Gene gene = this.fragment.editedGenes[this.fragment.selectedGeneIndex];
        return gene.floatParams[this.zIndex];
    }

    /**
     * Texture and distribution are not backed by the gene and always return 0.
     */
    @Override
    public final int getTexture() {
        return 0;
    }

    @Override
    public final int getDistribution() {
        return 0;
    }

    /**
     * Writes the channels into the bound slots of whichever gene is selected now. For example,
     * with indices 2, 3 and 4, r goes to floatParams[2], g to floatParams[3] and b to
     * floatParams[4].
     */
    @Override
    public final void setRgb(float r, float g, float b) {
        Gene gene = this.fragment.editedGenes[this.fragment.selectedGeneIndex];
        gene.floatParams[this.xIndex] = r;
        gene.floatParams[this.yIndex] = g;
        gene.floatParams[this.zIndex] = b;
    }

    @Override
    public final void setTexture(int texture, int distribution) {
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }
}
