// Replaces org.achartengine.chart.BarChart (AChartEngine, not served by any registry): a bar
// chart of XY series, and its nested BarChart.Type. Written from the calls in
// PedometerChartActivity.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {

    /** Bar layout. STACKED: the bars of all series share the slot at x, later series in front. */
    public enum Type {
        STACKED
    }

    /**
     * type is ignored, and every series is drawn as bars centred on x over one another, the
     * library's STACKED look. The library also has DEFAULT, which sets the series side by side,
     * and HEAP.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer) {
        float half = renderer.barWidth / 2;
        float[] xs = new float[series.getItemCount()];
        float[] ys = new float[series.getItemCount()];
        paint.setColor(seriesRenderer.color);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series.getItemCount(); i++) {
            double[] p = toScreenPoint(new double[] {series.getX(i), series.getY(i)}, 0);
            xs[i] = (float) p[0];
            ys[i] = (float) p[1];
            canvas.drawRect(xs[i] - half, ys[i], xs[i] + half, bottom, paint);
        }
        drawValues(canvas, paint, series, seriesRenderer, xs, ys);
    }
}
