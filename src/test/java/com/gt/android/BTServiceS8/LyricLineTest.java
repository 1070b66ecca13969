/*
 * Checks how LyricLine reads one LRC line. A "[mm:ss.ff]text" line sets the time in hundredths of
 * a second and the text, and it writes back unchanged. A line without a time tag is refused and
 * the old text is kept.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LyricLineTest {

    @Test
    public void parsesAndFormatsLrcLine() {
        LyricLine line = new LyricLine();
        assertTrue(line.parseLrc("[01:02.50]Hello"));
        // One minute, two seconds and 50 hundredths: 62 × 100 + 50 = 6250.
        assertEquals(6250, line.time);
        assertEquals("Hello", line.getText());
        assertEquals("[01:02.50]Hello", line.toLrcString());
    }

    @Test
    public void readsFractionOfAnyLengthAsSecondParts() {
        LyricLine line = new LyricLine();
        assertTrue(line.parseLrc("[00:01.5]a"));
        assertEquals(150, line.time);
        assertTrue(line.parseLrc("[00:01.500]a"));
        assertEquals(150, line.time);
        assertTrue(line.parseLrc("[00:01.050]a"));
        assertEquals(105, line.time);
    }

    @Test
    public void rejectsLineWithoutTimeTag() {
        LyricLine line = new LyricLine("kept");
        assertFalse(line.parseLrc("Hello"));
        assertFalse(line.parseLrc("[ar:Artist]"));
        assertEquals("kept", line.getText());
    }
}
