/*
 * Holds one activity record: an integer activity label, a start time and a charging flag. The
 * nested enum turns label integers into padded display names by ordinal. The status checks compare
 * the stored integer against the ordinals of fixed enum constants. COMPARATOR sorts records by
 * ascending start time.
 */
package com.teltario.wellness.utils;

import java.util.Comparator;

public class LifeLog {
    public enum ActivityLabel {
        UNKNOWN,//0
        TALK_ON_PHONE,
        LOOK_AT_WATCH,
        HAND_IN_POCKET,
        WALK,
        HAND_CROSS,
        RUN,//6
        PHONE,
        BIKE,
        MOTO,
        PUSH_UPS,
        SIT_UPS,//11
        JOG,
        ACT_SWITCH,
        INACTIVE,
        LOOK_AT_WATCH_OFFICE,
        PHONE_OFFICE,//16
        HAND_IN_POCKET_OFFICE,
        LIGHTSLEEP,
        DEEPSLEEP,
        WAKEUP,
        HAND_CROSS_OFFICE,//21
        SIT, // 22
        TALK_ON_PHONE_SLOW,//23
        TALK_ON_PHONE_FAST,//24
        LOOK_AT_WATCH_SLOW,
        LOOK_AT_WATCH_FAST,//26
        HAND_IN_POCKET_SLOW,
        HAND_IN_POCKET_FAST,
        WALK_SLOW,
        WALK_FAST,
        HAND_CROSS_SLOW,
        HAND_CROSS_FAST,
        PHONE_SLOW,
        PHONE_FAST,
        STAND,
        WALK_OFFICE,
        TALK_ON_PHONE_RIGHT,
        LOOK_AT_WATCH_RIGHT,
        HAND_IN_POCKET_RIGHT,
        WALK_RIGHT,
        HAND_CROSS_RIGHT,
        RUN_RIGHT,
        PHONE_RIGHT,
        BIKE_RIGHT,
        PUSH_UPS_RIGHT,
        SIT_UPS_RIGHT,
        INACTIVE_RIGHT,
        LOOK_AT_WATCH_OFFICE_RIGHT,
        HAND_IN_POCKET_OFFICE_RIGHT,
        WALK_OFFICE_RIGHT,
        HAND_CROSS_OFFICE_RIGHT,
        PHONE_OFFICE_RIGHT,
        WALK_OFFICE2,//53
        SIT_UPS2,//54
        MOTO_RIGHT,
        SIT_UPS2_RIGHT,//56
        WALK_OFFICE2_RIGHT,//57
        MOTO_OFFICE,//58
        ON_TABLE,//59
        CAR,
        CAR_RIGHT,
        SEDENTARY,
        DEFAULT; // last

        private final int mLabelValue;

        ActivityLabel() {
            // The label value is the ordinal, so inserting or reordering constants shifts every
            // later value and changes how already stored integers decode. The trailing numbered
            // comments mark these positions.
            mLabelValue = this.ordinal();
        }

        public int getLabelValue() {
            return mLabelValue;
        }

        public static String getName(int act_label) {
            String name;

            // Negative labels are named IDLE, and values above DEFAULT's ordinal become NOT_FOUND.
            // For example, 6 yields "RUN(6)", -1 yields "IDLE(-1)" and 99 yields "NOT_FOUND(99)".
            if (act_label < 0)//IDLE type
                name = "IDLE";
            else if (act_label <= DEFAULT.ordinal())
                name = ActivityLabel.values()[act_label].name();
            else
                name = "NOT_FOUND";

            name += "(" + act_label + ")";

            // pad with spaces to a width of 25 characters
            for (long i = 25 - name.length(); i > 0; i--)
                name += " ";

            return name;
        }
    }

    /**
     * Kept as a raw int rather than the enum, so it can hold values with no matching constant,
     * such as negatives.
     */
    public final int mActivityLabel;

    public final long mStartTime;

    public final boolean mChargingStatus;


    public LifeLog(int activityLabel, long startTime, boolean chargingStatus) {
        mActivityLabel = activityLabel;
        mStartTime = startTime;
        mChargingStatus = chargingStatus;
    }

    /**
     * Only WALK and RUN count as active. JOG, WALK_FAST and the other walking or running variants
     * do not.
     */
    private static ActivityLabel[] ACTIVE_STATUS = new ActivityLabel[]{ActivityLabel.WALK, ActivityLabel.RUN};

    public boolean isActiveStatus() {
        boolean isActive = false;
        for (ActivityLabel label : ACTIVE_STATUS) {
            if (label.getLabelValue() == mActivityLabel) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    /**
     * WAKEUP is not treated as sleep here; isWakeUpStatus tests for it separately.
     */
    private static ActivityLabel[] SLEEP_STATUS = new ActivityLabel[]{ActivityLabel.LIGHTSLEEP, ActivityLabel.DEEPSLEEP};

    public boolean isSleepStatus() {
        boolean isSleep = false;
        for (ActivityLabel label : SLEEP_STATUS) {
            if (label.getLabelValue() == mActivityLabel) {
                isSleep = true;
                break;
            }
        }
        return isSleep;
    }

    public boolean isWakeUpStatus() {
        return mActivityLabel == ActivityLabel.WAKEUP.getLabelValue();
    }

    public static Comparator<LifeLog> COMPARATOR = new Comparator<LifeLog>() {
        @Override
        public int compare(LifeLog lhs, LifeLog rhs) {
            // Long.compare returns the sign without the overflow that subtracting two longs and
            // casting to int could cause.
            return Long.compare(lhs.mStartTime, rhs.mStartTime);
        }
    };
}
