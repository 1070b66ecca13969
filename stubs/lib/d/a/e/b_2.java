// Replaces d.a.e.b_2 of the outside chart library the app was built with (a bar chart of XY
// series) and its nested type d.a.e.b_2.a_2. Written from the calls in PedometerChartActivity.
package d.a.e;

import android.graphics.Canvas;
import android.graphics.Paint;

public class b_2 extends XYChart {

    /** Bar layout. STACKED: the bars of all series share the slot at x, later series in front. */
    public enum a_2 {
        STACKED
    }

    public b_2(d.a.f.c_2 dataset, d.a.g.d_2 renderer, a_2 type) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, d.a.f.d_2 series, d.a.g.c_2 seriesRenderer) {
        float half = renderer.barWidth / 2;
        float[] xs = new float[series.b()];
        float[] ys = new float[series.b()];
        paint.setColor(seriesRenderer.color);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series.b(); i++) {
            double[] p = a(new double[] {series.d(i), series.e(i)}, 0);
            xs[i] = (float) p[0];
            ys[i] = (float) p[1];
            canvas.drawRect(xs[i] - half, ys[i], xs[i] + half, bottom, paint);
        }
        drawValues(canvas, paint, series, seriesRenderer, xs, ys);
    }
}
