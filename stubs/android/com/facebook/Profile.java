/*
 * Stand-in for the Facebook login SDK (a sign-in service, not served by Maven Central here), with
 * only the members the project calls. No sign-in service is behind it: a login attempt ends in an
 * error callback and nobody is ever signed in.
 */
package com.facebook;

import android.net.Uri;

public class Profile {

    private final String id;

    private Profile(String id) {
        this.id = id;
    }

    /**
     * Null: nobody is signed in.
     */
    public static Profile getCurrentProfile() {
        return null;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return new Uri.Builder().scheme("profile").authority(id).appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
