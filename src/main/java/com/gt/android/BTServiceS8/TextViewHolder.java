/*
 * Holds one TextView reference and has no behaviour of its own.
 */
package com.gt.android.BTServiceS8;

import android.widget.TextView;

class TextViewHolder {

    TextView textView;
}
