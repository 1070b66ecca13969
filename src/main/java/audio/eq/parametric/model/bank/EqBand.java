/*
 * Holds the three parameters of one EQ band as Param objects. Each Param pairs a display value
 * with an integer scale that gives the raw form sent to the headset, plus a fixed US-locale text
 * format. A band creates its parameters once and hands out the same instances, so callers edit
 * them in place. getBandwidth and getQ return one shared object.
 */
package audio.eq.parametric.model.bank;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One band of a parametric EQ bank: centre frequency (Hz), gain (dB) and Q. getBandwidth() is the
 * same parameter as getQ().
 */
public class EqBand {
    /**
     * One band parameter. The value is kept in display units (Hz, dB, Q); the raw value sent to
     * the headset is the value times the scale, rounded.
     */
    public static class Param {
        private final int scale;
        private final String unit;
        private final DecimalFormat format;
        private float value;

        Param(int scale, String pattern, String unit) {
            this.scale = scale;
            this.unit = unit;
            // Locale.US symbols keep '.' as the decimal point whatever the device locale is, so
            // getText and getEditText produce the same text everywhere.
            this.format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        }

        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public int getScale() {
            return scale;
        }

        public int getRawValue() {
            // Rounds to the nearest step of 1/scale: a gain of -4.5 dB gives -45, and a Q of 0.707
            // gives 71.
            return Math.round(value * scale);
        }

        public void setRawValue(int rawValue) {
            // Float division is needed here; with int division a raw Q of 71 would become 0
            // instead of 0.71.
            value = (float) rawValue / scale;
        }

        /** Display text with unit, e.g. "1000 Hz", "-4.5 dB", "0.7". */
        public String getText() {
            return format.format(value) + unit;
        }

        /** Text for the input field: the unsigned number, with '.' as decimal point. */
        public String getEditText() {
            // Drops the sign, so a gain of -4.5 dB edits as "4.5"; the sign is not part of this
            // text.
            return format.format(Math.abs(value));
        }
    }

    private final Param frequency = new Param(1, "0", " Hz");
    private final Param gain = new Param(10, "0.#", " dB");
    private final Param q = new Param(100, "0.##", "");

    public Param getFrequency() {
        return frequency;
    }

    public Param getGain() {
        return gain;
    }

    public Param getQ() {
        return q;
    }

    public Param getBandwidth() {
        return q;
    }
}
