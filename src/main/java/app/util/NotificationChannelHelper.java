/*
 * Registers the general notification channel, with its id and name from string resources, at
 * default importance.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.misaza.cupace.R;

/**
 * The app's general notification channel, which pushed messages are shown on (API 26+).
 */
public final class NotificationChannelHelper {

    public static void buildGeneralChannel(Context context) {
        // Channels exist only from Android O, so on earlier versions the method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.general_notification_channel_id),
                context.getString(R.string.general_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
