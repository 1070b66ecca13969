/*
 * Turns lyrics text into the shared lines list, either as timed LRC lines sorted by time or as
 * untimed plain lines. Each parse first empties the list, so it always reflects only the latest
 * text.
 */
package com.gt.android.BTServiceS8;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Splits lyrics text into LyricLine rows.
 */
public class LyricLines {
	public final ArrayList<LyricLine> lines = new ArrayList<>();

	/**
	 * LRC text: keeps the "[mm:ss.xx]text" lines, in time order. Other lines (tags such as
	 * "[ar:...]") are skipped.
	 */
	public void parseTimed(String lrc) {
		lines.clear();
		// Lines split on "\n" with an optional "\r" before it, so both Unix and Windows line ends
		// work.
		for (String row : lrc.split("\\r?\\n")) {
			LyricLine line = new LyricLine();
			// Each row is trimmed before parsing, so a leading space or trailing "\r" doesn't stop
			// a timestamp from matching; rows parseLrc rejects are dropped.
			if (line.parseLrc(row.trim())) {
				lines.add(line);
			}
		}
		Collections.sort(lines, new Comparator<LyricLine>() {
			@Override
			public int compare(LyricLine a, LyricLine b) {
				// Collections.sort is stable, so lines with the same time keep their order in the
				// file.
				return a.time - b.time;
			}
		});
	}

	/**
	 * Plain text: one line each, all at time 0.
	 */
	public void parsePlain(String text) {
		lines.clear();
		for (String row : text.split("\\r?\\n")) {
			lines.add(new LyricLine(row));
		}
	}
}
