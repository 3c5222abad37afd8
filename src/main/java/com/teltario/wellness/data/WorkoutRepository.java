/*
 * Declares the contract for reading and writing workout records and workout goals. Reads come in
 * two forms: overloads that return nothing and deliver results to a callback together with an int
 * dataSource, and overloads that return a List directly. Observers registered here receive
 * onChanged with no arguments, so they get no data and must fetch it again through the getters.
 */
package com.teltario.wellness.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public interface WorkoutRepository {

    interface GetWorkoutCallback {
        void onWorkoutLoaded(int dataSource, ArrayList<WorkoutInfo> workoutInfoList);
    }

    interface GetWorkoutGoalCallback {
        void onWorkoutGoalLoaded(int dataSource, ArrayList<WorkoutGoalInfo> workoutGoalInfoList);
    }

    interface WorkoutObserver {
        void onChanged();
    }


    void registerWorkoutObserver(@NonNull WorkoutObserver observer);

    void unregisterWorkoutObserver(@NonNull WorkoutObserver observer);

    /**
     * This callback form filters by workout_type, while the List-returning overload below filters
     * by parentUUID instead.
     */
    void getWorkoutInfo(Context context,
                        long start,
                        long end,
                        int workout_type,
                        int dataSource,
                        @NonNull GetWorkoutCallback callback);

    List<WorkoutInfo> getWorkoutInfo(Context context,
                                     long start,
                                     long end,
                                     long parentUUID,
                                     int dataSource);

    /**
     * Only this synchronous overload takes a limit; the callback overload below has none.
     */
    List<WorkoutInfo> getLastWorkoutInfoRecord(Context context, int dataSource, int limit);

    void getLastWorkoutInfoRecord(Context context, int dataSource, @NonNull GetWorkoutCallback callback);

    void addWorkoutInfoList(Context context, int dataSource, @NonNull ArrayList<WorkoutInfo> workoutInfoList);

    void setWorkoutInfo(Context context, int dataSource, @NonNull WorkoutInfo workoutInfo);

    /**
     * Takes a workout and its goal together in one call, and both are required to be non-null.
     */
    void setWorkoutInfoWithGoal(Context context,
                                int dataSource,
                                @NonNull WorkoutInfo workoutInfo,
                                @NonNull WorkoutGoalInfo workoutGoalInfo);

    void getWorkoutGoalInfo(Context context,
                            int type,
                            int dataSource,
                            @NonNull GetWorkoutGoalCallback callback);

    /**
     * Unlike the callback overload, this one takes no dataSource argument.
     */
    List<WorkoutGoalInfo> getWorkoutGoalInfo(Context context,
                                             int workout_type);

    void setWorkoutGoal(Context context, @NonNull ArrayList<WorkoutGoalInfo> workoutGoalInfoList);
}
