/*
 * Seeds Contacts entries through contact, opens ContactActivity and checks rows and their
 * invitation controls for each invitation state. It covers accepting and declining invitations,
 * adding a contact from the menu dialog with email validation, and renaming or removing one from
 * its long-press dialog. The last case opens MainActivity, whose first-login profile dialog writes
 * the display name to the signed-in account and the Users record.
 */
package com.melnovex.hey.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.melnovex.hey.AppTest;
import com.melnovex.hey.R;
import com.melnovex.hey.main.MainActivity;
import com.melnovex.hey.model.Contact;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ContactActivityTest extends AppTest {
    /**
     * Carl's email with the dot written as a comma, the form the other contact keys take.
     */
    private static final String CARL_KEY = "carl@hey,test";

    /**
     * Writes one Contact under Contacts/owner/key; the test shows that who the sender is decides
     * whether the owner sees an accept button or "Invitation sent".
     */
    private void contact(String owner, String key, String name, String email, String sender, boolean verified) {
        Contact contact = new Contact(name, email, sender);
        contact.setContactVerified(verified);
        db.child("Contacts/" + owner + "/" + key).setValue(contact);
    }

    private static View row(ContactActivity activity, int position) {
        return row((RecyclerView) activity.findViewById(R.id.contact_recyclerview_list), position);
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Fills the name and email fields of the latest dialog and returns it so the caller can press
     * a button.
     */
    private static AlertDialog dialog(String name, String email) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_edit_email)).setText(email);
        return dialog;
    }

    @Test
    public void invitationsShowByStateAndAreAcceptedOrDeclined() {
        // Bob and Carl each invited the user, Dan was invited by the user, and only Eve is
        // verified, which gives rows 0 to 3 in that order.
        contact(ME_KEY, BOB_KEY, "Bob", BOB, BOB, false);
        contact(BOB_KEY, ME_KEY, "Me", ME, BOB, false);
        contact(ME_KEY, CARL_KEY, "Carl", "carl@hey.test", "carl@hey.test", false);
        contact(CARL_KEY, ME_KEY, "Me", ME, "carl@hey.test", false);
        contact(ME_KEY, "dan@hey,test", "Dan", "dan@hey.test", ME, false);
        contact(ME_KEY, "eve@hey,test", "Eve", "eve@hey.test", ME, true);
        ContactActivity activity = open(ContactActivity.class, new Intent());

        View invited = row(activity, 0);
        assertEquals("Bob", ((TextView) invited.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(View.VISIBLE, visibility(invited, R.id.contact_invitation_accept));
        View inviting = row(activity, 2);
        assertEquals("Invitation sent", ((TextView) inviting.findViewById(R.id.contact_invitation_message)).getText().toString());
        assertEquals(View.VISIBLE, visibility(inviting, R.id.contact_invitation_message));
        assertEquals(View.GONE, visibility(inviting, R.id.contact_invitation_accept));
        View verified = row(activity, 3);
        assertEquals(View.GONE, visibility(verified, R.id.contact_invitation_message));
        assertEquals(View.GONE, visibility(verified, R.id.contact_invitation_decline));

        // Accepting Bob at row 0 and declining Carl at row 1 happen before one idle so that both
        // writes settle together.
        invited.findViewById(R.id.contact_invitation_accept).performClick();
        row(activity, 1).findViewById(R.id.contact_invitation_decline).performClick();
        idle();
        // Accepting sets contactVerified on both users' entries and writes a NotificationContact
        // carrying the user's name.
        assertEquals(true, read("Contacts/" + ME_KEY + "/" + BOB_KEY + "/contactVerified"));
        assertEquals(true, read("Contacts/" + BOB_KEY + "/" + ME_KEY + "/contactVerified"));
        Map<?, ?> notification = (Map<?, ?>) ((Map<?, ?>) read("NotificationContact")).values().iterator().next();
        assertEquals("Me", notification.get("name"));
        // Declining deletes the user's entry for Carl and Carl's entry for the user, which empties
        // Carl's whole node, and the list drops from 4 rows to 3.
        assertNull(read("Contacts/" + ME_KEY + "/" + CARL_KEY));
        assertNull(read("Contacts/" + CARL_KEY));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.contact_recyclerview_list)).getAdapter().getItemCount());
    }

    @Test
    public void contactIsAddedForBothWithAnInvitationUnlessTheEmailIsInvalid() {
        ContactActivity activity = open(ContactActivity.class, new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_add_contact);
        idle();
        // "bob" is not an email, so nothing is written under Contacts.
        dialog("Bob", "bob").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("Contacts"));

        shadowOf(activity).clickMenuItem(R.id.action_add_contact);
        idle();
        // A valid add writes an unverified entry on both sides; Bob's entry names the user with
        // the user as senderEmail, and a NotificationContact goes to Bob.
        dialog("Bob", BOB).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Map<?, ?> mine = (Map<?, ?>) read("Contacts/" + ME_KEY + "/" + BOB_KEY);
        assertEquals("Bob", mine.get("name"));
        assertEquals(false, mine.get("contactVerified"));
        Map<?, ?> bobs = (Map<?, ?>) read("Contacts/" + BOB_KEY + "/" + ME_KEY);
        assertEquals("Me", bobs.get("name"));
        assertEquals(ME, bobs.get("senderEmail"));
        Map<?, ?> notification = (Map<?, ?>) ((Map<?, ?>) read("NotificationContact")).values().iterator().next();
        assertEquals(BOB, notification.get("email"));
        assertEquals("Bob", ((TextView) row(activity, 0).findViewById(R.id.contact_name)).getText().toString());
    }

    @Test
    public void contactIsRenamedAndRemovedFromItsLongPressDialog() {
        contact(ME_KEY, BOB_KEY, "Bob", BOB, ME, true);
        contact(BOB_KEY, ME_KEY, "Me", ME, ME, true);
        ContactActivity activity = open(ContactActivity.class, new Intent());
        row(activity, 0).performLongClick();
        idle();
        // Only the name changes; the positive button renames the user's entry and the row in
        // place.
        dialog("Robert", BOB).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Robert", read("Contacts/" + ME_KEY + "/" + BOB_KEY + "/name"));
        assertEquals("Robert", ((TextView) row(activity, 0).findViewById(R.id.contact_name)).getText().toString());

        row(activity, 0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(read("Contacts"));
        // row gives null once the list holds no row at position 0.
        assertNull(row(activity, 0));
    }

    @Test
    public void profileNameChangesTheAccountAndTheUserRecord() {
        MainActivity activity = open(MainActivity.class, new Intent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On first login MainActivity opens the profile dialog with its first-login message shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.profile_first_logged_in_message).getVisibility());
        ((EditText) dialog.findViewById(R.id.dialog_profile_edit_display_name)).setText("Ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ann", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Ann", read("Users/" + ME_KEY + "/name"));
        // Saving the name also clears the isFirstLoggedIn flag in the user record.
        assertEquals(false, read("Users/" + ME_KEY + "/isFirstLoggedIn"));
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        idle();
        // The profile menu item shows the same dialog again as a fragment tagged "profile_dialog".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("profile_dialog"));
    }
}
