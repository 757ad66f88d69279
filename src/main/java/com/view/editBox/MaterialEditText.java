/*
 * An edit text that adds nothing to AppCompatEditText and passes the layout attributes through.
 */
package com.view.editBox;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
