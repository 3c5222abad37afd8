/*
 * Posts a single "remind me to move" notification from one shared instance returned by
 * getInstance. showRemindMeNotification first cancels any earlier one under
 * WARM_UP_NOTIFICATION_ID, builds a fresh notification and posts it under that same id. The cancel
 * and post paths share one NotificationManagerCompat, created from whichever context reaches it
 * first.
 */
package com.teltario.wellness.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.teltario.wellness.R;
import com.teltario.wellness.service.CollectStepCountService;
import com.teltario.wellness.utils.Log;

public class NotificationHelperRemindMe {
    private static final String TAG = NotificationHelperRemindMe.class.getSimpleName();

    /**
     * Public, static and not final, so any code can change it. It holds 1001, the same value as
     * WORKOUT_NOTIFICATION_ID.
     */
    public static int WARM_UP_NOTIFICATION_ID = 1001;

    private static NotificationHelperRemindMe mNotificationHelper;
    private NotificationManagerCompat notificationManager = null;

    public static NotificationHelperRemindMe getInstance() {
        if (null == mNotificationHelper) {
            mNotificationHelper = new NotificationHelperRemindMe();
        }
        return mNotificationHelper;
    }

    public void cancelNotification(int nNotifyId, Context context) {
        if (context == null) {
            Log.d(TAG, "[cancelNotification] Context == null");
            return;
        }

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        notificationManager.cancel(nNotifyId);
    }

    private void showNotification(int nNotifyId, Notification notification, Context context) {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        notificationManager.notify(nNotifyId, notification);
    }

    public void showRemindMeNotification(Context context) {
        if (context == null) {
            Log.d(TAG, "[showRemindMeNotification] Context == null");
            return;
        }

        cancelNotification(WARM_UP_NOTIFICATION_ID, context);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setVibrate(new long[]{0})
                        .setSmallIcon(R.drawable.asus_zf_notification_walking_icon)
                        .setContentTitle(context.getString(R.string.warm_up))
                        .setContentText(context.getResources().getString(R.string.remind_me_to_move));

        // When isSdkVersionUpperThan25 is false, the walking icon is replaced by the app icon and
        // the background image is added as the large icon.
        if (!CollectStepCountService.isSdkVersionUpperThan25) {
            builder.setSmallIcon(R.mipmap.zenfit_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_zenfit_microapp_bg));
        }

        Notification notification = builder.build();

        showNotification(WARM_UP_NOTIFICATION_ID, notification, context);
    }
}
