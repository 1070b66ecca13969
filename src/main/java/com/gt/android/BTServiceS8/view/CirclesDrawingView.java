/*
 * A five-band parametric equalizer drawn as circles on a logarithmic frequency grid, kept in step
 * with an EqBank. For each band, the circle's x is its frequency column, y is its gain and radius
 * is its bandwidth. layoutCircles sizes everything from the view, builds the background bitmap and
 * the per-column frequency map, then syncFromBank places the circles from the bank. onDraw sums
 * each circle's cached bell curve into a glowing response shape, then draws the circles and the
 * selection handles. Touch drags and the public setters write new values into the bank, mark
 * curves dirty and notify the BankListener.
 */
package com.gt.android.BTServiceS8.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import com.gt.android.BTServiceS8.R;

import audio.eq.parametric.model.bank.EqBand;
import audio.eq.parametric.model.bank.EqBank;

public class CirclesDrawingView extends View {
    /**
     * Bandwidth limits: 4.0 maps to minRadius and 0.3 maps to maxRadius.
     */
    public static final BigDecimal MAX_BANDWIDTH = new BigDecimal("4.0");
    public static final BigDecimal MIN_BANDWIDTH = new BigDecimal("0.3");

    /**
     * Receives change notifications. Every call site copies it to a local and checks for null, so
     * running without a listener is allowed.
     */
    BankListener listener;

    /**
     * Hz values where buildBackground draws grid lines and labels. It skips the first and last
     * entries (20 and 20000).
     */
    public final static float[] FREQ_MARKERS = {20, 100, 1000, 10000, 20000};
    // Fixed symbols so the formatted text can always be parsed back by BigDecimal
    private final DecimalFormat gainFormat = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * initPaints cuts these to one fraction digit for gain and two for bandwidth. stepBand formats
     * the current value with them so each step starts from a value already on the step grid.
     */
    private final DecimalFormat bandwidthFormat = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Orange outline paint for the selected circle's full radius.
     */
    private Paint circlePaint;
    private Paint handlePaint;
    private Paint linePaint;
    private Paint curvePaint;
    /**
     * Filled response layers. onDraw resets its alpha before each of the ten layers.
     */
    private Paint glowPaint;
    /**
     * Small yellow dot at the centre of each visible band.
     */
    private Paint bandPaint;
    /**
     * Thick red outline of the full-scale response, drawn only when some point of it falls outside
     * the bounds.
     */
    private Paint clipPaint;
    /**
     * Vertical line from the bottom of the selected circle down to the bottom of the bounds.
     */
    private Paint dividerPaint;

    /**
     * Stays false until layoutCircles runs. onLayout clears it on a size change, so the next
     * onDraw rebuilds bounds, bitmap and circles. setBank reads it to avoid syncing before
     * frequencyMap and bounds exist.
     */
    boolean layoutDone;
    /**
     * Set by every edit and by markAllDirty and exposed through isChanged. Nothing in this class
     * sets it back to false.
     */
    boolean changed;
    /**
     * True only after a touch down selects a circle. onDraw and hitCircle read selected only while
     * it is true.
     */
    boolean hasSelection;
    /**
     * onDraw resets it before building the layers, and buildResponsePath sets it when a scaled
     * point leaves the bounds vertically.
     */
    boolean clipped;
    /**
     * In simple mode circles 0 and 1 are neither drawn nor hit-tested. The other three sit at
     * fixed columns, and only their gain can be dragged.
     */
    boolean simpleMode;

    /**
     * Radius range in pixels for the band circles. bandwidthToRadius maps MAX_BANDWIDTH to
     * minRadius and MIN_BANDWIDTH to maxRadius. minRadius is also the hit radius for unselected
     * circles and for the handles.
     */
    int minRadius;
    int maxRadius;

    Circle selected;
    /**
     * Set to selected on touch up, and to the old selection when a new circle is picked. A circle
     * is dragged only while it equals selected, so the touch that first selects a circle cannot
     * move it; the next touch can.
     */
    Circle previousSelected;

    /**
     * Radius of the two filled dots drawn at the left and right edge of the selected circle.
     */
    int handleRadius;
    /**
     * Radius of each band's centre dot, padding / 1.5 truncated.
     */
    int bandRadius;

    /**
     * The two handles sit on a horizontal line through the selected circle. Their distance from
     * its centre, the spread, ranges from minSpread to maxSpread and sets the radius, and through
     * it the bandwidth. They are built with radius padding, which is their drawn size.
     */
    Circle leftHandle;
    Circle rightHandle;

    /**
     * Half of minRadius. It is the vertical inset that keeps gain +12 and -12 inside the bounds:
     * setCircleY adds it, and the drag code subtracts it before yToGain.
     */
    int padding;
    /**
     * Handle distance limits in pixels, from layoutCircles: maxSpread is a third of the shorter
     * side, and minSpread is maxSpread / 1.5.
     */
    int minSpread;
    int maxSpread;
    /**
     * Space around the drawing area in pixels, holding the grid labels. Touch coordinates are
     * shifted by marginLeft and marginTop into bounds space.
     */
    int marginLeft;
    int marginTop;
    int marginBottom;
    int marginRight;


    /**
     * Distance from the finger to the grabbed circle's centre at touch down. Moves subtract it so
     * the circle keeps its offset from the finger instead of jumping under it.
     */
    int dragOffsetX;
    int dragOffsetY;
    /**
     * Base label size, scaled by getPixelDensity() / 480 like the margins.
     */
    private int labelTextSize = 40;
    /**
     * Five band circles in band order: index i holds bank band i + 1, whose bandIndex is i + 1.
     */
    private ArrayList<Circle> circles = new ArrayList<Circle>(3);
    /**
     * Drawing area with its origin at 0,0, the view size minus the margins. Every circle and path
     * coordinate is relative to it, because onDraw translates the canvas by the margins.
     */
    private Rect bounds;
    /**
     * Whole-view background with grid lines and labels, drawn at the view origin without the
     * margin translation.
     */
    Bitmap gridBitmap;
    private EqBank bank;


    /**
     * Maps a pointer id to the circle or handle it grabbed. Only the first pointer of a gesture is
     * registered, and the map is cleared on every down and up.
     */
    private SparseArray<Circle> pointerCircles = new SparseArray<Circle>(3);
    /**
     * Frequency in Hz for each column of bounds, filled by buildBackground. The drag code indexes
     * it directly with a circle's x.
     */
    private double[] frequencyMap;

    public CirclesDrawingView(Context context) {
        super(context);
        new Random();

        // getPixelDensity returns 160 × display density, so each margin is 50 at density 3.0 and
        // 50*320/480 = 33 at density 2.0. All three constructors set them the same way.
        marginLeft = 50*getPixelDensity() / 480;
        marginRight = 50*getPixelDensity() / 480;
        marginTop = 50*getPixelDensity() / 480;
        marginBottom = 50*getPixelDensity() / 480;


        initPaints(context);
    }

    public CirclesDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Random();

        marginLeft = 50*getPixelDensity() / 480;
        marginRight = 50*getPixelDensity() / 480;
        marginTop = 50*getPixelDensity() / 480;
        marginBottom = 50*getPixelDensity() / 480;

        initPaints(context);
    }

    public CirclesDrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Random();

        marginLeft = 50*getPixelDensity() / 480;
        marginRight = 50*getPixelDensity() / 480;
        marginTop = 50*getPixelDensity() / 480;
        marginBottom = 50*getPixelDensity() / 480;

        initPaints(context);
    }

    /**
     * Returns, as a double, the index of the element closest to value. One pass tracks the largest
     * element below value and the smallest above it, and an exact match returns at once. Example:
     * {20, 40, 80} with value 50 gives candidates 40 (index 1) and 80 (index 2) with distances 10
     * and 30, so 1 is returned. An empty array gives 0.
     */
    public static double nearestIndex(double array[], double value) {
        double belowVal = 0.0;
        double aboveVal = 0.0;
        double belowIndex = 0;
        double aboveIndex = 0;
        for (int c = 0; c < array.length; ++c) {
            if (array[c] < value) {
                if (belowVal == 0) {
                    belowVal = array[c];
                    belowIndex = c;
                } else {
                    if (array[c] > belowVal) {
                        belowVal = array[c];
                        belowIndex = c;
                    }
                }
            } else if (array[c] > value) {
                if (aboveVal == 0) {
                    aboveVal = array[c];
                    aboveIndex = c;
                } else {
                    if (array[c] < aboveVal) {
                        aboveVal = array[c];
                        aboveIndex = c;
                    }
                }
            } else {
                return c;
            }
        }

        double diffBelow = Math.abs(value - belowVal);
        double diffAbove = Math.abs(value - aboveVal);

        // On equal distance the element above wins.
        if (diffBelow < diffAbove) {
            return belowIndex;
        }
        return aboveIndex;
    }

    /**
     * Rounds half up. Going through Float.toString rounds the shown decimal, so roundTo(2.345f, 2)
     * gives 2.35.
     */
    public static float roundTo(float value, int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }

    private void initPaints(Context context) {
        gainFormat.setMaximumFractionDigits(1);
        bandwidthFormat.setMaximumFractionDigits(2);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        circlePaint.setColor(Color.rgb(255, 128, 0));
        circlePaint.setStrokeWidth(1f);
        circlePaint.setStyle(Paint.Style.STROKE);


        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        handlePaint.setColor(Color.rgb(255, 128, 0));
        handlePaint.setStrokeWidth(1f);
        handlePaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setColor(Color.rgb(255, 128, 0));
        linePaint.setStrokeWidth(1f);
        linePaint.setStyle(Paint.Style.FILL);

        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setColor(Color.rgb(255, 128, 0));
        curvePaint.setStrokeWidth(1f);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        glowPaint.setColor(Color.WHITE);
        glowPaint.setStrokeWidth(1f);

        bandPaint = new Paint(Paint.DITHER_FLAG);
        bandPaint.setColor(Color.YELLOW);
        bandPaint.setStrokeWidth(1f);
        bandPaint.setStyle(Paint.Style.STROKE);

        clipPaint = new Paint(Paint.DITHER_FLAG);
        clipPaint.setColor(Color.RED);
        clipPaint.setStrokeWidth(5f);
        clipPaint.setStyle(Paint.Style.STROKE);

        dividerPaint = new Paint(Paint.DITHER_FLAG);
        dividerPaint.setColor(Color.YELLOW);
        dividerPaint.setStrokeWidth(1f);
        dividerPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Takes bounds coordinates and returns null on a miss. The selected circle is tested first
     * against its full radius, so a touch anywhere inside it keeps it even when another centre is
     * closer. In advanced mode the handles come next. After that each circle is tested in list
     * order against minRadius around its centre.
     */
    private Circle hitCircle(int x, int y) {
        if (hasSelection) {
            if (simpleMode) {
                // Simple mode skips the handle tests; onDraw draws no handles in that mode.
                if ((selected.x - x) * (selected.x - x) + (selected.y - y) * (selected.y - y) <= selected.radius * selected.radius) {
                    return selected;
                }
            } else {
                if ((selected.x - x) * (selected.x - x) + (selected.y - y) * (selected.y - y) <= selected.radius * selected.radius) {
                    return selected;
                } else if ((leftHandle.x - x) * (leftHandle.x - x) + (leftHandle.y - y) * (leftHandle.y - y) <= minRadius * minRadius) {
                    return leftHandle;
                } else if ((rightHandle.x - x) * (rightHandle.x - x) + (rightHandle.y - y) * (rightHandle.y - y) <= minRadius * minRadius) {
                    return rightHandle;
                }
            }
        }

        for (Circle circle : circles) {
            if (simpleMode) {
                // Hidden bands 1 and 2 cannot be picked in simple mode.
                if (circle == circles.get(0) || circle == circles.get(1)) continue;
            }
            if ((circle.x - x) * (circle.x - x) + (circle.y - y) * (circle.y - y) <= minRadius * minRadius) {
                return circle;
            }

        }
        return null;
    }

    private Circle findCircleAt(int x, int y) {
        return hitCircle(x, y);
    }

    /**
     * Called on every down and up, so a grab never outlives one gesture.
     */
    private void clearPointers() {
        Log.w("CirclesDrawingView", "clearCirclePointer");
        pointerCircles.clear();
    }

    /**
     * Inverse of gainToY for a y measured from the top of the padded range. Example: height 600
     * and padding 20 give a range of 560; y 0 gives +12, y 280 gives 0 and y 560 gives -12.
     */
    float yToGain(int y) {
        return 12.f - ((float) y / (bounds.height() - padding * 2)) * 24f;
    }

    /**
     * Builds one band's bell shape in bounds coordinates. Two cubic curves rise from the baseline
     * at centerY to the circle's centre and fall back. lengthPercent is 0 at minRadius and 1 at
     * maxRadius, and it widens each skirt beyond the radius by up to half the padded width. Flat
     * lead-in and lead-out segments to the bounds edges are added only when the skirt ends inside
     * the width.
     */
    Path buildCurvePath(final Circle circle) {
        final float curveAreaWidth = bounds.width() / 2;
        final float curveWidth = maxRadius - minRadius;
        final float lengthPercent = (float) (circle.radius - minRadius) / curveWidth;
        final Path path = new Path();
        if (circle.x - (circle.radius + curveAreaWidth * lengthPercent) > 0) {
            path.moveTo(0, bounds.centerY());
            path.lineTo(circle.x - (circle.radius + (bounds.width() - padding * 2) / 2 * lengthPercent), bounds.centerY());
        } else {
            path.moveTo(circle.x - (circle.radius + (bounds.width() - padding * 2) / 2 * lengthPercent), bounds.centerY());
        }
        path.cubicTo(circle.x - circle.radius * lengthPercent,
                bounds.centerY(),
                circle.x - minRadius / 2 - circle.radius * lengthPercent,
                circle.y,
                circle.x,
                circle.y);
        path.cubicTo(circle.x + minRadius / 2 + circle.radius * lengthPercent,
                circle.y,
                circle.x + circle.radius * lengthPercent,
                bounds.centerY(),
                circle.x + (circle.radius + (bounds.width() - padding * 2) / 2 * lengthPercent),
                bounds.centerY());
        if (circle.x + (circle.radius + (curveAreaWidth) * lengthPercent) < bounds.width()) {
            path.lineTo(bounds.width(), bounds.centerY());
        }

        return path;
    }

    /**
     * Rounds to whole Hz. From 1000 up it shows truncated thousands with K, so 1000 gives "1K",
     * 1500 gives "1K" and 10000 gives "10K". 20 gives "20 Hz", and any other value is the bare
     * number, such as "100".
     */
    public String formatFrequency(float frequency) {
        String freqString = "" + Math.round(frequency);
        if (frequency >= 1000) {
            freqString = ((Math.round(frequency) / 1000)) + "K";
        } else if (Math.round(frequency) == 20) {
            freqString = "20 Hz";
        }
        return freqString;
    }

    /**
     * Reads each band as raw value divided by scale. Advanced mode places all five circles from
     * bank bands 1 to 5. Simple mode places circles 2 to 4 at the fixed frequencies 10^(i-1)*10,
     * that is 100, 1000 and 10000 Hz, with gains from bands 3 to 5 and a fixed bandwidth of 2. It
     * needs frequencyMap and bounds, and it invalidates even when no bank is set.
     */
    void syncFromBank() {
        if (bank != null) {
            if (simpleMode) {
                for (int i = 2; i < 5; i++) {
                    setCircleX(i, (int) (Math.pow(10, i - 1) * 10));
                    setCircleY(i, (float) bank.getBand(i + 1).getGain().getRawValue() / bank.getBand(i + 1).getGain().getScale());
                    setCircleRadius(i, 2f);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    setCircleX(i, bank.getBand(i + 1).getFrequency().getRawValue() / bank.getBand(i + 1).getFrequency().getScale());
                    setCircleY(i, (float) bank.getBand(i + 1).getGain().getRawValue() / bank.getBand(i + 1).getGain().getScale());
                    setCircleRadius(i, (float) bank.getBand(i + 1).getBandwidth().getRawValue() / bank.getBand(i + 1).getBandwidth().getScale());
                }
            }
        }
        invalidate();
    }

    /**
     * bandId is 1-based and selects that band in the bank. Marking the circle dirty makes the next
     * draw rebuild its curve. Change type 2 means gain, as in stepBand. It does not invalidate;
     * stepSelectedBand does.
     */
    public void setGain(int bandId, float gain) {
        bank.selectBand(bandId);
        setCircleY(bandId - 1, gain);
        Log.d("CirclesDrawingView", "gain " + gain);
        bank.getBand(bandId).getGain().setValue(gain);
        changed = true;
        circles.get(bandId - 1).dirty = true;
        BankListener bankListener = listener;
        if (bankListener != null) {
            bankListener.onBankBandChanged(bank, 2);
            bankListener.onSelectionChanged(hasSelection, bank.getSelectedBand());
        }
    }

    /**
     * The circle snaps to the nearest column, while the bank keeps the exact frequency requested.
     * Change type 1 means frequency.
     */
    public void setFrequency(int bandId, int frequency) {
        bank.selectBand(bandId);
        setCircleX(bandId - 1, frequency);
        bank.getBand(bandId).getFrequency().setValue(frequency);
        changed = true;
        circles.get(bandId - 1).dirty = true;
        BankListener bankListener = listener;
        if (bankListener != null) {
            bankListener.onBankBandChanged(bank, 1);
            bankListener.onSelectionChanged(hasSelection, bank.getSelectedBand());
        }
    }

    /**
     * paramType 1 is frequency, 2 is gain and 3 is bandwidth, and each is written back through the
     * matching setter.
     */
    public void stepBand(int bandId, int paramType, boolean up) {
        switch (paramType) {
            case 1:
                int preFrequency = (int) bank.getBand(bandId).getFrequency().getValue();
                int diff = 1;
                // Steps are 1 Hz below 1000 Hz and 100 Hz from 1000 up. So 999 up gives 1000, 1000
                // up gives 1100, and 1000 down gives 900. The result is kept within 20 to 20000.
                if (preFrequency >= 1000) diff = 100;
                int frequency = preFrequency;
                if (up) {
                    frequency = preFrequency + diff;
                    if (frequency > 20000) {
                        frequency = 20000;
                    }
                } else {
                    frequency = preFrequency - diff;
                    if (frequency < 20) {
                        frequency = 20;
                    }
                }
                setFrequency(bandId, frequency);
                break;
            case 2:
                final float currentGain = bank.getBand(bandId).getGain().getValue();
                // The value is rounded to tenths before stepping, so 3.14 up gives 3.1 + 0.1 =
                // 3.2. Float.toString(0.1f) is "0.1", which keeps the step an exact decimal. The
                // result is kept within -12 to +12.
                BigDecimal preGain = new BigDecimal(gainFormat.format(currentGain));
                BigDecimal diffGain = new BigDecimal(Float.toString(0.1f));
                BigDecimal gain = preGain;
                if (up) {
                    if (preGain.add(diffGain).floatValue() <= 12.f) {
                        gain = preGain.add(diffGain);
                    } else {
                        gain = new BigDecimal(12.f);
                    }
                } else {
                    if (preGain.subtract(diffGain).floatValue() >= -12.f) {
                        gain = preGain.subtract(diffGain);
                    } else {
                        gain = new BigDecimal(-12.f);
                    }
                }
                setGain(bandId, gain.floatValue());
                break;
            case 3:
                final float currentBandwidth = bank.getBand(bandId).getBandwidth().getValue();
                // Bandwidth works the same way on hundredths and is kept within MIN_BANDWIDTH and
                // MAX_BANDWIDTH.
                BigDecimal preBandwidth = new BigDecimal(bandwidthFormat.format(currentBandwidth));
                BigDecimal diffBandwidth = new BigDecimal(Float.toString(0.01f));
                BigDecimal bandwidth = preBandwidth;
                if (up) {
                    if (preBandwidth.add(diffBandwidth).floatValue() <= MAX_BANDWIDTH.floatValue()) {
                        bandwidth = preBandwidth.add(diffBandwidth);
                    } else {
                        bandwidth = MAX_BANDWIDTH;
                    }
                } else {
                    if (preBandwidth.subtract(diffBandwidth).floatValue() >= MIN_BANDWIDTH.floatValue()) {
                        bandwidth = preBandwidth.subtract(diffBandwidth);
                    } else {
                        bandwidth = MIN_BANDWIDTH;
                    }
                }
                setBandwidth(bandId, bandwidth.floatValue());
                break;
        }
    }

    /**
     * Does nothing without a selected circle. bandIndex is already 1-based like stepBand's bandId.
     * It invalidates here because the setters do not.
     */
    public void stepSelectedBand(int type, boolean direction) {
        if (selected != null) {
            stepBand(selected.bandIndex, type, direction);
            invalidate();
        }
    }

    /**
     * Linear map from bandwidth to radius, with narrower bands drawn larger. percent = (4.0 -
     * bandwidth) / 3.7 is computed in DECIMAL32 and scaled by maxRadius - minRadius. Example with
     * radii 30 to 90: 4.0 gives 30, 0.3 gives 90, and 2.15 gives 0.5 × 60 + 30 = 60. Values
     * outside the range extrapolate past the limits.
     */
    float bandwidthToRadius(float bandwidth) {
        final int curveWidth = maxRadius - minRadius;
        final BigDecimal bigBandwidth = new BigDecimal(Float.toString(bandwidth));
        final BigDecimal bigCurveWidthCurve = new BigDecimal(curveWidth);
        final BigDecimal bandwidthRange = MAX_BANDWIDTH.subtract(MIN_BANDWIDTH);
        final BigDecimal bandwidthPercent = MAX_BANDWIDTH.subtract(bigBandwidth).divide(bandwidthRange, MathContext.DECIMAL32);
        final float result = bigCurveWidthCurve.multiply(bandwidthPercent).floatValue();
        return result + minRadius;
    }

    /**
     * Inverse of bandwidthToRadius: radius 60 within 30 to 90 gives 4.0 - 0.5*3.7 = 2.15.
     */
    float radiusToBandwidth(int radius) {
        final float curveWidth = maxRadius - minRadius;
        final float lengthPercent = (float) (radius - minRadius) / curveWidth;
        final BigDecimal bigCurveWidth = new BigDecimal(Float.toString(lengthPercent));
        final BigDecimal bigBandwidthRange = MAX_BANDWIDTH.subtract(MIN_BANDWIDTH);
        final BigDecimal bandwidth = MAX_BANDWIDTH.subtract(bigCurveWidth.multiply(bigBandwidthRange));
        return bandwidth.floatValue();
    }

    /**
     * Draws the grid into a fresh view-sized bitmap and builds frequencyMap, one entry per bounds
     * column. Bitmap.createBitmap rejects a zero width or height, so this needs a measured view.
     */
    void buildBackground() {
        final int layoutWidth = getWidth();
        final int layoutHeight = getHeight();

        gridBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_8888);
        Canvas gridCanvas = new Canvas(gridBitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(1.f);

        int margin = marginTop;

        gridCanvas.drawColor(Color.BLACK);

        final double fTop = 20.0d;
        final double fBot = 1000.0d;

        // Logarithmic frequency value for every pixel column, starting at 20 Hz
        final double xDistance = Math.log(fBot) / (this.bounds.width() - 1);
        final double xStep = Math.pow(Math.E, xDistance);
        this.frequencyMap = new double[this.bounds.width()];

        for (int i = 0; i < this.bounds.width(); ++i) {

            if (i == 0) {
                this.frequencyMap[i] = fTop;
            } else {
                this.frequencyMap[i] = this.frequencyMap[i - 1] * xStep;
            }

        }

        for (int i = 0; i < FREQ_MARKERS.length; ++i) {
            paint.setColor(Color.LTGRAY);

            // The grid bitmap is not translated, so the column index is shifted by marginLeft.
            final float markerX = ((float) nearestIndex(this.frequencyMap, FREQ_MARKERS[i])) + marginLeft;

            paint.setTextSize(labelTextSize*getPixelDensity() / 480);
            Log.i("Density", "" + getPixelDensity());
            // The 20 Hz and 20 kHz markers fall on the edges and get neither a line nor a label.
            if (Math.round(FREQ_MARKERS[i]) != Math.round(20)
                    && Math.round(FREQ_MARKERS[i]) != Math
                    .round(20000)) {
                // In simple mode the labels come from string resources: 100 shows presetBandBass,
                // 1000 shows presetBandCenter, and any other marker shows presetBandHigh.
                // Otherwise formatFrequency is used. Text starts about 30 scaled pixels left of
                // the line, 10 above the bottom edge.
                gridCanvas.drawText((simpleMode)
                                ? (FREQ_MARKERS[i] == 100)
                                ? getContext().getResources().getString(R.string.presetBandBass)
                                : (FREQ_MARKERS[i] == 1000)
                                ? getContext().getResources().getString(R.string.presetBandCenter)
                                : getContext().getResources().getString(R.string.presetBandHigh)
                                : formatFrequency(FREQ_MARKERS[i]),
                        markerX-30*getPixelDensity() / 480, layoutHeight -10*getPixelDensity() / 480,
                        paint);

                gridCanvas.drawLine(markerX, margin, markerX, layoutHeight - marginBottom, paint);
            }
        }
    }

    /**
     * Change type 3 means bandwidth. The radius follows bandwidthToRadius, and a selected circle's
     * handles are respread to match.
     */
    public void setBandwidth(int bandId, float bandwidth) {
        bank.selectBand(bandId);
        setCircleRadius(bandId - 1, bandwidth);
        Log.d("CirclesDrawingView", "qqq " + bandwidth);
        bank.getBand(bandId).getBandwidth().setValue(bandwidth);
        changed = true;
        circles.get(bandId - 1).dirty = true;
        BankListener bankListener = listener;
        if (bankListener != null) {
            bankListener.onBankBandChanged(bank, 3);
            bankListener.onSelectionChanged(hasSelection, bank.getSelectedBand());
        }
    }

    /**
     * Snaps a frequency in Hz to the nearest column. The handles follow a selected circle at
     * their distance from it.
     */
    void setCircleX(int id, int frequency) {
        final int column = (int) nearestIndex(frequencyMap, frequency);

        if (circles.get(id) == selected) {
            // The handle shift uses selected.x before the circle's x is overwritten, which keeps
            // their distance to the centre.
            leftHandle.x += column - selected.x;
            rightHandle.x += column - selected.x;
        }
        circles.get(id).x = column;
    }

    /**
     * Maps gain -12..+12 linearly onto the padded height, with higher gain giving a smaller y,
     * rounded to two decimals. Example: height 600 and padding 20 give a range of 560, and gain 6
     * gives 560 − 0.75·560 = 140. Callers add padding.
     */
    public float gainToY(float gain) {
        return bounds.height() - padding * 2 -
                roundTo(((gain - -12.f) / (24)) * (bounds.height() - padding * 2), 2);
    }

    /**
     * Derives all sizes from the view. Example: a 1080×600 view with 50-pixel margins gives bounds
     * of 980×500. From the shorter side 500: maxSpread 166, minSpread 110, maxRadius 500/3/2 = 83,
     * minRadius 27, padding 13, handleRadius 4 and bandRadius 8.
     */
    void layoutCircles() {
        layoutDone = true;
        hasSelection = false;

        // bounds must exist before the circles are built, because each Circle sizes its heights
        // array from bounds.width().
        bounds = new Rect(0, 0,
                getWidth() - marginLeft - marginRight,
                getHeight() - marginTop - marginBottom);
        final int centerX = bounds.centerX();
        final int centerY = bounds.centerY();

        final float wUnit = bounds.width();

        final float spread = 1.5f;
        maxSpread = (int) ((Math.min(bounds.width(), bounds.height()) / spread) / 2);
        minSpread = (int) (maxSpread / spread);
        maxRadius = Math.min(bounds.width(), bounds.height()) / 3 / 2;
        minRadius = maxRadius / 3;
        padding = minRadius / 2;
        handleRadius = padding / 3;
        bandRadius = (int) (padding / spread);
        leftHandle = new Circle(centerX - maxSpread, centerY, padding);

        rightHandle = new Circle(centerX + maxSpread, centerY, padding);

        circles.clear();
        // Default positions at sixths of the width, level and at maximum radius. syncFromBank
        // replaces them when a bank is set.
        circles.add(new Circle((int) (0.1666666667f * wUnit), centerY, maxRadius, 1));
        circles.add(new Circle((int) (0.3333333333f * wUnit), centerY, maxRadius, 2));
        circles.add(new Circle((int) (0.5 * wUnit), centerY, maxRadius, 3));
        circles.add(new Circle((int) (0.6666666667f * wUnit), centerY, maxRadius, 4));
        circles.add(new Circle((int) (0.8333333333f * wUnit), centerY, maxRadius, 5));

        // buildBackground must run first because syncFromBank looks columns up in frequencyMap.
        buildBackground();
        syncFromBank();
    }

    /**
     * id is 0-based, and padding moves the y from gainToY into bounds space. Example: height 600
     * and padding 20 give gain 0 → 560 − 280 + 20 = 300 = centerY, so a flat band sits on the
     * curve baseline.
     */
    void setCircleY(int id, float gain) {
        circles.get(id).y = (int) (gainToY(gain)) + padding;

        if (circles.get(id) == selected) {
            leftHandle.y = selected.y;
            rightHandle.y = selected.y;
        }
    }

    /**
     * Sums all band curves into one closed shape, scaled by topPercent about the baseline. A dirty
     * circle is re-sampled along its bezier once per pixel of path length with PathMeasure. The
     * vertical offset from centerY is stored per column in its heights cache, with negative values
     * meaning boost. Clearing dirty here means only the first of onDraw's ten calls pays for
     * sampling; later calls reuse the caches.
     */
    Path buildResponsePath(float topPercent) {
        final int centerY = bounds.centerY();
        final int width = bounds.width();
        final int[] responseValues = new int[width];
        for (int i = 0; i < width; i++) {
            responseValues[i] = 0;
        }
        for (Circle circle : circles) {
            if (circle.dirty) {
                circle.dirty = false;

                for (int j = 0; j < width; j++) {
                    circle.heights[j] = 0;
                }
                final Path curvePath = buildCurvePath(circle);
                final PathMeasure measure = new PathMeasure(curvePath, false);
                final int length = (int) measure.getLength();
                final float[] pos = new float[2];
                final float[] tan = new float[2];
                int lastPathX = -1;
                for (int i = 0; i < length; ++i) {
                    measure.getPosTan(i, pos, tan);
                    final int pathX = (int) pos[0];
                    final int pathY = (int) pos[1] - centerY;
                    if (pathX >= 0 && pathX < width) {
                        // Later samples in an already-filled column are ignored, so each column
                        // keeps the first point that reached it.
                        if (pathX == lastPathX) continue;
                        circle.heights[pathX] = pathY;
                        int lastX = lastPathX;
                        lastPathX = pathX;
                        // When the path skips columns, the skipped ones take the current offset,
                        // so steep flanks leave no zero gaps. Columns the path never reaches stay
                        // 0.
                        if (pathX - lastX > 1) {
                            for (int j = lastX + 1; j < pathX; j++) {
                                circle.heights[j] += pathY;
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < width; i++) {
                responseValues[i] += circle.heights[i];
            }
        }
        final Path fullPath = new Path();
        fullPath.moveTo(0,
                centerY + (responseValues[0] * topPercent));
        for (int i = 1; i < responseValues.length; i++) {
            final int pathY = (int) (responseValues[i] * topPercent) + centerY;
            fullPath.lineTo(i, pathY);
            // Any scaled point above 0 or below the bounds height flags clipping for the red
            // outline.
            if (pathY < 0 || pathY > bounds.height()) {
                clipped = true;
            }
        }
        fullPath.lineTo(width, centerY + (responseValues[responseValues.length - 1] * topPercent));
        // The last points return to the baseline and close the shape, so a fill covers the area
        // between the curve and centerY.
        fullPath.lineTo(width + 5, centerY);
        fullPath.lineTo(0, centerY);
        fullPath.close();
        return fullPath;
    }

    /**
     * id is 0-based. A selected circle's handles move to the spread that matches the new radius.
     */
    void setCircleRadius(int id, float bandwidth) {
        circles.get(id).radius = (int) bandwidthToRadius(bandwidth);
        if (circles.get(id) == selected) {
            final float curveWidth = maxRadius - minRadius;
            final float lengthPercent = ((float) (selected.radius - minRadius)) / curveWidth;
            // Example with radii 27 to 83 and spreads 110 to 166: radius 55 gives (55−27)/56 =
            // 0.5, so the spread is 110 + 28 = 138.
            final int spread = (int) (minSpread + lengthPercent * (maxSpread - minSpread));
            leftHandle.x = selected.x - spread;
            rightHandle.x = selected.x + spread;
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isSimpleMode() {
        return simpleMode;
    }

    /**
     * Forces every curve to be re-sampled on the next draw and flags changed. It does not
     * invalidate.
     */
    public void markAllDirty() {
        changed = true;
        for (Circle circle : circles) {
            circle.dirty = true;
        }
    }

    public EqBank getBank() {
        return bank;
    }

    /**
     * Returns 160 × display density as an int: 480 at density 3.0 and 240 at 1.5. Sizes written as
     * n × this / 480 equal n pixels at density 3.0.
     */
    public int getPixelDensity() {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return  (int) (160f * scale);
    }

    /**
     * Lays out lazily on the first draw after a size change. Pass one clips to bounds and fills
     * ten response layers from full scale down to 10%. Alpha runs 80 − 3i, from 50 for the largest
     * layer to 77 for the smallest, so the core of the shape is brightest. Pass two widens the
     * clip by padding on each side so edge circles are not cut.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!layoutDone) {
            layoutCircles();
        }
        canvas.drawBitmap(gridBitmap, 0, 0, null);

        canvas.save();

        canvas.translate(marginLeft, marginTop);
        canvas.clipRect(0, 0, bounds.width(), bounds.height());

        clipped = false;
        for (int i = 10; i > 0; i--) {
            float percent = i / 10f;
            final Path fullPath = buildResponsePath(percent);
            glowPaint.setColor(Color.argb(80 - i * 3, 255, 255, 255));
            canvas.drawPath(fullPath, glowPaint);
        }

        if (hasSelection) {
            Path selectedPath = buildCurvePath(selected);
            canvas.drawPath(selectedPath, curvePaint);
        }
        // clipped comes from the layers just built. The largest layer is scaled 1.0, so this
        // outline matches the full-scale response.
        if(clipped) {
            canvas.drawPath(buildResponsePath(1f), clipPaint);
        }

        canvas.restore();
        canvas.save();
        canvas.translate(marginLeft, marginTop);
        canvas.clipRect(0 - padding, 0, bounds.width() + padding, bounds.height());
        // Band dots are drawn for every visible band, whether or not it is selected.
        for (Circle circle : circles) {
            if(simpleMode) {
                if(circle == circles.get(0) || circle == circles.get(1)) continue;
            }
            canvas.drawCircle(circle.x, circle.y, bandRadius, bandPaint);
        }
        if (hasSelection) {
            if(simpleMode) {
                canvas.drawCircle(selected.x, selected.y, leftHandle.radius, linePaint);
                canvas.drawCircle(selected.x, selected.y, selected.radius, circlePaint);
            } else {
                // The divider is drawn only when the circle's bottom lies above the bottom of the
                // bounds.
                if(selected.y+selected.radius<bounds.height()) {
                    canvas.drawLine(selected.x, selected.y + selected.radius, selected.x, bounds.height(), dividerPaint);
                }
                canvas.drawLine(leftHandle.x, leftHandle.y, rightHandle.x, rightHandle.y, linePaint);
                canvas.drawCircle(selected.x, selected.y, selected.radius, circlePaint);

                // The filled dots mark the circle's left and right edge on its centre line.
                canvas.drawCircle(selected.x - selected.radius, selected.y, handleRadius, handlePaint);
                canvas.drawCircle(selected.x + selected.radius, selected.y, handleRadius, handlePaint);

                canvas.drawCircle(selected.x, selected.y, leftHandle.radius, linePaint);
                canvas.drawCircle(leftHandle.x, leftHandle.y, leftHandle.radius, linePaint);
                canvas.drawCircle(rightHandle.x, rightHandle.y, rightHandle.radius, linePaint);
            }
        }

        canvas.restore();
    }


    /**
     * Only flags the rebuild. The new geometry is made on the next onDraw, when the size is known.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        if (changed) {
            layoutDone = false;
        }
    }

    /**
     * Works in bounds coordinates by subtracting the margins. Only the first pointer of a gesture
     * can grab anything. While a selection exists it returns true so the view keeps getting the
     * gesture; otherwise View.onTouchEvent decides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retval = false;
        int pointerIndex = event.getActionIndex();
        int pointerId = 0;

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                final int pointerCount = event.getPointerCount();

                Log.w("CirclesDrawingView", "Move " + event.getX() + " " +
                        event.getY() + " count:"+pointerCount);

                for (int i = 0; i < pointerCount; ++i) {
                    pointerId = event.getPointerId(i);

                    int x = (int) event.getX(i) - marginLeft;
                    int y = (int) event.getY(i) - marginTop;

                    final Circle mover = pointerCircles.get(pointerId);

                    if (mover != null) {

                        // True only when the grabbed circle was also selected before this
                        // gesture's touch down; see previousSelected.
                        boolean draggingSelectedCircle = mover == previousSelected && previousSelected == selected;

                        if (draggingSelectedCircle) {

                            // Clamps the centre to padding ≤ y < height − padding and 0 ≤ x ≤
                            // width − 1, so gain stays within ±12 and x stays a valid frequencyMap
                            // index.
                            if (y - dragOffsetY < padding) {
                                y = dragOffsetY + padding;
                            }
                            if (y - dragOffsetY >= bounds.height()-padding) {
                                y = bounds.height()-padding + dragOffsetY;
                            }
                            if (x - dragOffsetX < 0) {
                                x = dragOffsetX;
                            }
                            if (x - dragOffsetX >= bounds.width()) {
                                x = bounds.width() - 1 + dragOffsetX;
                            }

                            mover.y = y - dragOffsetY;
                            leftHandle.y = y - dragOffsetY;
                            rightHandle.y = y - dragOffsetY;
                            // Gain comes from the clamped centre y minus padding, mirroring
                            // setCircleY.
                            bank.getBand(mover.bandIndex)
                                    .getGain().setValue(yToGain(selected.y - padding));

                            if (!simpleMode) {
                                // In advanced mode the circle also moves sideways, and the handles
                                // keep their distance to the centre. The bank gets the exact
                                // frequency of the new column.
                                int deltaHandles = mover.x - this.leftHandle.x;
                                leftHandle.x = x - deltaHandles - dragOffsetX;
                                rightHandle.x = x + deltaHandles - dragOffsetX;

                                mover.x = x - dragOffsetX;

                                bank.getBand(mover.bandIndex).getFrequency()
                                        .setValue((float) frequencyMap[selected.x]);
                            }

                            changed = true;
                            selected.dirty = true;

                            BankListener bankListener = listener;
                            if (bankListener != null) {
                                // Centre drags report onBankChanged; handle drags report
                                // onBankEdited.
                                bankListener.onBankChanged(bank);
                            }

                        } else if (mover == leftHandle) {
                            // The spread is the centre x minus the handle's new x, clamped to
                            // minSpread..maxSpread. The right handle mirrors it, and the radius
                            // grows linearly with the spread. Example with spreads 110 to 166 and
                            // radii 27 to 83: spread 138 gives 0.5, so the radius is 55, and
                            // radiusToBandwidth turns that into the stored bandwidth.
                            int spread = selected.x - (x - dragOffsetX);

                            if (spread > maxSpread) {
                                spread = maxSpread;
                                x = selected.x - maxSpread + dragOffsetX;
                            }
                            if (spread < minSpread) {
                                spread = minSpread;
                                x = selected.x - minSpread + dragOffsetX;
                            }

                            if (spread >= minSpread && spread <= maxSpread) {
                                mover.x = x - dragOffsetX;

                                rightHandle.x = selected.x + spread;


                                final float diameter = maxRadius - minRadius;
                                final float lengthPercent = (float) (spread - minSpread) / (maxSpread - minSpread);
                                selected.radius = (int) (minRadius + lengthPercent * diameter);

                                bank.getBand(selected.bandIndex)
                                        .getBandwidth().setValue(radiusToBandwidth(selected.radius));
                                changed = true;
                                selected.dirty = true;

                                BankListener bankListener = listener;
                                if (bankListener != null) {
                                    bankListener.onBankEdited(bank);
                                }
                            }

                        } else if (mover == rightHandle) {
                            // Same as the left handle, with the spread measured to the right of
                            // the centre.
                            int spread = (selected.x - (x - dragOffsetX)) * -1;

                            if (spread > maxSpread) {
                                spread = maxSpread;
                                x = selected.x + maxSpread + dragOffsetX;
                            }
                            if (spread < minSpread) {
                                spread = minSpread;
                                x = selected.x + minSpread + dragOffsetX;
                            }

                            if (spread >= minSpread && spread <= maxSpread) {
                                mover.x = x - dragOffsetX;
                                leftHandle.x = selected.x - spread;
                                final float diameter = maxRadius - minRadius;
                                final float lengthPercent = (float) (spread - minSpread)
                                        / (maxSpread - minSpread);
                                selected.radius = (int) (minRadius + lengthPercent * diameter);

                                bank.getBand(selected.bandIndex)
                                        .getBandwidth().setValue(radiusToBandwidth(selected.radius));
                                changed = true;
                                selected.dirty = true;

                                BankListener bankListener = listener;
                                if (bankListener != null) {
                                    bankListener.onBankEdited(bank);
                                }
                            }
                        }

                        // Reported after every moved pointer with a grab, even when no value
                        // changed.
                        BankListener bankListener = listener;
                        if (bankListener != null) {
                            bankListener.onSelectionChanged(hasSelection, bank.getSelectedBand());
                        }
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Remembering the selection here is what lets the next touch on the same circle
                // drag it.
                previousSelected = selected;
                clearPointers();
                invalidate();
                break;
            // Only pointer 0 is hit-tested; later fingers are never registered.
            case MotionEvent.ACTION_DOWN:
                clearPointers();
                pointerId = event.getPointerId(0);
                pointerIndex = 0;
                int x = (int) event.getX(pointerIndex) - marginLeft;
                int y = (int) event.getY(pointerIndex) - marginTop;

                final Circle circle = findCircleAt(x, y);

                if (circle != null) {

                    // Touching the current selection or a handle only records the grab offset, and
                    // the selection stays.
                    if (circle == selected || circle == leftHandle || circle == rightHandle) {
                        dragOffsetX = x - circle.x;
                        dragOffsetY = y - circle.y;
                    } else {
                        // A new pick selects its band in the bank and spreads the handles for its
                        // current radius, with the same formula as setCircleRadius.
                        hasSelection = true;
                        previousSelected = selected;
                        selected = circle;
                        bank.selectBand(selected.bandIndex);
                        dragOffsetX = x - circle.x;
                        dragOffsetY = y - circle.y;

                        final float diameter = maxRadius - minRadius;
                        final float lengthPercent = (float)(selected.radius-minRadius)/ diameter;
                        final int spread = (int)(minSpread+ lengthPercent * (maxSpread-minSpread));
                        leftHandle.x = selected.x - spread;
                        rightHandle.x = selected.x + spread;
                        leftHandle.y = selected.y;
                        rightHandle.y = selected.y;
                    }

                    pointerCircles.put(pointerId, circle);
                } else {
                    // A touch on empty space clears the selection.
                    hasSelection = false;
                    previousSelected = null;
                    selected = null;
                }
                invalidate();
                BankListener bankListener = listener;
                if (bankListener != null) {
                    bankListener.onSelectionChanged(hasSelection, bank.getSelectedBand());
                }
                break;
        }
        if (hasSelection) {
            return true;
        }

        return retval || super.onTouchEvent(event);
    }

    /**
     * Syncs at once when already laid out; otherwise layoutCircles syncs on the first draw.
     */
    public void setBank(EqBank bank) {
        this.bank = bank;
        if (layoutDone) {
            syncFromBank();
        }
    }

    public void setListener(BankListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the flag. Hit tests and drawing read it at once, while grid labels and band
     * positions change at the next buildBackground and syncFromBank.
     */
    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    /**
     * changeType in onBankBandChanged is 1 for frequency, 2 for gain and 3 for bandwidth, as in
     * stepBand.
     */
    public interface BankListener {
        void onBankChanged(EqBank bank);

        void onBankBandChanged(EqBank bank, int changeType);

        void onSelectionChanged(boolean hasSelection, EqBand selectedBand);

        void onBankEdited(EqBank bank);
    }

    /**
     * A band circle with bandIndex 1 to 5, or a handle with -1. heights caches the curve offset
     * for each bounds column, and dirty, true at construction, asks buildResponsePath to refill
     * it.
     */
    private class Circle {
        int radius;
        int x;
        int y;
        int bandIndex;
        boolean dirty;
        int[] heights;

        Circle(int x, int y, int radius) {
            this(x, y, radius, -1);
        }

        Circle(int x, int y, int radius, int bandIndex) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.bandIndex = bandIndex;
            dirty = true;
            // Reads bounds, so a Circle can only be built after layoutCircles has set it.
            // layoutCircles builds new circles on each relayout, so the cache always matches the
            // width.
            heights = new int[bounds.width()];
        }

        @Override
        public String toString() {
            return "Circle[" +
                    x + ", " +
                    y + ", " +
                    radius + ", " +
                    bandIndex + "]";
        }


    }
}
