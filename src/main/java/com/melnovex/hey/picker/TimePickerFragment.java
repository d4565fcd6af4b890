/*
 * Second step of the date-then-time chooser, opened by DatePickerFragment. It shows a 12-hour time
 * dialog starting at the current time and appends the chosen time to the date text in
 * NewActivity.dateAndTime. It then shows the result in the host activity's date-and-time field and
 * stores the hour and minute in NewActivity's static fields.
 */
package com.melnovex.hey.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.melnovex.hey.R;
import com.melnovex.hey.newTask.NewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    final String TAG = "TimePickerFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Current time to be used as default in TimePickerDialog
        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Create and return new TimePickerDialog instance
        return new TimePickerDialog(getActivity(), this, hour, minute, false);
    }

    @Override
    public void onTimeSet(TimePicker view, int reminderHour, int reminderMinute) {
        if (view.isShown()) {
            // Only hour and minute feed the format below, so the fixed date parts have no effect
            // on the output.
            GregorianCalendar remindTime = new GregorianCalendar(1992, 12, 26, reminderHour, reminderMinute);
            // Hour-of-day 14 with minute 5 formats as "02:05 PM", which is appended after a comma
            // to the date text.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.CANADA);
            String remindTimeString = simpleDateFormat.format(remindTime.getTime());
            NewActivity.dateAndTime = String.format(Locale.getDefault(), "%s, %s", NewActivity.dateAndTime,
                    remindTimeString);

            // Display the change
            TextInputEditText remindWhenEditText = getActivity().findViewById(R.id.new_edit_date_and_time);
            // The host activity must contain new_edit_date_and_time, since the view is looked up
            // there and used without a null check.
            remindWhenEditText.setText(NewActivity.dateAndTime);


            // Store the entered hour and minute
            NewActivity.reminderHour = reminderHour;
            NewActivity.reminderMinute = reminderMinute;
        }
    }
}
