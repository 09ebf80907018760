/*
 * Gives access to the active Environment and queues an Environment update for the renderer.
 */
package com.welrarex.cell_lab_enzymeglv;

public interface EnvironmentSource {
    Environment getActiveEnvironment();

    void queueEnvironmentUpdateToRenderer(Environment environment);
}
