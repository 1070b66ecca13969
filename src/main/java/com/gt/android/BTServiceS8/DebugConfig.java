/*
 * Three public static flags, all false by default; being non-final, any code can switch them on
 * while the app runs.
 */
package com.gt.android.BTServiceS8;

/**
 * Switches that gate the app's debug logging. All are off in a release build.
 */
public class DebugConfig {
    public static boolean DEBUG = false;
    public static boolean enabled = false;
    public static boolean DEBUG_MAIN = false;
}
