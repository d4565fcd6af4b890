/*
 * One dialog handles adding, editing and removing a contact, chosen by the action int that
 * initializeFragment stores in its arguments. onCreateDialog inflates dialog_add_user. In edit
 * mode it prefills and locks the email, hides the message and adds a remove button. The positive
 * button accepts only an email that passes CommonUtils.isEmailValid. It then either writes a
 * pending pair of entries under "Contacts" plus a notification, or renames the contact in the
 * current user's entry. The write methods key paths by encoded emails and return early when no
 * FirebaseUser is signed in.
 */
package com.melnovex.hey.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Contact;
import com.melnovex.hey.util.CommonUtils;

/**
 * Contact editing dialog Fragment
 */

public class ContactDialogFragment extends DialogFragment {
    private static final String ARG_CONTACT_EMAIL = "contact_email";
    private static final String ARG_CONTACT_NAME = "contact_name";
    private static final String ARG_CONTACT_ACTION = "contact_action";

    /**
     * On confirm, ADD runs addContactEmail and any other value runs saveContact. Only EDIT
     * prefills the fields and shows the remove button.
     */
    public static final int ARG_CONTACT_ADD = 1;
    public static final int ARG_CONTACT_EDIT = 2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // getArguments must be non-null, so the fragment has to be built through
        // initializeFragment.
        final int contactAction = args.getInt(ARG_CONTACT_ACTION);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The content view is passed only to supply layout parameters; the builder attaches the
        // view itself.
        View v = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_add_user,
                        getActivity().findViewById(android.R.id.content), false);

        final EditText editName = v.findViewById(R.id.dialog_edit_name);
        final EditText editEmail = v.findViewById(R.id.dialog_edit_email);

        // positive button
        String positiveButtonText = getActivity().getResources().getString(R.string.dialog_new_user_add);
        if (contactAction == ARG_CONTACT_EDIT) {
            v.findViewById(R.id.dialog_contact_message).setVisibility(View.GONE);
            editEmail.setText(args.getString(ARG_CONTACT_EMAIL));
            editName.setText(args.getString(ARG_CONTACT_NAME));
            // The email is locked because its encoded form is the key of the entry being edited. A
            // different value would address a different child.
            editEmail.setEnabled(false);
            positiveButtonText = getActivity().getResources().getString(R.string.dialog_user_save);
        }

        builder.setView(v)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editName.getText().toString();
                        String email = editEmail.getText().toString();

                        // AlertDialog buttons close the dialog, so an invalid email simply closes
                        // it with nothing written.
                        if (CommonUtils.isEmailValid(email)) {
                            if (contactAction == ARG_CONTACT_ADD) {
                                addContactEmail(name, email);
                            } else {
                                saveContact(name, email);
                            }
                        }
                    }
                })
                .setNegativeButton(getActivity().getResources()
                        .getString(R.string.dialog_new_user_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ContactDialogFragment.this.getDialog().cancel();
                            }
                        });

        if (contactAction == ARG_CONTACT_EDIT) {
            builder.setNeutralButton(getActivity().getResources()
                    .getString(R.string.dialog_profile_remove_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // In edit mode this field holds the prefilled, disabled email, so the
                            // removal targets the contact being edited.
                            String email = editEmail.getText().toString();
                            removeContact(email);
                        }
                    });
        }

        return builder.create();
    }

    /**
     * The current user is A and the typed contact is B.
     */
    private void addContactEmail(String name, String contactEmail) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser == null) {
            return;
        }

        // encode emails for use as database keys
        String currentUserEmailEncoded = CommonUtils.encodeEmail(firebaseUser.getEmail());
        String contactEmailEncoded = CommonUtils.encodeEmail(contactEmail);

        String senderName;
        // Falls back to the email, so the sender always has a non-null name in the stored entries.
        if (firebaseUser.getDisplayName() != null) {
            senderName = firebaseUser.getDisplayName();
        } else {
            senderName = firebaseUser.getEmail();
        }

        // contact to verify
        Contact atoB = new Contact(senderName, firebaseUser.getEmail(), firebaseUser.getEmail());
        atoB.setContactVerified(false);

        // Stored under A's node. For example, if a@x adds b@y named "Bo",
        // Contacts/enc(a@x)/enc(b@y) holds "Bo" and b@y, and both entries stay unverified until B
        // accepts.
        Contact btoA = new Contact(name, contactEmail, firebaseUser.getEmail());
        btoA.setContactVerified(false);

        // Pairs A's name with B's email.
        Contact notificationToB = new Contact(senderName, contactEmail, firebaseUser.getEmail());
        notificationToB.setContactVerified(false);

        // add contact notification
        addContactNotification(notificationToB);

        // add contact
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        // add B to A's contacts
        databaseReference.child("Contacts")
                .child(currentUserEmailEncoded)
                .child(contactEmailEncoded)
                .setValue(btoA);
        // add A to B's contacts
        databaseReference.child("Contacts")
                .child(contactEmailEncoded)
                .child(currentUserEmailEncoded)
                .setValue(atoB);
    }

    /**
     * Changes only the name in the current user's copy; the other user's entry keeps its own name.
     */
    private void saveContact(String name, String contactEmail) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        if (firebaseUser == null) {
            return;
        }
        // encode emails for use as database keys
        String currentUserEmailEncoded = CommonUtils.encodeEmail(firebaseUser.getEmail());
        String contactEmailEncoded = CommonUtils.encodeEmail(contactEmail);

        // modify contacts
        FirebaseDatabase.getInstance()
                .getReference()
                .child("Contacts")
                .child(currentUserEmailEncoded)
                .child(contactEmailEncoded)
                .child("name")
                .setValue(name);
    }

    private void removeContact(String contactEmail) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        if (firebaseUser == null) {
            return;
        }

        // encode emails for use as database keys
        String currentUserEmailEncoded = CommonUtils.encodeEmail(firebaseUser.getEmail());
        String contactEmailEncoded = CommonUtils.encodeEmail(contactEmail);

        // remove contact
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Contacts");
        // Deletes both directions, matching what declining an invitation does in ContactAdapter.
        databaseReference.child(currentUserEmailEncoded)
                .child(contactEmailEncoded).removeValue();
        databaseReference.child(contactEmailEncoded)
                .child(currentUserEmailEncoded).removeValue();
    }

    private void addContactNotification(Contact contact) {
        FirebaseDatabase.getInstance().getReference()
                .child("NotificationContact")
                .push()
                .setValue(contact);
    }

    /**
     * Pass null for add. For edit, pair.first is the email and pair.second is the name, which
     * onCreateDialog prefills.
     */
    public static ContactDialogFragment initializeFragment(int action, Pair<String, String> contactPair) {
        ContactDialogFragment fragment = new ContactDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTACT_ACTION, action);

        if (contactPair != null) {
            // contact details are passed when editing
            args.putString(ARG_CONTACT_EMAIL, contactPair.first);
            args.putString(ARG_CONTACT_NAME, contactPair.second);
        }
        fragment.setArguments(args);

        return fragment;
    }
}
