/*
 * Tests LocalNotificationProcessor against Robolectric's shadow alarm and notification managers.
 * They cover three cases: notifications scheduled as alarms and posted once those alarms fire,
 * cancelling all of them together, and the enabled flag following the system setting. Before each
 * test, setUp starts the game activity through GameHost and builds a new processor on that
 * activity.
 */
package mobi.renvafen.unity.localNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import mobi.renvafen.unity.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationProcessorTest {
    private Activity activity;
    private LocalNotificationProcessor processor;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = GameHost.startGame();
        processor = new LocalNotificationProcessor(activity);
        // The shadow lists the alarms the processor scheduled and lets the test fire them without
        // waiting for their trigger times.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationsArePostedWhenTheirAlarmsFire() throws Exception {
        processor.addLocalNotification("Energy", "Your energy is full", 1, 60);
        processor.addLocalNotification("Chest", "A chest is ready", 2, 120);
        // An id of 0 is expected to schedule nothing, so three calls must leave exactly two
        // alarms.
        processor.addLocalNotification("Ignored", "id 0", 0, 10);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The PendingIntent behind the earliest scheduled alarm must be immutable.
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isImmutable());

        GameHost.fireAlarms(activity);

        Notification first = shadowOf(notifications).getNotification(1);
        Notification second = shadowOf(notifications).getNotification(2);
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("Energy", shadowOf(first).getContentTitle());
        assertEquals("Your energy is full", shadowOf(first).getContentText());
        assertEquals("A chest is ready", shadowOf(second).getContentText());
        // Posted notifications must use the channel whose id is "local", and tapping them must go
        // through an immutable PendingIntent.
        assertEquals("local", first.getChannelId());
        assertTrue(shadowOf(first.contentIntent).isImmutable());
    }

    @Test
    public void cancelAllCancelsEveryAlarmAndForgetsTheLastId() throws Exception {
        processor.addLocalNotification("Energy", "Your energy is full", 1, 60);
        processor.addLocalNotification("Chest", "A chest is ready", 3, 120);
        // Sending the earliest alarm's operation by hand and idling the main looper posts only the
        // id 1 notification. The cancel below must then clear both a posted notification and the
        // alarm still pending for id 3.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());

        processor.cancelAllLocalNotifications();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        // After the cancel, the processor's "LNPPrefs" preferences must no longer hold an "id"
        // key.
        assertFalse(activity.getSharedPreferences("LNPPrefs", 0).contains("id"));
    }

    @Test
    public void notificationsEnabledFollowsTheSystemSetting() {
        assertTrue(processor.areNotificationsEnabled());
        // Turning notifications off in the shadow manager must flip the processor's answer
        // straight away, with no new processor.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(processor.areNotificationsEnabled());
    }
}
