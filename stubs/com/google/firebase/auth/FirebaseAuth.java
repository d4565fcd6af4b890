/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here and that no
 * registry serves: one account is signed in on this device at a time, through signIn.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs the account in, as the service's sign-in screen would; displayName may be null, as a
     * new account's is.
     */
    public void signIn(String email, String displayName) {
        currentUser = new FirebaseUser(email, displayName);
    }

    public void signOut() {
        currentUser = null;
    }
}
