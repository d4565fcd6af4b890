/*
 * Turns incoming Firebase Cloud Messaging data payloads into local notifications, or into alarms
 * that are scheduled or cancelled, depending on a numeric type field in the payload.
 * onMessageReceived reads the payload and, for reminder payloads, first copies the reminder fields
 * into instance fields. prepareAlarm and sendNotification read those fields later, so they must be
 * filled before either is called. Alarms target NotificationService through AlarmManager, with the
 * reminder's notification id as the request code, and handleAlarm either schedules or cancels that
 * PendingIntent. Messages whose data map is empty are ignored.
 */
package com.melnovex.hey.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.notification.NotificationService;
import com.melnovex.hey.user.ContactActivity;
import com.melnovex.hey.util.CommonUtils;

import java.util.Locale;
import java.util.Map;

public class MessageService extends FirebaseMessagingService {
    private static final String NOTIFICATION_TYPE = "notificationType";

    /**
     * Created lazily on the first message and then reused for later messages handled by this
     * service instance.
     */
    private SharedPreferences sharedPreferences;

    // data of a time reminder
    private String taskRefKey;
    /**
     * taskTitle, taskContent and taskRemindWhen are only refreshed for time reminders, so for
     * other payloads they keep values from an earlier message.
     */
    private String taskTitle;
    private String taskContent;
    private long taskRemindWhen;
    /**
     * Used as the request code for both the alarm PendingIntent and the MainActivity content
     * intent, so payloads with the same id replace or cancel the same alarm.
     */
    private int taskNotificationId;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Only the data map is read, so a message with no data entries produces no notification
        // and no alarm.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            // parseInt throws NumberFormatException if the key is missing or not numeric, so every
            // data payload must carry a numeric notificationType.
            int notificationType = Integer.parseInt(data.get(NOTIFICATION_TYPE));

            // Builds "<name> <suffix>": for name "Ana" the text is "Ana " followed by the resource
            // string; a missing name is formatted as "null".
            if (notificationType == 1002) {
                String name = data.get("name");

                String notificationContactRequestMessage = String.format(Locale.getDefault(), "%s %s",
                        name,
                        getResources().getString(R.string.notification_contact_message));

                sendNotification(getResources().getString(R.string.notification_contact_request_title),
                        notificationContactRequestMessage, 1002);

            } else if (notificationType == 1003) {

                String name = data.get("name");

                String notificationContactAcceptedMessage = String.format(Locale.getDefault(), "%s %s",
                        name,
                        getResources().getString(R.string.notification_contact_accepted_message));

                sendNotification(getResources().getString(R.string.notification_contact_accepted_title),
                        notificationContactAcceptedMessage,
                        1003);

            } else {
                // Any type other than 1002 and 1003 is handled as a reminder update, and the
                // stored refKey is later put into the alarm intent.
                taskRefKey = data.get("refKey");

                // notify service that message has changed
                Intent intent = new Intent(this, NotificationService.class);
                intent.setAction("firebase_update");
                // NotificationService is started with this action for every reminder payload,
                // before any alarm work and whatever the type.
                startService(intent);

                // Both fields are parsed with the same rule as the type, so a missing or
                // non-numeric value throws.
                int reminderType = Integer.parseInt(data.get("reminderType"));
                taskNotificationId = Integer.parseInt(data.get("notificationId"));

                switch (reminderType) {
                    case Message.REMINDER_TYPE_TIME:
                        // prepare data for passing in intent
                        taskTitle = data.get("title");
                        taskContent = data.get("content");
                        taskRemindWhen = Long.parseLong(data.get("remindWhen"));

                        // Type 1000 calls prepareAlarm(1), which schedules the alarm; type 1001
                        // calls prepareAlarm(2), and any value other than 1 cancels it. Other
                        // types only refresh the stored fields.
                        if (notificationType == 1000) {
                            prepareAlarm(1);
                        } else if (notificationType == 1001) {
                            // The preference defaults to true, so the removal notice is shown
                            // unless the user has turned it off.
                            if (sharedPreferences.getBoolean(getResources().getString(R.string.preference_message_removed_notification_key),
                                    true)) {
                                sendDeleteNotification(data);
                            }
                            prepareAlarm(2);
                        }

                        break;
                    default:
                        // no alarm is set up for this reminder type
                        if (notificationType == 1001) {
                            if (sharedPreferences.getBoolean(getResources().getString(R.string.preference_message_removed_notification_key),
                                    true)) {
                                sendDeleteNotification(data);
                            }
                        } else {
                            // send a regular notification to user
                            if (sharedPreferences.getBoolean(getResources().getString(R.string.preference_message_added_notification_key),
                                    true)) {
                                // Passing 1000 sends sendNotification into its default branch,
                                // which opens MainActivity.
                                sendNotification(
                                        data.get("title"),
                                        data.get("content"),
                                        1000);
                            }
                        }

                        break;
                }
            }
        }
    }

    /**
     * Action 1002 opens ContactActivity with a random request code; every other action opens
     * MainActivity with taskNotificationId as the request code. FLAG_ONE_SHOT lets each
     * PendingIntent fire only once.
     */
    private void sendNotification(String notificationTitle, String notificationContent, int action) {
        PendingIntent resultPendingIntent;
        switch (action) {
            case 1002:
                Intent openContactIntent = new Intent(this, ContactActivity.class);
                openContactIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                resultPendingIntent = PendingIntent.getActivity(this,
                        CommonUtils.getRandomNumber(),
                        openContactIntent,
                        PendingIntent.FLAG_ONE_SHOT);
                break;
            default:
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                resultPendingIntent = PendingIntent.getActivity(this,
                        taskNotificationId,
                        notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_lightbulb_outline_white_24px)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(sound)
                .setContentIntent(resultPendingIntent)
                .build();

        // notify receiver about message

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A random id posts each notification separately instead of replacing an earlier one, and
        // this code keeps no id that could cancel it later.
        notificationManager.notify(CommonUtils.getRandomNumber(), notificationBuilder);
    }

    /**
     * The title is the fixed removed-message string and the body is the payload's content; the
     * cast is needed because the map's value type is a wildcard.
     */
    private void sendDeleteNotification(Map<String, ?> message) {
        sendNotification(getResources().getString(R.string.notification_removed_message),
                (String) message.get("content"),
                1001);
    }

    /**
     * Packs the stored reminder fields into the alarm intent. alarmType 1 schedules the alarm and
     * any other value cancels it.
     */
    private void prepareAlarm(int alarmType) {
        // create new intent and put data in it
        Intent alarmIntent = new Intent(this, NotificationService.class);
        alarmIntent.putExtra(NotificationService.EXTRA_MESSAGE_KEY_PARAM, taskRefKey);
        alarmIntent.putExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_TITLE_PARAM, taskTitle);
        alarmIntent.putExtra(NotificationService.EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM, taskContent);
        alarmIntent.putExtra(NotificationService.EXTRA_NOTIFY_NOTIFICATION_ID, taskNotificationId);

        handleAlarm(alarmIntent, taskRemindWhen, alarmType);

    }

    private void handleAlarm(Intent intent, long alarmTime, int action) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The cancel path builds an equal PendingIntent: same NotificationService component and
        // the same request code. Extras are not compared, so cancelling works even when title or
        // content have changed, and FLAG_UPDATE_CURRENT puts the changed ones in a rescheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, taskNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (action == 1) {
            // RTC_WAKEUP reads alarmTime as wall-clock milliseconds in the
            // System.currentTimeMillis base and wakes the device, so remindWhen must be in that
            // base.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

}
