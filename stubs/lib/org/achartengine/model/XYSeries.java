// Replaces org.achartengine.model.XYSeries (AChartEngine, not served by any registry): a titled
// list of (x, y) points. Written from the calls in PedometerChartActivity.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    /** Series title, shown in the legend. */
    public final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    /** Adds the point (x, y). */
    public void add(double x, double y) {
        // Points keep the order they were added in, and a repeated x adds another point. The
        // library's series keeps its points sorted by x.
        points.add(new double[] {x, y});
    }

    /** Number of points. */
    public int getItemCount() {
        return points.size();
    }

    /** X of point i. */
    public double getX(int i) {
        return points.get(i)[0];
    }

    /** Y of point i. */
    public double getY(int i) {
        return points.get(i)[1];
    }
}
