/*
 * Keeps one lazily created instance. Its scale starts at 1.0 and holds the screen density only
 * after initScale has been called with a Context, so readers before that see 1.0. getInstance is
 * synchronized, so concurrent first calls still make a single instance.
 */
package com.gt.android.BTServiceS8.view;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Process-wide holder of the screen scale. It is a plain singleton, created on first use, so it
 * can be read from field initializers; the manifest's application class is MyApplication.
 */
public class MainApplication {
    private static MainApplication instance;

    /** Display density of the screen, 1.0 for mdpi, as set by initScale. */
    public float scale = 1.0f;

    public static synchronized MainApplication getInstance() {
        if (instance == null)
            instance = new MainApplication();
        return instance;
    }

    public void initScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        scale = metrics.density;
    }
}
