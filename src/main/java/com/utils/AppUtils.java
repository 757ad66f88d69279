/*
 * Holds a shared request code for the add-card screen.
 */
package com.utils;

public class AppUtils {

    public static final int REQ_ADD_CARD_CODE = 124;
}
