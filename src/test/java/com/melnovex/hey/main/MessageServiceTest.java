/*
 * Feeds MessageService data-only push messages through onMessageReceived and checks what follows
 * in the notification tray, the alarm manager and the started services. receive turns alternating
 * key and value arguments into the message data. receiveTask fills in a fixed task under key "k"
 * with notification id 7. Preferences are written directly to switch the added and removed
 * notifications off and on.
 */
package com.melnovex.hey.main;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.melnovex.hey.AppTest;
import com.melnovex.hey.notification.NotificationService;
import com.melnovex.hey.user.ContactActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageServiceTest extends AppTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly created service.
     */
    private final MessageService service = Robolectric.buildService(MessageService.class).create().get();

    private void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so their count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage.Builder("hey").setData(data).build());
    }

    private void receiveTask(int notificationType, int reminderType) {
        receive("notificationType", "" + notificationType, "reminderType", "" + reminderType, "refKey", "k",
                "notificationId", "7", "title", "Dentist", "content", "At three", "remindWhen", "1900000000000");
    }

    /**
     * The class name of the screen that a tap on the notification would open.
     */
    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(key, value).apply();
    }

    @Test
    public void contactRequestAndAcceptanceAreNotified() {
        // A type 1002 message carrying a name is expected to show a contact request that opens the
        // contacts screen. A second message, type 1003, adds the acceptance, which opens the main
        // screen.
        receive("notificationType", "1002", "name", "Bob");
        Notification request = notifications().get(0);
        assertEquals("Contact request", title(request));
        assertEquals("Bob wants to add you as a contact", request.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ContactActivity.class.getName(), opens(request));
        receive("notificationType", "1003", "name", "Bob");
        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            if (title(notification).equals("Contact accepted")) {
                assertEquals(MainActivity.class.getName(), opens(notification));
            }
        }
    }

    @Test
    public void timeReminderSetsTheAlarmAndItsRemovalCancelsItAndNotifies() {
        // With reminder type 1, the service is expected to start the update service and set an
        // alarm at remindWhen. That alarm hands NotificationService the title, key and
        // notification id, and nothing is notified yet.
        receiveTask(1000, 1);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("firebase_update", update.getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1900000000000L, alarm.triggerAtTime);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), reminder.getComponent().getClassName());
        assertEquals("Dentist", reminder.getStringExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM));
        assertEquals("k", reminder.getStringExtra(NotificationService.EXTRA_MESSAGE_KEY_PARAM));
        assertEquals(7, reminder.getIntExtra(NotificationService.EXTRA_NOTIFY_NOTIFICATION_ID, -1));
        assertTrue(notifications().isEmpty());
        // Same key and id with a new title: the first scheduled alarm must now carry the changed
        // title.
        receive("notificationType", "1000", "reminderType", "1", "refKey", "k", "notificationId", "7",
                "title", "Dentist moved", "content", "At four", "remindWhen", "1900000000000");
        assertEquals("the rescheduled alarm shows the changed task", "Dentist moved", shadowOf(alarms().get(0).operation)
                .getSavedIntent().getStringExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM));

        // Removing that task must clear the alarm and show a "Task removed" notice with the
        // removal message's content.
        receiveTask(1001, 1);
        assertTrue(alarms().isEmpty());
        assertEquals("Task removed", title(notifications().get(0)));
        assertEquals("At three", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void addedAndRemovedTasksNotifyUnlessTurnedOff() {
        // With both switches off, neither additions nor removals of any reminder type may notify.
        // In the previous test, with the switch unset, the removal did notify.
        setPreference("preference_message_added_notification", false);
        setPreference("preference_message_removed_notification", false);
        receiveTask(1000, 0);
        receiveTask(1001, 2);
        receiveTask(1001, 1);
        assertTrue(notifications().isEmpty());

        setPreference("preference_message_added_notification", true);
        setPreference("preference_message_removed_notification", true);
        // Switched back on, an addition and a removal give one notification each, and with no type
        // 1 task there is no alarm.
        receiveTask(1000, 2);
        assertEquals("Dentist", title(notifications().get(0)));
        receiveTask(1001, 0);
        assertEquals(2, notifications().size());
        assertTrue(alarms().isEmpty());
    }
}
