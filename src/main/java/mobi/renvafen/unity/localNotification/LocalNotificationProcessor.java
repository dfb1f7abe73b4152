/*
 * Schedules and cancels local notifications for an activity through AlarmManager, and
 * AlarmReceiver shows each one when its alarm fires. Each alarm's PendingIntent uses the
 * notification id as its request code. The largest id scheduled so far is kept in private
 * preferences, so cancelAllLocalNotifications can walk ids 1 through that maximum.
 */
package mobi.renvafen.unity.localNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

public class LocalNotificationProcessor {

    private static final String PREFS_NAME = "LNPPrefs";
    private static final String ID_KEY = "id";

    private Activity activity;
    private SharedPreferences preferences;

    public LocalNotificationProcessor(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addLocalNotification(String title, String message, int id, long triggerSeconds) {
        // Ids start at 1 because cancellation loops from 1; zero or negative ids are ignored.
        if (id <= 0) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        AlarmReceiver.LocalNotificationIntentBuilder intentBuilder = new AlarmReceiver.LocalNotificationIntentBuilder();
        Intent intent = intentBuilder.build(title, message, id, activity);

        // Scheduling the same id again matches the existing PendingIntent, so FLAG_UPDATE_CURRENT
        // swaps in the new extras and AlarmManager replaces the old alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Seconds are widened to long before multiplying, e.g. 60 seconds gives now plus 60000 ms.
        long triggerTime = System.currentTimeMillis() + triggerSeconds * 1000;

        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        // Set up last notification id:
        if (preferences.getInt(ID_KEY, 0) >= id) {
            return;
        }
        preferences.edit().putInt(ID_KEY, id).apply();
    }

    public void cancelAllLocalNotifications() {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Cancel every scheduled alarm up to the last stored notification id.
        int lastId = preferences.getInt(ID_KEY, 0);
        // No extras are needed because PendingIntent matching ignores extras; the target class and
        // request code are enough to find each alarm.
        Intent intent = new Intent(activity, AlarmReceiver.class);
        for (int i = 1; i <= lastId; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
        NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(activity);
        notificationCompat.cancelAll();

        // Clearing the stored maximum makes the next cancel loop empty until new notifications are
        // added.
        preferences.edit().remove(ID_KEY).apply();
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(activity.getApplicationContext()).areNotificationsEnabled();
    }
}
