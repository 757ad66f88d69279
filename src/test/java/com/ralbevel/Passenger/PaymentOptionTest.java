/*
 * Checks the option screen's labels, and that it closes by the back image or the back key but not
 * by other keys. It also checks which option area shows, and what starts, for each mode and wallet
 * setting.
 */
package com.ralbevel.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PaymentOptionTest {

    @Test
    public void opensWithItsLabelsAndClosesByBack() {
        paymentTypeOptionActivity act = Screens.open(Screens.PROFILE, "10", "cash", false);
        assertEquals("Add Money", act.titleTxt.getText().toString());
        assertEquals("Payment Options", act.paymentOption.getText().toString());
        assertEquals("Add via mPesa", act.addViamPesaTxt.getText().toString());
        assertEquals("Add via Card", act.addViaCardTxt.getText().toString());
        assertEquals("Continue", act.btn_type2.getText().toString());
        // A volume key must leave the screen open.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(act.isFinishing());
        act.backImgView.performClick();
        assertTrue(act.isFinishing());

        act = Screens.open(Screens.PROFILE, "10", "cash", false);
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(act.isFinishing());
    }

    @Test
    public void startPicksTheOptionByModeAndWallet() {
        paymentTypeOptionActivity act = Screens.open(Screens.PROFILE, "10", "cash", true);
        assertEquals(View.VISIBLE, act.findViewById(R.id.viamPesaArea).getVisibility());
        // A dialog is already showing right after setup, while the mPesa area stays hidden until
        // the delay passes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, act.mPesaArea.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, act.mPesaArea.getVisibility());
        // Once the mPesa area shows, the option chooser hides.
        assertEquals(View.GONE, act.selectPaymentOptionArea.getVisibility());

        act = Screens.open(Screens.PROFILE, "10", "card", false);
        assertEquals(View.VISIBLE, act.findViewById(R.id.viaCardArea).getVisibility());
        // Card mode without the wallet starts the card screen at once, with request code 132.
        ShadowActivity.IntentForResult cardScreen = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CardPaymentActivity.class.getName(), cardScreen.intent.getComponent().getClassName());
        assertEquals(132, cardScreen.requestCode);

        // Cash without the wallet and card with the wallet show neither area and start nothing.
        for (String mode : new String[]{"cash", "card"}) {
            act = Screens.open(Screens.PROFILE, "10", mode, mode.equals("card"));
            assertEquals(View.GONE, act.findViewById(R.id.viamPesaArea).getVisibility());
            assertEquals(View.GONE, act.findViewById(R.id.viaCardArea).getVisibility());
            assertNull(shadowOf(act).getNextStartedActivityForResult());
        }
    }
}
