/*
 * Stand-in for Firebase Auth (not served by any registry here): holds the signed-in user in memory.
 * signIn(uid) exists only in this stand-in, for the example and the tests to sign a user in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public FirebaseUser signIn(String uid) {
        currentUser = new FirebaseUser(uid);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
