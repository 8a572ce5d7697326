package com.seltara.cms.emergencyalertsystemsimulator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

// Posts a built notification at a set time: the alarm's broadcast comes back to this receiver
public class AlarmScheduler extends BroadcastReceiver {

    /**
     * Builds the notification now and carries it whole in the intent. The hash of channelId is
     * both the notification id and the request code, so scheduling the same channel again replaces
     * its earlier alarm.
     */
    public void scheduleNotification(Context context, long timeInMilliseconds, String channelId, NotificationCompat.Builder builder) {
        Intent intent = new Intent(context, AlarmScheduler.class);
        intent.putExtra("notification", builder.build());
        intent.putExtra("notificationId", channelId.hashCode());

        // One alarm for each channel, so that scheduled alerts don't replace each other
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, channelId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch, and wakes the device to
        // deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra("notification");
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each channel's alert is posted as its own notification
        mNotifyMgr.notify(intent.getIntExtra("notificationId", 0), notification);
    }
}
