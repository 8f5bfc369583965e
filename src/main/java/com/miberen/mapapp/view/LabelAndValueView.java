package com.miberen.mapapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A label (its android:text attribute) with a value below it.
 */
public class LabelAndValueView extends LinearLayout {
    private final TextView label;
    private final TextView value;

    public LabelAndValueView(Context context, AttributeSet attrs) {
        this(context, attrs, VERTICAL);
    }

    protected LabelAndValueView(Context context, AttributeSet attrs, int orientation) {
        super(context, attrs);
        setOrientation(orientation);
        label = new TextView(context);
        value = new TextView(context);
        value.setPaddingRelative(orientation == HORIZONTAL ? 16 : 0, 0, 0, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        label.setText(a.getText(0));
        a.recycle();
        addView(label);
        addView(value);
    }

    public void setLabelText(CharSequence text) {
        label.setText(text);
    }

    public CharSequence getValueText() {
        return value.getText();
    }

    public void setValueText(CharSequence text) {
        value.setText(text);
    }
}
