/*
 * Static helpers for the app type and shared key strings, fresh view ids, a garbage-collection
 * request, read-only edit boxes and a non-blank text check.
 */
package com.utils;

import android.view.View;
import android.widget.EditText;

public class Utils {

    public static final String app_type = "Passenger";
    public static final String action_str = "Action";
    public static final String message_str = "message";

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static void runGC() {
        System.gc();
    }

    /** The box becomes read-only. */
    public static void removeInput(EditText editBox) {
        editBox.setKeyListener(null);
    }

    /**
     * Null, "" and "   " all give false; " a " gives true.
     */
    public static boolean checkText(String text) {
        return text != null && !text.trim().equals("");
    }
}
