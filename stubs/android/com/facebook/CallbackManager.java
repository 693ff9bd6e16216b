/*
 * Stand-in for the Facebook login SDK (a sign-in service, not served by Maven Central here), with
 * only the members the project calls. No sign-in service is behind it: a login attempt ends in an
 * error callback and nobody is ever signed in.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns true when the result belonged to a login this manager started; the stand-in starts
     * none.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
