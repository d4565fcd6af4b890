/*
 * Shows one message from the signed-in user's inbox and lets the user delete it everywhere it was
 * shared. onCreate reads the user's encoded email from default preferences and the message key
 * from the launching intent. It then keeps a live listener on Message/<email>/<key> that fills the
 * text view and toolbar title. The remove menu item and onDoneClick both call removeMessage, which
 * deletes the user's copy, reads MessageSharedUsers/<key> to delete each recipient's copy, then
 * drops that list and closes the screen.
 */
package com.melnovex.hey.detail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melnovex.hey.BaseActivity;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.util.CommonUtils;

public class DetailActivity extends BaseActivity {
    /**
     * Extra name under which callers pass the database key of the message to display.
     */
    public static final String INTENT_EXTRA_MESSAGE_KEY = "message_ref_key";
    private final String TAG = "DetailActivity";
    private TextView detailMessageTextView;
    private DatabaseReference databaseReference;
    private String encodedCurrentUserEmail;
    private String messageKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        databaseReference = FirebaseDatabase.getInstance().getReference();
        detailMessageTextView = findViewById(R.id.detail_message);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        encodedCurrentUserEmail = CommonUtils.encodeEmail(defaultSharedPreferences.getString("email", ""));

        messageKey = getIntent().getStringExtra(INTENT_EXTRA_MESSAGE_KEY);
        // A persistent listener rather than a single read, so later edits to the message refresh
        // the text and title while the screen is open; an empty snapshot leaves the views as they
        // were.
        databaseReference.child("Message").child(encodedCurrentUserEmail).child(messageKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Message message = dataSnapshot.getValue(Message.class);
                if (message != null) {
                    detailMessageTextView.setText(message.getMessage());
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(message.getSenderName());
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Removal does not consume the event; the item is still passed on to the superclass.
        if (id == R.id.action_remove) {
            removeMessage();
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeMessage() {
        // The user's own copy is deleted first, without waiting for the shared-user list to load.
        databaseReference.child("Message").child(encodedCurrentUserEmail).child(messageKey).removeValue();
        databaseReference.child("MessageSharedUsers").child(messageKey)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each child key under the shared-users node is an encoded recipient
                        // email, used as the inbox node whose copy of this message is removed.
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            String sharedUserEmail = postSnapshot.getKey();
                            databaseReference.child("Message").child(sharedUserEmail).child(messageKey)
                                    .removeValue();
                        }

                        // The list is dropped only after every recipient copy has been queued for
                        // removal, and then the screen closes.
                        databaseReference.child("MessageSharedUsers").child(messageKey).removeValue();
                        finish();
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                    }
                });
    }

    /**
     * Click handler bound from the layout; the snackbar is shown at once, before the shared-user
     * read returns.
     */
    public void onDoneClick(View view){
        removeMessage();
        Snackbar.make(view, getResources().getString(R.string.detail_delete_message), Snackbar.LENGTH_SHORT).show();
    }
}
