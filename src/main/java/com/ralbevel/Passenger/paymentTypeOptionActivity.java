/*
 * Adds money to the user's wallet. It reads the amount, payment mode and wallet flag from the
 * launching intent and the cached User_Profile JSON, and may pick an option row on its own.
 * Tapping an option row records selectedOption and clicks the submit button at once. For "mPesa",
 * submit hands the WebView, loader and HUD to PayViaFlutterWave after a delay. For any other
 * choice, submit opens CardPaymentActivity or shows a confirm box, depending on the profile's
 * APP_PAYMENT_METHOD and stored card fields. Confirming posts addMoneyUserWallet, and results from
 * the card screen refresh userProfileJson, which later submits read.
 */
package com.ralbevel.Passenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvitor.files.ExecuteWebServerUrl;
import com.zenvitor.files.GeneralFunctions;
import com.zenvitor.files.PayViaFlutterWave;
import com.zenvitor.files.StartActProcess;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.utils.AppUtils;
import com.utils.Logger;
import com.utils.Utils;
import com.view.GenerateAlertBox;
import com.view.MButton;
import com.view.MTextView;
import com.view.MaterialRippleLayout;
import com.view.editBox.MaterialEditText;

import java.util.HashMap;

public class paymentTypeOptionActivity extends AppCompatActivity {

    public ImageView backImgView;
    public GeneralFunctions generalFunc;
    MTextView addViamPesaTxt,paymentOption,addViaCardTxt,titleTxt;
    String userProfileJson = "";
    String rechargeAmount = "",APP_PAYMENT_MODE ="";
    LinearLayout addViamPesaLL, addViaCardLL, selectPaymentOptionArea, mPesaArea;
    MButton btn_type2;
    /**
     * The id is assigned at runtime, so onClick has to compare it with an if before the switch,
     * since it cannot be a case label.
     */
    int submitBtnId;
    /**
     * Stays "" until an option row is clicked; any value other than "mPesa", including "", takes
     * the card path on submit.
     */
    String selectedOption = "";
    /**
     * Rebuilt on every submit click; showPaymentBox and addMoneyToWallet use it, so they depend on
     * a submit having run first.
     */
    private KProgressHUD hud;
    WebView mWebView;
    private View loaderView;
    String timerTxt = "";
    RelativeLayout browserLayout, childLayout;
    boolean walletOptionEnabled;

    public boolean isInProcessMode = false;
    /**
     * True only while onActivityResult re-clicks the card row, which makes OpenCardPaymentAct
     * finish instead of opening the card screen.
     */
    boolean isCardScreenCancelled = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_option);

        generalFunc = new GeneralFunctions(getActContext());

        userProfileJson = generalFunc.retrieveValue("User_Profile");

        // APP_PAYMENT_MODE must be supplied, because it is dereferenced without a null check here
        // and in onActivityResult.
        rechargeAmount = getIntent().getStringExtra("Amount");
        APP_PAYMENT_MODE = getIntent().getStringExtra("APP_PAYMENT_MODE");
        walletOptionEnabled = getIntent().getBooleanExtra("WalletOptionEnabled", false);

        // init must come first, since setLable writes into the views it looks up.
        init();
        setLable();

        // A "cash" mode with the wallet enabled auto-selects the mPesa row, and a "card" mode with
        // it disabled auto-selects the card row. Any other pairing, such as "card" with the wallet
        // enabled, waits for the user to tap.
        if (APP_PAYMENT_MODE.equalsIgnoreCase("cash") && walletOptionEnabled) {
            addViamPesaLL.performClick();
        } else if (APP_PAYMENT_MODE.equalsIgnoreCase("card")&&!walletOptionEnabled) {
            addViaCardLL.performClick();
        }

    }

    private void setLable() {

        titleTxt.setText(generalFunc.retrieveLangLBl("Add Money", "LBL_ADD_MONEY"));
        addViamPesaTxt.setText(generalFunc.retrieveLangLBl("add Via mPesa", "LBL_ADD_VIA_MPESA"));
        addViaCardTxt.setText(generalFunc.retrieveLangLBl("add Via Card", "LBL_ADD_VIA_CREDIT_CARD"));

        timerTxt = generalFunc.retrieveLangLBl("PIN entry timeout", "LBL_MPESA_TIMEOUT_TXT");

        paymentOption.setText(generalFunc.retrieveLangLBl("Payment Options", "LBL_PAYMENT_OPTION_TXT"));
        btn_type2.setText(generalFunc.retrieveLangLBl("", "LBL_CONTINUE_BTN"));
    }

    private void init() {
        titleTxt = findViewById(R.id.titleTxt);
        addViamPesaTxt = findViewById(R.id.addViamPesaTxt);
        addViaCardTxt = findViewById(R.id.addViaCardTxt);
        paymentOption = findViewById(R.id.paymentOption);

        backImgView = findViewById(R.id.backImgView);
        mPesaArea = findViewById(R.id.mPesaArea);
        selectPaymentOptionArea = findViewById(R.id.selectPaymentOptionArea);
        addViamPesaLL = findViewById(R.id.addViamPesaLL);
        addViaCardLL = findViewById(R.id.addViaCardLL);
        // The listener and the generated id go on the button inside the ripple wrapper, not on the
        // wrapper.
        btn_type2 = (MButton) ((MaterialRippleLayout) findViewById(R.id.btn_type2)).getChildView();
        submitBtnId = Utils.generateViewId();
        btn_type2.setId(submitBtnId);

        mWebView = findViewById(R.id.webView);
        browserLayout = findViewById(R.id.mainBrowserLayout);
        childLayout = findViewById(R.id.mainAdChildLayout);
        loaderView = findViewById(R.id.loaderView);

        // Every clickable view gets its own listener instance, but all of them read and write the
        // same activity fields.
        btn_type2.setOnClickListener(new setOnClickList());

        addViamPesaLL.setOnClickListener(new setOnClickList());
        addViaCardLL.setOnClickListener(new setOnClickList());

        backImgView.setOnClickListener(new setOnClickList());

    }

    public Context getActContext() {
        return paymentTypeOptionActivity.this;
    }

    public class setOnClickList implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (view.getId() == submitBtnId) {

                hud = KProgressHUD.create(getActContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setDimAmount(0.5f);

                if (selectedOption.equalsIgnoreCase("mPesa")) {

                    hud.show();

                    final Handler handler = new Handler();
                    // The Handler posts to the current (main) looper, so after 2500 ms the
                    // runnable can change views while the HUD is already showing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            titleTxt.setText(generalFunc.retrieveLangLBl("Add M-Pesa", "LBL_MPESA_ADD_MONEY_TITLE_TXT"));

                            selectPaymentOptionArea.setVisibility(View.GONE);

                            mPesaArea.setVisibility(View.VISIBLE);

                            // An existing PayViaFlutterWave instance is reused when
                            // retrieveInstance returns one; otherwise getInstance(true) supplies
                            // it.
                            PayViaFlutterWave payViaFlutterWave = (PayViaFlutterWave.retrieveInstance() != null) ? PayViaFlutterWave.getInstance() : PayViaFlutterWave.getInstance(true);
                            // From here the two result URLs, the request type, the amount and the
                            // HUD belong to PayViaFlutterWave; this activity does not call
                            // addMoneyToWallet on this path.
                            payViaFlutterWave.init(paymentTypeOptionActivity.this, mWebView, loaderView, browserLayout, childLayout, "flutterwave_result.php?success=1", "flutterwave_result.php?success=0", "addMoneyUserWalletMpesaFlutterWave", rechargeAmount, hud);

                        }
                    }, 2500);

                } else {
                    // With no stored card data the card screen opens with isChange true (request
                    // 132), otherwise the confirm box appears. An APP_PAYMENT_METHOD value
                    // matching none of the listed names does nothing.
                    if (generalFunc.getJsonValue("APP_PAYMENT_METHOD", userProfileJson).equalsIgnoreCase("Stripe")) {

                        if (generalFunc.getJsonValue("vStripeCusId", userProfileJson).equals("")) {
                            OpenCardPaymentAct(true);
                        } else {
                            showPaymentBox();
                        }

                    } else if (generalFunc.getJsonValue("APP_PAYMENT_METHOD", userProfileJson).equalsIgnoreCase("Braintree")) {
                        String vCreditCard = generalFunc.getJsonValue("vCreditCard", userProfileJson);
                        String vBrainTreeCustEmail = generalFunc.getJsonValue("vBrainTreeCustEmail", userProfileJson);

                        // The card screen opens only when both fields are empty; a value in either
                        // one is enough to show the confirm box.
                        if (vCreditCard.equals("") && vBrainTreeCustEmail.equalsIgnoreCase("")) {
                            OpenCardPaymentAct(true);
                        } else {
                            showPaymentBox();
                        }
                    } else if (generalFunc.getJsonValue("APP_PAYMENT_METHOD", userProfileJson).equalsIgnoreCase("Paymaya")
                            || generalFunc.getJsonValue("APP_PAYMENT_METHOD", userProfileJson).equalsIgnoreCase("Omise")
                            || generalFunc.getJsonValue("APP_PAYMENT_METHOD", userProfileJson).equalsIgnoreCase("Adyen")
                            || generalFunc.getJsonValue("APP_PAYMENT_METHOD", userProfileJson).equalsIgnoreCase("Xendit")
                            || generalFunc.getJsonValue("APP_PAYMENT_METHOD", userProfileJson).equalsIgnoreCase("Flutterwave")) {
                        if (generalFunc.getJsonValue("vCreditCard", userProfileJson).equals("")) {
                            OpenCardPaymentAct(true);
                        } else {
                            showPaymentBox();
                        }
                    }
                }
            }

            // Each option row sets selectedOption and the visible area, then performClick
            // re-enters onClick with the submit id. A single tap therefore runs the submit logic
            // before this call returns.
            switch (view.getId()) {
                case R.id.addViamPesaLL:
                    selectedOption = "mPesa";

                    findViewById(R.id.viamPesaArea).setVisibility(View.VISIBLE);
                    findViewById(R.id.viaCardArea).setVisibility(View.GONE);

                    btn_type2.performClick();
                    break;
                case R.id.addViaCardLL:
                    selectedOption = "card";

                    findViewById(R.id.viaCardArea).setVisibility(View.VISIBLE);
                    findViewById(R.id.viamPesaArea).setVisibility(View.GONE);

                    btn_type2.performClick();
                    break;
                case R.id.backImgView:
                    onBackPressed();
                    break;
            }
        }
    }

    private void addMoneyToWallet() {

        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("type", "addMoneyUserWallet");
        parameters.put("iMemberId", generalFunc.getMemberId());
        parameters.put("fAmount", rechargeAmount);
        parameters.put("UserType", Utils.app_type);

        // The request cannot be cancelled, so the HUD shown by the confirm button stays until
        // setResponse dismisses it.
        ExecuteWebServerUrl exeWebServer = new ExecuteWebServerUrl(getActContext(), parameters);
        exeWebServer.setCancelAble(false);
        exeWebServer.setDataResponseListener(new ExecuteWebServerUrl.SetDataResponse() {
            @Override
            public void setResponse(String responseString) {
                Logger.d("Response", "::" + responseString);
                if (hud != null) {
                    hud.dismiss();
                }
                // A null or empty response shows a non-cancellable retry alert whose OK button
                // leaves the screen.
                if (responseString != null && !responseString.equals("")) {

                    boolean isDataAvail = GeneralFunctions.checkDataAvail(Utils.action_str, responseString);

                    if (isDataAvail) {
                        // The message field holds the updated profile, which replaces the cached
                        // one; the caller receives the full response in the OK result.
                        generalFunc.storeData("User_Profile", generalFunc.getJsonValue(Utils.message_str, responseString));
                        Bundle bn = new Bundle();
                        bn.putString("type", "addMoneyUserWallet");
                        bn.putString("responseString", responseString);
                        new StartActProcess(getActContext()).setOkResult(bn);
                        finish();

                    } else {
                        // The no-card message offers to add a card; any other failure message is
                        // shown as it is.
                        if (generalFunc.getJsonValue(Utils.message_str, responseString).equalsIgnoreCase("LBL_NO_CARD_AVAIL_NOTE")) {
                            GenerateAlertBox generateAlert = new GenerateAlertBox(getActContext());
                            generateAlert.setContentMessage("", generalFunc.retrieveLangLBl("", generalFunc.getJsonValue(Utils.message_str, responseString)));
                            generateAlert.setPositiveBtn(generalFunc.retrieveLangLBl("", "LBL_ADD_CARD"));
                            generateAlert.setNegativeBtn(generalFunc.retrieveLangLBl("", "LBL_CANCEL_TXT"));

                            generateAlert.setBtnClickList(new GenerateAlertBox.HandleAlertBtnClick() {
                                @Override
                                public void handleBtnClick(int btn_id) {
                                    // Button 1 is the positive "add card" button; it opens the
                                    // card screen with request 55, which only refreshes the
                                    // profile and does not resubmit.
                                    if (btn_id == 1) {
                                        generateAlert.closeAlertBox();
                                        OpenCardPaymentAct(false);
                                    } else {
                                        generateAlert.closeAlertBox();
                                    }
                                }
                            });
                            generateAlert.showAlertBox();
                        } else {
                            generalFunc.showGeneralMessage("", generalFunc.retrieveLangLBl("", generalFunc.getJsonValue(Utils.message_str, responseString)));
                        }

                    }

                } else {

                    GenerateAlertBox generateAlert = new GenerateAlertBox(getActContext());
                    generateAlert.setContentMessage("", generalFunc.retrieveLangLBl("", generalFunc.retrieveLangLBl("Please try again.", "LBL_TRY_AGAIN_TXT")));
                    generateAlert.setCancelable(false);
                    generateAlert.setPositiveBtn(generalFunc.retrieveLangLBl("", "LBL_BTN_OK_TXT"));

                    generateAlert.setBtnClickList(new GenerateAlertBox.HandleAlertBtnClick() {
                        @Override
                        public void handleBtnClick(int btn_id) {
                            if (btn_id == 1) {
                                // Leaves through the back image, which calls onBackPressed.
                                backImgView.performClick();
                            }
                        }
                    });
                    generateAlert.showAlertBox();
                }
            }
        });
        exeWebServer.execute();
    }

    public void setProcessingMode() {
        isInProcessMode = true;
    }

    public void closeProcessingMode() {
        isInProcessMode = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back in the WebView only when it has history; back without history finishes
        // the activity. Every other key is handled as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A card-add result returns rechargeAmount to the caller and closes this screen.
        if (requestCode == AppUtils.REQ_ADD_CARD_CODE && resultCode == RESULT_OK) {

            Intent resultIntent = new Intent();
            resultIntent.putExtra("rechargeAmount", rechargeAmount);
            setResult(RESULT_OK, resultIntent);

            finish();

        } else if (requestCode == 55 && resultCode == RESULT_OK) {
            // Request 55 only refreshes the cached profile; the user stays on the current screen
            // and must submit again.
            if (data != null && data.hasExtra("UserProfileJson")) {
                userProfileJson = data.getStringExtra("UserProfileJson");
                generalFunc.storeData("User_Profile", userProfileJson);
            }

        } else if (requestCode == 132) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("UserProfileJson")) {
                    userProfileJson = data.getStringExtra("UserProfileJson");
                    generalFunc.storeData("User_Profile", userProfileJson);
                }

                // Re-running the card submit with the fresh profile means a newly stored
                // vCreditCard now leads to the confirm box. Without it, the user would have to tap
                // again.
                addViaCardLL.performClick();

            } else {
                // In card-only mode a cancelled card screen re-submits the card option, which
                // shows the confirm box while a card is stored and leaves the screen while none is.
                if (APP_PAYMENT_MODE.equalsIgnoreCase("card") && !walletOptionEnabled) {
                    // performClick runs the listener synchronously, so the flag is true for
                    // exactly the nested OpenCardPaymentAct call and is reset before anything else
                    // reads it.
                    isCardScreenCancelled = true;
                    addViaCardLL.performClick();
                    isCardScreenCancelled = false;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Utils.runGC is called only when a PayViaFlutterWave instance exists, and before
        // super.onDestroy.
        if (PayViaFlutterWave.retrieveInstance() != null) {
            Utils.runGC();
        }

        super.onDestroy();
    }

    /**
     * Shows the stored vCreditCard value in an input box with input removed, so the value is
     * display-only. The dialog is non-cancellable, so the user must pick Confirm, Change or
     * Cancel.
     */
    public void showPaymentBox() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActContext());
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) getActContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.input_box_view, null);

        alertDialogBuilder.setView(dialogView);

        final MaterialEditText editText = dialogView.findViewById(R.id.editBox);
        final MTextView subTitleTxt = dialogView.findViewById(R.id.subTitleTxt);

        Utils.removeInput(editText);

        subTitleTxt.setVisibility(View.VISIBLE);
        subTitleTxt.setText(generalFunc.retrieveLangLBl("", "LBL_TITLE_PAYMENT_ALERT"));
        editText.setText(generalFunc.getJsonValue("vCreditCard", userProfileJson));

        alertDialogBuilder.setPositiveButton(generalFunc.retrieveLangLBl("Confirm", "LBL_BTN_TRIP_CANCEL_CONFIRM_TXT"), (dialog, id) -> {
            dialog.cancel();

            // hud is non-null here because showPaymentBox is reached only from the submit branch
            // that creates it.
            hud.show();
            addMoneyToWallet();

        });

        alertDialogBuilder.setNeutralButton(generalFunc.retrieveLangLBl("Change", "LBL_CHANGE"), (dialog, id) -> {
            dialog.cancel();
            // Uses request 132, so a successful change re-clicks the card row and brings this box
            // back with the new card.
            OpenCardPaymentAct(true);
        });

        alertDialogBuilder.setNegativeButton(generalFunc.retrieveLangLBl("Cancel", "LBL_CANCEL_TXT"), (dialog, id) -> {
            dialog.cancel();
            // Cancelling the payment also leaves the activity through the back image.
            backImgView.performClick();

        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * isChange chooses the request code: true gives 132, so OK re-submits the card option, and
     * false gives 55, so OK only stores the profile. The current selectedOption is passed along in
     * the bundle.
     */
    private void OpenCardPaymentAct(boolean isChange) {
        if (isCardScreenCancelled) {
            finish();
            return;
        }
        Bundle bn = new Bundle();
        bn.putString("selectedOption", selectedOption);
        new StartActProcess(getActContext()).startActForResult(CardPaymentActivity.class, bn, isChange ? 132 : 55);
    }
}
