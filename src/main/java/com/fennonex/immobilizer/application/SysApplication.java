package com.fennonex.immobilizer.application;

import android.app.Application;

/**
 * The app's Application, named in the manifest.
 */
public class SysApplication extends Application {
    /**
     * Reset to 1 by MainActivity when back closes all activities.
     */
    public int activeCount = 1;
}
