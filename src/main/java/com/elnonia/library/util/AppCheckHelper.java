/*
 * Returns the Firebase App Check instance tied to the given Firebase app rather than the default
 * app.
 */
package com.elnonia.library.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;

public class AppCheckHelper {
    public static FirebaseAppCheck initializeAppCheck(Context context, FirebaseApp app) {
        return FirebaseAppCheck.getInstance(app);
    }
}
