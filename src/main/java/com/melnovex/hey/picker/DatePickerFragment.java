/*
 * First step of a date-then-time chooser that writes its results into static fields on
 * NewActivity. The dialog opens on today's date. Once a date is set, it stores year, month and day
 * and starts the combined label with the formatted date. It then opens TimePickerFragment, which
 * appends the time to the same label.
 */
package com.melnovex.hey.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.melnovex.hey.newTask.NewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    final String TAG = "DatePickerFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Current date to be used as default in DatePickerDialog
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create and return new DatePickerDialog
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int reminderYear, int reminderMonth, int reminderDay) {
        // Acts only when the picker view is visible, so a callback from a dialog no longer on
        // screen changes nothing.
        if (view.isShown()) {
            // Get entered date
            GregorianCalendar reminderDate = new GregorianCalendar(reminderYear, reminderMonth, reminderDay);
            // Locale.CANADA fixes the weekday and month names whatever the device language; the
            // pattern gives a full weekday, a short month and a two-digit day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, MMM dd", Locale.CANADA);
            // Format date to string
            NewActivity.dateAndTime = simpleDateFormat.format(reminderDate.getTime());
            // Store the entered date values
            NewActivity.reminderYear = reminderYear;
            NewActivity.reminderMonth = reminderMonth;
            NewActivity.reminderDay = reminderDay;
            // Show timepicker
            DialogFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.show(getActivity().getSupportFragmentManager(), "TimePicker");
        }
    }
}
