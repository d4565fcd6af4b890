package com.melnovex.hey.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melnovex.hey.R;

/**
 * Sets the notification and snooze preferences that MessageService and NotificationService read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
