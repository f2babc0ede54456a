/*
 * Stand-in for Firebase Cloud Functions (not served by any registry here). It runs the one callable
 * that the project calls, "customAuthToken", in process.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
