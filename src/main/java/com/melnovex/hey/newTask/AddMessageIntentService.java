/*
 * Stores a new or edited message in the Firebase Realtime Database. onHandleIntent reads the
 * extras into fields and a Message. For an add, it calls addMessage once for the receiver's node
 * and, when sender and receiver differ, once more for the sender's node. messageRefKey carries the
 * push key from the first call to the second, so both copies share one key. Each copy is recorded
 * under MessageSharedUsers, then the Message built in onHandleIntent is written under Notification
 * with that key. An edit overwrites the entry at the given key under the sender's node.
 */
package com.melnovex.hey.newTask;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.util.CommonUtils;

public class AddMessageIntentService extends IntentService {

    private  final String TAG = "Message Intent Service";

    public static final String ACTION_ADD_MESSAGE = "com.melnovex.hey.New.action.ADD";
    public static final String ACTION_EDIT_MESSAGE = "com.melnovex.hey.New.action.EDIT";
    public static final String MESSAGE_PARAM = "com.melnovex.hey.New.extra.Message";
    public static final String USER_NAME_PARAM = "com.melnovex.hey.New.extra.User_Name";
    public static final String USER_EMAIL_PARAM = "com.melnovex.hey.New.extra.User_Email";
    public static final String RECEIVER_EMAIL_PARAM = "com.melnovex.hey.New.extra.Receiver_Email";
    public static final String RECEIVER_NAME_PARAM = "com.melnovex.hey.New.extra.Receiver_Name";
    public static final String TASK_KEY_PARAM = "com.melnovex.hey.New.extra.Task_Key";
    public static final String TASK_NOTIFIED_PARAM = "com.melnovex.hey.New.extra.Task_Notified";
    public static final String MESSAGE_TYPE_PARAM = "com.melnovex.hey.New.extra.Message_Type";
    public static final String MESSAGE_REMINDER_WHEN_PARAM = "com.melnovex.hey.New.extra.Reminder_When";
    public static final String MESSAGE_REMINDER_PLACE_PARAM_LAT = "com.melnovex.hey.New.extra.Reminder_Place_Lat";
    public static final String MESSAGE_REMINDER_PLACE_PARAM_LNG = "com.melnovex.hey.New.extra.Reminder_Place_Lng";
    public static final String MESSAGE_REMINDER_PLACE_PARAM_NAME = "com.melnovex.hey.New.extra.Reminder_Place_Name";
    public static final String MESSAGE_REMINDER_IS_BEING_EDITED = "com.melnovex.hey.New.extra.Is_Being_Edited";
    public static final String MESSAGE_REMINDER_NOTIFICATION_ID = "com.melnovex.hey.New.extra.Notification_ID";

    private long remindWhen = 0;
    private double remindPlaceLat;
    private double remindPlaceLng;
    private String remindPlaceName;
    private String userName;
    private String messageText;
    private String userEmail;
    private String receiverName;
    private String receiverEmail;
    private String refKey;
    private Message task;
    /**
     * Database root; every write below starts here at Message, MessageSharedUsers or Notification.
     */
    private DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    private int reminderType;
    private int notificationId;
    /**
     * Push key of the current add, shared by both addMessage calls and sendNotification; empty
     * means nothing has been written in this add yet.
     */
    private String messageRefKey = "";
    private String intentAction = "";

    public AddMessageIntentService() {
        super("AddMessageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            intentAction = intent.getAction();
            messageText = intent.getStringExtra(MESSAGE_PARAM);
            userName = intent.getStringExtra(USER_NAME_PARAM);
            userEmail = intent.getStringExtra(USER_EMAIL_PARAM);
            receiverName = intent.getStringExtra(RECEIVER_NAME_PARAM);
            receiverEmail = intent.getStringExtra(RECEIVER_EMAIL_PARAM);
            reminderType = intent.getIntExtra(MESSAGE_TYPE_PARAM, Message.REMINDER_TYPE_NOW);
            // This Message is built from the user's and receiver's emails. It is the one written
            // to Notification and on edit, while addMessage builds its own Message per copy from
            // the same fields.
            task = new Message(messageText, userName, userEmail, receiverName, receiverEmail);
            task.setReminderType(reminderType);
            switch (reminderType) {
                case Message.REMINDER_TYPE_TIME:
                    remindWhen = intent.getLongExtra(MESSAGE_REMINDER_WHEN_PARAM, 0);
                    task.setRemindWhen(remindWhen);
                    break;
                case Message.REMINDER_TYPE_PLACE:
                    remindPlaceLat = intent.getDoubleExtra(MESSAGE_REMINDER_PLACE_PARAM_LAT, 0);
                    remindPlaceLng = intent.getDoubleExtra(MESSAGE_REMINDER_PLACE_PARAM_LNG, 0);
                    remindPlaceName = intent.getStringExtra(MESSAGE_REMINDER_PLACE_PARAM_NAME);
                    task.setRemindPlaceLat(remindPlaceLat);
                    task.setRemindPlaceLng(remindPlaceLng);
                    task.setRemindPlace(remindPlaceName);
                    break;
            }
            // The flag is only set when the extra is present, so an add keeps whatever Message
            // holds by default.
            if(intent.hasExtra(MESSAGE_REMINDER_IS_BEING_EDITED)) {
                task.setBeingEdited(intent.getBooleanExtra(MESSAGE_REMINDER_IS_BEING_EDITED, false));
            }
            // -1 when absent. Here it is set on the Message as is, whereas addMessage skips
            // setting it for -1.
            notificationId = intent.getIntExtra(MESSAGE_REMINDER_NOTIFICATION_ID, -1);
            task.setNotificationId(notificationId);
            if (ACTION_ADD_MESSAGE.equals(intentAction)) {
                // Reset per add because fields can survive between intents handled by the same
                // service instance. A leftover key could send a self-addressed copy to the
                // previous message's entry, or trigger a notification when nothing was written in
                // this add.
                messageRefKey = "";
                // Nothing is stored when the text is empty or the receiver email fails
                // isEmailValid. messageRefKey then stays empty, which also suppresses the
                // notification below.
                if (!messageText.equals("") && CommonUtils.isEmailValid(receiverEmail)) {
                    addMessage(userEmail, receiverEmail, receiverEmail);
                    if (!CommonUtils.encodeEmail(userEmail).equals(CommonUtils.encodeEmail(receiverEmail))) { // Put another copy in user section
                        addMessage(userEmail, userEmail, receiverEmail);
                    }
                }
                // Self-addressed messages, compared by encoded email, get no notification.
                if(!CommonUtils.encodeEmail(userEmail).equals(CommonUtils.encodeEmail(receiverEmail)) && !messageRefKey.equals("")) {
                    sendNotification(task);
                }
            } else if (ACTION_EDIT_MESSAGE.equals(intentAction)) {
                refKey = intent.getStringExtra(TASK_KEY_PARAM);
                task.setRefKey(refKey);
                // An edit marks the message as not yet notified and writes only the sender's copy;
                // MessageSharedUsers and Notification are left as they are.
                task.setNotified(Message.REMINDER_IS_NOT_NOTIFIED);
                databaseReference.child("Message").child(CommonUtils.encodeEmail(userEmail)).child(refKey).setValue(task);
            }
        }
    }

    /**
     * senderEmail becomes the message's sender, nodeEmail picks the node it is stored under, and
     * contactEmail fills the receiver field. On the first call of an add (receiver node, empty
     * key) it takes the push branch. On the second call (node equals senderEmail, key set) it
     * writes to that same key under the user's node.
     */
    private void addMessage(String senderEmail, String nodeEmail, String contactEmail) {
        DatabaseReference newMessageRef;
        DatabaseReference messageRef = databaseReference.child("Message");
        Message task= new Message(messageText, userName, senderEmail, receiverName, contactEmail);
        if (notificationId != -1) {
            task.setNotificationId(notificationId);
        }
        task.setReminderType(reminderType);
        switch (reminderType) {
            case Message.REMINDER_TYPE_TIME:
                task.setRemindWhen(remindWhen);
                break;
            case Message.REMINDER_TYPE_PLACE:
                task.setRemindPlaceLat(remindPlaceLat);
                task.setRemindPlaceLng(remindPlaceLng);
                task.setRemindPlace(remindPlaceName);
                break;
        }
        if (senderEmail.equals(nodeEmail) && !messageRefKey.equals("")) {
            // The path uses userEmail rather than nodeEmail; in the second call of an add both
            // hold the same address.
            messageRef.child(CommonUtils.encodeEmail(userEmail)).child(messageRefKey).setValue(task);
            addSharedUsers(messageRefKey, nodeEmail);
        } else {
            // Otherwise a new child is created under nodeEmail, and messageRefKey is reassigned
            // from newMessageRef for the next call.
            newMessageRef = messageRef.child(CommonUtils.encodeEmail(nodeEmail)).push();
            newMessageRef.setValue(task);
            messageRefKey = newMessageRef.getKey();
            addSharedUsers(messageRefKey, nodeEmail);
        }
    }

    /**
     * Callers pass the node email, so each node holding a copy ends up as a true entry under
     * MessageSharedUsers and the message key.
     */
    private void addSharedUsers(String refKey, String senderEmail) {
        databaseReference.child("MessageSharedUsers")
                .child(refKey)
                .child(CommonUtils.encodeEmail(senderEmail))
                .setValue(Boolean.valueOf(true));
    }

    private void sendNotification(Message task) {
        databaseReference.child("Notification").child(messageRefKey).setValue(task);
    }
}
