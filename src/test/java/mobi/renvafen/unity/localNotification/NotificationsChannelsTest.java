/*
 * Checks the static lookups of NotificationsChannels, using the Robolectric application as
 * context. The lookups covered are channel id, name and description by key, importance and name by
 * channel type, and how invalid types are brought back to the default. No state is shared: each
 * assertion calls one static method directly.
 */
package mobi.renvafen.unity.localNotification;

import static mobi.renvafen.unity.localNotification.NotificationsChannels.CHANNEL_TYPES_COUNT;
import static mobi.renvafen.unity.localNotification.NotificationsChannels.CHANNEL_TYPE_DEFAULT;
import static mobi.renvafen.unity.localNotification.NotificationsChannels.CHANNEL_TYPE_IMPORTANT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsChannelsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void channelLookupsUseTheStringResourcesOrFallBack() {
        // Keys come back unchanged as channel ids. For "events", the name is the key itself and
        // the description is null, which is the fallback case this test names.
        assertEquals("local", NotificationsChannels.getChannelId(context, "local"));
        assertEquals("events", NotificationsChannels.getChannelId(context, "events"));
        assertEquals("events", NotificationsChannels.getChannelName(context, "events"));
        assertNull(NotificationsChannels.getChannelDescription(context, "events"));
    }

    @Test
    public void channelTypesMapToImportanceAndNames() {
        // The important type must map to IMPORTANCE_HIGH and the default type to
        // IMPORTANCE_DEFAULT, each with its own lower-case name.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, NotificationsChannels.getChannelImportance(CHANNEL_TYPE_IMPORTANT));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, NotificationsChannels.getChannelImportance(CHANNEL_TYPE_DEFAULT));
        assertEquals("important", NotificationsChannels.getChannelTypeName(CHANNEL_TYPE_IMPORTANT));
        assertEquals("default", NotificationsChannels.getChannelTypeName(CHANNEL_TYPE_DEFAULT));
    }

    @Test
    public void validateChannelTypeKeepsValidTypesAndDefaultsTheRest() {
        assertEquals(CHANNEL_TYPE_DEFAULT, NotificationsChannels.validateChannelType(CHANNEL_TYPE_DEFAULT));
        assertEquals(CHANNEL_TYPE_IMPORTANT, NotificationsChannels.validateChannelType(CHANNEL_TYPE_IMPORTANT));
        // CHANNEL_TYPES_COUNT itself and -1 are both expected to be invalid types, so each must
        // come back as CHANNEL_TYPE_DEFAULT.
        assertEquals(CHANNEL_TYPE_DEFAULT, NotificationsChannels.validateChannelType(CHANNEL_TYPES_COUNT));
        assertEquals(CHANNEL_TYPE_DEFAULT, NotificationsChannels.validateChannelType(-1));
    }
}
