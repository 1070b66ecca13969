/*
 * An ImageButton that tints its image according to which drawable is set. The listed "active"
 * drawables get the controls_active colour and every other resource gets controls_normal. Each
 * constructor stores the context first, because updateColorFilter reads resources through it.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.util.AttributeSet;

public class VanillaImageButton extends android.widget.ImageButton {

    private Context context;

    public VanillaImageButton(Context context) {
        super(context);
        this.context = context;
        // -1 matches no case, so a new button starts with the normal tint.
        updateColorFilter(-1);
    }

    public VanillaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        updateColorFilter(-1);
    }

    public VanillaImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        updateColorFilter(-1);
    }

    private void updateColorFilter(final int res) {
        final int color;
        switch (res) {
            case R.drawable.shuffle_active:
            case R.drawable.random_active:
            case R.drawable.shuffle_album_active:
            case R.drawable.repeat_active:
            case R.drawable.repeat_current_active:
            case R.drawable.stop_current_active: {
                color = R.color.controls_active;
                break;
            }
            default: {
                color = R.color.controls_normal;
                break;
            }
        }
        setColorFilter(context.getResources().getColor(color));
    }

    @Override
    public void setImageResource(final int res) {
        super.setImageResource(res);
        // The tint is set after the image, and each call to setImageResource recomputes it.
        updateColorFilter(res);
    }
}
