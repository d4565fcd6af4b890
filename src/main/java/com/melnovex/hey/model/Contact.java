/*
 * Plain data holder for a contact entry, mapped to and from the database by Firebase; the
 * three-argument constructor fills the name and both emails while leaving the verification flag
 * unset.
 */
package com.melnovex.hey.model;

public class Contact {
    private String name;
    private String email;
    /**
     * Boxed so it stays null until setContactVerified is called, which keeps it distinct from an
     * explicit false.
     */
    private Boolean isContactVerified;
    private String senderEmail;

    public Contact() {
        // Default constructor required for calls to DataSnapshot.getValue(Contact.class)
    }

    public Contact(String name, String email, String senderEmail) {
        this.name = name;
        this.email = email;
        this.senderEmail = senderEmail;
    }

    public String getSenderEmail() {
        return senderEmail;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setContactVerified(Boolean contactVerified) {
        isContactVerified = contactVerified;
    }
}
