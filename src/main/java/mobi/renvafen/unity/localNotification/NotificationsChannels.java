package mobi.renvafen.unity.localNotification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationsChannels {

    public static final int CHANNEL_TYPE_DEFAULT = 0;
    public static final int CHANNEL_TYPE_IMPORTANT = 1;
    public static final int CHANNEL_TYPES_COUNT = 2;

    private NotificationsChannels() {

    }

    public static String getChannelId(Context context, String channelName) {
        String channelId;
        final String channelIdName = String.format("%s_channel_id", channelName);
        int channelIdId = context.getResources().getIdentifier(channelIdName, "string", context.getPackageName());
        channelId = channelIdId != 0 ? context.getResources().getString(channelIdId) : channelName;
        return channelId;
    }

    public static String getChannelName(Context context, String channelName) {
        String channelHumanName;

        final String channelNameName = String.format("%s_channel_name", channelName);
        int channelNameId = context.getResources().getIdentifier(channelNameName, "string", context.getPackageName());
        channelHumanName = channelNameId != 0 ? context.getResources().getString(channelNameId) : channelName;
        return channelHumanName;
    }

    public static String getChannelDescription(Context context, String channelName) {
        String channelDescription;

        final String channelDescriptioName = String.format("%s_channel_description", channelName);
        int channelDescriptioId = context.getResources().getIdentifier(channelDescriptioName, "string", context.getPackageName());
        channelDescription = channelDescriptioId != 0 ? context.getResources().getString(channelDescriptioId) : null;
        return channelDescription;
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
        if (type >= 0 && type < CHANNEL_TYPES_COUNT)
            return type;
        return CHANNEL_TYPE_DEFAULT;
    }
}
