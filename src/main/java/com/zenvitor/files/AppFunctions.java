/*
 * Static helpers: the installed app's version name, with "" on any failure, and the text after the
 * last separator.
 */
package com.zenvitor.files;

public class AppFunctions {

    public static String getAppVersion() {
        try {
            // Null until MyApp.onCreate has run; the resulting exception is caught and gives "".
            MyApp app = MyApp.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String substringAfterLast(String str, String separator) {
        int pos = str.lastIndexOf(separator);
        // ("a/b/c", "/") gives "c"; ("abc", "/") gives "" because pos is -1.
        return pos < 0 ? "" : str.substring(pos + separator.length());
    }
}
