/*
 * Screen for writing a message, choosing its receiver and its reminder mode (now, at a time or at
 * a place), and handing it all to AddMessageIntentService as intent extras. onCreate wires the
 * pickers and either prefills shared plain text or, for INTENT_ACTION_EDIT with a key, loads the
 * stored message and switches to edit mode. The contact and place arrive through onActivityResult,
 * the mode through radio clicks, and the date and time through static fields that this class only
 * resets and reads. onSendMessageClicked checks the input, builds the extras, starts the service,
 * returns the reminder type as its result and finishes.
 */
package com.melnovex.hey.newTask;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melnovex.hey.BaseActivity;
import com.melnovex.hey.R;
import com.melnovex.hey.model.Message;
import com.melnovex.hey.picker.DatePickerFragment;
import com.melnovex.hey.user.ContactSearchActivity;
import com.melnovex.hey.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NewActivity extends BaseActivity {

    /**
     * Extra keys read from the ContactSearchActivity result in onActivityResult.
     */
    public static final String INTENT_RESULT_CONTACT_NAME = "name";
    public static final String INTENT_RESULT_CONTACT_EMAIL = "email";
    public static final int REQUEST_SELECT_USER = 110;
    public static final int REQUEST_ADD_MESSAGE=100;
    public static final String INTENT_ACTION_EDIT = "intent_action_edit";
    public static final String INTENT_EXTRA_TASK_KEY = "intent_extra_task_key";

    private LinearLayout reminderTimePickerLayout;
    private LinearLayout reminderPlaceLayout;

    private LatLng placeLatLng;
    private String placeName;
    private String userName;
    private String userEmail;
    private String receiverName;
    private String receiverEmail;
    private EditText editReceiver;
    private final int PLACE_SEARCH_REQUEST  = 101;
    /**
     * Starts at 0 and is replaced by a radio click or by the loaded task's type.
     * onSendMessageClicked switches on it to decide which reminder extras to add.
     */
    private int reminderType = 0;
    private EditText messageInputText;
    /**
     * Non-null only after getDataFromKey has loaded an entry, which also sets isTaskEditing to
     * true. onSendMessageClicked reads its key, notification id and stored reminder values only in
     * that case.
     */
    private Message editingTask;
    private boolean isTaskEditing = false;
    private EditText editDateTime;
    private EditText editPlace;

    /**
     * These are static, so they keep their values when this activity is recreated. A new screen
     * sets reminderYear to 0, which is read as no date picked. reminderMonth goes to
     * Calendar.set, where January is 0.
     */
    public static int reminderYear = 0, reminderMonth = 0, reminderDay = 0, reminderHour = 0, reminderMinute = 0;
    public static String dateAndTime;
    /**
     * Result extra holding the reminder type; it is put into the launching intent that setResult
     * returns.
     */
    public static final String REMINDER_TYPE_EXTRA = "Reminder_Type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        reminderTimePickerLayout = findViewById(R.id.reminder_type_time_picker_layout);
        reminderPlaceLayout = findViewById(R.id.reminder_type_place_layout);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The sender email comes from the default shared preferences and is empty if none was
        // saved. The receiver starts as the sender, so a message sent without picking a contact is
        // addressed to oneself. AddMessageIntentService then stores a single copy and sends no
        // notification.
        userName = (user != null) ? user.getDisplayName() : null;
        userEmail = sharedPref.getString("email", "");
        receiverEmail = userEmail;
        editReceiver = findViewById(R.id.new_select_user);
        editReceiver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewActivity.this, ContactSearchActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_USER);
            }
        });
        messageInputText = findViewById(R.id.message_text);
        messageInputText.setMovementMethod(new ScrollingMovementMethod());
        messageInputText.setMaxLines(10);
        messageInputText.setVerticalScrollBarEnabled(true);

        editDateTime = findViewById(R.id.new_edit_date_and_time);
        editDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowDatePickerClicked(v);
            }
        });
        editPlace = findViewById(R.id.new_edit_place);
        editPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickPlaceClicked(v);
            }
        });
        // A fresh start clears the static date so an earlier screen's choice is not reused; on
        // recreation the picked date is kept.
        if (savedInstanceState == null) {
            reminderYear = 0;
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only plain-text shares are taken; other types open an empty screen.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendIntent(intent);
            }
        } else if (intent.getAction() !=null && intent.getAction().equals(INTENT_ACTION_EDIT)) {
            // Edit mode needs the task key and its stored entry, once loaded. Without them, the
            // screen behaves as a new message.
            if (intent.getStringExtra(INTENT_EXTRA_TASK_KEY) != null) {
                getDataFromKey(intent.getStringExtra(INTENT_EXTRA_TASK_KEY));
            }
        }
    }

    /**
     * Reads the entry once from Message under the user's encoded email, so userEmail must be set
     * first, as onCreate does. When a value comes back, it fills the text and mode fields. On a
     * missing value or a cancelled read nothing changes, and the screen stays in add mode.
     */
    private void getDataFromKey(String key) {
        FirebaseDatabase.getInstance().getReference().child("Message").
                child(CommonUtils.encodeEmail(userEmail)).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    editingTask = dataSnapshot.getValue(Message.class);
                    // The ref key is taken from the snapshot so that the edit intent writes back
                    // to the same child.
                    editingTask.setRefKey(dataSnapshot.getRef().getKey());
                    isTaskEditing = true;
                    messageInputText.setText(editingTask.getMessage());
                    reminderType = editingTask.getReminderType();
                    RadioGroup rg = findViewById(R.id.reminder_type_radio_group);
                    if (editingTask.getReminderType() == Message.REMINDER_TYPE_TIME) {
                        long value = editingTask.getRemindWhen();
                        // For display only: full weekday, short month, day, 12-hour time and AM/PM
                        // marker. With reminderYear still 0, the send path reuses the stored
                        // remindWhen, and this non-empty text passes the time check.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd hh:mm a", Locale.getDefault());
                        String formattedDate = sdf.format(new java.sql.Date(value));
                        editDateTime.setText(formattedDate);
                        rg.check(R.id.reminder_type_time);
                        reminderTimePickerLayout.setVisibility(View.VISIBLE);
                    } else if (editingTask.getReminderType() == Message.REMINDER_TYPE_PLACE) {
                        editPlace.setText(editingTask.getRemindPlace());
                        rg.check(R.id.reminder_type_location);
                        reminderPlaceLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows only the layout for the chosen mode; INVISIBLE keeps the space of the hidden layout. A
     * click that leaves the button unchecked changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        hideKeyboard(view);
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.reminder_type_now:
                if (checked) {
                    reminderTimePickerLayout.setVisibility(View.INVISIBLE);
                    reminderPlaceLayout.setVisibility(View.INVISIBLE);
                    reminderType = Message.REMINDER_TYPE_NOW;
                }
                break;
            case R.id.reminder_type_time:
                if (checked) {
                    reminderTimePickerLayout.setVisibility(View.VISIBLE);
                    reminderPlaceLayout.setVisibility(View.INVISIBLE);
                    reminderType = Message.REMINDER_TYPE_TIME;
                }
                break;
            case R.id.reminder_type_location:
                if (checked) {
                    reminderTimePickerLayout.setVisibility(View.INVISIBLE);
                    reminderPlaceLayout.setVisibility(View.VISIBLE);
                    reminderType = Message.REMINDER_TYPE_PLACE;
                }
                break;
        }
    }

    /**
     * The picked date is not returned here. onSendMessageClicked later reads the static reminder
     * fields, which stay at reminderYear 0 until something else sets them.
     */
    public void onShowDatePickerClicked(View view) {
        hideKeyboard(view);
        DatePickerFragment dateFragment = new DatePickerFragment();
        dateFragment.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * The result comes back through onActivityResult with PLACE_SEARCH_REQUEST. If Play services
     * are missing or need repair, the stack trace is printed and no picker opens.
     */
    public void onPickPlaceClicked(View view) {
        try {
            PlacePicker.IntentBuilder intentBuilder =
                    new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(NewActivity.this);
            startActivityForResult(intent, PLACE_SEARCH_REQUEST);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Checks run in order: empty text first, then an empty date field in time mode, then an empty
     * place field in place mode. Each failure shows its own toast and sends nothing. The checks
     * look at the shown text, not at the stored values behind it.
     */
    public void onSendMessageClicked(View view) {
        String messageText = messageInputText.getText().toString();
        if (messageText.equals("")) {
            Toast.makeText(NewActivity.this, getResources().getString(
                    R.string.reminder_message_empty), Toast.LENGTH_SHORT).show();
        } else if (reminderType == Message.REMINDER_TYPE_TIME && editDateTime.getText().toString().equals("")) {
            Toast.makeText(NewActivity.this, getResources().getString(
                    R.string.reminder_time_mode_empty), Toast.LENGTH_SHORT).show();
        } else if (reminderType == Message.REMINDER_TYPE_PLACE && editPlace.getText().toString().equals("")) {
            Toast.makeText(NewActivity.this, getResources().getString(
                    R.string.reminder_location_mode_empty), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(NewActivity.this, AddMessageIntentService.class);
            if (isTaskEditing) {
                intent.setAction(AddMessageIntentService.ACTION_EDIT_MESSAGE);
                intent.putExtra(AddMessageIntentService.TASK_KEY_PARAM, editingTask.getRefKey());
                intent.putExtra(AddMessageIntentService.TASK_NOTIFIED_PARAM, editingTask.getNotified());
            } else {
                intent.setAction(AddMessageIntentService.ACTION_ADD_MESSAGE);
            }
            intent.putExtra(AddMessageIntentService.MESSAGE_PARAM, messageText);
            intent.putExtra(AddMessageIntentService.USER_NAME_PARAM, userName);
            intent.putExtra(AddMessageIntentService.USER_EMAIL_PARAM, userEmail);
            intent.putExtra(AddMessageIntentService.RECEIVER_NAME_PARAM, receiverName);
            intent.putExtra(AddMessageIntentService.RECEIVER_EMAIL_PARAM, receiverEmail);
            // An edit keeps the stored notification id, so the message carries one id across
            // edits; a new message gets a fresh one from CommonUtils.getRandomNumber.
            int notificationId = isTaskEditing ? editingTask.getNotificationId() : CommonUtils.getRandomNumber();
            intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_NOTIFICATION_ID, notificationId);
            switch (reminderType) {
                case Message.REMINDER_TYPE_NOW:
                    intent.putExtra(AddMessageIntentService.MESSAGE_TYPE_PARAM, Message.REMINDER_TYPE_NOW);
                    break;
                case Message.REMINDER_TYPE_TIME:
                    long timeInMilli = 0;
                    Calendar calendar = Calendar.getInstance();
                    // A picked date wins; otherwise an edited task reuses its stored time, and
                    // failing both, 0 is sent. Calendar.set with five arguments leaves seconds and
                    // milliseconds at the current time's values, and reminderMonth counts from 0,
                    // so 11 is December.
                    if (reminderYear != 0) {
                        calendar.set(reminderYear, reminderMonth, reminderDay,
                                reminderHour, reminderMinute);
                        timeInMilli = calendar.getTimeInMillis();
                    } else if (isTaskEditing && editingTask.getRemindWhen() > 0) {
                        timeInMilli = editingTask.getRemindWhen();
                    }
                    intent.putExtra(AddMessageIntentService.MESSAGE_TYPE_PARAM, Message.REMINDER_TYPE_TIME);
                    intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_WHEN_PARAM, timeInMilli);
                    break;
                case Message.REMINDER_TYPE_PLACE:
                    intent.putExtra(AddMessageIntentService.MESSAGE_TYPE_PARAM, Message.REMINDER_TYPE_PLACE);
                    // A null placeName means no new place was picked, so an edit resends the
                    // stored coordinates and name. A new message here uses placeLatLng from a
                    // pick, which is also what fills the place field checked above.
                    if (isTaskEditing && placeName == null) {
                        intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_PLACE_PARAM_LAT, editingTask.getRemindPlaceLat());
                        intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_PLACE_PARAM_LNG, editingTask.getRemindPlaceLng());
                        intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_PLACE_PARAM_NAME, editingTask.getRemindPlace());
                    } else {
                        intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_PLACE_PARAM_LAT, placeLatLng.latitude);
                        intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_PLACE_PARAM_LNG, placeLatLng.longitude);
                        intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_PLACE_PARAM_NAME, placeName);
                    }
                    break;
            }
            // Only edits carry the being-edited flag, and only new messages are logged for
            // analytics.
            if (isTaskEditing) {
                intent.putExtra(AddMessageIntentService.MESSAGE_REMINDER_IS_BEING_EDITED, true);
            } else {
                logAnalyticEvent();
            }
            startService(intent);
            // The reminder type is added to the intent that started this screen and returned with
            // RESULT_OK before the screen closes.
            setResult(RESULT_OK, getIntent().putExtra(REMINDER_TYPE_EXTRA, reminderType));
            finish();
        }
    }
    /**
     * Logs a "Send Message" event, then one event for the mode; an unknown type is counted as
     * "Message Now".
     */
    private void logAnalyticEvent() {
        super.logAnalyticsEvent("Send Message", "Action");
        switch (reminderType) {
            case Message.REMINDER_TYPE_NOW:
                super.logAnalyticsEvent("Message Now", "Message");
                break;
            case Message.REMINDER_TYPE_TIME:
                super.logAnalyticsEvent("Message Time", "Message");
                break;
            case Message.REMINDER_TYPE_PLACE:
                super.logAnalyticsEvent("Message Place", "Message");
                break;
            default:
                super.logAnalyticsEvent("Message Now", "Message");
        }
    }
    /**
     * A share without EXTRA_TEXT leaves the field empty.
     */
    private void handleSendIntent(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            messageInputText.setText(sharedText);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // A picked contact replaces the default self receiver and is shown as "name (email)"; a
        // cancelled pick keeps the previous receiver.
        if (requestCode == REQUEST_SELECT_USER) {
            if (resultCode == RESULT_OK) {
                receiverName = data.getStringExtra(INTENT_RESULT_CONTACT_NAME);
                receiverEmail = data.getStringExtra(INTENT_RESULT_CONTACT_EMAIL);
                editReceiver.setText(receiverName + " (" + receiverEmail + ")");
            }
        } else if (requestCode == PLACE_SEARCH_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                // Setting placeName marks a fresh pick, so onSendMessageClicked prefers these
                // values over an edited task's stored place. The field shows the address, while
                // placeName keeps the place's name.
                placeLatLng = place.getLatLng();
                editPlace.setText(place.getAddress());
                placeName = place.getName().toString();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send_task:
                // onSendMessageClicked ignores its view argument, so passing the content root runs
                // the same checks and send as the button.
                onSendMessageClicked(findViewById(android.R.id.content));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
