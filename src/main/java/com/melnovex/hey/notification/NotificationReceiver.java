/*
 * Turns a broadcast, either from an Awareness fence or a plain intent carrying message extras,
 * into a posted notification, then marks the message as notified in Firebase for each user it is
 * shared with. onReceive lets fence broadcasts through only in the true state. sendNotification
 * builds and posts the notification from the title, content and id extras. getEmails then listens
 * on MessageSharedUsers/<messageKey>, and setMessageNotified writes the notified flag under
 * Message/<email>/<messageKey> for each shared user key. All these calls share one database root
 * reference, created per receiver instance.
 */
package com.melnovex.hey.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import com.melnovex.hey.main.MainActivity;
import com.melnovex.hey.model.Message;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Action string for intents aimed at this receiver; the extra keys below have the same values
     * as NotificationService's constants, so intent extras built for either class are read the
     * same way by both.
     */
    public static final String RECEIVER_ACTION = "com.melnovex.hey.notification.NotificationReceiver";

    public static final String EXTRA_NOTIFY_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_NOTIFY_MESSAGE_TITLE_PARAM = "Extra_Message_Title";
    public static final String EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM = "Extra_Message_Content";
    public static final String EXTRA_MESSAGE_KEY_PARAM = "Extra_Message_Key";

    /**
     * Root of the Firebase Realtime Database; every read and write path below is built from it.
     */
    private final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored, so nothing is posted or written.
        if (intent != null) {
            FenceState fenceState = FenceState.extract(intent);
            Log.d("onReceive", Long.toString(fenceState.getLastFenceUpdateTimeMillis()));
            // A non-null fence key marks a fence broadcast: only state 2, which the log labels
            // true, posts the notification, while states 0 and 1 are only logged. Intents without
            // a key are treated as direct requests and always notify.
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
                        sendNotification(context, intent);
                        break;
                    default:
                        break;
                }
            } else {
                sendNotification(context, intent);
            }
        }
    }

    private void sendNotification(final Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_NOTIFY_MESSAGE_TITLE_PARAM);
        String content = intent.getStringExtra(EXTRA_NOTIFY_MESSAGE_CONTENT_PARAM);
        // The vibration pattern alternates wait and vibrate durations in milliseconds: wait 100,
        // vibrate 150, pause 50, vibrate 150.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setVibrate(new long[]{100L, 150L, 50L, 150L});
        // API 19 and below get the dp icon resource, later versions the px one.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            builder.setSmallIcon(R.drawable.ic_lightbulb_outline_white_24dp);
        } else {
            builder.setSmallIcon(R.drawable.ic_lightbulb_outline_white_24px);
        }
        // Tapping opens MainActivity and auto-cancel then removes the notification; request code 0
        // with flags 0 means every notification from here resolves to the same PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
        builder.setAutoCancel(true);
        // The id extra chooses the notification slot, so posting again with the same id replaces
        // the earlier notification; a missing extra falls back to -1, putting all such intents in
        // one slot.
        NotificationManagerCompat.from(context)
                .notify(intent.getIntExtra(EXTRA_NOTIFY_NOTIFICATION_ID, -1), builder.build());
        // Marking runs only after posting; a null key makes getEmails return before touching the
        // database.
        final String messageKey = intent.getStringExtra(EXTRA_MESSAGE_KEY_PARAM);
        getEmails(messageKey);
    }

    /**
     * Get emails from message
     * @param messageKey
     */
    private void getEmails(final String messageKey) {
        if (messageKey == null) {
            return;
        }
        // onChildAdded fires once for each existing child of MessageSharedUsers/<messageKey> and
        // again for any child added while the listener stays attached; for example, two shared
        // user keys lead to two setMessageNotified calls.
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

    /**
     * Set Message notified data base column
     * @param email
     * @param messageKey
     */
    private void setMessageNotified(final String email, final String messageKey) {
        // Reads the message once, then sets only its notified child to
        // Message.REMINDER_IS_NOTIFIED, so the other stored message fields are left as they are.
        databaseReference
                .child("Message")
                .child(email)
                .child(messageKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            databaseReference
                                    .child("Message")
                                    .child(email)
                                    .child(messageKey)
                                    .child("notified")
                                    .setValue(Message.REMINDER_IS_NOTIFIED);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
}
