/*
 * Data model for a message as stored in the database and read back with DataSnapshot.getValue,
 * carrying sender and receiver details, reminder settings and edit state. Its key constants and
 * reminder codes are the shared values for field names and reminder handling. On write,
 * getSentTime supplies the server-timestamp placeholder, while getSentTimeLong is kept out of
 * serialization.
 */
package com.melnovex.hey.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.Map;

public class Message {

    // Constants
    public static final String TASK_REF_KEY = "refKey";
    /**
     * The sent-time and remind-when keys match the property names Firebase derives from
     * getSentTime and getRemindWhen.
     */
    public static final String TASK_TITLE_KEY = "title";
    public static final String TASK_CONTENT_KEY = "content";
    public static final String TASK_SENT_TIME_KEY = "sentTime";
    public static final String TASK_REMIND_WHEN_KEY = "remindWhen";
    public static final String TASK_NOTIFICATION_ID_KEY = "notificationId";

    // Reminder type
    // Immediately: 0  |   Date and Time: 1    |   Place:2
    public static final int REMINDER_TYPE_NOW = 0;
    /**
     * Values stored through setReminderType; REMINDER_TYPE_NOW (0) is also what a fresh Message
     * holds, since an unset int field defaults to zero.
     */
    public static final int REMINDER_TYPE_TIME = 1;
    public static final int REMINDER_TYPE_PLACE = 2;

    // NotOK: 0 |   OK: 1
    public static final int REMINDER_IS_NOT_NOTIFIED = 0;
    /**
     * Values for the notified flag; the five-argument constructor starts every message at
     * REMINDER_IS_NOT_NOTIFIED.
     */
    public static final int REMINDER_IS_NOTIFIED = 1;

    private String deleterEmail;
    private String message;
    private String senderName;
    private String receiverName;
    private String refKey;
    private String senderEmail;
    private String receiverEmail;
    private Boolean finished;
    /**
     * Reached only through getReminderType and setReminderType, so Firebase reads and writes this
     * value under the property name reminderType, not messageType.
     */
    private int messageType;
    private long remindWhen;
    /**
     * Likewise mapped through getNotified and setNotified, so the stored property is named
     * notified.
     */
    private int isNotified;
    private double remindPlaceLat;
    private double remindPlaceLng;
    private String remindPlace;
    private int parcelData;
    private int notificationId;
    private long sentTime;
    /**
     * Mapped as beingEdited through isBeingEdited and setBeingEdited.
     */
    private boolean isBeingEdited;

    public Message() {
        // Default constructor required for calls to DataSnapshot.getValue(Message.class)
    }

    public Message(String message, String senderName, String senderEmail, String receiverName, String receiverEmail) {
        this.message = message;
        this.senderName = senderName;
        this.senderEmail = senderEmail;
        this.receiverEmail = receiverEmail;
        this.receiverName = receiverName;
        isNotified = REMINDER_IS_NOT_NOTIFIED;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public String getRefKey() {
        return refKey;
    }

    public void setRefKey(String refKey) {
        this.refKey = refKey;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public int getReminderType() {
        return messageType;
    }

    public void setReminderType(int reminderType) {
        this.messageType = reminderType;
    }


    public long getRemindWhen() {
        return remindWhen;
    }

    public void setRemindWhen(long remindWhen) {
        this.remindWhen = remindWhen;
    }

    public int getNotified() {
        return isNotified;
    }

    public void setNotified(int notified) {
        isNotified = notified;
    }

    public double getRemindPlaceLat() {
        return remindPlaceLat;
    }

    public void setRemindPlaceLat(double remindPlaceLat) {
        this.remindPlaceLat = remindPlaceLat;
    }

    public double getRemindPlaceLng() {
        return remindPlaceLng;
    }

    public void setRemindPlaceLng(double remindPlaceLng) {
        this.remindPlaceLng = remindPlaceLng;
    }

    public String getRemindPlace() {
        return remindPlace;
    }

    public void setRemindPlace(String remindPlace) {
        this.remindPlace = remindPlace;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Returns the server-timestamp placeholder instead of the field, so each write stores the
     * server's time on arrival rather than the device clock.
     */
    public Map<String, String> getSentTime() {
        //ServerValue.TIMESTAMP. This value is set at the server's time once the data reaches the server
        return ServerValue.TIMESTAMP;
    }

    /**
     * Excluded so the local long is never written back over the server-set timestamp.
     */
    @Exclude
    public long getSentTimeLong() {
        return sentTime;
    }

    public String getDeleterEmail() {
        return deleterEmail;
    }

    public void setDeleterEmail(String deleterEmail) {
        this.deleterEmail = deleterEmail;
    }

    public boolean isBeingEdited() {
        return isBeingEdited;
    }

    public void setBeingEdited(boolean beingEdited) {
        isBeingEdited = beingEdited;
    }
}
