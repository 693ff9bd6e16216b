/*
 * Stand-in for the Facebook login SDK (a sign-in service, not served by Maven Central here), with
 * only the members the project calls. No sign-in service is behind it: a login attempt ends in an
 * error callback and nobody is ever signed in.
 */
package com.facebook;

public class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
