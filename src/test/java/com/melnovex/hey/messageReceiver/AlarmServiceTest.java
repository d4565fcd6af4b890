/*
 * Drives AlarmService through intents that send builds and runs synchronously, then inspects the
 * alarms that AppTest's alarms() exposes from the shadow alarm manager. The test adds a reminder
 * and checks its trigger time and the NotificationService intent the alarm carries. It then adds
 * again with a changed title and expects the alarm at index 0 to show it. Finally it removes the
 * reminder and expects no alarm left.
 */
package com.melnovex.hey.messageReceiver;

import android.content.Intent;

import com.melnovex.hey.AppTest;
import com.melnovex.hey.notification.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmServiceTest extends AppTest {

    /**
     * Notification id 7, key "k" and the trigger time are fixed, so calls differ only in action
     * and title and all refer to one reminder.
     */
    private static void send(int action, String title) {
        Intent intent = new Intent(AlarmService.ACTION_REMIND_WHEN)
                .putExtra(AlarmService.EXTRA_ALARM_NOTIFICATION_ID, 7)
                .putExtra(AlarmService.EXTRA_ALARM_MESSAGE_TITLE_PARAM, title)
                .putExtra(AlarmService.EXTRA_MESSAGE_KEY_PARAM, "k")
                .putExtra(AlarmService.EXTRA_ALARM_TIME_PARAM, 1900000000000L)
                .putExtra(AlarmService.EXTRA_ACTION_ALARM, action);
        // handleIntent runs the service's work on the test thread, so the alarm already exists
        // when send returns.
        Robolectric.buildIntentService(AlarmService.class, intent).handleIntent();
    }

    @Test
    public void setsAndCancelsTheReminderAlarm() {
        send(AlarmService.EXTRA_ACTION_ADD, "Dentist");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1900000000000L, alarm.triggerAtTime);
        // The alarm's PendingIntent keeps the intent it wraps, which lets the test read the extras
        // the service forwards to NotificationService.
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), reminder.getComponent().getClassName());
        assertEquals("Dentist", reminder.getStringExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM));
        assertEquals(7, reminder.getIntExtra(NotificationService.EXTRA_NOTIFY_NOTIFICATION_ID, -1));
        send(AlarmService.EXTRA_ACTION_ADD, "Dentist moved");
        assertEquals("the rescheduled alarm shows the changed task", "Dentist moved", shadowOf(alarms().get(0).operation)
                .getSavedIntent().getStringExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM));
        // Removal uses the same id and key as the adds, and the list must then be empty.
        send(AlarmService.EXTRA_ACTION_REMOVE, "Dentist moved");
        assertTrue(alarms().isEmpty());
    }
}
