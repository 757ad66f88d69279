package com.zenvitor.files;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes each event to every registered listener in registration order. A listener registered
 * twice hears it twice, and listeners are never removed.
 */
public class IframeAppObserver {

    private final List<IframeAppListener> listeners = new ArrayList<>();

    public void register(IframeAppListener listener) {
        listeners.add(listener);
    }

    public void onVastEvent(String event) {
        for (IframeAppListener listener : listeners) {
            listener.onVastEvent(event);
        }
    }
}
