/*
 * Posts a high-priority notification and runs as a foreground service under notification id 1, the
 * id ScreenshotService cancels when it is destroyed. Tapping the notification broadcasts the
 * shared click action, addressed to this app's package only. When ScreenshotController reports
 * notification capture is available, a receiver registered here waits 1.5 s, sends
 * screenshot_respond_receiver locally and stops this service.
 */
package com.screenshot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.R;

import moo.locker.util.ResourcesUtil;

public class ScreenshotShotterService extends Service {
    public static String SCREENSHOT_SUCCESS_ACTION = "screenshot_success";
    public static String SCREENSHOT_FILE_PATH_KEY = "screenshot_file_path";

    /**
     * Same action string as in ScreenshotService, so one notification click reaches the receivers
     * of both services when both are registered.
     */
    private static String screenshotClickAction = "notification.screenshot.onclick";

    private final BroadcastReceiver screenshotResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("screenshot_respond_receiver"));
                    stopSelf();
                }
            }, 1500);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ResourcesUtil.init(getApplicationContext());

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel must exist before a
        // notification that names it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = "Screenshot Notifications";
            String channelDescription = "Screenshot related app/browser to prevent spam";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("screenshot_channel_1", channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{500});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        ResourcesUtil.init(getApplicationContext());
        Intent clickIntent = new Intent(screenshotClickAction);
        // Naming this app's package lets the click reach receivers registered as not exported.
        // FLAG_ONE_SHOT makes the PendingIntent usable once; targetSdk 31+ needs FLAG_IMMUTABLE.
        clickIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, clickIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id here must equal the one created above.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "screenshot_channel_1");
        builder.setAutoCancel(true);
        builder.setDefaults(Color.WHITE); // -1, as Notification.DEFAULT_ALL
        builder.setSmallIcon(R.drawable.ic_moo);
        builder.setTicker("Gig Screenshot");
        // 2 is the highest legacy priority; it is used before Android O, where no channel sets
        // importance.
        builder.setPriority(2);
        builder.setContentTitle(ResourcesUtil.getString(R.string.screenshot_notification_title));
        builder.setContentText(ResourcesUtil.getString(R.string.screenshot_notification_content));
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
        builder.setContentIntent(pendingIntent);
        builder.setContentInfo("Info");

        // Goes foreground only when the notification manager was obtained, then tells local
        // listeners the notification is showing.
        if (notificationManager != null) {
            startForeground(1, builder.build());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("screenshot_notification_shown_receiver"));
        }

        // The receiver is only registered in notification-capture mode; otherwise a click still
        // fires the broadcast, but this service does not react to it.
        if (ScreenshotController.isNotificationCaptureAvailable(getApplicationContext())) {
            IntentFilter clickFilter = new IntentFilter(screenshotClickAction);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenshotResultReceiver, clickFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenshotResultReceiver, clickFilter);
            }
        }
        // Returns the base Service default, which is START_STICKY on current target SDKs.
        return super.onStartCommand(intent, flags, startId);
    }
}
