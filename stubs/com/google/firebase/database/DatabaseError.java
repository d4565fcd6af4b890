/*
 * Replacement for the hosted Firebase realtime database (see FirebaseDatabase). Nothing in this
 * process cancels a listener, so none is made.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
