/*
 * Lists the signed-in user's tasks and keeps the list in step with the database. onCreate leaves
 * at once when nobody is signed in. Otherwise it saves the account to preferences and the Users
 * tree, subscribes to its messaging topic, checks whether to ask for a profile, and attaches a
 * child listener to the user's Message node. That listener appends, replaces or drops taskList
 * entries, matching them by the key getTask copies into each Message, and onDestroy detaches it.
 */
package com.melnovex.hey.main;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melnovex.hey.BaseActivity;
import com.melnovex.hey.R;
import com.melnovex.hey.feedback.FeedbackDialogFragment;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.model.User;
import com.melnovex.hey.newTask.NewActivity;
import com.melnovex.hey.settings.SettingsActivity;
import com.melnovex.hey.user.ContactActivity;
import com.melnovex.hey.user.ProfileDialogFragment;
import com.melnovex.hey.util.CommonUtils;
import com.melnovex.hey.util.UserRegistration;

import java.util.ArrayList;

/**
 * Launcher screen: the signed-in user's tasks, kept in step with Message/<encoded email>.
 */
public class MainActivity extends BaseActivity {
    /**
     * The tests find the profile dialog by this tag.
     */
    private static final String TAG_PROFILE_DIALOG = "profile_dialog";
    private static final String TAG_FEEDBACK_DIALOG = "feedback_dialog";

    /**
     * Shared with TaskAdapter, which draws its rows from it; each change the listener makes is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Message> taskList = new ArrayList<>();
    private TaskAdapter taskAdapter;
    /**
     * Kept so onDestroy can detach the listener from the same node; stays null when onCreate
     * finishes early.
     */
    private DatabaseReference refMessage;
    private ChildEventListener taskListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // the sign-in screen belongs to the sign-in service
        if (user == null) {
            // Returning before setContentView leaves no views, no listener and no refMessage set
            // up.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        final String email = user.getEmail();
        // The display name may be null for an account without one.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("email", email)
                .putString("name", user.getDisplayName())
                .apply();
        UserRegistration.createUserInFirebase(email, user.getDisplayName());
        FirebaseMessaging.getInstance().subscribeToTopic(CommonUtils.formatEmailForTopic(email));
        showProfileOnFirstLogin(email);

        taskAdapter = new TaskAdapter(this, taskList);
        RecyclerView recyclerView = findViewById(R.id.main_task_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(taskAdapter);

        // Additions are appended in the order the database reports children, so on first load the
        // rows follow key order. Changes and removals find their row by key through indexOf.
        taskListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                taskList.add(getTask(dataSnapshot));
                taskAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                taskList.set(indexOf(dataSnapshot.getKey()), getTask(dataSnapshot));
                taskAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                taskList.remove(indexOf(dataSnapshot.getKey()));
                taskAdapter.notifyDataSetChanged();
            }

            // Moves are ignored, so a row keeps the position it was first added at.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Only the signed-in user's own node is read, so a task reaches this list only through
        // that user's copy of it.
        refMessage = FirebaseDatabase.getInstance().getReference()
                .child("Message")
                .child(CommonUtils.encodeEmail(email));
        refMessage.addChildEventListener(taskListener);

        findViewById(R.id.main_add_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, NewActivity.class),
                        NewActivity.REQUEST_ADD_MESSAGE);
            }
        });
    }

    /**
     * Maps a snapshot to a Message and copies the snapshot key into it; for example, the child at
     * key "a" becomes a Message whose refKey is "a".
     */
    private Message getTask(DataSnapshot dataSnapshot) {
        Message task = dataSnapshot.getValue(Message.class);
        task.setRefKey(dataSnapshot.getKey());
        return task;
    }

    /**
     * Linear search by refKey that gives the first matching position, or -1 when no entry has that
     * key.
     */
    private int indexOf(String refKey) {
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).getRefKey().equals(refKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new Users record says isFirstLoggedIn true until the profile dialog is answered.
     */
    private void showProfileOnFirstLogin(String email) {
        // A single read of the Users record; the decision is also saved as "is_first_logged_in"
        // before the dialog is shown.
        FirebaseDatabase.getInstance().getReference()
                .child("Users")
                .child(CommonUtils.encodeEmail(email))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        // A missing record counts as a first login, and Boolean.TRUE.equals makes
                        // a null flag count as false.
                        boolean firstLoggedIn = user == null || Boolean.TRUE.equals(user.getIsFirstLoggedIn());
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                .putBoolean("is_first_logged_in", firstLoggedIn)
                                .apply();
                        if (firstLoggedIn) {
                            new ProfileDialogFragment().show(getSupportFragmentManager(), TAG_PROFILE_DIALOG);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the early exit in onCreate, where no listener was added.
        if (refMessage != null) {
            refMessage.removeEventListener(taskListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items start their screen or show their dialog, then still return the superclass
        // result.
        switch (item.getItemId()) {
            case R.id.action_contacts:
                startActivity(new Intent(this, ContactActivity.class));
                break;
            case R.id.action_profile:
                new ProfileDialogFragment().show(getSupportFragmentManager(), TAG_PROFILE_DIALOG);
                break;
            case R.id.action_feedback:
                new FeedbackDialogFragment().show(getSupportFragmentManager(), TAG_FEEDBACK_DIALOG);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
