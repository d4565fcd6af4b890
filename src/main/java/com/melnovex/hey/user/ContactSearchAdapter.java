/*
 * Shows each User in the list handed over by ContactSearchActivity as a contact_item row and turns
 * a tap into that activity's result. Binding copies the name and email into the holder. onClick
 * packs them into an Intent under NewActivity's result keys, sets RESULT_OK and finishes the host.
 * This means context must be the hosting Activity.
 */
package com.melnovex.hey.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovex.hey.R;
import com.melnovex.hey.model.User;
import com.melnovex.hey.newTask.NewActivity;

import java.util.List;

class ContactSearchAdapter extends RecyclerView.Adapter<ContactSearchAdapter.ContactSearchViewHolder> {
    private Context context;
    private List<User> contactList;

    ContactSearchAdapter(Context context, List<User> contactList) {
        this.context = context;
        // The list is held by reference, so items the activity appends show up once it notifies
        // this adapter.
        this.contactList = contactList;
    }


    @Override
    public ContactSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactSearchViewHolder(LayoutInflater.from(context).inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactSearchViewHolder viewHolder, int position) {
        User contact = contactList.get(position);
        viewHolder.setContactName(contact.getName());
        viewHolder.setContactEmail(contact.getEmail());
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    class ContactSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private String contactName;
        private String contactEmail;

        ContactSearchViewHolder(View itemView) {
            super(itemView);
            // The whole row is the tap target.
            itemView.setOnClickListener(this);
        }

        private void setContactName(String name) {
            TextView textView = itemView.findViewById(R.id.contact_name);
            textView.setText(name);
            contactName = name;
        }

        private void setContactEmail(String email) {
            TextView textView = itemView.findViewById(R.id.contact_email);
            textView.setText(email);
            contactEmail = email;
        }

        @Override
        public void onClick(View v) {
            // Carries the values last bound to this holder. For the self entry at index 0, that is
            // the resource name and the stored email.
            Intent data = new Intent();
            data.putExtra(NewActivity.INTENT_RESULT_CONTACT_NAME, contactName);
            data.putExtra(NewActivity.INTENT_RESULT_CONTACT_EMAIL, contactEmail);
            ((Activity) context).setResult(Activity.RESULT_OK, data);
            ((Activity) context).finish();
        }
    }
}
