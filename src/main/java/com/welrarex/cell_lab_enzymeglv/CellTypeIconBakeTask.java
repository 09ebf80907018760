/*
 * Runs an icon bake request on the editor reached through owner.owner, which must be a
 * PreviewRenderTask. Kind 0 requests the cell-type icon bake; any other kind requests the
 * animation bake.
 */
package com.welrarex.cell_lab_enzymeglv;

public final class CellTypeIconBakeTask implements Runnable {
    public final ResultRunnable owner;
    public final int kind;

    public CellTypeIconBakeTask(ResultRunnable owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                ((PreviewRenderTask) this.owner.owner).editor.requestCellTypeIconBake();
                break;
            default:
                ((PreviewRenderTask) this.owner.owner).editor.requestCellTypeIconAnimationBake();
        }
    }
}
