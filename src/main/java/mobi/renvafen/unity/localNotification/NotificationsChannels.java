/*
 * Static helpers that resolve notification channel settings from string resources named after a
 * channel, and that map the integer channel types to names and importance levels. Resource lookups
 * fall back to the given name, or to null for descriptions, when the app defines no matching
 * string.
 */
package mobi.renvafen.unity.localNotification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationsChannels {

    public static final int CHANNEL_TYPE_DEFAULT = 0;
    public static final int CHANNEL_TYPE_IMPORTANT = 1;
    /**
     * Count of valid types, used as the exclusive upper bound in validateChannelType.
     */
    public static final int CHANNEL_TYPES_COUNT = 2;

    private NotificationsChannels() {

    }

    public static String getChannelId(Context context, String channelName) {
        // For channelName "important" this looks up "important_channel_id" and returns "important"
        // itself if that string is absent.
        final String channelIdName = String.format("%s_channel_id", channelName);
        int channelIdId = context.getResources().getIdentifier(channelIdName, "string", context.getPackageName());
        return channelIdId != 0 ? context.getResources().getString(channelIdId) : channelName;
    }

    public static String getChannelName(Context context, String channelName) {
        final String channelNameName = String.format("%s_channel_name", channelName);
        int channelNameId = context.getResources().getIdentifier(channelNameName, "string", context.getPackageName());
        return channelNameId != 0 ? context.getResources().getString(channelNameId) : channelName;
    }

    public static String getChannelDescription(Context context, String channelName) {
        final String channelDescriptionName = String.format("%s_channel_description", channelName);
        int channelDescriptionId = context.getResources().getIdentifier(channelDescriptionName, "string", context.getPackageName());
        return channelDescriptionId != 0 ? context.getResources().getString(channelDescriptionId) : null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int getChannelImportance(int type) {
        switch (type) {
            case CHANNEL_TYPE_IMPORTANT:
                return NotificationManager.IMPORTANCE_HIGH;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }

    public static String getChannelTypeName(int type) {
        switch (type) {
            case CHANNEL_TYPE_IMPORTANT:
                return "important";
            default:
                return "default";
        }
    }

    public static int validateChannelType(int type) {
        // Any type outside 0 to 1 becomes the default type, e.g. 5 or -1 becomes 0.
        if (type >= 0 && type < CHANNEL_TYPES_COUNT)
            return type;
        return CHANNEL_TYPE_DEFAULT;
    }
}
