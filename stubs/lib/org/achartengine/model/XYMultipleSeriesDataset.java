// Replaces org.achartengine.model.XYMultipleSeriesDataset (AChartEngine, not served by any
// registry): the XY series one chart draws. Written from the calls in PedometerChartActivity.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    /** Removes all series. */
    public void clear() {
        series.clear();
    }

    /** Adds a series; it is drawn with the series renderer at the same index. */
    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int i) {
        return series.get(i);
    }
}
