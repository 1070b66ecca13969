// Replaces org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine, not served by any
// registry): the drawing settings of one series, colour and value text. Written from the calls in
// PedometerChartActivity.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    public int color = Color.BLUE;
    /** Whether each point's value is written above it. */
    public boolean displayChartValues;
    /** Gap in px between a point (or bar top) and its value text. */
    public float chartValuesSpacing = 5f;
    public float chartValuesTextSize = 10f;
    /** A value text is skipped when it would sit closer than this many px to the last one drawn. */
    public int displayChartValuesDistance;

    /** Series colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Writes each point's value above it. */
    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    /** Gap between a point and its value text. */
    public void setChartValuesSpacing(float spacing) {
        chartValuesSpacing = spacing;
    }

    /** Text size of the values. */
    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    /** Least horizontal distance between two value texts. */
    public void setDisplayChartValuesDistance(int distance) {
        displayChartValuesDistance = distance;
    }
}
