/*
 * Stand-in for Firebase Authentication (see FirebaseAuth): the signed-in account.
 */
package com.google.firebase.auth;

/**
 * Name changes here take effect at once and return nothing; Firebase's updateProfile returns a
 * Task.
 */
public class FirebaseUser {
    private final String email;
    private String displayName;

    FirebaseUser(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void updateProfile(UserProfileChangeRequest request) {
        displayName = request.getDisplayName();
    }
}
