package com.melnovex.hey.feedback;

/**
 * Feedback record, stored under "text".
 */
public class Feedback {
    private String text;

    public Feedback(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
