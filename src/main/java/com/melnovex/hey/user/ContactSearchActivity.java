/*
 * A picker screen listing the current user plus their verified contacts; ContactSearchAdapter
 * returns the chosen one as the activity result. onCreate encodes the stored email, sets up the
 * RecyclerView over userList and seeds it with an entry for the user themselves. getContact then
 * attaches a child listener under "Contacts"/encoded email that appends each verified child as a
 * User. Only additions change the list. onDestroy removes the listener from the same child path.
 */
package com.melnovex.hey.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melnovex.hey.BaseActivity;
import com.melnovex.hey.R;
import com.melnovex.hey.model.User;
import com.melnovex.hey.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchActivity extends BaseActivity {
    /**
     * Initialised at construction and points at the root "Contacts" node; the user's child is
     * chosen later, once the email is known.
     */
    private DatabaseReference refContact = FirebaseDatabase.getInstance().getReference().child("Contacts");
    private ContactSearchAdapter contactAdapter;
    private List<User> userList = new ArrayList<>();
    private ChildEventListener contactChildEventListener;
    private String currentUserEmailEncoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(R.string.contact_search_activity_title);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String email = prefs.getString("email", "");
        // Kept in a field so onDestroy detaches from exactly the path getContact listened on.
        currentUserEmailEncoded = CommonUtils.encodeEmail(email);

        // RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        contactAdapter = new ContactSearchAdapter(this, userList);

        RecyclerView recyclerView = findViewById(R.id.contact_search_contact_list);
        recyclerView.setAdapter(contactAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation()));

        // Added before the listener is attached, so the self entry always sits at index 0. It
        // shows a string-resource name with the stored email.
        User current = new User(getResources().getString(R.string.Contact_to_myself), email);
        userList.add(current);

        getContact();
    }

    private void getContact() {
        contactChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null) {
                    // Contact children are read as User objects, so User must expose the
                    // contactVerified flag used below.
                    User contact = dataSnapshot.getValue(User.class);
                    // Pending invitations are skipped, so only accepted contacts can be picked.
                    if (contact.isContactVerified()) {
                        userList.add(contact);
                        contactAdapter.notifyDataSetChanged();
                    }
                }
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
        };
        // Existing children are delivered first, then any added while the screen is open.
        refContact.child(currentUserEmailEncoded).addChildEventListener(contactChildEventListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: finish(); break;
            default: break;
        } return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contactChildEventListener != null) {
            // Builds the same child path from the stored encoded email so the registered listener
            // is the one removed.
            refContact.child(currentUserEmailEncoded).removeEventListener(contactChildEventListener);
        }
    }
}
