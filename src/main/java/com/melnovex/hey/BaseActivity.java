/*
 * Gives each screen that extends it a way to record a content-selection event with Firebase
 * Analytics.
 */
package com.melnovex.hey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the app's screens. Logs analytics events for them.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Both values go into one bundle, which is logged as the standard select-content event.
     */
    public void logAnalyticsEvent(String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
