/*
 * Drives MainActivity under Robolectric against the database that AppTest empties before signing
 * "me" in for each test. Tasks are written straight under Message/<user key> and the screen is
 * opened. The helpers lay out the list, read card fields and colours, and work the card popup
 * menus and confirm dialogs. idle() runs the database and UI work each action queues before
 * anything is asserted. The tests cover sign-in bookkeeping, card content, navigation, marking
 * tasks done and feedback.
 */
package com.melnovex.hey.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.melnovex.hey.AppTest;
import com.melnovex.hey.R;
import com.melnovex.hey.detail.DetailActivity;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.newTask.NewActivity;
import com.melnovex.hey.settings.SettingsActivity;
import com.melnovex.hey.user.ContactActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Lays the list out first through row(), so position is a child index among the laid-out cards
     * and gives null past the last card.
     */
    private static View card(MainActivity activity, int position) {
        return row((RecyclerView) activity.findViewById(R.id.main_task_list), position);
    }

    /**
     * Null stands for a hidden field, so assertNull checks that a card leaves that line out.
     */
    private static String text(View card, int id) {
        TextView view = card.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The card's background colour, which the tests compare with the reminder colours.
     */
    private static int colour(View card) {
        return ((CardView) card.findViewById(R.id.task_card_view)).getCardBackgroundColor().getDefaultColor();
    }

    /**
     * Opens the card's menu and gives the list of its items.
     */
    private static ListView cardMenu(View card) {
        // Clicking the card's "more" view opens a popup menu, and its content view is read as the
        // ListView of the menu items.
        card.findViewById(R.id.task_item_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView();
    }

    private static void clickItem(ListView menu, int id) {
        // Clicks each item whose id matches, then idles so the work the click posts, such as a
        // dialog or a database write, has run.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    @Test
    public void signInStoresTheUserAndAsksForTheProfileOnFirstSignInOnly() {
        // Bob signs in with no display name, and the profile dialog is found by the tag
        // MainActivity gives it.
        FirebaseAuth.getInstance().signIn(BOB, null);
        MainActivity activity = open(MainActivity.class, new Intent());
        assertEquals(BOB, PreferenceManager.getDefaultSharedPreferences(activity).getString("email", null));
        Map<?, ?> user = (Map<?, ?>) read("Users/" + BOB_KEY);
        assertEquals(BOB, user.get("email"));
        assertEquals(true, user.get("isFirstLoggedIn"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_first_logged_in", false));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("profile_dialog"));

        // Clears the first-login flag and signs in again, now with a name, to check that the
        // second start skips the dialog.
        db.child("Users/" + BOB_KEY + "/isFirstLoggedIn").setValue(false);
        FirebaseAuth.getInstance().signIn(BOB, "Bob");
        activity = open(MainActivity.class, new Intent());
        assertEquals("Bob", PreferenceManager.getDefaultSharedPreferences(activity).getString("name", null));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("profile_dialog"));
        // The first record was made without a name, so a name here would mean the second sign-in
        // rewrote the record.
        assertNull("the record is created once", read("Users/" + BOB_KEY + "/name"));
    }

    @Test
    public void withNoAccountSignedInTheScreenCloses() {
        FirebaseAuth.getInstance().signOut();
        // Only create() is needed, because onCreate finishes before any view or listener is set.
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
    }

    @Test
    public void tasksShowAsCardsAndFollowTheDatabase() {
        Message toBob = task("Call me", ME, BOB, Message.REMINDER_TYPE_TIME);
        toBob.setRemindWhen(1900000000000L);
        Message fromBob = task("Meet here", BOB, ME, Message.REMINDER_TYPE_PLACE);
        fromBob.setRemindPlace("Office");
        fromBob.setNotified(Message.REMINDER_IS_NOTIFIED);
        db.child("Message/" + ME_KEY + "/a").setValue(task("Buy milk", ME, ME, Message.REMINDER_TYPE_NOW));
        db.child("Message/" + ME_KEY + "/b").setValue(toBob);
        db.child("Message/" + ME_KEY + "/c").setValue(fromBob);
        MainActivity activity = open(MainActivity.class, new Intent());

        View mine = card(activity, 0);
        assertEquals("Buy milk", text(mine, R.id.task_card_content));
        assertEquals("From myself", text(mine, R.id.task_card_author));
        // The test never sets sentTime, so it reads back the stored value to build the expected
        // text.
        long sentTime = (Long) read("Message/" + ME_KEY + "/a/sentTime");
        assertEquals(new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(sentTime)),
                text(mine, R.id.task_sent_time));
        assertNull(text(mine, R.id.task_card_reminder_time));
        assertEquals(ContextCompat.getColor(activity, R.color.colorReminderNow), colour(mine));

        View sent = card(activity, 1);
        assertEquals("To Bob", text(sent, R.id.task_card_author));
        assertEquals(new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.getDefault()).format(new Date(1900000000000L)),
                text(sent, R.id.task_card_reminder_time));
        assertEquals(ContextCompat.getColor(activity, R.color.colorReminderTimePending), colour(sent));

        View received = card(activity, 2);
        assertEquals("From Bob", text(received, R.id.task_card_author));
        assertEquals("Office", text(received, R.id.task_card_reminder_place));
        assertNull(text(received, R.id.task_card_reminder_time));
        assertEquals(ContextCompat.getColor(activity, R.color.colorReminderNotified), colour(received));

        // Editing a and removing b must update card 0 in place and shift c up to position 1,
        // leaving no third card.
        db.child("Message/" + ME_KEY + "/a/message").setValue("Buy bread");
        db.child("Message/" + ME_KEY + "/b").removeValue();
        idle();
        assertEquals("Buy bread", text(card(activity, 0), R.id.task_card_content));
        assertEquals("Meet here", text(card(activity, 1), R.id.task_card_content));
        assertNull(card(activity, 2));
    }

    @Test
    public void menuAndButtonOpenEachScreen() {
        MainActivity activity = open(MainActivity.class, new Intent());
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity hands out intents in start order, so each check reads the screen
        // that the click just before it started.
        shadow.clickMenuItem(R.id.action_contacts);
        assertEquals(ContactActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.main_add_task).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(NewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(NewActivity.REQUEST_ADD_MESSAGE, started.requestCode);
    }

    @Test
    public void cardClickOpensTheDetailScreen() {
        db.child("Message/" + ME_KEY + "/a").setValue(task("Buy milk", ME, ME, Message.REMINDER_TYPE_NOW));
        MainActivity activity = open(MainActivity.class, new Intent());
        card(activity, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The card passes its database key as the detail screen's extra.
        assertEquals("a", intent.getStringExtra(DetailActivity.INTENT_EXTRA_MESSAGE_KEY));
    }

    @Test
    public void ownTaskIsEditedFromItsCardMenuOthersAreNot() {
        db.child("Message/" + ME_KEY + "/a").setValue(task("Buy milk", ME, ME, Message.REMINDER_TYPE_NOW));
        db.child("Message/" + ME_KEY + "/b").setValue(task("Call me", ME, BOB, Message.REMINDER_TYPE_NOW));
        MainActivity activity = open(MainActivity.class, new Intent());
        // Task b, sent from me to Bob, offers one menu item. Task a, from and to me, offers two,
        // one of them edit.
        assertEquals(1, cardMenu(card(activity, 1)).getAdapter().getCount());
        ListView menu = cardMenu(card(activity, 0));
        assertEquals(2, menu.getAdapter().getCount());
        clickItem(menu, R.id.action_edit_item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NewActivity.INTENT_ACTION_EDIT, intent.getAction());
        // The edit intent names the task by key "a" under the edit action.
        assertEquals("a", intent.getStringExtra(NewActivity.INTENT_EXTRA_TASK_KEY));
    }

    /**
     * Shared steps: choose set-done on the first card's menu, confirm the dialog, and let the
     * writes finish.
     */
    private static MainActivity markFirstTaskDone() {
        MainActivity activity = open(MainActivity.class, new Intent());
        clickItem(cardMenu(card(activity, 0)), R.id.action_set_done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    @Test
    public void taskMarkedDoneIsRemovedForEveryoneAndTheOtherIsTold() {
        // The same task is stored under both users' keys and indexed by MessageSharedUsers/k, as
        // the app shares it.
        share(task("Call me", ME, BOB, Message.REMINDER_TYPE_NOW), ME_KEY, BOB_KEY);
        MainActivity activity = markFirstTaskDone();
        assertNull(read("Message"));
        assertNull(read("MessageSharedUsers"));
        Map<?, ?> removals = (Map<?, ?>) read("NotificationRemove");
        // The NotificationRemove entry's own key is not known, so its first value is read; it must
        // name me as the one who removed the task.
        assertEquals(ME, ((Map<?, ?>) removals.values().iterator().next()).get("deleterEmail"));
        assertNull(card(activity, 0));
    }

    @Test
    public void taskDoneAfterTheOtherRemovedItTellsNobody() {
        share(task("Call me", ME, BOB, Message.REMINDER_TYPE_NOW), ME_KEY, BOB_KEY);
        MainActivity activity = open(MainActivity.class, new Intent());
        clickItem(cardMenu(card(activity, 0)), R.id.action_set_done);
        // The database is emptied between opening the confirm dialog and confirming it, and no
        // removal notice may be written afterwards.
        db.child("Message").removeValue();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("NotificationRemove"));
    }

    @Test
    public void doneOwnTaskTellsNobody() {
        share(task("Buy milk", ME, ME, Message.REMINDER_TYPE_NOW), ME_KEY);
        markFirstTaskDone();
        assertNull(read("Message"));
        assertNull(read("NotificationRemove"));
    }

    @Test
    public void feedbackIsSentUnlessEmpty() {
        MainActivity activity = open(MainActivity.class, new Intent());
        // An empty text must leave Feedback absent. A real one is stored under a generated key in
        // its "text" field, as the Feedback record holds it.
        sendFeedback(activity, "");
        assertNull(read("Feedback"));
        sendFeedback(activity, "Nice app");
        Map<?, ?> feedback = (Map<?, ?>) read("Feedback");
        assertEquals("Nice app", ((Map<?, ?>) feedback.values().iterator().next()).get("text"));
    }

    private static void sendFeedback(MainActivity activity, String text) {
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The feedback dialog must be the support library's AlertDialog rather than the
        // framework's, which the cast below relies on.
        assertFalse(dialog instanceof android.app.AlertDialog);
        ((EditText) dialog.findViewById(R.id.dialog_feedback_text)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
