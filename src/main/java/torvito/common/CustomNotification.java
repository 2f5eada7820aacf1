/*
 * Posts a high-priority, auto-cancelling notification whose tap opens the given launcher intent.
 * On Android O and later it first creates a vibrating, high-importance channel named after the app
 * name, and that channel's id replaces the one passed in. The notification id and the
 * PendingIntent request code both come from the current time in seconds.
 */
package torvito.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

public class CustomNotification {

    public static void showNotification(Context context, String channelKey, String title, String message, Intent launcher) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // channelKey is used only below O; from O on, every call posts to appName_channel_sync.
        String channelId = channelKey;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = Utils.getAppName();
            CharSequence channelName = appName + "_channel";// The user-visible name of the channel.
            channelId = appName + "_channel_sync";
            String channelDescription = appName + "_syncing_channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Calling this again with the same id keeps the existing channel's importance and
            // vibration settings.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        mBuilder.setLargeIcon(largeIcon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setColor(ResourcesUtil.getColor(R.color.notification_accent_color));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        mBuilder.setStyle(style);
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setWhen(System.currentTimeMillis());
        Notification notification = mBuilder.build();
        // Two calls within the same second share an id, so the later notification replaces the
        // earlier one.
        int notificationId = Utils.getCurrentTimeSeconds();

        // setFlags replaces any flags the caller had already put on launcher.
        launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id is the request code, so each notification gets its own
        // PendingIntent and keeps its own extras. FLAG_ONE_SHOT lets it fire once.
        // FLAG_IMMUTABLE: required from targetSdk 31.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        notificationId,
                        launcher,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                );

        notification.contentIntent = resultPendingIntent;
        // Auto-cancel removes the notification from the shade once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(notificationId, notification);
    }
}
