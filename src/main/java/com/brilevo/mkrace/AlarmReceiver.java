/*
 * Turns a fired alarm broadcast into a status-bar notification whose tap reopens the mkrace
 * activity. onReceive reads a title and message from the broadcast's extras and wraps a
 * back-stacked intent to mkrace in a PendingIntent. It then builds the notification with sound,
 * lights and auto-cancel, and posts it through NotificationManager under mkrace.NOTIFICATION_ID.
 */
package com.brilevo.mkrace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class AlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent resultIntent = new Intent(context, mkrace.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(mkrace.class);
        stackBuilder.addNextIntent(resultIntent);
        // Both extras must be present, as _ANDROIDAddLocalNotification puts them; a missing one
        // gives null here and toString throws.
        String message = intent.getCharSequenceExtra("message").toString();
        String title   = intent.getCharSequenceExtra("title").toString();

        PendingIntent resultPendingIntent  =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        Notification mNotification = mBuilder
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.FLAG_AUTO_CANCEL)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context. NOTIFICATION_SERVICE);
        // Every alarm posts under the same ID, so a later notification replaces one still showing,
        // whatever alarm ID scheduled it.
        mNotifyMgr.notify(mkrace.NOTIFICATION_ID, mNotification);
    }
}
