// Replaces org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine, not served by any
// registry): the settings of a whole XY chart, axis ranges, labels, colours, margins, panning and
// the series renderers. Written from the calls in PedometerChartActivity; the charts in
// org.achartengine.chart read the public fields.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    /** One renderer per series, in the data set's order. */
    public final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    /** Visible range; NaN means "fit the data". Panning moves it. */
    public double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    /** Text labels under the X axis, by x. */
    public final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    public float labelsTextSize = 10f;
    public float legendTextSize = 12f;
    public float barWidth = 20f;
    public float pointSize = 3f;
    /** Gap in px between the X axis and the tops of its labels. */
    public float xLabelsPadding = 4f;
    /** Y labels sit this many px above their grid line (negative: below). */
    public float yLabelsVerticalPadding;
    /** Number of numeric labels along each axis (0: none). */
    public int xLabels = 5, yLabels = 5;
    public int axesColor = Color.GRAY, backgroundColor = Color.BLACK, labelsColor = Color.GRAY;
    public int gridColor = Color.DKGRAY, marginsColor = Color.TRANSPARENT;
    public int xLabelsColor = Color.GRAY, yLabelsColor = Color.GRAY;
    public Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.RIGHT;
    /**
     * Both default to false, so panning is off until setPanEnabled turns it on. The library's
     * renderer starts with both axes pannable.
     */
    public boolean panX, panY;
    /** {xmin, xmax, ymin, ymax} that panning may not go beyond; null: no limit. */
    public double[] panLimits;
    /** {top, left, bottom, right} in px around the plot. */
    public int[] margins = {20, 30, 10, 20};
    public boolean showGrid, showLegend = true, applyBackgroundColor;

    /** Adds the renderer of the next series. */
    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    /** Text size of the axis labels. */
    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    /** Text size of the legend. */
    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    /** Bar width in px. */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    /** Radius in px of the point markers. */
    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setXLabelsPadding(float padding) {
        xLabelsPadding = padding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        yLabelsVerticalPadding = padding;
    }

    /** Right end of the visible X range. */
    public void setXAxisMax(double max) {
        xMax = max;
    }

    /** Left end of the visible X range. */
    public void setXAxisMin(double min) {
        xMin = min;
    }

    /** Top of the visible Y range. */
    public void setYAxisMax(double max) {
        yMax = max;
    }

    /** Bottom of the visible Y range. */
    public void setYAxisMin(double min) {
        yMin = min;
    }

    /** Puts the text label under x on the X axis. */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** Colour of the Y labels; the charts have one Y scale, so scale is not used. */
    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    /** Colour filled behind the whole chart when setApplyBackgroundColor(true) is set. */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** Colour of the legend text. */
    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    /** Colour of the margins around the plot. */
    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /** Number of numeric X labels (0: only the text labels). */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /** Number of numeric Y labels. */
    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    /** Dragging moves the visible range along X and/or Y. */
    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    /**
     * Zoom gestures. The chart view has none, so both axes stay unzoomed whatever is passed; the
     * app turns zoom off.
     */
    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /** Grid lines at the labels. */
    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    /** Legend of the series titles under the chart. */
    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    /** Fills the chart with the setBackgroundColor colour before drawing. */
    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }
}
