package com.gt.android.BTServiceS8;

/**
 * App-wide flags that outlive a single screen.
 */
public class AppState {
    /**
     * Set when the user leaves the main screen with the double back press. The next
     * MainActivity.onResume reads and clears it.
     */
    public static boolean exitRequested;
}
