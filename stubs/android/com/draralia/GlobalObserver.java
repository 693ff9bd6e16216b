/*
 * Stand-in for the device SDK (com.draralia): the observer of the client core's global events
 * (server session, pushes, LAN search, Wi-Fi setup and file conversions). Written from the
 * project's own callers.
 */
package com.draralia;

public interface GlobalObserver {

    /**
     * @param code    a ZEventCode ordinal
     * @param content the event's JSON, or null when it has none
     */
    void OnGlobalEvent(int code, String content);

    /**
     * The app's own listener type for the events above, once they are back on its main thread.
     */
    interface OnServerObserver {
        void onEvent(ZEventCode event, String content);
    }
}
