/*
 * Creates a user record under Users/<encoded email> only when none exists yet. A single read
 * checks the node, and if it holds no value a new User with the raw email and display name is
 * written. This method therefore never overwrites an existing record or its first-login flag. A
 * cancelled read writes nothing.
 */
package com.melnovex.hey.util;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melnovex.hey.model.User;

public class UserRegistration {

    public static void createUserInFirebase(final String unprocessedEmail, final String displayName) {

        final String encodedEmail = CommonUtils.encodeEmail(unprocessedEmail);
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReference.child("Users").child(encodedEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    User newUser = new User(displayName, unprocessedEmail);
                    databaseReference.child("Users").child(encodedEmail).setValue(newUser);
                }
            }
            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

}
