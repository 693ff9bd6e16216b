/*
 * Callback that receives keyboard visibility and height changes.
 */
package com.cydedex.immersionbar;

public interface KeyboardListener {
    void onKeyboardChanged(boolean isPopKeyboard, int keyboardHeight);
}
