// Replaces org.achartengine.renderer.XYSeriesRenderer (AChartEngine, not served by any registry):
// the drawing settings of one line series, line width and point markers. Written from the calls in
// PedometerChartActivity.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Setters only store into public fields with no getters, unlike AChartEngine, which keeps these
 * private behind getPointStyle, isFillPoints and getLineWidth.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    /** Marker drawn on each point; null draws none. */
    public PointStyle pointStyle;
    public boolean fillPoints;
    public float lineWidth = 1f;
    public float pointStrokeWidth = 1f;

    /** Point marker style. */
    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    /** Filled markers (otherwise outlined). */
    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    /** Width of the line between points. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** Width of the outline of unfilled markers. */
    public void setPointStrokeWidth(float width) {
        pointStrokeWidth = width;
    }
}
