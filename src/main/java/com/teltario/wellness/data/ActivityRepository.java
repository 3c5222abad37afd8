package com.teltario.wellness.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous queries take a serialNumber and hand one back through the callback, so a caller can
 * tell which request a result belongs to. In most methods "before" is the upper time bound and
 * comes ahead of "after", the lower one. The sampling overload of getActivityInfo takes its range
 * in the opposite order, lower bound first.
 */
public interface ActivityRepository {

    /**
     * {@link ActivityObserver} interface for {@link ActivityRepository#registerActivityObserver}
     */
    interface ActivityObserver {
        /**
         * This method will be invoked when the activity info changes.
         */
        void onChanged();
    }

    /**
     * {@link ActivityGoalObserver} interface for {@link ActivityRepository#registerActivityGoalObserver}
     */
    interface ActivityGoalObserver {
        /**
         * This method will be invoked when the activity goal info changes.
         */
        void onChanged();
    }

    /**
     * {@link GetActivityCallback} interface for {@link ActivityRepository#getActivityInfo(Context,
     * long, long, int, GetActivityCallback)}
     */
    interface GetActivityCallback {

        /**
         * serialNumber lets the receiver match this list to the request that produced it.
         */
        void onActivityLoaded(int serialNumber, ArrayList<ActivityInfo> activityInfoList);
    }

    /**
     * {@link GetActivityGoalCallback} interface for {@link ActivityRepository#getActivityGoal(Context,
     * long, long, int, GetActivityGoalCallback)}
     */
    interface GetActivityGoalCallback {

        /**
         * serialNumber lets the receiver match this goal list to its request.
         */
        void onActivityGoalCallback(int serialNumber, ArrayList<ActivityGoalInfo> goalInfoList);
    }

    /**
     * This method is used to register the observer for the data changed of activity information.
     *
     * @param activityObserver The observer.
     */
    void registerActivityObserver(@NonNull ActivityObserver activityObserver);

    /**
     * This method is used to unregister the observer for the data changed of activity information.
     *
     * @param activityObserver The observer.
     */
    void unregisterActivityObserver(@NonNull ActivityObserver activityObserver);

    /**
     * This method is used to register the observer for the data changed of activity goal info.
     *
     * @param goalObserver The observer.
     */
    void registerActivityGoalObserver(@NonNull ActivityGoalObserver goalObserver);

    /**
     * This method is used to unregister the observer for the data changed of activity goal info.
     *
     * @param goalObserver The observer.
     */
    void unregisterActivityGoalObserver(@NonNull ActivityGoalObserver goalObserver);

    /**
     * This method is used to get the latest activity info record.
     *
     * @param context The application context.
     * @param serialNumber sequence control of caller
     * @param cb      GetActivityCallback object.
     */
    void getLastActivityInfoRecord(Context context, int serialNumber, @NonNull GetActivityCallback cb);

    /**
     * This method is used to get the activity infos of the particular time range.
     *
     * @param context              The application context.
     * @param before               The upper bound of time for searching the activity infos.
     * @param after                The lower bound of time for searching the activity infos.
     * @param serialNumber         sequence control of caller
     * @param cb                   GetActivityCallback object.
     */
    void getActivityInfo(Context context, long before, long after, int serialNumber,
                         @NonNull GetActivityCallback cb);

    /**
     * This method is used to get all the activity infos of the particular time range.
     *
     * @param context        The application context.
     * @param before         The upper bound of time for querying the activity infos.
     * @param after          The lower bound of time for querying the activity infos.
     * @param serialNumber         sequence control of caller
     * @param cb             GetActivityCallback object.
     */
    void getActivityAllInfo(Context context, long before, long after, int serialNumber,
                            @NonNull GetActivityCallback cb);

    /**
     * This method is used to add activity infos.
     *
     * @param context          The application context.
     * @param serialNumber     sequence control of caller
     * @param activityInfoList The activity infos to add.
     */
    void addActivityInfo(Context context, int serialNumber, ArrayList<ActivityInfo> activityInfoList);

    /**
     * This method is used to get the activity info list which are sampled from database.
     *
     * @param context        The application context.
     * @param pickedStartTime   The lower bound of time for querying the activity infos.
     * @param pickedEndTime     The upper bound of time for querying the activity infos.
     * @param samplingPeriod    The length of each sampling period in milliseconds.
     * @return The sampled activity infos.
     */
    List<ActivityInfo> getActivityInfo(Context context,
                             long pickedStartTime, long pickedEndTime, long samplingPeriod);

    /**
     * This method is used to get the Goals of the particular time range.
     *
     * @param context  The application context.
     * @param before   The upper bound of time for searching the current goal.
     * @param after    The lower bound of time for searching the current goal.
     * @param serialNumber sequence control of caller
     * @param cb       GetActivityGoalCallback object.
     */
    void getActivityGoal(Context context, long before, long after, int serialNumber, @NonNull GetActivityGoalCallback cb);

    /**
     * This method is used to get the current Goal of the current time.
     *
     * @param context The application context.
     * @return The current goal.
     */
    ActivityGoalInfo getLastActivityGoal(Context context);

    /**
     * Callback form of getLastActivityGoal. The result arrives as a list through
     * GetActivityGoalCallback instead of a return value.
     */
    void getLastActivityGoal(Context context, int serialNumber, @NonNull GetActivityGoalCallback cb);

    /**
     * This method is used to set the goal object.
     *
     * @param context The application context.
     * @param setTime time stamp of goalInfo.
     * @param goalInfo The activity goal, including time, goal type and goal value.
     */
    void setActivityGoal(Context context, long setTime, ActivityGoalInfo goalInfo);

    /**
     * This method is used to update the activity goal info of activity repository.
     *
     * @param context      The context of application.
     * @param setTime      The time stamp of the activity goal.
     * @param goalInfo     The new activity goal info.
     */
    void setActivityGoalFromWatch(Context context, long setTime, ActivityGoalInfo goalInfo);

    /**
     * This method is used to set the goal list object.
     *
     * @param context      The application context.
     * @param goalInfoList The activity goal list, including time, goal type and goal value.
     */
    void setActivityGoalList(Context context, ArrayList<ActivityGoalInfo> goalInfoList);
}
