/*
 * Bridges page JavaScript to Java: each event the page reports is forwarded to the shared
 * observer. Methods marked @JavascriptInterface are called on a WebView thread, not the main
 * thread.
 */
package com.zenvitor.files;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** The page's bridge: IframeVideoPlayerApp.onVastEvent(event) hands the event to the observer. */
public class IframeAppInterface {

    Context mContext;
    IframeAppObserver observer;

    public IframeAppInterface(Context mContext, IframeAppObserver observer) {
        this.mContext = mContext;
        this.observer = observer;
    }

    @JavascriptInterface
    public void onVastEvent(String event) {
        // The observer must be non-null, or the call throws.
        observer.onVastEvent(event);
    }
}
