/*
 * Builds and posts the app's notifications for goal reached, ongoing workout, sleep tracking,
 * first-day activity and three-day streaks, all from one process-wide instance returned by
 * getInstance. Every public show method first returns early on a null context or service, then
 * builds PendingIntents that open StartActivity, NextGoalActivity or a custom display activity. It
 * assembles a NotificationCompat.Builder, usually with a WearableExtender background, and either
 * posts it by id or passes it to startForeground so it stays bound to a running service. The
 * three-argument workout overloads work out the play state and elapsed time, then hand off to the
 * boolean/String overload. Cancel methods and the posting paths share one lazily created
 * NotificationManagerCompat and the integer ids declared below, and several steps send broadcasts
 * such as "action_new_day" and "action_new_day_cancel".
 */
package com.teltario.wellness.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.teltario.sharedata.WorkoutCurrentInfoSyncItem;
import com.teltario.wellness.R;
import com.teltario.wellness.StartActivity;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.dbhelper.Coach;
import com.teltario.wellness.service.CollectStepCountService;
import com.teltario.wellness.sleep.SleepNofication;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.StepHelper;
import com.teltario.wellness.utils.Utility;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * The key/value pair marks the StartActivity intent that toggles a workout. CHANGE_WORKOUT_ID
     * is also that PendingIntent's request code. The view intent uses code 0. Both intents target
     * StartActivity and differ only in extras, which PendingIntent matching ignores, so the
     * distinct code keeps them apart.
     */
    public static final String CONTROL_WORKOUT_STATUS = "changeStatus";
    public static final int CHANGE_WORKOUT_ID = 77;
    public static final String NOTIFY_ID = "nofity_id";
    public static final String TARGET_GOAL = "targetgoal";
    public static final String WORKOUT_TYPE = "coach_type";
    public static final String STEPS_END_TIME = "end_time";
    public static final String TODAY_STEPS = "today_steps";
    /**
     * Ids pick the slot that notify and cancel act on within the app, so each kind keeps its own
     * value. WARM_UP_NOTIFICATION_ID in NotificationHelperRemindMe also holds 1001, the same value
     * as WORKOUT_NOTIFICATION_ID.
     */
    public static final int REACH_GOAL_NOTIFICATION_ID = 1000;
    public static final int WORKOUT_NOTIFICATION_ID = 1001;
    public static final int SLEEP_NOTIFICATION_ID = 1002;
    public static final int ACTIVITY_FIRST_DAY_NOTIFICATION_ID = 1006;
    public static final int ACTIVITY_3DAYS_STEP_REACH_GOAL_NOTIFICATION_ID = 1007;
    public static final int COACH_3DAYS_REACH_GOAL_NOTIFICATION_ID = 2001;
    public static final int COACH_TO_NOTIFICATION_ID = 4001;

    public static final int TYPE_RUN = 100;
    public static final int TYPE_PUSHUP = 101;
    public static final int TYPE_SITUP = 102;
    public static final int TYPE_WALK = 103;
    public static final int TYPE_CYCLING = 104;
    public static final int TYPE_SHOULDER_PRESS = 105;
    public static final int TYPE_CHEST_PRESS = 106;
    public static final int TYPE_BUTTERFLY = 107;
    public static final int TYPE_LAT_PULL_DOWN = 108;

    private static NotificationHelper mNotificationHelper;
    /**
     * Read from WApplication when the instance is constructed, so the first getInstance call must
     * happen after the application object is available.
     */
    private CoachDataModel mCoachDataModel = WApplication.getInstance().getCoachDataModel();
    /**
     * Created from whichever context reaches a method first, then reused by every later call.
     */
    private NotificationManagerCompat notificationManager = null;

    public Coach mWorkout = null;
    public int mRandomNumber = 6500;

    /**
     * Lazily creates the instance on the first call and returns that same object afterwards.
     */
    public static NotificationHelper getInstance() {
        if (null == mNotificationHelper) {
            mNotificationHelper = new NotificationHelper();
        }
        return mNotificationHelper;
    }

    /**
     * Posts the goal-reached notification with an add-goal action, an open-on-phone action only
     * when connected to the handheld, and an open-on-wear action, then broadcasts
     * "action_new_day".
     */
    public void showReachGoalNotification(float nGoalStepValue, boolean bConnectedToHandheld, Context context) {
        if (context == null) {
            Log.d(TAG, "[showReachGoalNotification] Context == null");
            return;
        }

        Log.i(TAG, "showReachGoalNotification, stepGoal = " + nGoalStepValue + ", isConnected = " + bConnectedToHandheld);

        // Clearing the old goal notification first also sends "action_new_day_cancel". That
        // broadcast therefore always goes out before the "action_new_day" sent at the end.
        cancelNotification(REACH_GOAL_NOTIFICATION_ID, context);

        Intent viewIntent = new Intent(context, NextGoalActivity.class);
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(context, REACH_GOAL_NOTIFICATION_ID, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openPhoneIntent = new Intent("action_open_on_phone");
        PendingIntent openOnPhonePendingIntent = PendingIntent.getBroadcast(context, REACH_GOAL_NOTIFICATION_ID, openPhoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openWearIntent = new Intent(context, StartActivity.class);
        openWearIntent.putExtra(NOTIFY_ID, REACH_GOAL_NOTIFICATION_ID);
        PendingIntent openOnWearPendingIntent =
                PendingIntent.getActivity(context, REACH_GOAL_NOTIFICATION_ID, openWearIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action addGoal = new NotificationCompat.Action.Builder(
                R.drawable.asus_zf_notification_add_goal, context.getString(R.string.add_five_percent), viewPendingIntent)
                .build();

        NotificationCompat.Action openOnPhone = new NotificationCompat.Action.Builder(
                R.drawable.open_on_phone_icon, context.getString(R.string.open_on_phone_title), openOnPhonePendingIntent)
                .build();

        NotificationCompat.Action openOnWear = new NotificationCompat.Action.Builder(
                R.drawable.open_on_wear_icon, context.getString(R.string.open_on_wear_title), openOnWearPendingIntent)
                .build();

        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_zenfit_microapp_bg));

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(getNotificationSmallIcon(-1))
                        .setVibrate(new long[]{2000})
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(context.getString(R.string.notify_activity_reach_goal_title))
                        .setContentText(bConnectedToHandheld ? context.getString(R.string.notify_activity_reach_goal_content_connected)
                                : context.getString(R.string.notify_activity_reach_goal_content))
                        .addAction(addGoal)
                        .extend(wearableExtender);
        // The actions are added in a fixed order, so open-on-wear is the second action when
        // disconnected and the third when connected.
        if (bConnectedToHandheld){
            notificationBuilder.addAction(openOnPhone);
        }
        notificationBuilder.addAction(openOnWear);
        Notification notification = notificationBuilder.build();

        showNotification(REACH_GOAL_NOTIFICATION_ID, notification, context);
        Intent intent = new Intent("action_new_day");
        context.sendBroadcast(intent);
    }

    /**
     * Shows the workout card through a custom display activity and makes the service foreground.
     * The null check covers only context, so service must be non-null.
     */
    public void showWorkoutNotification(Service service, Context context) {
        if (context == null) {
            Log.d(TAG, "[showWorkoutNotification] Context == null");
            return;
        }

        Intent viewIntent = new Intent(context, NotificationWorkoutInfoActivity.class);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        float margin_top = context.getResources().getDimension(R.dimen.notification_title_margin_top);
        float title_text_size = context.getResources().getDimension(R.dimen.notification_title_text_size);
        float title_text_height = Utility.getFontHeight(title_text_size);
        float items_text_size = context.getResources().getDimension(R.dimen.notification_workout_items_text_size);
        float items_text_height = 3 * Utility.getFontHeight(items_text_size); // three lines of workout items
        // The custom card height is the top margin plus one title line plus three item lines,
        // rounded up. For example, a margin of 10, a title height of 20.4 and an item height of 15
        // give 10 + 20.4 + 45 = 75.4, which becomes 76.
        int nWorkoutNotificationHeight = (int)Math.ceil(margin_top + title_text_height + items_text_height);
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setCustomContentHeight(nWorkoutNotificationHeight)
                .setDisplayIntent(viewPendingIntent)
                .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_zenfit_microapp_bg));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.zenfit_icon)
                        .setAutoCancel(true)
                        .setContentTitle(formatTitle(mCoachDataModel.getCoachStateTitle(context), context))
                        .extend(wearableExtender);

        // startForeground posts the notification itself. The manager is only prepared here for
        // later cancel calls.
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }

        service.startForeground(WORKOUT_NOTIFICATION_ID, builder.build());
    }

    public void showWorkoutNotification(Service service) {
        if (service == null) {
            Log.d(TAG, "showWorkoutNotification(), service == null");
            return;
        }
        // Any coach state other than PAUSE counts as playing, and the elapsed time comes from
        // CoachDataModel's total time.
        boolean workoutStateIsPause = (mCoachDataModel.getState() == CoachDataModel.eState.PAUSE);
        boolean workoutStateIsPlay = !workoutStateIsPause;
        String strWorkoutTime = Utility.formatTime(mCoachDataModel.getTotalTime());

        showWorkoutNotification(service, workoutStateIsPlay, strWorkoutTime);
    }

    public void showWorkoutNotification(Service service, WorkoutCurrentInfoSyncItem workoutCurrentInfoSyncItem) {
        if (service == null || workoutCurrentInfoSyncItem == null) {
            Log.w(TAG, "showWorkoutNotification(), service == null || syncItem == null");
            return;
        }
        // A synced state of 0 means running. In that case the elapsed time is now minus the sync
        // timestamp plus the stored duration. For example, a timestamp 10 s old and a duration of
        // 50 s give (10000 + 50000) / 1000 = 60 s. Otherwise only the stored duration is used.
        // Integer division drops partial seconds.
        boolean workoutStateIsStarted = (workoutCurrentInfoSyncItem.getState() == 0);

        long timeDiff = (workoutStateIsStarted ? (System.currentTimeMillis() - workoutCurrentInfoSyncItem.getTimeStamp() + workoutCurrentInfoSyncItem.getDurationInSec() * 1000L)
                : (workoutCurrentInfoSyncItem.getDurationInSec() * 1000L)) / 1000L;
        String strWorkoutTime = Utility.formatTime(timeDiff);

        showWorkoutNotification(service, workoutStateIsStarted, strWorkoutTime);
    }

    /**
     * Builds the compact workout notification: title from the coach state, elapsed time as text,
     * tap to open StartActivity, and a single pause/start action. The notification is bound to the
     * service as foreground.
     */
    public void showWorkoutNotification(Service service, boolean workoutStateIsStarted, String strWorkoutTime) {
        if (service == null) {
            Log.d(TAG, "showWorkoutNotification(), service == null");
            return;
        }

        // These hints make the action launch an activity and show inline on a wearable.
        NotificationCompat.Action.WearableExtender actionWearableExtender =
            new NotificationCompat.Action.WearableExtender()
                    .setHintLaunchesActivity(true)
                    .setHintDisplayActionInline(true);

        Intent viewIntent = new Intent(service, StartActivity.class);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(service, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent changeStatusIntent = new Intent(service, StartActivity.class);
        changeStatusIntent.putExtra(CONTROL_WORKOUT_STATUS, CHANGE_WORKOUT_ID);
        PendingIntent changePendingIntent =
                PendingIntent.getActivity(service, CHANGE_WORKOUT_ID, changeStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A running workout offers the pause icon and label, and a stopped one offers start. The
        // labels are literal strings, not resources.
        int workoutStatusImageId = workoutStateIsStarted ? R.drawable.asus_wellness_ic_coach_pause : R.drawable.asus_wellness_ic_coach_play;
        String workoutStatusLabel = workoutStateIsStarted ? "Pause" : "Start";
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(workoutStatusImageId, workoutStatusLabel, changePendingIntent)
                .extend(actionWearableExtender)
                .build();

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(service)
                        .setSmallIcon(mCoachDataModel.getWorkoutTypeIcon())
                        .setAutoCancel(true)
                        .setContentTitle(mCoachDataModel.getWorkoutStateTitle(service))
                        .setContentText(strWorkoutTime)
                        .setContentIntent(viewPendingIntent)
                        .addAction(action);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(service);
        }

        service.startForeground(WORKOUT_NOTIFICATION_ID, builder.build());
    }

    /**
     * Sleep-tracking card, built like the workout card, with the custom height derived from the
     * sleep image's pixel height.
     */
    public void showSleepNotification(Service service, Context context) {
        if (context == null) {
            Log.d(TAG, "[showSleepNotification] Context == null");
            return;
        }

        Intent viewIntent = new Intent(context, SleepNofication.class);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        float margin_top = context.getResources().getDimension(R.dimen.notification_title_margin_top);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_wellness_ic_sleep_b);
        int hei = bm.getHeight();
        int image_height = (int) Math.ceil(hei);
        float items_text_size = context.getResources().getDimension(R.dimen.notification_sleep_track_text_size);
        float items_text_height = Utility.getFontHeight(items_text_size);
        // The height is the image height plus the top margin plus one text line, rounded up. For
        // example, 48 + 10 + 18.5 = 76.5 becomes 77.
        int nSleepTrackTrackHeight = (int) Math.ceil(image_height + margin_top + items_text_height);
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setCustomContentHeight(nSleepTrackTrackHeight)
                .setDisplayIntent(viewPendingIntent)
                .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_zenfit_microapp_bg));
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.zenfit_icon)
                        .setAutoCancel(true)
                        .setContentTitle(formatTitle(context.getString(R.string.sleep_tracking), context))
                        .extend(wearableExtender);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }

        service.startForeground(SLEEP_NOTIFICATION_ID, builder.build());
    }

    /**
     * Posts a plain ongoing-sleep notification showing the given time under the same
     * SLEEP_NOTIFICATION_ID, so it replaces the card variant while the service stays foreground.
     */
    public void showSleepNotification(Service service, String time, Context context) {
        if (context == null) {
            Log.d(TAG, "[showSleepNotification] Context == null");
            return;
        }

        Intent viewIntent = new Intent(context, StartActivity.class);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.asus_zf_notification_sleep_icon)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.notification_activity_on_going))
                        .setContentText(time)
                        .setContentIntent(viewPendingIntent);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }

        service.startForeground(SLEEP_NOTIFICATION_ID, builder.build());
    }

    /**
     * Posts the first-day notification under the caller's id, which also serves as the request
     * code and NOTIFY_ID extra so StartActivity can tell which notification was tapped.
     */
    public void showFirstActivityNotification (int nNotifyId, Context context) {
        if (context == null) {
            Log.d(TAG, "[showFirstActivityNotification] Context == null");
            return;
        }

        Log.i(TAG, "showFirstActivityNotification, notifyId = " + nNotifyId);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }

        Intent viewIntent = new Intent(context, StartActivity.class);
        viewIntent.putExtra(NOTIFY_ID, nNotifyId);
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(context, nNotifyId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action openOnWear = new NotificationCompat.Action.Builder(
                R.drawable.open_on_wear_icon, context.getString(R.string.open_on_wear_title), viewPendingIntent)
                .build();

        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_zenfit_microapp_bg));
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(getNotificationSmallIcon(nNotifyId))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(context.getString(R.string.notify_activity_first_day_title))
                        .setContentText(context.getString(R.string.notify_activity_first_day_content))
                        .addAction(openOnWear)
                        .extend(wearableExtender);

        notificationManager.notify(nNotifyId, builder.build());
        // Only the first-day id sends "action_cancel_notification", and it does so after posting.
        if (nNotifyId == ACTIVITY_FIRST_DAY_NOTIFICATION_ID) {
            Intent intent = new Intent("action_cancel_notification");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Posts a three-day streak notification. The step-goal id gets an add-goal action and the
     * coach id gets the workout's icon and name. workoutType is unboxed, so it must be non-null.
     */
    public void show3DaysNotification(int nNotifyId, Long workoutType, Context context) {
        if (context == null) {
            Log.d(TAG, "[show3DaysNotification] Context == null");
            return;
        }

        Log.i(TAG, "show3DaysNotification, notifyId = " + nNotifyId + ", workoutType = " + workoutType);

        Intent viewIntent = new Intent(context, NextGoalActivity.class);
        long goal = StepHelper.getTargetValue(context);
        viewIntent.putExtra(TARGET_GOAL, goal);
        viewIntent.putExtra(NOTIFY_ID, nNotifyId);
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(context, workoutType.intValue()+nNotifyId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openWearIntent = new Intent(context, StartActivity.class);
        openWearIntent.putExtra(NOTIFY_ID, nNotifyId);
        openWearIntent.putExtra(WORKOUT_TYPE, workoutType);
        PendingIntent openOnWearPendingIntent =
                PendingIntent.getActivity(context, workoutType.intValue()+nNotifyId, openWearIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action addGoal = new NotificationCompat.Action.Builder(
                R.drawable.asus_zf_notification_add_goal, context.getString(R.string.add_five_percent), viewPendingIntent)
                .build();

        NotificationCompat.Action openOnWear = new NotificationCompat.Action.Builder(
                R.drawable.open_on_wear_icon, context.getString(R.string.open_on_wear_title), openOnWearPendingIntent)
                .build();

        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_zenfit_microapp_bg));

        // These values are the defaults. Each branch below may replace the icon and adds content
        // text. An id matching neither branch keeps the plain icon, no text and only the
        // open-on-wear action.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.zenfit_icon)
                        .setVibrate(new long[]{2000})
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(context.getString(R.string.notify_reach_goal_threedays_title))
                        .extend(wearableExtender);

        if (nNotifyId == ACTIVITY_3DAYS_STEP_REACH_GOAL_NOTIFICATION_ID) {
            builder.setSmallIcon(getNotificationSmallIcon(-1));
            builder.setContentText(context.getString(R.string.notify_activity_reach_goal_threedays_content));
            builder.addAction(addGoal);

        } else if (nNotifyId == COACH_3DAYS_REACH_GOAL_NOTIFICATION_ID) {

            CoachDataModel.ThreeDaysNotificationInfo info = mCoachDataModel.getWorkoutInfo(context, workoutType.intValue());
            builder.setSmallIcon(info.getIcon());

            // The workout name is lowercased before being inserted into the content format string.
            String workoutType_lower = info.getName().toLowerCase();

            builder.setContentText(context.getString(R.string.notify_coach_reach_goal_threedays_content, workoutType_lower));
        }

        builder.addAction(openOnWear);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }

        // The step id clears its own slot. Any other id clears the coach slot, while the
        // notification below is still posted under nNotifyId.
        if (nNotifyId == ACTIVITY_3DAYS_STEP_REACH_GOAL_NOTIFICATION_ID) {
            notificationManager.cancel(ACTIVITY_3DAYS_STEP_REACH_GOAL_NOTIFICATION_ID);
        } else {
            notificationManager.cancel(COACH_3DAYS_REACH_GOAL_NOTIFICATION_ID);
        }
        notificationManager.notify(nNotifyId, builder.build());
    }

    /**
     * Clears the five goal and activity ids. The workout and sleep notifications are left alone
     * because they are attached to services through startForeground.
     */
    public void cancelAllNotifications(Context context) {
        if (context == null) {
            Log.d(TAG, "[cancelAllNotifications] Context == null");
            return;
        }

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        notificationManager.cancel(ACTIVITY_FIRST_DAY_NOTIFICATION_ID);
        notificationManager.cancel(REACH_GOAL_NOTIFICATION_ID);
        notificationManager.cancel(ACTIVITY_3DAYS_STEP_REACH_GOAL_NOTIFICATION_ID);
        notificationManager.cancel(COACH_3DAYS_REACH_GOAL_NOTIFICATION_ID);
        notificationManager.cancel(COACH_TO_NOTIFICATION_ID);
    }

    /**
     * Cancels by id without any broadcast, unlike cancelNotification.
     */
    public void cancelFirstNotification(int nNotifyId, Context context) {
        if (context == null) {
            Log.d(TAG, "[cancelFirstNotification] Context == null");
            return;
        }

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        notificationManager.cancel(nNotifyId);
    }

    /**
     * Splits the title with Utility.autoSplit, then styles the whole text. The size is taken from
     * the dimension and treated as pixels (false), and the color is opaque 0xFF424242.
     */
    private SpannableString formatTitle(final String strTitle, Context context) {
        String autoSplitTitleStoreString = Utility.autoSplit(context, strTitle);
        SpannableString autoSplitTitleString = new SpannableString(autoSplitTitleStoreString);
        // Both spans run from 0 to the full length, so an empty title just gets zero-length spans.
        autoSplitTitleString.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(R.dimen.notify_peek_title_size), false), 0, autoSplitTitleString.length(), 0); // set size
        autoSplitTitleString.setSpan(new ForegroundColorSpan(0xFF424242), 0, autoSplitTitleString.length(), 0); // set color
        return autoSplitTitleString;
    }

    /**
     * Cancels any id and always broadcasts "action_new_day_cancel", whatever id was given.
     */
    public void cancelNotification(int nNotifyId, Context context) {
        if (context == null) {
            Log.d(TAG, "[cancelNotification] Context == null");
            return;
        }

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        notificationManager.cancel(nNotifyId);
        Intent intent = new Intent("action_new_day_cancel");
        context.sendBroadcast(intent);
    }

    /**
     * Always clears the reach-goal slot before posting, whatever nNotifyId is.
     */
    private void showNotification(int nNotifyId, Notification notification, Context context) {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        notificationManager.cancel(REACH_GOAL_NOTIFICATION_ID);
        notificationManager.notify(nNotifyId, notification);
    }

    public void cancelMyNotification(int nNotifyId, Context context) {
        if (context == null) {
            Log.d(TAG, "[cancelMyNotification] Context == null");
            return;
        }

        // -1 means "no notification" and is skipped without touching the manager.
        if (nNotifyId != -1) {
            if (notificationManager == null) {
                notificationManager = NotificationManagerCompat.from(context);
            }
            notificationManager.cancel(nNotifyId);
        }
    }

    /**
     * Defaults to the app icon. When isSdkVersionUpperThan25 is set, the first-day id gets the
     * energy icon and every other id, including -1, gets the reach-goal icon.
     */
    private int getNotificationSmallIcon(int nNotifyId) {
        int icon = R.mipmap.zenfit_icon;
        if (nNotifyId == ACTIVITY_FIRST_DAY_NOTIFICATION_ID) {
            if (CollectStepCountService.isSdkVersionUpperThan25) {
                icon = R.drawable.asus_wellness_ic_energy_expression5;
            }
        } else {
            if (CollectStepCountService.isSdkVersionUpperThan25) {
                icon = R.drawable.asus_zf_notification_reach_goal_icon;
            }
        }
        return icon;
    }
}
