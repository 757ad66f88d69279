/*
 * Tests the wallet top-up with a stored card. A profile that shows a masked card opens a confirm
 * box, and its positive button charges that card through the backend. Other tests cover an unpaid
 * charge, cancelling a card change, a backend without the card, and a backend that is down. The
 * table test checks how each payment method and profile field choose between the card screen and
 * the confirm box.
 */
package com.ralbevel.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.zenvitor.files.GeneralFunctions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class CardTopUpTest extends Screens {

    /**
     * PROFILE with vCreditCard filled in, so the option screen shows the confirm box instead of
     * starting the card screen.
     */
    static final String CARD_PROFILE = Screens.PROFILE.replace("\"vCreditCard\":\"\"", "\"vCreditCard\":\"XXXX XXXX XXXX 4242\"");

    /**
     * With true, the card is first registered on the backend for user 7 by posting the card form.
     * With false, the profile claims a card that the backend lacks.
     */
    paymentTypeOptionActivity confirm(boolean cardOnBackend) throws Exception {
        if (cardOnBackend) {
            Screens.submit(Screens.server("card?iUserId=7"), "cardNumber=4242424242424242");
        }
        paymentTypeOptionActivity act = Screens.open(CARD_PROFILE, "25", "card", false);
        assertTrue(Screens.dialogText().contains("XXXX XXXX XXXX 4242"));
        // Positive pays with the stored card.
        Screens.click(DialogInterface.BUTTON_POSITIVE);
        return act;
    }

    @Test
    public void addsMoneyWithTheStoredCard() throws Exception {
        // With paid set, the charge succeeds and the balance goes from "0" to "25".
        // unpaidShowsTheFailure leaves it unset.
        backend.paid = true;
        paymentTypeOptionActivity act = confirm(true);
        Screens.await(act::isFinishing);
        assertEquals("25", backend.profile("7").get("user_available_balance"));
        ShadowActivity shadow = shadowOf(act);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result names the action, and its responseString holds the refreshed profile under
        // "message".
        assertEquals("addMoneyUserWallet", shadow.getResultIntent().getStringExtra("type"));
        GeneralFunctions generalFunc = new GeneralFunctions(RuntimeEnvironment.getApplication());
        String answered = generalFunc.getJsonValue("message", shadow.getResultIntent().getStringExtra("responseString"));
        // The screen has also stored that profile as User_Profile.
        assertEquals(answered, generalFunc.retrieveValue("User_Profile"));
        assertEquals("25", generalFunc.getJsonValue("user_available_balance", answered));
    }

    @Test
    public void unpaidShowsTheFailure() throws Exception {
        paymentTypeOptionActivity act = confirm(true);
        Screens.await(() -> Screens.dialogText().contains("Your request could not be processed."));
        // On a failed charge, the screen stays open and the balance stays "0".
        assertFalse(act.isFinishing());
        assertEquals("0", backend.profile("7").get("user_available_balance"));
    }

    @Test
    public void cancelledChangeReturnsToTheConfirmBox() {
        paymentTypeOptionActivity act = Screens.open(CARD_PROFILE, "25", "card", false);
        // Neutral asks to change the card, which starts the card screen.
        Screens.click(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult cardScreen = shadowOf(act).getNextStartedActivityForResult();
        // Cleared so that dialogText sees only a dialog shown after the cancel.
        ShadowDialog.reset();
        shadowOf(act).receiveResult(cardScreen.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Screens.dialogText().contains("XXXX XXXX XXXX 4242"));
        assertFalse(act.isFinishing());
    }

    @Test
    public void noCardOnTheBackendOffersToAddOne() throws Exception {
        paymentTypeOptionActivity act = confirm(false);
        Screens.await(() -> Screens.dialogText().contains("No card is available"));
        // Positive accepts the offer to add a card.
        Screens.click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult cardScreen = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CardPaymentActivity.class.getName(), cardScreen.intent.getComponent().getClassName());
        // The offer uses request code 55, unlike the 132 used when the screen opens with no card.
        assertEquals(55, cardScreen.requestCode);
    }

    @Test
    public void backendDownOffersRetryThatLeaves() throws Exception {
        // With no server, the request yields null, and the screen shows the try-again message.
        backend.stop();
        paymentTypeOptionActivity act = confirm(false);
        Screens.await(() -> Screens.dialogText().contains("Please try again."));
        Screens.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
        // Restarted so that the test ends with a running backend, as stopBackend expects.
        startBackend();
    }

    @Test
    public void paymentMethodDecidesBetweenCardScreenAndConfirmBox() {
        // Each row gives the method, one profile field and the expected outcome. Stripe confirms
        // only with vStripeCusId, not with a masked vCreditCard. Braintree confirms only with
        // vBrainTreeCustEmail, and Omise confirms with vCreditCard. Xendit with vStripeCusId
        // starts the card screen, and Cash does neither.
        String[][] cases = {
                {"Stripe", "\"vCreditCard\":\"XXXX 4242\"", "card screen"},
                {"Stripe", "\"vStripeCusId\":\"cus_7\"", "confirm"},
                {"Braintree", "\"vBrainTreeCustEmail\":\"a@b.c\"", "confirm"},
                {"Braintree", "\"vStripeCusId\":\"cus_7\"", "card screen"},
                {"Omise", "\"vCreditCard\":\"XXXX 4242\"", "confirm"},
                {"Xendit", "\"vStripeCusId\":\"cus_7\"", "card screen"},
                {"Cash", "\"vCreditCard\":\"XXXX 4242\"", "nothing"}};
        for (String[] c : cases) {
            // Without the reset, one row could read the previous row's dialog.
            ShadowDialog.reset();
            paymentTypeOptionActivity act = Screens.open("{\"iUserId\":\"7\",\"APP_PAYMENT_METHOD\":\"" + c[0] + "\"," + c[1] + "}", "25", "card", false);
            boolean cardScreen = shadowOf(act).getNextStartedActivityForResult() != null;
            boolean confirmBox = Screens.dialogText().contains("Pay with this card");
            // The message names the row, and a started card screen outranks a confirm box.
            assertEquals(c[0] + " " + c[1], c[2], cardScreen ? "card screen" : confirmBox ? "confirm" : "nothing");
        }
    }
}
