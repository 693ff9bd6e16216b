/*
 * Stand-in for Google Play services (com.google.android.gms, not served by Maven Central), with
 * only the members the project calls. The availability check answers SUCCESS because the push
 * stand-ins (com.google.firebase) work locally; sign-in and the place picker have no service
 * behind them and report that, so nobody is ever signed in.
 */
package com.google.android.gms.common.api;

/**
 * Names one service that a GoogleApiClient is built with; O is the type of its options.
 */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
