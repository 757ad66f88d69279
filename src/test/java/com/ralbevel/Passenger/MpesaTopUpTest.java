/*
 * Tests the mPesa top-up, which opens in cash mode with the wallet enabled. After a 2.5-second
 * delay on the main looper, the screen titles itself "Add M-Pesa" and loads a checkout page. The
 * tests cover a paid checkout, a declined one and a refused amount. They also cover a popup window
 * over the checkout, and a checkout after a card screen has run in the same process.
 */
package com.ralbevel.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MpesaTopUpTest extends Screens {

    /** The screen in cash mode with the wallet enabled, once the checkout page is asked for. */
    paymentTypeOptionActivity checkout(String amount) throws Exception {
        paymentTypeOptionActivity act = Screens.open(Screens.PROFILE, amount, "cash", true);
        // The mPesa area appears only after this delayed main-thread work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Add M-Pesa", act.titleTxt.getText().toString());
        return act;
    }

    @Test
    public void paidCheckoutCreditsTheWallet() throws Exception {
        backend.paid = true;
        paymentTypeOptionActivity act = checkout("25");
        // The phone number is posted to the checkout; with paid set, the success message follows.
        Screens.fillIn(act.mWebView, "phone=0722000000", "The money is added to your wallet.");
        assertEquals("25", backend.profile("7").get("user_available_balance"));
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The result echoes the amount the screen was opened with.
        assertEquals("25", shadowOf(act).getResultIntent().getStringExtra("rechargeAmount"));
    }

    @Test
    public void declinedCheckoutShowsItsMessageAndLeaves() throws Exception {
        paymentTypeOptionActivity act = checkout("25");
        Screens.fillIn(act.mWebView, "phone=0722000000", "The mPesa payment was declined.");
        assertTrue(act.isFinishing());
        // A decline ends as cancelled and leaves the balance at "0".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertEquals("0", backend.profile("7").get("user_available_balance"));
    }

    @Test
    public void backendRefusesABadAmount() throws Exception {
        // For -5, the backend answers with a refusal, so the checkout page is never loaded.
        paymentTypeOptionActivity act = checkout("-5");
        Screens.await(() -> Screens.dialogText().contains("Enter an amount above zero."));
        assertNull(shadowOf(act.mWebView).getLastLoadedUrl());
    }

    @Test
    public void newWindowOpensOverTheCheckout() throws Exception {
        paymentTypeOptionActivity act = checkout("25");
        Screens.await(() -> shadowOf(act.mWebView).getLastLoadedUrl() != null);
        // A WebView hands onCreateWindow a Message whose obj is a WebViewTransport that will carry
        // the new window.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()));
        resultMsg.obj = act.mWebView.new WebViewTransport();
        shadowOf(act.mWebView).getWebChromeClient().onCreateWindow(act.mWebView, false, true, resultMsg);
        // Opening the window turns processing mode on and shows the child layout.
        assertTrue(act.isInProcessMode);
        assertEquals(View.VISIBLE, act.childLayout.getVisibility());
        // The new WebView sits as the first child of browserLayout, and its page finishing turns
        // processing mode off.
        WebView newWebView = (WebView) act.browserLayout.getChildAt(0);
        shadowOf(newWebView).getWebViewClient().onPageFinished(newWebView, "about:blank");
        assertFalse(act.isInProcessMode);
    }

    @Test
    public void paidCheckoutAfterAStoredCardReachesThisScreen() throws Exception {
        // A card screen loads its page and finishes first, and the later checkout must still
        // succeed.
        CardPaymentActivity cardAct = Robolectric.buildActivity(CardPaymentActivity.class).setup().get();
        Screens.await(() -> shadowOf((WebView) cardAct.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        cardAct.finish();
        backend.paid = true;
        paymentTypeOptionActivity act = checkout("25");
        Screens.fillIn(act.mWebView, "phone=0722000000", "The money is added to your wallet.");
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }
}
