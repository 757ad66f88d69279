package com.ralbevel.Passenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric (the README's start command): stores the User_Profile given in
 * -Dprofile as the sign-in would, opens paymentTypeOptionActivity with -Damount, -Dmode and
 * -Dwallet as the wallet screen would, lets the main looper run and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws InterruptedException {
        paymentTypeOptionActivity act = Screens.open(System.getProperty("profile", "{}"), System.getProperty("amount", "10"),
                System.getProperty("mode", ""), Boolean.getBoolean("wallet"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Title: " + act.titleTxt.getText() + "\nOptions: " + act.paymentOption.getText() + " | "
                + act.addViamPesaTxt.getText() + " | " + act.addViaCardTxt.getText() + "\nButton: " + act.btn_type2.getText()
                + "\nDialog: " + Screens.dialogText().trim().replace('\n', ' ')
                + "\nWebView: " + shadowOf(act.mWebView).getLastLoadedUrl());
    }
}
