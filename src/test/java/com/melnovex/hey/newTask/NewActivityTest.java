/*
 * Exercises NewActivity end to end: views are filled in, the send menu item is clicked, and send
 * hands the AddMessageIntentService intent the screen started to the real service, so assertions
 * read the database nodes it writes. The cases cover a message to oneself, a message to a contact
 * picked through ContactSearchActivity, the validation toasts, share intents, the date, time and
 * place pickers with the analytics events they log, and editing. In editing, a loaded task key
 * yields an edit intent, and a missing or not yet loaded task falls back to an add.
 */
package com.melnovex.hey.newTask;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melnovex.hey.AppTest;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.model.User;
import com.melnovex.hey.user.ContactSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewActivityTest extends AppTest {

    /**
     * Sets the text directly, without key events, before the menu click reads it.
     */
    private static void type(NewActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_text)).setText(text);
    }

    /**
     * Sends from the menu and runs the service with the intent the screen started.
     */
    private static Intent send(NewActivity activity) {
        // The menu click is what validates the form and starts the service; when validation fails
        // no service starts, and send then returns null.
        shadowOf(activity).clickMenuItem(R.id.action_send_task);
        // getNextStartedService removes each intent from the shadow's queue, so repeated calls
        // walk the started services in order.
        Intent intent = shadowOf(activity).getNextStartedService();
        // passes over the analytics library's own service
        while (intent != null && !AddMessageIntentService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(activity).getNextStartedService();
        }
        if (intent != null) {
            // Runs the service on the exact intent the screen built, so the extras under test are
            // the activity's, not hand-made ones.
            Robolectric.buildIntentService(AddMessageIntentService.class, intent).handleIntent();
            // Lets pending main-looper work, such as database callbacks, finish before the test
            // reads nodes.
            idle();
        }
        // Returns the intent so callers can check whether it is an add or an edit, or get null
        // when nothing was sent.
        return intent;
    }

    /**
     * Builds the intent that opens NewActivity in edit mode for the task stored under key.
     */
    private static Intent edit(String key) {
        return new Intent(NewActivity.INTENT_ACTION_EDIT).putExtra(NewActivity.INTENT_EXTRA_TASK_KEY, key);
    }

    /**
     * Returns the first child value of a map node; it is used where exactly one message was pushed
     * under a generated key, so the key never has to be known.
     */
    private static Map<?, ?> only(Object node) {
        return (Map<?, ?>) ((Map<?, ?>) node).values().iterator().next();
    }

    @Test
    public void messageToOneselfIsStoredOnce() {
        NewActivity activity = open(NewActivity.class, new Intent());
        type(activity, "Buy milk");
        send(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<?, ?> message = only(read("Message/" + ME_KEY));
        assertEquals("Buy milk", message.get("message"));
        assertEquals(ME, message.get("receiverEmail"));
        // Numbers come back from the store as Long, so reminderType 0 is compared as 0L.
        assertEquals(0L, message.get("reminderType"));
        assertNull(read("Message/" + BOB_KEY));
        assertNull(read("Notification"));
    }

    @Test
    public void messageToAContactPickedFromTheSearchReachesBoth() {
        Map<String, Object> bob = new java.util.HashMap<>();
        bob.put("name", "Bob");
        bob.put("email", BOB);
        bob.put("contactVerified", true);
        // Bob is stored as a verified contact; the same map is then changed and stored as Carl's
        // unverified entry.
        db.child("Contacts/" + ME_KEY + "/" + BOB_KEY).setValue(bob);
        bob.put("contactVerified", false);
        bob.put("email", "carl@hey.test");
        db.child("Contacts/" + ME_KEY + "/carl@hey,test").setValue(bob);

        NewActivity activity = open(NewActivity.class, new Intent());
        activity.findViewById(R.id.new_select_user).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactSearchActivity.class.getName(), pick.intent.getComponent().getClassName());
        ContactSearchActivity search = open(ContactSearchActivity.class, pick.intent);
        android.support.v7.widget.RecyclerView list = search.findViewById(R.id.contact_search_contact_list);
        // Row 0 is the user; Carl is left out as unverified, so only Bob follows.
        assertEquals("myself first, then verified contacts only", 2, list.getAdapter().getItemCount());
        row(list, 1).performClick();
        assertTrue(search.isFinishing());
        // Passes the search screen's result code and intent back, as the framework would through
        // onActivityResult.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The receiver field shows the picked contact as "name (email)".
        assertEquals("Bob (" + BOB + ")", ((EditText) activity.findViewById(R.id.new_select_user)).getText().toString());

        type(activity, "Call me");
        send(activity);
        Map<?, ?> bobs = (Map<?, ?>) read("Message/" + BOB_KEY);
        // The message key pushed under Bob's node is reused to find the sender's copy, which must
        // sit under the same key.
        String key = (String) bobs.keySet().iterator().next();
        assertEquals("Call me", ((Map<?, ?>) bobs.get(key)).get("message"));
        assertEquals("Bob", ((Map<?, ?>) read("Message/" + ME_KEY + "/" + key)).get("receiverName"));
        // A message to someone else records both users under MessageSharedUsers and writes a
        // Notification entry for the receiver.
        assertEquals(2, ((Map<?, ?>) read("MessageSharedUsers/" + key)).size());
        assertEquals(BOB, ((Map<?, ?>) read("Notification/" + key)).get("receiverEmail"));
    }

    /**
     * Each send returns null because validation stops before any service starts. Switching to a
     * time reminder makes the missing date the next failure, and switching to place makes the
     * missing place the next failure.
     */
    @Test
    public void emptyTextTimeOrPlaceGivesItsToastAndSendsNothing() {
        NewActivity activity = open(NewActivity.class, new Intent());
        assertNull(send(activity));
        assertEquals("Write a message first", ShadowToast.getTextOfLatestToast());
        type(activity, "Buy milk");
        activity.findViewById(R.id.reminder_type_time).performClick();
        assertNull(send(activity));
        assertEquals("Pick a date and time", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.reminder_type_location).performClick();
        assertNull(send(activity));
        assertEquals("Pick a place", ShadowToast.getTextOfLatestToast());
        assertNull(read("Message"));
    }

    @Test
    public void sharedTextOpensTheNewMessage() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read this");
        // Limiting the share to the app's package checks that the manifest routes text/plain
        // ACTION_SEND to NewActivity.
        share.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(NewActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.name);
        assertEquals("Read this", ((EditText) open(NewActivity.class, share).findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void pickedDateAndTimeFillTheFieldAndTheLoggedReminder() throws InterruptedException {
        // Events arrive on the analytics library's thread while the test thread reads the list, so
        // a copy-on-write list is used.
        final List<String> logged = new CopyOnWriteArrayList<>();
        AppMeasurement.getInstance(RuntimeEnvironment.getApplication()).registerOnMeasurementEventListener(
                new AppMeasurement.OnEventListener() {
                    @Override
                    public void onEvent(String origin, String name, Bundle params, long timestamp) {
                        // Only SELECT_CONTENT events are kept, each recorded as "origin itemName".
                        if (FirebaseAnalytics.Event.SELECT_CONTENT.equals(name)) {
                            logged.add(origin + " " + params.getString(FirebaseAnalytics.Param.ITEM_NAME));
                        }
                    }
                });
        NewActivity activity = open(NewActivity.class, new Intent());
        type(activity, "Dentist");
        activity.findViewById(R.id.reminder_type_time).performClick();
        activity.findViewById(R.id.new_edit_date_and_time).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is the zero-based Calendar constant, so this picks 4 March 2031.
        date.updateDate(2031, Calendar.MARCH, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String field = ((EditText) activity.findViewById(R.id.new_edit_date_and_time)).getText().toString();
        // Expects the weekday, an abbreviated month with or without a period, a zero-padded day,
        // and 14:05 shown as 02:05 followed by any suffix.
        assertTrue(field, field.matches("Tuesday, Mar\\.? 04, 02:05 .*"));

        send(activity);
        Map<?, ?> message = only(read("Message/" + ME_KEY));
        // A time reminder is stored with reminderType 1.
        assertEquals(1L, message.get("reminderType"));
        // remindWhen is decoded in the default time zone and must give back the exact picked date
        // and time fields.
        Calendar remindWhen = Calendar.getInstance();
        remindWhen.setTimeInMillis((Long) message.get("remindWhen"));
        assertEquals(2031, remindWhen.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, remindWhen.get(Calendar.MONTH));
        assertEquals(4, remindWhen.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, remindWhen.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, remindWhen.get(Calendar.MINUTE));
        // the library logs on its own thread, after what earlier tests sent
        for (int i = 0; i < 200 && !logged.contains("app Message Time"); i++) {
            idle();
            Thread.sleep(50);
        }
        // endsWith tolerates earlier tests' events in the list; the last two must be the send and
        // then the time selection.
        assertTrue(logged.toString(), logged.toString().endsWith("app Send Message, app Message Time]"));
    }

    @Test
    public void pickedPlaceFillsTheFieldAndTheReminder() {
        NewActivity activity = open(NewActivity.class, new Intent());
        type(activity, "Post the letter");
        activity.findViewById(R.id.reminder_type_location).performClick();
        activity.findViewById(R.id.new_edit_place).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Fakes the place picker's result with name, address and coordinate extras.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("name", "Post office").putExtra("address", "1 Main St")
                .putExtra("latitude", 48.5).putExtra("longitude", 2.25));
        // The field shows the address, while the message stores the name as remindPlace.
        assertEquals("1 Main St", ((EditText) activity.findViewById(R.id.new_edit_place)).getText().toString());

        send(activity);
        Map<?, ?> message = only(read("Message/" + ME_KEY));
        // A place reminder is stored with reminderType 2, together with the picked coordinates.
        assertEquals(2L, message.get("reminderType"));
        assertEquals("Post office", message.get("remindPlace"));
        assertEquals(48.5, message.get("remindPlaceLat"));
        assertEquals(2.25, message.get("remindPlaceLng"));
    }

    @Test
    public void editRestoresTheTaskAndRewritesOnlyTheOwnCopy() {
        // Seeds a place reminder that is already notified and has notification id 42, so the edit
        // can be checked for what it keeps and what it resets.
        Message task = task("Buy milk", ME, ME, Message.REMINDER_TYPE_PLACE);
        task.setRemindPlace("Shop");
        task.setRemindPlaceLat(1.5);
        task.setNotified(Message.REMINDER_IS_NOTIFIED);
        task.setNotificationId(42);
        db.child("Message/" + ME_KEY + "/k").setValue(task);
        NewActivity activity = open(NewActivity.class, edit("k"));
        assertEquals("Buy milk", ((EditText) activity.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Shop", ((EditText) activity.findViewById(R.id.new_edit_place)).getText().toString());

        type(activity, "Buy bread");
        Intent intent = send(activity);
        // A task that loaded under its key is sent with the edit action rather than an add.
        assertEquals(AddMessageIntentService.ACTION_EDIT_MESSAGE, intent.getAction());
        Map<?, ?> message = (Map<?, ?>) read("Message/" + ME_KEY + "/k");
        assertEquals("Buy bread", message.get("message"));
        assertEquals("Shop", message.get("remindPlace"));
        assertEquals(1.5, message.get("remindPlaceLat"));
        // The edit resets notified to 0 but keeps notificationId 42 and the place fields, and it
        // sets beingEdited.
        assertEquals(0L, message.get("notified"));
        assertEquals(42L, message.get("notificationId"));
        assertEquals(true, message.get("beingEdited"));
        // Only one child under the user's key means the edit rewrote key "k" and pushed no new
        // message.
        assertEquals(1, ((Map<?, ?>) read("Message/" + ME_KEY)).size());
    }

    @Test
    public void editOfATimeReminderKeepsItsTimeAfterADatePickedEarlier() {
        Message task = task("Dentist", ME, ME, Message.REMINDER_TYPE_TIME);
        task.setRemindWhen(1900000000000L);
        db.child("Message/" + ME_KEY + "/k").setValue(task);
        NewActivity.reminderYear = 2031; // a date picked on an earlier screen
        // The task is edited without touching the pickers.
        send(open(NewActivity.class, edit("k")));
        // The stored remindWhen must stay as loaded, not be rebuilt from the static year left by
        // the earlier screen.
        assertEquals(1900000000000L, read("Message/" + ME_KEY + "/k/remindWhen"));
    }

    @Test
    public void editOfAMissingOrUnloadedTaskIsSentAsNew() {
        NewActivity activity = open(NewActivity.class, edit("gone"));
        type(activity, "Buy milk");
        // Key "gone" has no stored task, so the send falls back to the add action.
        assertEquals(AddMessageIntentService.ACTION_ADD_MESSAGE, send(activity).getAction());

        db.child("Message/" + ME_KEY + "/k").setValue(task("Buy bread", ME, ME, Message.REMINDER_TYPE_NOW));
        // sent before the screen is shown, so before the task is loaded
        ActivityController<NewActivity> unloaded = Robolectric.buildActivity(NewActivity.class, edit("k")).create().start().resume();
        type(unloaded.get(), "Buy tea");
        assertEquals(AddMessageIntentService.ACTION_ADD_MESSAGE, send(unloaded.get()).getAction());
        // the closed screen's lifecycle ends, as on the phone
        unloaded.pause().stop().destroy();
    }
}
