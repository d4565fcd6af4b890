/*
 * A dialog that cannot be dismissed by back or outside touch, for setting the signed-in user's
 * display name, with an extra message shown on first login. onCreateDialog loads the FirebaseUser,
 * the database root and the stored email into fields that the button handlers use later. Saving
 * with both fields non-empty sets the auth display name and writes the name under "Users"/encoded
 * stored email. The negative button always calls setLoggedInStatus, which marks "isFirstLoggedIn"
 * false in the database; the positive button reaches it only through updateProfile.
 */
package com.melnovex.hey.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melnovex.hey.R;
import com.melnovex.hey.util.CommonUtils;

/**
 * Profile updating dialog Fragment
 */

public class ProfileDialogFragment extends DialogFragment {
    private DatabaseReference databaseReference;
    private FirebaseUser user;
    /**
     * The stored preference email; the database paths use this, never the text typed in the
     * dialog.
     */
    private String email;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_edit_profile,
                getActivity().findViewById(android.R.id.content), false);
        final EditText editDisplayName = v.findViewById(R.id.dialog_profile_edit_display_name);
        final EditText editEmail = v.findViewById(R.id.dialog_profile_edit_email);


        // get user info
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        user = firebaseAuth.getCurrentUser();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        email = prefs.getString("email", "");

        // if it is the first time that user logged in
        if (prefs.getBoolean("is_first_logged_in", true)) {
            v.findViewById(R.id.profile_first_logged_in_message).setVisibility(View.VISIBLE);
        }

        if  (user != null) {
            editDisplayName.setText(user.getDisplayName());
            editEmail.setText(user.getEmail());
        }

        // Back and outside touches cannot dismiss the dialog, so it closes only through a button
        // press.
        builder.setView(v)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_profile_positive_button,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String displayName = editDisplayName.getText().toString();
                        // This local shadows the field and is used only for the non-empty check.
                        String email = editEmail.getText().toString();

                        if (!displayName.equals("") && !email.equals("")) {
                            updateProfile(displayName);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_profile_negative_button,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setLoggedInStatus();
                        ProfileDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    private void updateProfile(String displayName) {
        if (user != null) {
            UserProfileChangeRequest profileUpdate =
                    new UserProfileChangeRequest.Builder()
                            .setDisplayName(displayName)
                            .build();
            // The returned task is not awaited, so the database write below runs regardless of the
            // auth update's outcome.
            user.updateProfile(profileUpdate);
        }

        // Writing to Users needs a key, so with no stored email only the auth profile changes.
        if (!email.equals("")) {
            databaseReference
                    .child("Users")
                    .child(CommonUtils.encodeEmail(email))
                    .child("name")
                    .setValue(displayName);
        }
        setLoggedInStatus();
    }

    private void setLoggedInStatus() {
        // Keyed by the stored email field, as in updateProfile.
        databaseReference
                .child("Users")
                .child(CommonUtils.encodeEmail(email))
                .child("isFirstLoggedIn")
                .setValue(false);
    }
}
