// Replaces d.a.f.d_2 of the outside chart library the app was built with (an XY series: a titled
// list of (x, y) points). Written from the calls in PedometerChartActivity.
package d.a.f;

import java.util.ArrayList;
import java.util.List;

public class d_2 {
    /** Series title, shown in the legend. */
    public final String title;
    private final List<double[]> points = new ArrayList<>();

    public d_2(String title) {
        this.title = title;
    }

    /** Adds the point (x, y). */
    public void a(double x, double y) {
        points.add(new double[] {x, y});
    }

    /** Number of points. */
    public int b() {
        return points.size();
    }

    /** X of point i. */
    public double d(int i) {
        return points.get(i)[0];
    }

    /** Y of point i. */
    public double e(int i) {
        return points.get(i)[1];
    }
}
