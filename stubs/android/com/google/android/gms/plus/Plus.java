/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth, not served by Maven
 * Central), with only the members the project calls. No sign-in service is behind it: every
 * request ends in an error or an unsuccessful result, and nobody is ever signed in.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api<Void> API = new Api<>("Plus.API");

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    };

    public interface People {

        /** The signed-in person; null, since nobody signs in. */
        Person getCurrentPerson(GoogleApiClient client);
    }

    private Plus() {
    }
}
