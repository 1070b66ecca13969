// Replaces org.achartengine.chart.PointStyle (AChartEngine, not served by any registry): the point
// marker style of a line series. Written from the calls in PedometerChartActivity.
package org.achartengine.chart;

/**
 * Only CIRCLE exists here; the library's enum also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
 */
public enum PointStyle {
    /** A round marker on every point. */
    CIRCLE
}
