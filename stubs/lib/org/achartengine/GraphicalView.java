// Replaces org.achartengine.GraphicalView (AChartEngine, not served by any registry): the View that
// shows a chart, pans it by dragging and maps the last touch-down to data coordinates. Written from
// the calls in PedometerChartActivity.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.XYChart;

public class GraphicalView extends View {
    private final XYChart chart;
    private float downX, downY, lastX, lastY;

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight());
    }

    /**
     * The data point under the last touch-down, for the range on screen now. The chart's own
     * data-to-pixel conversion then uses the same layout. The charts have one Y scale, so scale
     * is not used.
     */
    public double[] toRealPoint(int scale) {
        chart.layout(getWidth(), getHeight());
        return chart.toRealPoint(downX, downY);
    }

    /** Keeps every gesture: records the touch-down and pans on moves. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                chart.layout(getWidth(), getHeight());
                chart.pan(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
        }
        // Every event is kept here. The library's view does that only while panning or zooming is
        // on, and otherwise hands the event to View.onTouchEvent.
        return true;
    }
}
