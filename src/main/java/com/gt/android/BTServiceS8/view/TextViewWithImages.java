/*
 * Overrides setText so every text passes through withImages. withImages scans for markers and
 * looks each name up as a drawable in the app's package. It then covers the marker's characters
 * with an ImageSpan of that drawable. The result is always set as SPANNABLE, whatever buffer type
 * the caller asked for.
 */
package com.gt.android.BTServiceS8.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that shows each "[img:name]" marker in its text as the drawable of that name, sized
 * to the text line. Markers naming no drawable stay as text.
 */
public class TextViewWithImages extends TextView {
    private static final Pattern MARKER = Pattern.compile("\\[img:([a-z0-9_]+)\\]");

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text == null ? null : withImages(text), BufferType.SPANNABLE);
    }

    private CharSequence withImages(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = MARKER.matcher(text);
        // Each image is a square as wide and tall as the text size in pixels, e.g. 42x42 for a
        // 42px font.
        int size = (int) getTextSize();
        while (matcher.find()) {
            int id = getResources().getIdentifier(matcher.group(1), "drawable", getContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and such a marker keeps its
            // text.
            if (id == 0)
                continue;
            Drawable drawable = getContext().getDrawable(id);
            drawable.setBounds(0, 0, size, size);
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
