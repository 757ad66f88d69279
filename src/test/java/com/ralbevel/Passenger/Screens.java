package com.ralbevel.Passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvitor.files.GeneralFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Test helpers: the wallet screen's start, the main looper, dialogs, and the browser that
 * Robolectric lacks. Tests that extend it get the backend stand-in, started where SERVER_URL points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    Backend backend;

    @Before
    public void startBackend() throws IOException {
        backend = new Backend().start(URI.create(server("")).getPort());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static final String PROFILE = "{\"iUserId\":\"7\",\"APP_PAYMENT_METHOD\":\"Flutterwave\",\"vCreditCard\":\"\"}";

    /** Stores the profile as the sign-in would and opens the screen as the wallet screen does. */
    static paymentTypeOptionActivity open(String profile, String amount, String mode, boolean walletOptionEnabled) {
        new GeneralFunctions(RuntimeEnvironment.getApplication()).storeData("User_Profile", profile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), paymentTypeOptionActivity.class)
                .putExtra("Amount", amount).putExtra("APP_PAYMENT_MODE", mode).putExtra("WalletOptionEnabled", walletOptionEnabled);
        return Robolectric.buildActivity(paymentTypeOptionActivity.class, intent).setup().get();
    }

    /** Runs the main looper, where the backend's answers arrive, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts that the dialog in front shows, a line each. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String server(String path) {
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.SERVER_URL)).resolve(path).toString();
    }

    /** Posts the page's form, as a browser would, and returns where it redirects. */
    static String submit(String page, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        conn.getResponseCode();
        return conn.getHeaderField("Location");
    }

    /** The browser fills in the page that the WebView was given; the app shows the expected message, whose OK is pressed. */
    static void fillIn(WebView webView, String form, String expected) throws Exception {
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        browse(webView, submit(shadowOf(webView).getLastLoadedUrl(), form));
        await(() -> dialogText().contains(expected));
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** The browser reaches the URL: the WebView's client hears the page start and finish. */
    static void browse(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }
}
