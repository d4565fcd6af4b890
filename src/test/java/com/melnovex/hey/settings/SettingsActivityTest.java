/*
 * Opens SettingsActivity and clicks the first three preference rows by position, then picks the
 * third entry in the list dialog that opens. It then checks that the stored defaults changed: both
 * message notification switches are off and the snooze is "30".
 */
package com.melnovex.hey.settings;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.melnovex.hey.AppTest;
import com.melnovex.hey.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SettingsActivityTest extends AppTest {

    @Test
    public void changesThePreferencesThatTheNotificationsRead() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Clicks at positions 0 and 1 toggle the added and removed notification switches from
        // their default of true.
        screen.onItemClick(null, null, 0, 0);
        screen.onItemClick(null, null, 1, 0);
        screen.onItemClick(null, null, 2, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        idle();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(preferences.getBoolean(activity.getString(R.string.preference_message_added_notification_key), true));
        assertFalse(preferences.getBoolean(activity.getString(R.string.preference_message_removed_notification_key), true));
        // The "10" fallback applies only if nothing was written, so the value read back proves the
        // click stored "30".
        assertEquals("30", preferences.getString(activity.getString(R.string.preference_message_snooze_key), "10"));
    }
}
