/*
 * Runs a server-driven payment or card-registration page inside a WebView and reports the outcome
 * back to the host screen. init stores the views, URL patterns and amount, then posts a request
 * through ExecuteWebServerUrl; a successful reply carries the page URL, which is loaded after
 * initWebView configures the view. myWebClient checks every page start for the success or failure
 * substring and ends the flow with an alert, and a profile refresh when it succeeds.
 * MyWebChromeClient opens page pop-ups in a second full-screen WebView. State is shared through
 * one static instance, so init must run before any other instance method.
 */
package com.zenvitor.files;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralbevel.Passenger.CardPaymentActivity;
import com.ralbevel.Passenger.R;
import com.ralbevel.Passenger.paymentTypeOptionActivity;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.utils.Logger;
import com.utils.Utils;
import com.view.GenerateAlertBox;

import java.util.HashMap;

public class PayViaFlutterWave {

    /**
     * getInstance() builds this lazily, getInstance(boolean) replaces it on every call, and
     * retrieveInstance() returns it as is, which may be null.
     */
    private static PayViaFlutterWave instance = null;
    /**
     * After init, at most one of these two is non-null, chosen by the host activity's runtime
     * type; it decides which screen's processing-mode, result and back-button hooks are called.
     */
    public CardPaymentActivity cardPaymentAct = null;
    public paymentTypeOptionActivity paymentTypeOptionAct = null;
    /**
     * Page-load flags read and written only by myWebClient's onPageStarted and onPageFinished.
     */
    boolean loadingFinished = true;
    boolean redirect = false;
    Activity actContext;
    RelativeLayout browserLayout;
    RelativeLayout childLayout;
    WebView mWebView;
    View loaderView;
    GeneralFunctions generalFunc;
    /**
     * In this file it is only ever assigned PAGE_STARTED, so once any page has started, every
     * later onPageFinished hides the loader.
     */
    private int webViewPreviousState;
    private final int PAGE_STARTED = 0x1;
    IframeAppObserver observer = new IframeAppObserver();
    private MyWebChromeClient mWebChromeClient = null;
    String type = "";
    String fAmount = "";
    /**
     * Substrings matched against each URL as it starts loading; a match ends the flow as success
     * or failure.
     */
    String failurePattern = "", successPattern = "";
    Context mContext;
    private KProgressHUD hud;

    /**
     * Only the context is kept here; every other field is filled by init.
     */
    public PayViaFlutterWave(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * The first call binds the instance to whatever activity MyApp reports as current at that
     * moment.
     */
    public static PayViaFlutterWave getInstance() {
        if (instance == null) {
            instance = new PayViaFlutterWave(MyApp.getInstance().getCurrentAct());
        }
        return instance;
    }

    /**
     * Whatever the argument, the old instance is released and a fresh one is bound to the current
     * activity, so no data from a previous flow carries over.
     */
    public static PayViaFlutterWave getInstance(boolean isResetData) {

        if (instance != null) {
            instance.releaseInstances();
        }
        instance = new PayViaFlutterWave(MyApp.getInstance().getCurrentAct());

        return instance;
    }

    public static PayViaFlutterWave retrieveInstance() {
        return instance;
    }

    /**
     * On API 22 and up, removeAllCookies runs asynchronously with no callback and flush persists
     * the result; older levels clear cookies inside a CookieSyncManager start/stop/sync cycle
     * instead.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("Api", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("Api", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Every field is assigned before redirectToFlutterWave runs, because its response callback
     * reads them. Both activity references are reset first so a reused instance keeps nothing from
     * the previous host.
     */
    public void init(Activity actContext, WebView webView, View loaderView, RelativeLayout browserLayout,
                     RelativeLayout childLayout, String successPattern, String failurePattern,
                     String type, String fAmount, KProgressHUD hud) {
        this.actContext = actContext;
        this.mWebView = webView;
        this.loaderView = loaderView;
        this.browserLayout = browserLayout;
        this.childLayout = childLayout;
        this.successPattern = successPattern;
        this.failurePattern = failurePattern;
        this.type = type;
        this.fAmount = fAmount;
        this.hud = hud;

        this.generalFunc = new GeneralFunctions(actContext);
        paymentTypeOptionAct = null;
        cardPaymentAct = null;
        if (actContext instanceof paymentTypeOptionActivity) {
            paymentTypeOptionAct = (paymentTypeOptionActivity) actContext;
        } else if (actContext instanceof CardPaymentActivity) {
            cardPaymentAct = (CardPaymentActivity) actContext;
        }

        redirectToFlutterWave();
    }

    /**
     * The type decides the extra parameters: "GenerateCustomer" adds iUserId, the second
     * recognized type adds iMemberId and fAmount, and any other type sends only type and UserType.
     */
    private void redirectToFlutterWave() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", type);
        parameters.put("UserType", Utils.app_type);
        if (type.equalsIgnoreCase("GenerateCustomer")) {
            parameters.put("iUserId", generalFunc.getMemberId());
        } else if (type.equalsIgnoreCase("addMoneyUserWalletMpesaFlutterWave")) {
            parameters.put("iMemberId", generalFunc.getMemberId());
            parameters.put("fAmount", fAmount);
        }

        ExecuteWebServerUrl exeWebServer = new ExecuteWebServerUrl(actContext, parameters);
        exeWebServer.setLoaderConfig(actContext, true, generalFunc);
        // The HUD is dismissed before anything else, so it closes on success and on every error
        // path.
        exeWebServer.setDataResponseListener(responseString -> {
            if (hud != null) {
                hud.dismiss();
            }
            if (responseString != null && !responseString.equals("")) {

                // When the action flag reports success, the message field holds the URL to open;
                // otherwise it holds the text to show as the error.
                boolean isDataAvail = GeneralFunctions.checkDataAvail(Utils.action_str, responseString);
                if (isDataAvail) {
                    // initWebView must run before loadUrl so the clients, cookie reset and
                    // settings apply to the very first page.
                    initWebView();
                    mWebView.loadUrl(generalFunc.getJsonValue(Utils.message_str, responseString));
                } else {
                    // On the payment-option screen the error goes through showAlert with both
                    // flags false, so pressing OK also backs out of the screen; other hosts get a
                    // plain message and stay put.
                    if (paymentTypeOptionAct != null) {
                        showAlert(generalFunc.retrieveLangLBl("",
                                generalFunc.getJsonValue(Utils.message_str, responseString)), false, false);
                        return;
                    }
                    generalFunc.showGeneralMessage("",
                            generalFunc.retrieveLangLBl("",
                                    generalFunc.getJsonValue(Utils.message_str, responseString)));

                }
            } else {
                // A null or empty reply counts as a failed request.
                if (paymentTypeOptionAct != null) {
                    showAlert(generalFunc.retrieveLangLBl("Please try again.", "LBL_TRY_AGAIN_TXT"), false, false);
                    return;
                }
                generalFunc.showError();
            }
        });
        exeWebServer.execute();
    }

    /**
     * The flags choose what OK does. isAddMoney returns fAmount as "rechargeAmount" with RESULT_OK
     * and finishes. isAddCard refreshes the profile through getWalletBalDetails with the same
     * message. With neither flag, OK clicks the host's back button.
     */
    public void showAlert(String message, boolean isAddMoney, boolean isAddCard) {
        GenerateAlertBox generateAlert = new GenerateAlertBox(actContext);
        generateAlert.setContentMessage("", message);
        generateAlert.setCancelable(false);
        generateAlert.setPositiveBtn(generalFunc.retrieveLangLBl("", "LBL_BTN_OK_TXT"));
        generateAlert.setBtnClickList(btn_id -> {
            if (btn_id == 1) {
                if (isAddMoney) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("rechargeAmount", fAmount);
                    paymentTypeOptionAct.setResult(Activity.RESULT_OK, returnIntent);
                    actContext.finish();
                } else if (isAddCard) {
                    getWalletBalDetails(message);
                } else {
                    if (cardPaymentAct != null) {
                        cardPaymentAct.backImgView.performClick();
                    } else if (paymentTypeOptionAct != null) {
                        paymentTypeOptionAct.backImgView.performClick();
                    }
                }
            }
        });
        generateAlert.showAlertBox();
    }

    /**
     * Back first walks the WebView's history. With no history left it finishes the activity, and
     * any other key returns false so the activity handles it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // Otherwise back closes the activity, and any other key is left unhandled
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        actContext.finish();
        return true;
    }

    /**
     * Calls Utils.runGC only; no field of the old instance is cleared here.
     */
    private void releaseInstances() {
        Utils.runGC();
    }

    /**
     * Cookies are cleared through the host's Application context so no earlier payment session
     * carries into the new page; with neither host type set, cookies are left alone.
     */
    private void initWebView() {
        if (paymentTypeOptionAct != null) {
            clearCookies(paymentTypeOptionAct.getApplication());
        } else if (cardPaymentAct != null) {
            clearCookies(cardPaymentAct.getApplication());
        }

        mWebView.setWebViewClient(new myWebClient());
        mWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);

        // Events that reach the observer are only logged.
        observer.register(new IframeAppListener() {
            public void onVastEvent(String event) {
                Logger.d("PayMentUrl", "onVastEvent  >>> " + event);
            }
        });

        // Page script reaches IframeAppInterface under the name "IframeVideoPlayerApp", which
        // forwards to the observer registered above.
        mWebView.addJavascriptInterface(new IframeAppInterface(actContext, observer), "IframeVideoPlayerApp");


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Automatic window opening and multiple-window support make page pop-ups go through
        // MyWebChromeClient.onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);
        // LOAD_NO_CACHE makes every page come from the network rather than a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);

    }

    /**
     * Re-fetches the user's details and stores the reply under "User_Profile". A card-payment host
     * is then given the new JSON; any other host gets showAlert with isAddMoney, so OK returns the
     * amount and finishes. A failed or empty reply shows nothing.
     */
    public void getWalletBalDetails(String message) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "getDetail");
        parameters.put("iUserId", generalFunc.getMemberId());
        parameters.put("vDeviceType", "Android");
        parameters.put("UserType", Utils.app_type);
        parameters.put("AppVersion", AppFunctions.getAppVersion());

        ExecuteWebServerUrl exeWebServer = new ExecuteWebServerUrl(actContext, parameters);
        exeWebServer.setLoaderConfig(actContext, true, generalFunc);
        exeWebServer.setIsDeviceTokenGenerate(true, "vDeviceToken", generalFunc);
        exeWebServer.setDataResponseListener(responseString -> {
            if (responseString != null && !responseString.equals("")) {
                boolean isDataAvail = GeneralFunctions.checkDataAvail(Utils.action_str, responseString);
                String message_str = generalFunc.getJsonValue(Utils.message_str, responseString);
                if (isDataAvail) {
                    generalFunc.storeData("User_Profile", message_str);
                    if (cardPaymentAct != null) {
                        cardPaymentAct.changeUserProfileJson(generalFunc.getJsonValue(Utils.message_str, responseString));
                    } else {
                        showAlert(message, true, false);
                    }
                }
            }
        });
        exeWebServer.execute();
    }

    public class myWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return shouldOverrideUrlLoading(url, view);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return shouldOverrideUrlLoading(uri.toString(), view);
        }

        /**
         * Both override variants funnel here. The URL is loaded into the same view and true is
         * returned, so no link leaves this WebView.
         */
        private boolean shouldOverrideUrlLoading(String url, WebView view) {
            view.loadUrl(url);
            Logger.d("PayMentUrl", "New overRided Url::" + url);

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.d("PayMentUrl", "onLoadResource Url::" + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // loadingFinished is cleared just before the check, so redirect is set on every page
            // start and cleared again in onPageFinished.
            loadingFinished = false;
            Logger.d("PayMentUrl", "::" + url);
            super.onPageStarted(view, url, favicon);
            webViewPreviousState = PAGE_STARTED;
            loaderView.setVisibility(View.VISIBLE);
            if (!loadingFinished) {
                redirect = true;
            }

            // Runs on every started URL, including intermediate redirects, so the result page is
            // caught before it renders.
            redirectHandling(url, view);

            loadingFinished = false;

        }

        /**
         * Success is tested first, so a URL containing both patterns counts as success. A URL
         * matching neither lets the page keep loading.
         */
        public void redirectHandling(String url, WebView view) {

            if (url.contains(successPattern)) {

                if (paymentTypeOptionAct != null) {
                    paymentTypeOptionAct.closeProcessingMode();
                } else if (cardPaymentAct != null && cardPaymentAct.addCardFrag != null) {
                    cardPaymentAct.addCardFrag.closeProcessingMode();
                }
                view.stopLoading();
                loaderView.setVisibility(View.GONE);
                // With a non-empty fAmount the default text is the wallet-credit label; otherwise
                // it is the card-registered label.
                String message = Utils.checkText(fAmount) ? generalFunc.retrieveLangLBl("Entered amount is successfully credited into your account.", "LBL_WALLET_MONEY_CREDITED") : generalFunc.retrieveLangLBl("Your card detail register successfully.", "LBL_SUCESS_ADD_BRAINTREE_TXT");

                // A server message overrides the default: it is the text after the last
                // "&message=", with only %20 turned into spaces. For example,
                // "...&message=Card%20saved" gives "Card saved".
                if (Utils.checkText(url) && url.contains("&message=")) {
                    String msg_str = AppFunctions.substringAfterLast(url, "&message=");
                    if (Utils.checkText(msg_str)) {
                        message = msg_str.replaceAll("%20", " ");
                    }
                }

                // A card host shows the alert first and refreshes the profile on OK; other hosts
                // refresh first, and getWalletBalDetails then shows the alert.
                if (cardPaymentAct != null) {
                    showAlert(message, false, true);
                } else {
                    getWalletBalDetails(message);
                }
            } else if (url.contains(failurePattern)) {

                if (paymentTypeOptionAct != null) {
                    paymentTypeOptionAct.closeProcessingMode();
                } else if (cardPaymentAct != null && cardPaymentAct.addCardFrag != null) {
                    cardPaymentAct.addCardFrag.closeProcessingMode();
                }

                // Failure keeps no state; it only stops loading and shows the alert, whose OK
                // backs out of the host screen.
                String message = generalFunc.retrieveLangLBl("", "LBL_REQUEST_FAILED_PROCESS");

                if (Utils.checkText(url) && url.contains("&message=")) {
                    String msg_str = AppFunctions.substringAfterLast(url, "&message=");
                    if (Utils.checkText(msg_str)) {
                        message = msg_str.replaceAll("%20", " ");
                    }
                }
                view.stopLoading();
                loaderView.setVisibility(View.GONE);
                showAlert(message, false, false);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Any error reported through this callback shows the general error dialog, but the
            // page is left as loaded.
            generalFunc.showError();

            Logger.d("PayMentUrl", "description" + description);
            Logger.d("PayMentUrl", "errorCode" + errorCode);
            Logger.d("PayMentUrl", "failingUrl" + failingUrl);
        }


        @Override
        public void onPageFinished(WebView view, String url) {

            // loadingFinished becomes true only when no redirect is pending; the redirect flag is
            // cleared afterwards in every case where it was set.
            if (!redirect) {
                loadingFinished = true;
            }

            if (webViewPreviousState == PAGE_STARTED) {
                loaderView.setVisibility(View.GONE);
            }

            if (!loadingFinished || redirect) {
                redirect = false;
            }
        }


    }

    public class MyWebChromeClient extends WebChromeClient {

        /**
         * A page pop-up empties browserLayout, puts a new full-screen WebView into it, shows
         * childLayout and slides it up. Returning true reports that the window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            // The host enters processing mode here and leaves it in the pop-up's onPageFinished
            // below.
            if (paymentTypeOptionAct != null) {
                paymentTypeOptionAct.setProcessingMode();
            } else if (cardPaymentAct != null && cardPaymentAct.addCardFrag != null) {
                cardPaymentAct.addCardFrag.setProcessingMode();
            }

            loaderView.setVisibility(View.VISIBLE);
            browserLayout.removeAllViews();
            childLayout.setVisibility(View.VISIBLE);
            WebView newWebView = new WebView(actContext);
            WebSettings webSetting = newWebView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setSupportMultipleWindows(true);
            webSetting.setUseWideViewPort(false);
            // The pop-up's client ends the processing mode and hides the loader on each finished
            // page. It does not call redirectHandling, so success and failure patterns are not
            // checked inside the pop-up.
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    loaderView.setVisibility(View.GONE);
                    if (paymentTypeOptionAct != null) {
                        paymentTypeOptionAct.closeProcessingMode();
                    } else if (cardPaymentAct != null && cardPaymentAct.addCardFrag != null) {
                        cardPaymentAct.addCardFrag.closeProcessingMode();
                    }
                }
            });


            // The pop-up is sized to the full display in pixels, taken from the default display's
            // metrics.
            DisplayMetrics metrics = new DisplayMetrics();
            actContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            RelativeLayout.LayoutParams params = new
                    RelativeLayout.LayoutParams(width, height);
            newWebView.setLayoutParams(params);
            browserLayout.addView(newWebView);

            // The new view must be placed in the transport before sendToTarget, which hands it
            // back to the opening page.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            Animation slide_up = AnimationUtils.loadAnimation(actContext, R.anim.slide_up_anim);
            childLayout.startAnimation(slide_up);


            return true;
        }

    }
}
