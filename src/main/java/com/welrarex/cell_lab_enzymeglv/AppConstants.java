package com.welrarex.cell_lab_enzymeglv;

/**
 * Renderer mode shared by the microscope and the about page. The class object is the monitor the
 * GL side holds while it draws, so synchronized(AppConstants.class) waits for it to leave.
 */
public final class AppConstants {
    public static int rendererMode;

    private AppConstants() {
    }

    public static void releaseLock() {
        synchronized (AppConstants.class) {
            AppConstants.class.notifyAll();
        }
    }
}
