/*
 * Keeps the latest waveform capture and draws it as a connected line across the view's width, one
 * segment per pair of neighbouring samples. Access to waveform, points and active is synchronized
 * on the view, so setWaveform from the capture thread never overlaps onDraw. The active flag is
 * only stored and read back; drawing ignores it.
 */
package com.gt.android.BTServiceS8.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform captured by android.media.audiofx.Visualizer: unsigned 8-bit samples with 128
 * as the centre line. setWaveform may be called from the capture thread, so it only stores the
 * data and posts a redraw.
 */
public class VisualizerView extends View {
    private byte[] waveform;
    private float[] points;
    private boolean active;
    private final Paint paint = new Paint();

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFF8800);
    }

    public synchronized void setWaveform(byte[] bytes) {
        // A copy is stored, so later changes to the caller's array don't reach the drawing.
        waveform = bytes.clone();
        postInvalidate();
    }

    /**
     * true while the capture carries sound. A view that had sound stays active until a silent
     * capture arrives, so the caller can flatten the line once.
     */
    public synchronized void setMode(boolean hasSound) {
        active = hasSound;
    }

    public synchronized boolean isActive() {
        return active;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length < 2)
            return;
        int n = waveform.length;
        // points is reused while the capture length stays the same. Each of the n-1 segments takes
        // four floats: x0, y0, x1, y1.
        if (points == null || points.length != (n - 1) * 4)
            points = new float[(n - 1) * 4];
        float w = getWidth();
        float h = getHeight();
        for (int i = 0; i < n - 1; i++) {
            points[i * 4] = w * i / (n - 1);
            // Adding 128 and casting to byte turns the unsigned sample into a signed offset from
            // the middle line. Sample 128 gives 0, the middle; 255 gives 127, near the bottom; 0
            // gives -128, the top edge.
            points[i * 4 + 1] = h / 2 + ((byte) (waveform[i] + 128)) * (h / 2) / 128;
            points[i * 4 + 2] = w * (i + 1) / (n - 1);
            points[i * 4 + 3] = h / 2 + ((byte) (waveform[i + 1] + 128)) * (h / 2) / 128;
        }
        canvas.drawLines(points, paint);
    }
}
