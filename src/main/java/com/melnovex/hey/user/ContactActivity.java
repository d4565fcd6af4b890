/*
 * Shows the signed-in user's contacts from the realtime database and keeps the list in sync while
 * the screen is open. onCreate reads the stored "email" preference and encodes it into a key under
 * "Contacts". It then attaches a child listener whose callbacks add, replace or remove entries in
 * contactList and tell ContactAdapter to redraw. ContactAdapter holds that same list object.
 * onDestroy detaches the listener. The options menu either closes the screen or opens
 * ContactDialogFragment in add mode.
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
import com.melnovex.hey.model.Contact;
import com.melnovex.hey.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity {
    private ChildEventListener contactListener;
    private ContactAdapter contactAdapter;
    /**
     * ContactAdapter receives this exact list object, and the listener callbacks change it in
     * place. Reassigning the field would leave the adapter drawing a stale list.
     */
    private List<Contact> contactList = new ArrayList<>();
    private DatabaseReference refContact;

    public static final String TAG_ADD_USER_DIALOG = "add_user_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        //actionbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_contact));

        // The adapter must exist before the listener is attached, because every callback calls
        // notifyDataSetChanged on it.
        contactAdapter = new ContactAdapter(ContactActivity.this, contactList);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // ContactAdapter and ContactSearchActivity read this same preference key to identify the
        // current user.
        String email = prefs.getString("email", "");

        refContact = FirebaseDatabase.getInstance().getReference()
                .child("Contacts")
                .child(CommonUtils.encodeEmail(email));

        // Each child under the user's contact node is one Contact. This listener mirrors those
        // children into contactList in memory.
        contactListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null) {
                    Contact contact = dataSnapshot.getValue(Contact.class);
                    // Entries are appended in the order they arrive. The database delivers each
                    // existing child once when the listener is attached, then each new child as it
                    // appears.
                    contactList.add(contact);

                    contactAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null) {
                    Contact contact = dataSnapshot.getValue(Contact.class);
                    // Entries are matched by email, not by database key. Only the first match is
                    // replaced, so the row keeps its position. For example, renaming b@x swaps
                    // only the entry whose email is b@x. If nothing matches, the list is left
                    // unchanged.
                    for (int i = 0; i < contactList.size(); i++) {
                        if (contactList.get(i).getEmail().equals(contact.getEmail())) {
                            contactList.set(i, contact);
                            break;
                        }
                    }

                    contactAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Contact contact = dataSnapshot.getValue(Contact.class);
                    // Deletes the first entry whose email equals the removed snapshot's email.
                    for (int i = 0; i < contactList.size(); i++) {
                        if (contactList.get(i).getEmail().equals(contact.getEmail())) {
                            contactList.remove(i);
                            contactAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    contactAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Attaching the listener starts delivery of the existing children. It stays attached until
        // onDestroy removes it.
        refContact.addChildEventListener(contactListener);

        // RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = findViewById(R.id.contact_recyclerview_list);
        recyclerView.setAdapter(contactAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation()));
    }

    private void showAddUserDialog() {
        // A null contact pair means add mode, so the dialog opens with empty fields.
        ContactDialogFragment dialog =
                ContactDialogFragment.initializeFragment(
                        ContactDialogFragment.ARG_CONTACT_ADD, null);
        dialog.show(getSupportFragmentManager(), TAG_ADD_USER_DIALOG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contactListener != null) {
            // The listener must be removed from the same reference and with the same instance that
            // was registered in onCreate.
            refContact.removeEventListener(contactListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is the up arrow enabled in onCreate.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add_contact:
                showAddUserDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
