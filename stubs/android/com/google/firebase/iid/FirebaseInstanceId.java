/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid, not served by Maven Central), with
 * only the members the project calls. There is no Firebase server here: the push token is made
 * locally, once per process, so the token paths keep working against the project's own server.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
