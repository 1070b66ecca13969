// Replaces org.achartengine.chart.XYChart (AChartEngine, not served by any registry), the common
// base of LineChart and BarChart: plot area, axes, grid, labels, legend, panning and the
// conversion between data and view coordinates. Written from the calls in PedometerChartActivity.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class XYChart {
    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer renderer;
    /** Plot rectangle in view pixels, set by layout(). */
    protected float left, top, right, bottom;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Places the plot inside a view of the given size: margins, then the X labels and legend below. */
    public void layout(int width, int height) {
        int[] m = renderer.margins;
        left = m[1];
        top = m[0];
        right = width - m[3];
        bottom = height - m[2] - renderer.labelsTextSize - renderer.xLabelsPadding
                - (renderer.showLegend ? renderer.legendTextSize * 1.5f : 0);
    }

    /** {xMin, xMax, yMin, yMax} on screen; an unset end is taken from the data. */
    protected double[] range() {
        double[] r = {renderer.xMin, renderer.xMax, renderer.yMin, renderer.yMax};
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                data[0] = Math.min(data[0], series.getX(i));
                data[1] = Math.max(data[1], series.getX(i));
                data[2] = Math.min(data[2], series.getY(i));
                data[3] = Math.max(data[3], series.getY(i));
            }
        }
        for (int i = 0; i < 4; i++) {
            if (Double.isNaN(r[i])) {
                r[i] = data[i];
            }
        }
        return r;
    }

    /**
     * Converts a data point to view pixels for the last layout. The charts have one Y scale, so
     * scale is not used.
     */
    public double[] toScreenPoint(double[] realPoint, int scale) {
        double[] r = range();
        return new double[] {
                left + (realPoint[0] - r[0]) * (right - left) / (r[1] - r[0]),
                bottom - (realPoint[1] - r[2]) * (bottom - top) / (r[3] - r[2])};
    }

    /** Converts view pixels to a data point for the last layout. */
    public double[] toRealPoint(float x, float y) {
        double[] r = range();
        return new double[] {
                r[0] + (x - left) * (r[1] - r[0]) / (right - left),
                r[2] + (bottom - y) * (r[3] - r[2]) / (bottom - top)};
    }

    /** Moves the visible range with a drag of (dx, dy) px, on the axes that allow panning. */
    public void pan(float dx, float dy) {
        double[] r = range();
        double[] lim = renderer.panLimits;
        if (renderer.panX) {
            double[] x = shift(r[0], r[1], -dx * (r[1] - r[0]) / (right - left),
                    lim == null ? null : new double[] {lim[0], lim[1]});
            renderer.xMin = x[0];
            renderer.xMax = x[1];
        }
        if (renderer.panY) {
            double[] y = shift(r[2], r[3], dy * (r[3] - r[2]) / (bottom - top),
                    lim == null ? null : new double[] {lim[2], lim[3]});
            renderer.yMin = y[0];
            renderer.yMax = y[1];
        }
    }

    private static double[] shift(double min, double max, double delta, double[] limit) {
        min += delta;
        max += delta;
        if (limit != null && min < limit[0]) {
            max += limit[0] - min;
            min = limit[0];
        }
        if (limit != null && max > limit[1]) {
            min -= max - limit[1];
            max = limit[1];
        }
        return new double[] {min, max};
    }

    public void draw(Canvas canvas, int width, int height) {
        layout(width, height);
        double[] r = range();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (renderer.applyBackgroundColor) {
            canvas.drawColor(renderer.backgroundColor);
        }
        paint.setColor(renderer.marginsColor);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);

        paint.setTextSize(renderer.labelsTextSize);
        float labelY = bottom + renderer.xLabelsPadding + renderer.labelsTextSize;
        // Labels sit at equal fractions of the range, so yMin 0, yMax 10 and 3 labels give 0, 3.3,
        // 6.7 and 10. The library instead picks rounded steps close to the asked number.
        for (int i = 0; i <= renderer.yLabels && renderer.yLabels > 0; i++) {
            double v = r[2] + (r[3] - r[2]) * i / renderer.yLabels;
            float y = (float) toScreenPoint(new double[] {r[0], v}, 0)[1];
            drawGridLine(canvas, paint, left, y, right, y);
            paint.setColor(renderer.yLabelsColor);
            paint.setTextAlign(renderer.yLabelsAlign);
            float x = renderer.yLabelsAlign == Paint.Align.RIGHT ? left - 4
                    : renderer.yLabelsAlign == Paint.Align.LEFT ? 4 : left / 2;
            canvas.drawText(format(v), x, y - renderer.yLabelsVerticalPadding, paint);
        }
        // Numeric X labels are spread evenly over the range in the same way, rather than at the
        // library's rounded steps.
        for (int i = 0; i <= renderer.xLabels && renderer.xLabels > 0; i++) {
            drawXLabel(canvas, paint, r[0] + (r[1] - r[0]) * i / renderer.xLabels, null, labelY);
        }
        for (Map.Entry<Double, String> label : renderer.xTextLabels.entrySet()) {
            if (label.getKey() >= r[0] && label.getKey() <= r[1]) {
                drawXLabel(canvas, paint, label.getKey(), label.getValue(), labelY);
            }
        }

        canvas.save();
        canvas.clipRect(left, 0, right, bottom);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            drawSeries(canvas, paint, dataset.getSeriesAt(s), renderer.renderers.get(s));
        }
        canvas.restore();

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.axesColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        if (renderer.showLegend) {
            paint.setTextSize(renderer.legendTextSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            float y = labelY + renderer.legendTextSize * 1.3f;
            float box = renderer.legendTextSize * 0.8f;
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                String title = dataset.getSeriesAt(s).title;
                paint.setColor(renderer.renderers.get(s).color);
                canvas.drawRect(x, y - box, x + box, y, paint);
                paint.setColor(renderer.labelsColor);
                canvas.drawText(title, x + box * 1.5f, y, paint);
                x += box * 3 + paint.measureText(title);
            }
        }
    }

    private void drawGridLine(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        if (renderer.showGrid) {
            paint.setColor(renderer.gridColor);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    /** A grid line and a label at x; a null text writes the number x. */
    private void drawXLabel(Canvas canvas, Paint paint, double x, String text, float labelY) {
        float sx = (float) toScreenPoint(new double[] {x, 0}, 0)[0];
        drawGridLine(canvas, paint, sx, top, sx, bottom);
        paint.setColor(renderer.xLabelsColor);
        paint.setTextAlign(renderer.xLabelsAlign);
        canvas.drawText(text != null ? text : format(x), sx, labelY, paint);
    }

    /** Draws one series inside the plot rectangle. */
    protected abstract void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer);

    /**
     * Writes the values of a series centred above the given view points, skipping any that would
     * come closer than the renderer's distance to the last one written.
     */
    protected void drawValues(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer,
                              float[] xs, float[] ys) {
        if (!seriesRenderer.displayChartValues) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(seriesRenderer.color);
        paint.setTextSize(seriesRenderer.chartValuesTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float last = -Float.MAX_VALUE;
        for (int i = 0; i < series.getItemCount(); i++) {
            if (Math.abs(xs[i] - last) >= seriesRenderer.displayChartValuesDistance) {
                canvas.drawText(format(series.getY(i)), xs[i], ys[i] - seriesRenderer.chartValuesSpacing, paint);
                last = xs[i];
            }
        }
    }

    /** Whole numbers without decimals, others with one. */
    protected static String format(double v) {
        // Non-whole values are rounded to one decimal, so 2.25 gives 22.5, then 23, then 2.3. The
        // library writes such a label with all its digits unless a number format is set.
        return v == Math.rint(v) ? String.valueOf(Math.round(v)) : String.valueOf(Math.round(v * 10) / 10.0);
    }
}
