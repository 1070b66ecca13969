// Replaces d.a.e.d_2 of the outside chart library the app was built with (a line chart of XY
// series, with optional point markers). Written from the calls in PedometerChartActivity.
package d.a.e;

import android.graphics.Canvas;
import android.graphics.Paint;

public class d_2 extends XYChart {

    public d_2(d.a.f.c_2 dataset, d.a.g.d_2 renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, d.a.f.d_2 series, d.a.g.c_2 seriesRenderer) {
        d.a.g.e line = seriesRenderer instanceof d.a.g.e ? (d.a.g.e) seriesRenderer : null;
        float[] xs = new float[series.b()];
        float[] ys = new float[series.b()];
        for (int i = 0; i < series.b(); i++) {
            double[] p = a(new double[] {series.d(i), series.e(i)}, 0);
            xs[i] = (float) p[0];
            ys[i] = (float) p[1];
        }
        paint.setColor(seriesRenderer.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line != null ? line.lineWidth : 1f);
        for (int i = 1; i < xs.length; i++) {
            canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
        }
        if (line != null && line.pointStyle == e.CIRCLE) {
            paint.setStyle(line.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(line.pointStrokeWidth);
            for (int i = 0; i < xs.length; i++) {
                canvas.drawCircle(xs[i], ys[i], renderer.pointSize, paint);
            }
        }
        drawValues(canvas, paint, series, seriesRenderer, xs, ys);
    }
}
