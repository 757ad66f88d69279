/*
 * Receives each event string that IframeAppObserver passes on.
 */
package com.zenvitor.files;

public interface IframeAppListener {
    void onVastEvent(String event);
}
