package com.melnovex.hey;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;
import com.melnovex.hey.model.Message;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.WAKE_LOCK;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's providers and signs "me" in on an empty database, as each test starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String ME = "me@hey.test";
    protected static final String ME_KEY = "me@hey,test";
    protected static final String BOB = "bob@hey.test";
    protected static final String BOB_KEY = "bob@hey,test";

    protected DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    @Before
    public void signIn() {
        // what the phone does at install and at the app's start: its normal permissions, the providers of its manifest
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melnovex.hey.firebaseinitprovider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET, WAKE_LOCK, ACCESS_NETWORK_STATE);
        db.removeValue();
        FirebaseAuth.getInstance().signIn(ME, "Me");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", ME).putString("name", "Me").apply();
    }

    /**
     * A task as the app stores it: from sender to receiver, with their names.
     */
    protected static Message task(String text, String sender, String receiver, int reminderType) {
        Message task = new Message(text, name(sender), sender, name(receiver), receiver);
        task.setReminderType(reminderType);
        return task;
    }

    /**
     * Stores the task under "k" for each of its users, as the app shares it.
     */
    protected void share(Message task, String... userKeys) {
        for (String userKey : userKeys) {
            db.child("Message/" + userKey + "/k").setValue(task);
            db.child("MessageSharedUsers/k/" + userKey).setValue(true);
        }
    }

    private static String name(String email) {
        return email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@'));
    }

    protected static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    protected static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(manager).getScheduledAlarms();
    }

    protected static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * The list's row at position once the list is laid out, or null where there is none.
     */
    protected static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    /**
     * The screen started with intent, once what it asked for on the main thread is done.
     */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the database holds at path, read through a listener as the app reads it.
     */
    protected Object read(String path) {
        final Object[] value = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }
}
