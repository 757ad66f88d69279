/*
 * A button that adds nothing to AppCompatButton and passes the layout attributes through.
 */
package com.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class MButton extends AppCompatButton {

    public MButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
