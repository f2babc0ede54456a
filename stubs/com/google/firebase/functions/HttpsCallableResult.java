/*
 * Stand-in for Firebase's HttpsCallableResult (not served by any registry here).
 */
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
