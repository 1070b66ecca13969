// Replaces d.a.e.e of the outside chart library the app was built with (the point marker style
// of a line series). Written from the calls in PedometerChartActivity.
package d.a.e;

public enum e {
    /** A round marker on every point. */
    CIRCLE
}
