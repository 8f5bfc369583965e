package com.miberen.mapapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A label with its value beside it on one line.
 */
public class InlineLabelAndValueView extends LabelAndValueView {
    public InlineLabelAndValueView(Context context, AttributeSet attrs) {
        super(context, attrs, HORIZONTAL);
    }
}
