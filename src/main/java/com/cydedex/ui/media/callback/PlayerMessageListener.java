/*
 * Receives player messages by what code with their Message, and bare event codes.
 */
package com.cydedex.ui.media.callback;

import android.os.Message;

public interface PlayerMessageListener {

    void onMessage(int what, Message msg);

    void onEvent(int eventType);

}
