/*
 * Gives every instance of this TextView the same light typeface. Each constructor calls applyFont
 * after super, whichever one the framework or code uses.
 */
package com.gt.android.BTServiceS8.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font, assets/fonts/Roboto-Light.ttf. The typeface is loaded once and
 * shared.
 */
public class FontTextView extends TextView {
    private static Typeface typeface;

    public FontTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // The face is loaded from the application context's assets, so the static Typeface holds
        // no reference to an activity. After the first view, later views reuse the cached face.
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    "fonts/Roboto-Light.ttf");
        setTypeface(typeface);
    }
}
