package com.melnovex.hey.main;

import android.support.v4.app.DialogFragment;

import com.melnovex.hey.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void signInStoresTheUserAndAsksForAProfileOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(Boolean.TRUE, read("Users/" + ME_KEY + "/isFirstLoggedIn"));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profile_dialog");
        assertTrue(dialog.getDialog().isShowing());
    }
}
