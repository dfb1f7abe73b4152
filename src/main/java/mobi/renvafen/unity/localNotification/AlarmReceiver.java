/*
 * Posts a local notification when a scheduled alarm broadcast arrives.
 * LocalNotificationIntentBuilder packs a title, message and id into the broadcast intent.
 * onReceive reads those same extras back and builds a notification that opens the app's launch
 * activity when tapped, then posts it under that id. On Android O and later the notification goes
 * to a high-importance channel created on first use; on older versions the builder's priority is
 * set instead.
 */
package mobi.renvafen.unity.localNotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extra keys shared by the intent builder and onReceive; changing one side without the other
     * loses the data.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String ID = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The channel id comes from the app's "local_channel_id" string resource, so the app must
        // define it; this lookup runs on every broadcast, before any other check.
        String channelId = context.getString(
                context.getResources().getIdentifier("local_channel_id", "string", context.getPackageName()));

        Bundle bundle = intent.getExtras();
        // A broadcast without extras carries nothing to show, so nothing is posted.
        if (bundle == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // An app without its own "local_notification_icon" drawable gets the system reminder icon,
        // since getIdentifier returns 0 when nothing matches.
        int iconId = context.getResources().getIdentifier("local_notification_icon", "drawable", context.getPackageName());
        if (iconId == 0) {
            iconId = android.R.drawable.ic_popup_reminder;
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Main";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // The channel is created only once; an existing channel keeps its own settings, so the
            // importance and vibration set here apply only the first time.
            if (channel == null) {
                channel = new NotificationChannel(channelId, name, importance);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(context, channelId);

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (notificationIntent == null) {
                return;
            }
            // These flags bring an already running launch activity to the front instead of
            // stacking a new copy on top.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            builder
                    .setContentTitle(bundle.getString(TITLE))
                    .setSmallIcon(iconId)
                    .setContentText(bundle.getString(MESSAGE))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(bundle.getString(TITLE));

        } else {
            builder = new NotificationCompat.Builder(context);

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (notificationIntent == null) {
                return;
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            builder
                    .setContentTitle(bundle.getString(TITLE))
                    .setSmallIcon(iconId)
                    .setContentText(bundle.getString(MESSAGE))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(bundle.getString(TITLE))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Notification notification = builder.build();
        // Posting under the scheduled id means a later alarm with the same id replaces the earlier
        // notification; a missing id extra reads as 0.
        notificationManager.notify(bundle.getInt(ID), notification);
    }

    static class LocalNotificationIntentBuilder {
        /**
         * Builds the explicit broadcast intent that AlarmManager later delivers to onReceive.
         */
        Intent build(String title, String message, int id, Activity activity) {
            Intent intent = new Intent(activity, AlarmReceiver.class);
            intent.putExtra(TITLE, title);
            intent.putExtra(MESSAGE, message);
            intent.putExtra(ID, id);
            return intent;
        }
    }
}
