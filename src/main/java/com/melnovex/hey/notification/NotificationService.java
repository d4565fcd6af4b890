/*
 * Background service that posts message reminders, snoozes them, and marks them as notified in
 * Firebase. onStartCommand dispatches on the intent. The delay action reschedules the same extras
 * through AlarmManager and clears the shown notification. The firebase_update action attaches a
 * value listener that detaches itself on its first callback. Any other intent carrying message
 * content goes to sendNotification, filtered by fence state when a fence key is present.
 * sendNotification adds a snooze button that comes back here with the delay action, and then
 * getEmails and setMessageNotified flag the message for each shared user. onCreate must run first
 * because it sets the preferences, references and listener that every later call uses.
 */
package com.melnovex.hey.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.android.gms.awareness.fence.FenceState;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.util.CommonUtils;
import com.melnovex.hey.main.MainActivity;

import java.util.Calendar;

public class NotificationService extends Service {

    /**
     * Intents with this action are still posted, but sendNotification gives them no snooze button.
     */
    public static final String ACTION_MESSAGE_REMOVE_NOTIFICATION = "remove_message_notification";
    /**
     * Action carried by the snooze button; onStartCommand answers it by scheduling a later repost
     * instead of posting now.
     */
    public static final String ACTION_DELAY_NOTIFICATION = "delay_notification";

    /**
     * These extra keys match NotificationReceiver's, so the same intent extras work with both
     * classes.
     */
    public static final String EXTRA_NOTIFY_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_NOTIFY_MESSAGE_TITLE_PARAM = "Extra_Message_Title";
    public static final String EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM = "Extra_Message_Content";
    public static final String EXTRA_MESSAGE_KEY_PARAM = "Extra_Message_Key";

    private static final String TAG = "NotificationService";

    private DatabaseReference databaseReference;
    /**
     * Points at Message/<encoded email>, where the email is the one saved in default preferences;
     * it is set once in onCreate.
     */
    private DatabaseReference databaseReferenceMessage;
    /**
     * Value listener used only by the firebase_update action; its callback removes it, so each
     * attach yields a single callback.
     */
    private ValueEventListener updateDataListener;

    private NotificationManagerCompat notificationManagerCompat;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String email = CommonUtils.encodeEmail(sharedPreferences.getString("email", ""));
        databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReferenceMessage = databaseReference
                .child("Message")
                .child(email);

        updateDataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                removeMessageListener();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        notificationManagerCompat = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_STICKY the system may restart the service with a null intent after killing
        // it; that case does nothing and keeps the sticky mode.
        if (intent == null) {
            return START_STICKY;
        }
        if (intent.getAction() != null && intent.getAction().equals(ACTION_DELAY_NOTIFICATION)) {
            // read from preference, calculate the snooze time in minute
            String snoozePreference = sharedPreferences
                    .getString(getResources().getString(R.string.preference_message_snooze_key), "10");

            // Long.parseLong(snoozePreference) * 60 * 1000 - time in milli seconds
            Long futureTime = Long.parseLong(snoozePreference) * 60 * 1000
                    + Calendar.getInstance().getTimeInMillis();
            // Worked example: the default preference "10" gives 10 * 60 * 1000 = 600000 ms, so the
            // alarm fires ten minutes from now. The delayed intent copies the four extras but sets
            // no action, so on arrival it reaches the content-extra branch and is posted again,
            // snooze button included.
            Intent delayIntent = new Intent(this, NotificationService.class);
            delayIntent.putExtra(EXTRA_NOTIFY_MESSAGE_TITLE_PARAM
                    , intent.getStringExtra(EXTRA_NOTIFY_MESSAGE_TITLE_PARAM));
            delayIntent.putExtra(EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM,
                    intent.getStringExtra(EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM));
            delayIntent.putExtra(EXTRA_NOTIFY_NOTIFICATION_ID
                    , intent.getIntExtra(EXTRA_NOTIFY_NOTIFICATION_ID, -1));
            delayIntent.putExtra(EXTRA_MESSAGE_KEY_PARAM
                    , intent.getStringExtra(EXTRA_MESSAGE_KEY_PARAM));
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Using the notification id as the request code gives each notification its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            // Setting an alarm with the same PendingIntent replaces the earlier alarm, so snoozing
            // twice leaves one pending alarm per id.
            PendingIntent pendingIntent = PendingIntent.getService(this,
                    intent.getIntExtra(EXTRA_NOTIFY_NOTIFICATION_ID, -1), delayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP measures wall-clock time and wakes the device when that time is reached.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureTime, pendingIntent);
            // The visible notification is removed now and reappears when the alarm restarts this
            // service.
            notificationManagerCompat.cancel(intent.getIntExtra(EXTRA_NOTIFY_NOTIFICATION_ID, -1));
        } else if (intent.getAction() != null
                && intent.getAction().equals("firebase_update")) {
            // Attaching a value listener delivers the current data once, and updateDataListener
            // then detaches itself.
            databaseReferenceMessage.addValueEventListener(updateDataListener);
        } else if(intent.hasExtra(EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM)) {
            FenceState fenceState = FenceState.extract(intent);
            // Same fence filter as in NotificationReceiver: only state 2, logged as true, posts,
            // and intents without a fence key post directly.
            if (fenceState.getFenceKey() != null) {
                switch (fenceState.getCurrentState()) {
                    case 0:
                        Log.i(TAG, "Not sure what's going on");
                        break;
                    case 1:
                        Log.i(TAG, "It's false");
                        break;
                    case 2:
                        Log.i(TAG, "It's true");
                        sendNotification(intent);
                        break;
                    default:
                        break;
                }
            } else {
                sendNotification(intent);
            }
        }

        // Every path, including the null-intent one, returns START_STICKY so the service is
        // recreated after being killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven by started intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Detaches updateDataListener from databaseReferenceMessage; the early return covers a call
     * made before onCreate has set the references.
     */
    private void removeMessageListener() {
        if (databaseReference == null) {
            return;
        }
        databaseReferenceMessage.removeEventListener(updateDataListener);
    }

    private void sendNotification(Intent intent) {
        String title = intent.getStringExtra(EXTRA_NOTIFY_MESSAGE_TITLE_PARAM);
        String content = intent.getStringExtra(EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM);
        // -1 is used when the id extra is missing, so such notifications share one slot and one
        // snooze PendingIntent.
        int notificationID = intent.getIntExtra(EXTRA_NOTIFY_NOTIFICATION_ID, -1);
        final String messageKey = intent.getStringExtra(EXTRA_MESSAGE_KEY_PARAM);
        // Uses the default notification sound, high priority, and vibration that waits 200 ms,
        // vibrates 150, pauses 200 and vibrates 150.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{200L, 150L, 200L, 150L})
                .setSound(uri)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            builder.setSmallIcon(R.drawable.ic_lightbulb_outline_white_24dp);
        } else {
            builder.setSmallIcon(R.drawable.ic_lightbulb_outline_white_24px);
        }
        // The snooze button is added unless the action is ACTION_MESSAGE_REMOVE_NOTIFICATION; a
        // null action, as on reposts from the alarm, also gets the button.
        if (intent.getAction() == null
                || (intent.getAction() != null
                && !intent.getAction().equals(ACTION_MESSAGE_REMOVE_NOTIFICATION))) {
            // The button intent carries the same four extras plus the delay action, so
            // onStartCommand can schedule an exact copy of this notification.
            Intent newIntent = new Intent(this, NotificationService.class);
            newIntent.setAction(ACTION_DELAY_NOTIFICATION);
            newIntent.putExtra(EXTRA_NOTIFY_MESSAGE_TITLE_PARAM, title);
            newIntent.putExtra(EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM, content);
            newIntent.putExtra(EXTRA_NOTIFY_NOTIFICATION_ID, notificationID);
            newIntent.putExtra(EXTRA_MESSAGE_KEY_PARAM, messageKey);
            final PendingIntent delayNotificationPendingIntent
                    = PendingIntent.getService(this, notificationID, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                builder.addAction(R.drawable.ic_snooze_black_24dp
                        , getResources().getString(R.string.notification_action_snooze)
                        , delayNotificationPendingIntent);
            } else {
                builder.addAction(R.drawable.ic_snooze_black_24px
                        , getResources().getString(R.string.notification_action_snooze)
                        , delayNotificationPendingIntent);
            }
        }


        Intent mainIntent = new Intent(this, MainActivity.class);
        // The tap target is MainActivity with request code 0, shared by every notification from
        // this service.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
        builder.setContentIntent(pendingIntent);
        notificationManagerCompat
                .notify(notificationID, builder.build());
        // After posting, the message is flagged as notified for each user it is shared with.
        getEmails(messageKey);
    }

    private void getEmails(final String messageKey) {
        if (messageKey == null) {
            return;
        }
        // Each existing or later-added child key under MessageSharedUsers/<messageKey> is passed
        // to setMessageNotified as a user email key; the listener stays attached, so keys added
        // after this call are flagged too.
        databaseReference
                .child("MessageSharedUsers")
                .child(messageKey)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        final String email = dataSnapshot.getKey();
                        setMessageNotified(email, messageKey);
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void setMessageNotified(final String email, final String messageKey) {
        databaseReference
                .child("Message")
                .child(email)
                .child(messageKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            // Only a stored message that already has a notified child is
                            // rewritten. The whole Message object is read, notified is set to
                            // Message.REMINDER_IS_NOTIFIED and beingEdited to true, and it is
                            // written back to the same path, replacing that node with the fields
                            // Message serializes.
                            if (dataSnapshot.hasChild("notified")) {
                                Message message = dataSnapshot.getValue(Message.class);
                                message.setNotified(Message.REMINDER_IS_NOTIFIED);
                                message.setBeingEdited(true);
                                databaseReference
                                        .child("Message")
                                        .child(email)
                                        .child(messageKey)
                                        .setValue(message);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Posts a plain notification with a fixed title and no tap action or auto-cancel; its id comes
     * from CommonUtils.getRandomNumber rather than from an intent extra.
     */
    private void sendTestNotification(String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_lightbulb_outline_white_24px)
                .setContentTitle("Notification")
                .setContentText(body);
        NotificationManagerCompat.from(this)
                .notify(CommonUtils.getRandomNumber(), builder.build());
    }

}
