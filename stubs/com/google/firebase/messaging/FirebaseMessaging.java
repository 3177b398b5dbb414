// Stand-in for Firebase (a push, link and analytics service, not rebuilt): no token, message or link arrives here.
package com.google.firebase.messaging;

import java.io.IOException;

import z9.PlayServicesTask;

/** Push registration: no token can be had, so getToken's task fails. */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public PlayServicesTask<String> getToken() {
        return PlayServicesTask.ofException(new IOException("Firebase messaging is not available"));
    }
}
