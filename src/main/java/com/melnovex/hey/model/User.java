/*
 * Data model for a user record read and written by Firebase; the two-argument constructor marks
 * the user as logging in for the first time and leaves contact verification unset.
 */
package com.melnovex.hey.model;

public class User {
    private String name;
    private String email;
    private Boolean isContactVerified;
    /**
     * Boxed Boolean: null on a record deserialized without this field, true when built with the
     * two-argument constructor.
     */
    private Boolean isFirstLoggedIn;

    public User() {
        // Default constructor required for calls to DataSnapshot.getValue(User.class)
    }

    public User(String name, String email) {
        this.name = name;
        this.email = email;
        isFirstLoggedIn = true;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Boolean isContactVerified() {
        return isContactVerified;
    }

    public void setContactVerified(Boolean contactVerified) {
        isContactVerified = contactVerified;
    }

    public void setIsFirstLoggedIn(Boolean firstLoggedIn) {
        isFirstLoggedIn = firstLoggedIn;
    }

    public Boolean getIsFirstLoggedIn() {
        return isFirstLoggedIn;
    }

}
