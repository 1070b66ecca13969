// Replaces d.a.g.e of the outside chart library the app was built with (the drawing settings of
// one line series: line width and point markers). Written from the calls in
// PedometerChartActivity.
package d.a.g;

public class e extends c_2 {
    /** Marker drawn on each point; null draws none. */
    public d.a.e.e pointStyle;
    public boolean fillPoints;
    public float lineWidth = 1f;
    public float pointStrokeWidth = 1f;

    /** Point marker style. */
    public void a(d.a.e.e style) {
        pointStyle = style;
    }

    /** Filled markers (otherwise outlined). */
    public void b(boolean fill) {
        fillPoints = fill;
    }

    /** Width of the line between points. */
    public void c(float width) {
        lineWidth = width;
    }

    /** Width of the outline of unfilled markers. */
    public void d(float width) {
        pointStrokeWidth = width;
    }
}
