// Replaces org.achartengine.chart.LineChart (AChartEngine, not served by any registry): a line
// chart of XY series, with optional point markers. Written from the calls in
// PedometerChartActivity.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer) {
        XYSeriesRenderer line = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
        float[] xs = new float[series.getItemCount()];
        float[] ys = new float[series.getItemCount()];
        for (int i = 0; i < series.getItemCount(); i++) {
            double[] p = toScreenPoint(new double[] {series.getX(i), series.getY(i)}, 0);
            xs[i] = (float) p[0];
            ys[i] = (float) p[1];
        }
        paint.setColor(seriesRenderer.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line != null ? line.lineWidth : 1f);
        for (int i = 1; i < xs.length; i++) {
            canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
        }
        if (line != null && line.pointStyle == PointStyle.CIRCLE) {
            paint.setStyle(line.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(line.pointStrokeWidth);
            for (int i = 0; i < xs.length; i++) {
                canvas.drawCircle(xs[i], ys[i], renderer.pointSize, paint);
            }
        }
        drawValues(canvas, paint, series, seriesRenderer, xs, ys);
    }
}
