/*
 * Binds each Contact in the list shared with ContactActivity to a contact_item row and lets the
 * user answer pending invitations. onBindViewHolder picks the row state from contactVerified and
 * from whether the stored user email equals the contact's sender email. Verified rows hide the
 * invitation views. Pending rows sent by someone else show the receiver message with accept and
 * decline buttons. Pending rows the user sent show only the sender message. Accepting marks both
 * directions verified under "Contacts" and pushes a notification, while declining deletes both
 * entries. A long press opens ContactDialogFragment in edit mode, which needs context to be an
 * AppCompatActivity.
 */
package com.melnovex.hey.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Contact;
import com.melnovex.hey.util.CommonUtils;

import java.util.List;

/**
 * Contact Adapter
 */

class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    private Context context;
    private List<Contact> contactList;

    private final String TAG_EDIT_USER_DIALOG = "edit_user_dialog";

    /**
     * The list is stored as given, so changes ContactActivity makes to it become visible after it
     * calls notifyDataSetChanged.
     */
    ContactAdapter(Context context, List<Contact> contactList) {
        this.context = context;
        this.contactList = contactList;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Contact contact = contactList.get(position);

        // The holder keeps this Contact reference, so later clicks act on whichever contact was
        // bound last.
        holder.setContact(contact);

        if (contact.isContactVerified()) {
            holder.setInvitationVisibility(View.GONE);
        } else if (!contact.isContactVerified()) {
            // Here someone else sent the invitation, so the current user is the receiver and gets
            // the accept and decline buttons.
            if (!isCurrentUser(contact.getSenderEmail())) {
                String invitationMessage =
                        context.getResources().getString(R.string.contact_invitation_message_receiver);
                holder.setInvitationMessage(invitationMessage);
                holder.setInvitationVisibility(View.VISIBLE);
                holder.setAcceptButton();
                holder.setDeclineButton();
            } else {
                // The order matters. This hides the message and both buttons, then
                // setInvitationMessage makes only the message visible again. Swapping the two
                // calls would hide the sender message.
                holder.setInvitationVisibility(View.GONE);
                String invitationMessage =
                        context.getResources().getString(R.string.contact_invitation_message_sender);
                holder.setInvitationMessage(invitationMessage);
            }
        }
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Uses an exact, case-sensitive String.equals against the stored email.
     */
    private boolean isCurrentUser(String senderEmail) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String email = prefs.getString("email", "");
        Log.d("ContactAdapter", prefs.getString("email", ""));
        return (email.equals(senderEmail));
    }

    /**
     * Stores the bound contact, name and email in fields because recycled rows are rebound. Click
     * handlers must read the current binding, not values captured when the view was created.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private Contact contact;
        private String contactName;
        private String contactEmail;

        ContactViewHolder(View itemView) {
            super(itemView);
            // Registered once per view; the same listener serves every contact later bound to it.
            itemView.setOnLongClickListener(this);
        }

        private void setContact(Contact contact) {
            this.contact = contact;
            setContactName(contact.getName());
            setContactEmail(contact.getEmail());
        }

        private void setContactName(String name) {
            TextView textView = itemView.findViewById(R.id.contact_name);
            textView.setText(name);
            contactName = name;
        }

        private void setContactEmail(String email) {
            TextView textView = itemView.findViewById(R.id.contact_email);
            textView.setText(email);
            contactEmail = email;
        }

        /**
         * Applies one visibility value to the message and both buttons together.
         */
        private void setInvitationVisibility(int visible) {
            itemView.findViewById(R.id.contact_invitation_message).setVisibility(visible);
            Button acceptButton = itemView.findViewById(R.id.contact_invitation_accept);
            acceptButton.setVisibility(visible);
            Button declineButton = itemView.findViewById(R.id.contact_invitation_decline);
            declineButton.setVisibility(visible);
        }

        private void setInvitationMessage(String message) {
            // Makes the message visible no matter what setInvitationVisibility set before.
            itemView.findViewById(R.id.contact_invitation_message).setVisibility(View.VISIBLE);
            TextView invitationMessage = itemView.findViewById(R.id.contact_invitation_message);
            invitationMessage.setText(message);
        }

        private void setAcceptButton() {
            Button acceptButton = itemView.findViewById(R.id.contact_invitation_accept);
            // A new listener is set on each bind. It calls acceptUser, which reads the holder's
            // current contactEmail.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptUser(true);
                }
            });
        }

        private void setDeclineButton() {
            Button declineButton = itemView.findViewById(R.id.contact_invitation_decline);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptUser(false);
                }
            });
        }

        /**
         * Keys are the encoded stored email (A) and the row's email (B). If no email is stored,
         * nothing is written.
         */
        private void acceptUser(boolean accept) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String email = prefs.getString("email", "");
            String name = prefs.getString("name", "");

            if (!email.equals("")) {
                String currentUserEmailEncoded = CommonUtils.encodeEmail(email);
                String contactEmailEncoded = CommonUtils.encodeEmail(contactEmail);

                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Contacts");
                // update contact verification status
                if (accept) {
                    // Both paths Contacts/A/B and Contacts/B/A are flagged, so each side sees the
                    // contact as verified.
                    databaseReference.child(currentUserEmailEncoded)
                            .child(contactEmailEncoded)
                            .child("contactVerified")
                            .setValue(true);
                    databaseReference.child(contactEmailEncoded)
                            .child(currentUserEmailEncoded)
                            .child("contactVerified")
                            .setValue(true);

                    // This changes the list element itself, because contact is the same object
                    // taken from contactList. The notification then carries verified=true and the
                    // accepting user's stored name.
                    contact.setContactVerified(true);
                    contact.setName(name);

                    // add notification
                    addContactNotification(contact);
                } else {
                    // remove contact if decline request
                    databaseReference.child(currentUserEmailEncoded)
                            .child(contactEmailEncoded)
                            .setValue(null);
                    // Writing null deletes each entry, in both directions, so a declined
                    // invitation disappears for both users.
                    databaseReference.child(contactEmailEncoded)
                            .child(currentUserEmailEncoded)
                            .setValue(null);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ContactDialogFragment dialog =
                    ContactDialogFragment.initializeFragment(
                            ContactDialogFragment.ARG_CONTACT_EDIT,
                            new Pair<>(contactEmail, contactName));
            dialog.show(((AppCompatActivity) context)
                    .getSupportFragmentManager(), TAG_EDIT_USER_DIALOG);

            // Returns false, so the long-click event is reported as not consumed.
            return false;
        }

        private void addContactNotification(Contact contact) {
            // push() creates a new unique child key, so each notification is stored as a separate
            // entry under "NotificationContact".
            FirebaseDatabase.getInstance().getReference()
                    .child("NotificationContact")
                    .push()
                    .setValue(contact);
        }
    }
}
