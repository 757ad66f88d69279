/*
 * Stores strings in the default shared preferences, where User_Profile holds the signed-in user's
 * JSON that getMemberId reads. The class also looks up labels among string resources, reads single
 * JSON fields, and shows an OK-only alert through GenerateAlertBox.
 */
package com.zenvitor.files;

import android.content.Context;
import android.preference.PreferenceManager;

import com.view.GenerateAlertBox;

import org.json.JSONObject;

public class GeneralFunctions {

    Context mContext;

    public GeneralFunctions(Context mContext) {
        this.mContext = mContext;
    }

    public String retrieveValue(String key) {
        // Missing keys give "", not null.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
    }

    public void storeData(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).apply();
    }

    /** The label's string resource; else orig when given; else the label itself, such as a server message. */
    public String retrieveLangLBl(String orig, String label) {
        // getIdentifier returns 0 when no string resource has that name.
        int id = mContext.getResources().getIdentifier(label, "string", mContext.getPackageName());
        if (id != 0) {
            return mContext.getString(id);
        }
        // ("Ok", "LBL_BTN_OK_TXT") gives "Ok" when no such resource exists; ("", "No card") gives
        // "No card".
        return orig.equals("") ? label : orig;
    }

    /** The value as text: "" when missing, a nested object as its JSON. */
    public String getJsonValue(String key, String json) {
        try {
            // Text that fails to parse also gives "", since any exception is caught.
            return new JSONObject(json).optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean checkDataAvail(String key, String json) {
        // The null context is never touched, because getJsonValue uses only the JSON. A numeric 1
        // also reads as "1" and counts.
        return new GeneralFunctions(null).getJsonValue(key, json).equals("1");
    }

    public String getMemberId() {
        // Gives "" when no profile is stored or it has no iUserId.
        return getJsonValue("iUserId", retrieveValue("User_Profile"));
    }

    public void showGeneralMessage(String title, String message) {
        // No listener is set, so OK only closes the alert.
        GenerateAlertBox generateAlert = new GenerateAlertBox(mContext);
        generateAlert.setContentMessage(title, message);
        generateAlert.setPositiveBtn(retrieveLangLBl("Ok", "LBL_BTN_OK_TXT"));
        generateAlert.showAlertBox();
    }

    public void showError() {
        // The title is empty and only the message shows.
        showGeneralMessage("", retrieveLangLBl("Please try again.", "LBL_TRY_AGAIN_TXT"));
    }
}
