// Replaces d.a.f.c_2 of the outside chart library the app was built with (a data set: the XY
// series one chart draws). Written from the calls in PedometerChartActivity.
package d.a.f;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    private final List<d_2> series = new ArrayList<>();

    /** Removes all series. */
    public void a() {
        series.clear();
    }

    /** Adds a series; it is drawn with the series renderer at the same index. */
    public void a(d_2 s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public d_2 getSeriesAt(int i) {
        return series.get(i);
    }
}
