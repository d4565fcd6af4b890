package com.melnovex.hey.util;

import android.util.Patterns;

import java.util.Random;

/**
 * Helpers for email keys, topics, validation and random ids.
 */
public class CommonUtils {
    /**
     * Encode user email to use in Firebase.
     * For easy access to points in Firebase DB replacing . with , in email
     */
    public static String encodeEmail(String userEmail) {
        return userEmail.replace(".", ",");
    }

    /**
     * Formats an email for a topic. Removes dots and the @ sign.
     */
    public static String formatEmailForTopic(String email) {
        return email.replace(".", "").replace("@", "");
    }


    public static Boolean isEmailValid(String email){
       return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int getRandomNumber() {
        Random rand = new Random();
        // Range is 0 to 9,999,999 inclusive.
        return rand.nextInt(10000000);
    }
}
