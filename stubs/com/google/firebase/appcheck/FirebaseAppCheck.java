/*
 * Stand-in for Firebase App Check (not served by any registry here): one instance per app, no checks.
 */
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAppCheck {
    private static final Map<FirebaseApp, FirebaseAppCheck> instances = new HashMap<>();

    private FirebaseAppCheck() {
    }

    public static synchronized FirebaseAppCheck getInstance(FirebaseApp app) {
        return instances.computeIfAbsent(app, a -> new FirebaseAppCheck());
    }
}
