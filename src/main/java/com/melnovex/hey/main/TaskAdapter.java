/*
 * Shows a list of Message objects as cards, coloring each card by its reminder type and notified
 * state and labelling it relative to the signed-in email read from default preferences. Tapping a
 * card opens DetailActivity. The overflow icon opens a menu to edit the task or mark it done.
 * Marking it done runs a chain of self-removing Firebase listeners: the message listener reads the
 * user's own copy, may push a removal record, then calls removeMessage. removeMessage attaches the
 * shared-users listener and deletes the own copy, and that listener deletes the other users'
 * copies and the shared-users node.
 */
package com.melnovex.hey.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melnovex.hey.R;
import com.melnovex.hey.detail.DetailActivity;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.util.CommonUtils;
import com.melnovex.hey.newTask.NewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {
    /**
     * Holds the caller's list by reference, so changes the caller makes show up only after it
     * notifies the adapter.
     */
    private ArrayList<Message> taskList;
    private Context context;
    private DatabaseReference databaseReference;
    private String currentEmail;
    /**
     * The encoded form is the child key under Message and is compared with MessageSharedUsers
     * keys; the raw form is compared with the email fields of messages.
     */
    private String encodedCurrentEmail;

    TaskAdapter(Context context, ArrayList<Message> taskList) {
        super();
        // A static, process-wide switch that is set again each time an adapter is constructed; it
        // lets vector resources load through the compat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.context = context;
        this.taskList = taskList;
        // Root reference; every read, write and delete below builds its path from here.
        this.databaseReference = FirebaseDatabase.getInstance().getReference();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        currentEmail = sharedPreferences.getString("email", "");
        encodedCurrentEmail = CommonUtils.encodeEmail(currentEmail);
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_task_card, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        // setTask must run before setMoreMenuImage and any click, because onClick and the menu
        // read the stored task and refKey.
        Message task = taskList.get(position);

        holder.setTaskContent(task.getMessage());

        // set task time in sent pattern
        holder.setSentTime(task.getSentTimeLong());

        // set refKey and task
        holder.setTask(task);

        // check for reminder type
        switch (task.getReminderType()) {
            // Immediate reminders hide both reminder rows and use black text and icons on the
            // reminder-now color.
            case Message.REMINDER_TYPE_NOW:
                holder.setTaskReminderNone();
                holder.setCardColor(R.color.colorReminderNow);
                holder.setBlackTextIcons();
                break;
            case Message.REMINDER_TYPE_TIME:
                holder.setTaskReminderTime(task.getRemindWhen());
                // The notified color overrides the pending color, so a fired time reminder looks
                // the same as a fired place reminder.
                if (task.getNotified() == Message.REMINDER_IS_NOTIFIED) {
                    holder.setCardColor(R.color.colorReminderNotified);
                } else {
                    holder.setCardColor(R.color.colorReminderTimePending);
                }
                holder.setWhiteTextIcons();
                break;
            case Message.REMINDER_TYPE_PLACE:
                // Without a place name both reminder rows are hidden, but the card still gets the
                // place colors and white text.
                if (task.getRemindPlace() != null) {
                    holder.setTaskReminderPlace(task.getRemindPlace());
                } else {
                    holder.setTaskReminderNone();
                }
                if (task.getNotified() == Message.REMINDER_IS_NOTIFIED) {
                    holder.setCardColor(R.color.colorReminderNotified);
                } else {
                    holder.setCardColor(R.color.colorReminderPlacePending);
                }
                holder.setWhiteTextIcons();
                break;
        }

        // now we must check for multiple scenarios
        // 1. task is from myself to myself
        // 2. task is from myself to someone
        // 3. task is from someone to me

        if (task.getSenderEmail().equals(currentEmail) && task.getReceiverEmail().equals(currentEmail)) {
            // task was created by user to himself
            String textFromMyself = context.getResources().getString(R.string.task_from_myself);

            // setTaskAuthor recognizes this exact string and shows it without the "from" prefix.
            holder.setTaskAuthor(textFromMyself);
        } else if (task.getSenderEmail().equals(currentEmail) && !task.getReceiverEmail().equals(currentEmail)) {
            // the task does not belong to user, but belongs to someone, to whom he sent the task to
            // we must show that task is sent to someone aka receiver
            String receiver = task.getReceiverName() != null ? task.getReceiverName() : task.getReceiverEmail();

            // Falls back to the receiver's email when no name is stored, giving for example "To
            // Ana" or "To ana@host".
            holder.setTaskReceiver(receiver);
        } else {
            // task was received by user and must show who sent the message
            String sender = task.getSenderName() != null ? task.getSenderName() : task.getSenderEmail();

            // Every message whose sender is not the current user lands here, including ones where
            // the receiver is also someone else.
            holder.setTaskAuthor(sender);
        }

        // set popup menu icon
        holder.setMoreMenuImage(task);
    }

    @Override
    public int getItemCount() {
        return taskList.size();
    }

    /**
     * One onClick serves both the card and the overflow icon; onClick tells them apart by view
     * identity.
     */
    class TaskViewHolder extends RecyclerView.ViewHolder
            implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        /**
         * Replaced on every bind, because recycled holders show a different message each time.
         */
        private Message task;
        private TextView textTaskContent;
        private TextView textTaskReceiverAuthor;
        private TextView textSentTime;
        private TextView textReminderTime;
        private TextView textReminderPlace;
        private CardView cardView;
        private String refKey;
        private ImageView imageMoreMenu;
        /**
         * Both listeners are created afresh each time deletion is confirmed and then removed
         * inside their first callback.
         */
        private ValueEventListener messageListener;
        private ValueEventListener sharedUserListener;

        TaskViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.task_card_view);
            textTaskContent = itemView.findViewById(R.id.task_card_content);
            textTaskReceiverAuthor = itemView.findViewById(R.id.task_card_author);
            textSentTime = itemView.findViewById(R.id.task_sent_time);
            textReminderTime = itemView.findViewById(R.id.task_card_reminder_time);
            textReminderPlace = itemView.findViewById(R.id.task_card_reminder_place);
            // The link color stays fixed whether the card uses black or white text.
            textTaskContent.setLinkTextColor(Color.parseColor("#222222"));
            // Only the card gets its listener here; the overflow icon gets it on each bind in
            // setMoreMenu.
            cardView.setOnClickListener(this);
        }

        private void setDoneDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.task_delete_message);

            builder.setPositiveButton(R.string.task_dialog_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both listeners must exist before addToRemoveQueue attaches the first one,
                    // because its callback goes on to attach the second through removeMessage.
                    setMessageListener();
                    setSharedUserListener();
                    addToRemoveQueue();
                }
            }).setNegativeButton(R.string.task_dialog_negative,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            builder.create();
            builder.show();
        }

        private void setMoreMenu(int drawableRes) {
            // The view is looked up again on each bind and kept so onClick can compare against it.
            imageMoreMenu = itemView.findViewById(R.id.task_item_more);
            imageMoreMenu.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), drawableRes, null));
            imageMoreMenu.setOnClickListener(this);
        }

        private void setCardColor(int colorId) {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, colorId));
        }

        private void setTaskContent(String content) {
            textTaskContent.setText(content);
        }

        /**
         * Adds the "from" prefix to any name except the from-myself string, giving for example
         * "From Ana".
         */
        private void setTaskAuthor(String author) {
            String from = context.getResources().getString(R.string.task_from_string);
            String fromMyself = context.getResources().getString(R.string.task_from_myself);

            if (author.equals(fromMyself)) {
                textTaskReceiverAuthor.setText(author);
            } else {
                textTaskReceiverAuthor.setText(from + " " + author);
            }
        }

        /**
         * Formats with a pattern taken from resources and the default locale; a new formatter is
         * built on each bind.
         */
        private void setSentTime(long time) {
            Date date = new Date(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    context.getResources().getString(R.string.task_sent_time_pattern),
                    Locale.getDefault());
            textSentTime.setText(simpleDateFormat.format(date));
        }

        private void setTaskReceiver(String receiver) {
            String toString = context.getResources().getString(R.string.task_to_string);


            textTaskReceiverAuthor.setText(toString + " " + receiver);
        }

        private void setTaskReminderNone() {
            textReminderTime.setVisibility(View.GONE);
            textReminderPlace.setVisibility(View.GONE);
        }

        /**
         * Hides both rows first so a recycled holder that showed a place row does not keep it.
         */
        private void setTaskReminderTime(long reminderTime) {
            // set other reminder views to GONE
            setTaskReminderNone();

            // show reminder time view and populate it with appropriate data
            Date date = new Date(reminderTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    context.getResources().getString(R.string.task_reminder_time_pattern),
                    Locale.getDefault());
            textReminderTime.setText(simpleDateFormat.format(date));
            textReminderTime.setVisibility(View.VISIBLE);
        }

        private void setTaskReminderPlace(String place) {
            // set other reminder views to GONE
            setTaskReminderNone();

            textReminderPlace.setVisibility(View.VISIBLE);
            textReminderPlace.setText(place);
        }

        private void setTask(Message task) {
            this.task = task;
            setRefKey(task.getRefKey());
        }

        private void setRefKey(String refKey) {
            this.refKey = refKey;
        }

        private String getRefKey() {
            return refKey;
        }

        /**
         * addValueEventListener delivers the current value right away; the listener removes itself
         * in that first callback, so it acts only once.
         */
        private void addToRemoveQueue() {
            databaseReference
                    .child("Message")
                    .child(encodedCurrentEmail)
                    .child(getRefKey())
                    .addValueEventListener(messageListener);
        }

        /**
         * The shared-users listener is attached before the own copy is deleted; its callback skips
         * the current user's key because that copy is removed here.
         */
        private void removeMessage() {
            databaseReference
                    .child("MessageSharedUsers")
                    .child(getRefKey())
                    .addValueEventListener(sharedUserListener);

            databaseReference
                    .child("Message")
                    .child(encodedCurrentEmail)
                    .child(getRefKey())
                    .removeValue();
        }

        private void setMessageListener() {
            messageListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // remove change listener
                    databaseReference
                            .child("Message")
                            .child(encodedCurrentEmail)
                            .child(getRefKey())
                            .removeEventListener(messageListener);

                    // A null value means the copy is already gone, and then nothing is pushed or
                    // deleted.
                    if (dataSnapshot.getValue() != null) {
                        Message m = dataSnapshot.getValue(Message.class);

                        // set deleterEmail for notification only if message wasn't sent to yourself
                        if (!m.getSenderEmail().equals(m.getReceiverEmail())) {
                            m.setDeleterEmail(currentEmail);

                            databaseReference
                                    .child("NotificationRemove")
                                    .push()
                                    .setValue(m);
                        }

                        // finally remove the message
                        removeMessage();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
        }

        /**
         * Deletes the copy of every shared user other than the current one, then deletes the whole
         * shared-users node for this key.
         */
        private void setSharedUserListener() {
            sharedUserListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // remove change listener
                    databaseReference
                            .child("MessageSharedUsers")
                            .child(getRefKey())
                            .removeEventListener(sharedUserListener);

                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot messageSnapShot : dataSnapshot.getChildren()) {
                            String sharedUserEmail = messageSnapShot.getKey();

                            // no message remove for current user email is needed
                            // as it is already removed
                            if (!encodedCurrentEmail.equals(sharedUserEmail)) {
                                databaseReference
                                        .child("Message")
                                        .child(sharedUserEmail)
                                        .child(getRefKey())
                                        .removeValue();
                            }
                        }
                        // remove message shared users
                        databaseReference
                                .child("MessageSharedUsers")
                                .child(getRefKey())
                                .removeValue();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
        }

        /**
         * Sets every text view and both reminder icons, because a recycled holder keeps the colors
         * from its last bind.
         */
        private void setBlackTextIcons() {

            textTaskContent.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.black, null));
            textSentTime.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.black, null));
            textTaskReceiverAuthor.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.black, null));
            textReminderTime.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.black, null));
            textReminderTime.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_access_time_black_24px, 0, 0, 0);
            textReminderPlace.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.black, null));
            textReminderPlace.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_place_black_24px, 0, 0, 0);
        }

        private void setWhiteTextIcons() {
            textTaskContent.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            textSentTime.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            textTaskReceiverAuthor.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            textReminderTime.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            textReminderTime.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_access_time_white_24px, 0, 0, 0);
            textReminderPlace.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            textReminderPlace.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_place_white_24px, 0, 0, 0);
        }

        /**
         * The icon color follows the text scheme: white for time and place reminders, black for
         * anything else.
         */
        private void setMoreMenuImage(Message message) {
            if (message.getReminderType() == Message.REMINDER_TYPE_TIME || message.getReminderType() == Message.REMINDER_TYPE_PLACE) {
                setMoreMenu(R.drawable.ic_more_vert_white_24px);
            } else {
                setMoreMenu(R.drawable.ic_more_vert_black_24px);
            }
        }

        @Override
        public void onClick(View view) {
            if (view == imageMoreMenu) {
                PopupMenu popup = new PopupMenu(itemView.getContext(), imageMoreMenu);
                popup.getMenuInflater().inflate(R.menu.menu_task_item, popup.getMenu());

                // Editing is offered only for messages whose sender and receiver are the same
                // email.
                if (!task.getReceiverEmail().equals(task.getSenderEmail())) {
                    // set edit button to invisible if task was not created for yourself
                    popup.getMenu().findItem(R.id.action_edit_item).setVisible(false);
                }

                popup.setOnMenuItemClickListener(this);
                popup.show();
            } else {
                // Any view other than the overflow icon, in practice the card, opens the detail
                // screen for this refKey.
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra(DetailActivity.INTENT_EXTRA_MESSAGE_KEY, getRefKey());
                context.startActivity(intent);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_set_done:
                    setDoneDialog();
                    break;
                case R.id.action_edit_item:
                    Intent intent = new Intent(context, NewActivity.class);
                    intent.setAction(NewActivity.INTENT_ACTION_EDIT);
                    intent.putExtra(NewActivity.INTENT_EXTRA_TASK_KEY, getRefKey());
                    context.startActivity(intent);
                    break;
            }

            // Returns true for every item, including unknown ids, so each menu click counts as
            // handled.
            return true;
        }
    }
}
