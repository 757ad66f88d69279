/*
 * Builds a form POST to the SERVER_URL string resource. The caller sets the loader, the cancel
 * flag, an optional device token and the listener, then calls execute. execute shows the loader,
 * runs post on a new thread and returns to the main looper. There it dismisses the loader and
 * hands over the body, or null after any failure. The parameters map is the caller's own map, and
 * setIsDeviceTokenGenerate writes into it.
 */
package com.zenvitor.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralbevel.Passenger.R;
import com.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Posts the parameters, form-encoded, to the web service (the SERVER_URL setting) off the main thread. */
public class ExecuteWebServerUrl {

    Context mContext;
    HashMap<String, String> parameters;
    SetDataResponse setDataRes;
    ProgressDialog loader;
    /**
     * Read only inside execute, so it may be set before or after setLoaderConfig.
     */
    boolean isCancelAble = true;

    public interface SetDataResponse {
        void setResponse(String responseString);
    }

    public ExecuteWebServerUrl(Context mContext, HashMap<String, String> parameters) {
        this.mContext = mContext;
        this.parameters = parameters;
    }

    public void setLoaderConfig(Context mContext, boolean isLoaderShown, GeneralFunctions generalFunc) {
        // With false, no loader is created here, and execute shows none unless an earlier call
        // made one.
        if (isLoaderShown) {
            loader = new ProgressDialog(mContext);
            loader.setMessage(generalFunc.retrieveLangLBl("Loading", "LBL_LOADING_TXT"));
        }
    }

    public void setCancelAble(boolean isCancelAble) {
        this.isCancelAble = isCancelAble;
    }

    /** No push service runs here: the parameter carries the token stored under that key. */
    public void setIsDeviceTokenGenerate(boolean isDeviceTokenGenerate, String key, GeneralFunctions generalFunc) {
        if (isDeviceTokenGenerate) {
            // A key that was never stored is still sent, with the value "", since retrieveValue
            // falls back to "".
            parameters.put(key, generalFunc.retrieveValue(key));
        }
    }

    public void setDataResponseListener(SetDataResponse setDataRes) {
        this.setDataRes = setDataRes;
    }

    public void execute() {
        if (loader != null) {
            loader.setCancelable(isCancelAble);
            loader.show();
        }
        // Resolved on the calling thread, before the worker starts.
        String url = mContext.getString(R.string.SERVER_URL);
        // Bound to the main looper, so the dismiss and the listener run on the UI thread whichever
        // thread called execute.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String response = post(url);
            handler.post(() -> {
                if (loader != null) {
                    loader.dismiss();
                }
                if (setDataRes != null) {
                    // response is null when post failed, so listeners must handle null.
                    setDataRes.setResponse(response);
                }
            });
        }).start();
    }

    private String post(String url) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // "&" goes before each pair but the first. For example, {a=1, b=x y} becomes
                // a=1&b=x+y. Pairs follow HashMap order, not insertion order, and a null value is
                // sent as "null".
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output turns HttpURLConnection's default GET into a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // An HTTP error status makes getInputStream throw, which ends in the catch below.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            // Encoding, connection and status failures all end here and yield null.
            Logger.d("ExecuteWebServerUrl", "request failed: " + e);
            return null;
        }
    }
}
