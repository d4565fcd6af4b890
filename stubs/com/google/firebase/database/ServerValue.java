/*
 * Replacement for the hosted Firebase realtime database (see FirebaseDatabase).
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /**
     * Stored as the time of the write, in milliseconds.
     */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
