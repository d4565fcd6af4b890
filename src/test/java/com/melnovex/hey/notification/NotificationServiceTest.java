/*
 * Starts NotificationService both directly and through a NotificationReceiver broadcast, with
 * reminder extras from reminder. It checks the shown notification's title and its content intent
 * to MainActivity, and that the copy of message "k" under each user is marked notified. For
 * snoozing, the notification's first action intent is replayed into the service. The snooze must
 * schedule an alarm 30 minutes out, as the snooze preference sets, and take the notification away.
 */
package com.melnovex.hey.notification;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melnovex.hey.AppTest;
import com.melnovex.hey.main.MainActivity;
import com.melnovex.hey.model.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationServiceTest extends AppTest {

    /**
     * Key "k" ties the notification to the shared message copies that the tests read under
     * Message/<user>/k.
     */
    private static Intent reminder(Intent intent) {
        return intent.putExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM, "Dentist")
                .putExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM, "At three")
                .putExtra(NotificationService.EXTRA_NOTIFY_NOTIFICATION_ID, 7)
                .putExtra(NotificationService.EXTRA_MESSAGE_KEY_PARAM, "k");
    }

    private static void assertNotified() {
        Notification notification = notifications().get(0);
        assertEquals("Dentist", title(notification));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderIsNotifiedWithSnoozeAndEveryCopyMarkedNotified() {
        // share gives the task to both the user and Bob, which the reads of key "k" under both
        // keys rely on.
        share(task("Call me", BOB, ME, Message.REMINDER_TYPE_TIME), ME_KEY, BOB_KEY);
        // startCommand delivers the reminder intent with start id 1.
        Robolectric.buildService(NotificationService.class, reminder(new Intent())).create().startCommand(0, 1);
        idle();
        assertNotified();
        assertEquals(1L, read("Message/" + ME_KEY + "/k/notified"));
        assertEquals(1L, read("Message/" + BOB_KEY + "/k/notified"));
        // Marking the receiver's copy notified also sets its beingEdited flag.
        assertEquals(true, read("Message/" + BOB_KEY + "/k/beingEdited"));

        // The snooze length is stored as a string of minutes; "30" gives 30 × 60 × 1000 =
        // 1,800,000 ms.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preference_message_snooze", "30").apply();
        Notification.Action snooze = notifications().get(0).actions[0];
        assertEquals("Snooze", snooze.title);
        long before = Calendar.getInstance().getTimeInMillis();
        // The snooze action's PendingIntent intent is fed back into a new service start with start
        // id 2.
        Robolectric.buildService(NotificationService.class).create()
                .withIntent(shadowOf(snooze.actionIntent).getSavedIntent()).startCommand(0, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // The clock is read inside the service between the two readings, so the trigger time must
        // fall within 30 minutes after each of them.
        assertTrue(alarm.triggerAtTime >= before + 30 * 60 * 1000);
        assertTrue(alarm.triggerAtTime <= Calendar.getInstance().getTimeInMillis() + 30 * 60 * 1000);
        assertEquals("Dentist", shadowOf(alarm.operation).getSavedIntent()
                .getStringExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM));
        assertTrue("the snoozed notification is taken away", notifications().isEmpty());
    }

    @Test
    public void receiverShowsTheReminderAndMarksItNotified() {
        share(task("Call me", BOB, ME, Message.REMINDER_TYPE_TIME), ME_KEY, BOB_KEY);
        RuntimeEnvironment.getApplication().sendBroadcast(reminder(new Intent(NotificationReceiver.RECEIVER_ACTION)));
        idle();
        assertNotified();
        assertEquals(1L, read("Message/" + ME_KEY + "/k/notified"));
        assertEquals(1L, read("Message/" + BOB_KEY + "/k/notified"));

        // Replaces the title and drops the message key to check that a keyless reminder is still
        // shown.
        Intent withoutKey = reminder(new Intent(NotificationReceiver.RECEIVER_ACTION))
                .putExtra(NotificationReceiver.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM, "Dentist moved");
        withoutKey.removeExtra(NotificationReceiver.EXTRA_MESSAGE_KEY_PARAM);
        RuntimeEnvironment.getApplication().sendBroadcast(withoutKey);
        idle();
        assertEquals("Dentist moved", title(notifications().get(0)));
    }
}
