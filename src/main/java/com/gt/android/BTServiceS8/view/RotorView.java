/*
 * Draws an EQ rotor and turns touch into two inputs: drags that rotate it and centre taps that
 * toggle checked. ACTION_DOWN records the start point, whether it lies in the centre circle, and
 * the finger's angle. Each ACTION_MOVE adds the finger's change of angle to the stored angle and
 * reports it. ACTION_UP flips checked if the touch stayed a centre tap. setMode chooses what
 * onDraw shows, and only mode 0 reacts to drags.
 */
package com.gt.android.BTServiceS8.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * EQ wheel. In mode 0 a bar image turns around the centre: dragging a finger around the centre
 * turns it by the same angle, and the listener hears every new angle. Angles are degrees 0..359,
 * clockwise from 12 o'clock. Mode 1 (speaker) shows a fixed image and mode 2 (custom EQ) shows
 * nothing; neither turns. A tap on the centre toggles the checked state in any mode.
 */
public class RotorView extends View {

    public interface RotorListener {
        void onAngleChanged(int angle);

        void onCheckedChanged(boolean checked);
    }

    private final Bitmap barBitmap;
    private final Bitmap fixedBitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int touchSlop;
    private RotorListener listener;
    private int mode;
    private float angle;
    private boolean checked;
    private float lastTouchAngle;
    private float downX, downY;
    private boolean centreTap;

    public RotorView(Context context, int barRes, int fixedRes) {
        super(context);
        barBitmap = BitmapFactory.decodeResource(context.getResources(), barRes);
        fixedBitmap = BitmapFactory.decodeResource(context.getResources(), fixedRes);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(RotorListener listener) {
        this.listener = listener;
    }

    /**
     * 0 normal (turns), 1 speaker (fixed image), 2 custom EQ.
     */
    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public boolean getRotatable() {
        return mode == 0;
    }

    public float getRotorPosAngle() {
        return angle;
    }

    public void setRotorPosAngle(int deg) {
        // Wraps any int into 0..359. For example, -90 gives ((-90 % 360) + 360) % 360 = 270, and
        // 720 gives 0.
        angle = ((deg % 360) + 360) % 360;
        invalidate();
    }

    /** Angle of a point around the view's centre, clockwise from 12 o'clock, 0..360. */
    private float touchAngle(float x, float y) {
        // atan2 takes the x offset first and the upward y offset second, so 12 o'clock is 0 and
        // angles grow clockwise. A point right of the centre gives 90; a point below it gives 180.
        double a = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        return (float) ((a + 360) % 360);
    }

    private boolean inCentre(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        // The centre circle's radius is a quarter of the smaller side, e.g. 50px in a 200x300
        // view.
        float r = Math.min(getWidth(), getHeight()) / 4f;
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = x;
            downY = y;
            centreTap = inCentre(x, y);
            lastTouchAngle = touchAngle(x, y);
            return true;
        case MotionEvent.ACTION_MOVE:
            // Once the finger leaves the touch-slop square around the down point, the touch can no
            // longer count as a centre tap.
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)
                centreTap = false;
            // A touch that began in the centre turns nothing while it is still a tap. Once it
            // passes the slop, it drags like any other touch.
            if (getRotatable() && !centreTap) {
                float now = touchAngle(x, y);
                float delta = now - lastTouchAngle;
                // The step is folded into -180..180, so crossing 12 o'clock counts as a small
                // turn. Going from 350 to 10 gives 20, not -340.
                if (delta > 180)
                    delta -= 360;
                else if (delta < -180)
                    delta += 360;
                lastTouchAngle = now;
                // The stored float keeps fractions of a degree; the listener gets it truncated to
                // an int.
                angle = ((angle + delta) % 360 + 360) % 360;
                invalidate();
                if (listener != null)
                    listener.onAngleChanged((int) angle);
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (centreTap) {
                centreTap = false;
                checked = !checked;
                if (listener != null)
                    listener.onCheckedChanged(checked);
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            centreTap = false;
            return true;
        }
        // Actions other than the four above go to View's own handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (mode == 1) {
            if (fixedBitmap != null)
                canvas.drawBitmap(fixedBitmap, cx - fixedBitmap.getWidth() / 2f,
                        cy - fixedBitmap.getHeight() / 2f, paint);
        } else if (mode == 0 && barBitmap != null) {
            // The bar stands on the rim at 12 o'clock and is turned around the centre.
            canvas.save();
            canvas.rotate(angle, cx, cy);
            canvas.drawBitmap(barBitmap, cx - barBitmap.getWidth() / 2f, 0, paint);
            canvas.restore();
        }
    }
}
