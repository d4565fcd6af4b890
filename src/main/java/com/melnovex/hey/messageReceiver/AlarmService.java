/*
 * Turns a reminder intent into an exact wake-up alarm, or cancels one; the alarm's PendingIntent
 * later starts NotificationService with the message key, title, content and notification id copied
 * over. onHandleIntent copies those extras into a new intent and stores the notification id in a
 * field. handleAlarm then reads that field as the PendingIntent request code, so the field must be
 * set before handleAlarm runs. A missing time extra gives 0 and a missing action extra gives
 * EXTRA_ACTION_ADD.
 */
package com.melnovex.hey.messageReceiver;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.melnovex.hey.notification.NotificationService;

public class AlarmService extends IntentService {

    public static final String EXTRA_ALARM_NOTIFICATION_ID = "Extra_Notification_ID";
    public static final String EXTRA_ALARM_MESSAGE_CONTENT_PARAM = "Extra_Message_Content";
    public static final String EXTRA_ALARM_MESSAGE_TITLE_PARAM = "Extra_Message_Title";
    public static final String EXTRA_ALARM_TIME_PARAM = "Extra_Time_In_Milli";
    public static final String EXTRA_MESSAGE_KEY_PARAM = "Extra_Message_Key";
    public static final String EXTRA_ACTION_ALARM = "alarm_action";
    /**
     * Values for the EXTRA_ACTION_ALARM extra. handleAlarm schedules only for EXTRA_ACTION_ADD and
     * cancels for any other value, so 2 or any unknown number cancels.
     */
    public static final int EXTRA_ACTION_ADD = 1;
    public static final int EXTRA_ACTION_REMOVE = 2;
    public static final String ACTION_REMIND_WHEN = "com.melnovex.hey.MessageReceiver.action.when";

    /**
     * Set from each handled intent, or -1 when the extra is absent. handleAlarm reuses it as the
     * request code that tells one alarm's PendingIntent from another's.
     */
    private int notificationId;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_REMIND_WHEN)) {
                final String messageKey = intent.getStringExtra(EXTRA_MESSAGE_KEY_PARAM);
                final String messageTitle = intent.getStringExtra(EXTRA_ALARM_MESSAGE_TITLE_PARAM);
                final String messageContent = intent.getStringExtra(EXTRA_ALARM_MESSAGE_CONTENT_PARAM);
                notificationId = intent.getIntExtra(EXTRA_ALARM_NOTIFICATION_ID, -1);
                Intent notificationIntent = new Intent(this, NotificationService.class);
                notificationIntent.putExtra(EXTRA_MESSAGE_KEY_PARAM, messageKey);
                notificationIntent.putExtra(EXTRA_ALARM_MESSAGE_TITLE_PARAM, messageTitle);
                notificationIntent.putExtra(EXTRA_ALARM_MESSAGE_CONTENT_PARAM, messageContent);
                notificationIntent.putExtra(NotificationService.EXTRA_NOTIFY_NOTIFICATION_ID, notificationId);
                // Wall-clock milliseconds since the epoch, as RTC_WAKEUP expects. The default 0
                // lies in the past, and AlarmManager fires an alarm set in the past at once.
                long timeToFire = intent.getLongExtra(EXTRA_ALARM_TIME_PARAM, 0);
                int extraAction = intent.getIntExtra(EXTRA_ACTION_ALARM, EXTRA_ACTION_ADD);
                handleAlarm(notificationIntent, timeToFire, extraAction);
            }
        }
    }

    /**
     * Schedules or cancels the alarm that starts the notification service.
     * @param intent intent to work with
     */
    private void handleAlarm(Intent intent, long timeToFire, int actionType) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The request code and the target intent identify the PendingIntent, and extras are not
        // compared. So cancel finds the alarm by notification id even if the title or text has
        // changed, and FLAG_UPDATE_CURRENT puts the changed ones in a rescheduled alarm.
        PendingIntent pi = PendingIntent.getService(this, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (actionType == EXTRA_ACTION_ADD) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeToFire, pi);
        } else {
            am.cancel(pi);
        }
    }
}
