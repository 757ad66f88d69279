/*
 * Robolectric tests of the card screen, reached from the option screen in card mode with an empty
 * vCreditCard, against the backend that Screens starts. Storing a card comes back to the option
 * screen as its confirm box. An empty number closes the card screen as cancelled. Cancelling the
 * card screen closes the option screen as well.
 */
package com.ralbevel.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class CardScreenTest extends Screens {

    /** The option screen in card mode with no card opens the card screen (132); the card number goes into its page. */
    CardPaymentActivity enterCard(paymentTypeOptionActivity act, String cardNumber, String expected) throws Exception {
        // The option screen started the card screen during setup, so its intent is already queued.
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(132, started.requestCode);
        // Built from the very intent the option screen sent, so extras match the real flow.
        CardPaymentActivity cardAct = Robolectric.buildActivity(CardPaymentActivity.class, started.intent).setup().get();
        WebView webView = cardAct.findViewById(R.id.webView);
        // fillIn waits for the page URL, posts the form, waits for the expected dialog and presses
        // OK.
        Screens.fillIn(webView, "cardNumber=" + cardNumber, expected);
        return cardAct;
    }

    @Test
    public void storedCardComesBackToTheConfirmBox() throws Exception {
        paymentTypeOptionActivity act = Screens.open(Screens.PROFILE, "25", "card", false);
        CardPaymentActivity cardAct = enterCard(act, "4242424242424242", "Your card detail register successfully.");
        // The finish comes through the main looper after the backend answers, hence the wait.
        Screens.await(cardAct::isFinishing);
        // Only the last four digits survive the masking.
        assertEquals("XXXX XXXX XXXX 4242", backend.profile("7").get("vCreditCard"));
        ShadowActivity cardShadow = shadowOf(cardAct);
        // Results are not routed between separately built activities, so the card screen's result
        // is handed over by hand.
        shadowOf(act).receiveResult(cardAct.getIntent(), cardShadow.getResultCode(), cardShadow.getResultIntent());
        assertTrue(Screens.dialogText().contains("XXXX XXXX XXXX 4242"));
    }

    @Test
    public void emptyCardNumberFailsAndLeaves() throws Exception {
        paymentTypeOptionActivity act = Screens.open(Screens.PROFILE, "25", "card", false);
        CardPaymentActivity cardAct = enterCard(act, "", "Enter the card number.");
        assertTrue(cardAct.isFinishing());
        // No result was set before finishing, so the default RESULT_CANCELED stands.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cardAct).getResultCode());
    }

    @Test
    public void cancelledCardScreenLeavesInCardMode() {
        paymentTypeOptionActivity act = Screens.open(Screens.PROFILE, "25", "card", false);
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // No second card screen is offered; the option screen closes instead.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        assertTrue(act.isFinishing());
    }
}
