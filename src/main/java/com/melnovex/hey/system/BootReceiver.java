/*
 * onReceive has an empty body, so broadcasts delivered here cause no action. The private helper
 * posts an auto-cancelling notification that uses the app name as its title and the given text as
 * its body, and opens MainActivity when tapped. Its id comes from CommonUtils.getRandomNumber.
 */
package com.melnovex.hey.system;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.melnovex.hey.R;
import com.melnovex.hey.util.CommonUtils;
import com.melnovex.hey.main.MainActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    private void sendTextNotification(Context context, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_lightbulb_outline_white_24px)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0))
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(CommonUtils.getRandomNumber(), builder.build());
    }
}
