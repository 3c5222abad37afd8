package com.teltario.wellness.data;

import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Time span in epoch milliseconds with an inclusive end.
 */
public final class DurationInfo {
    private static final String TAG = DurationInfo.class.getSimpleName();

    public static String DATE_WITHOUT_YEAR_FORMAT = "MM-dd";
    public static String DATE_FORMAT = "yyyy-MM-dd";
    public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
    public static String TIME_FORMAT = "HH:mm";
    private long mStartTime, mEndTime;

    public DurationInfo(long startTime, long endTime) {
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /* Return inclusive duration length, or 1 if the end precedes the start */
    public long getLength() {
        // Example: start 1000 and end 1999 give a length of 1000.
        return (mEndTime >= mStartTime) ? (1 + (mEndTime - mStartTime)) : 1;
    }

    /* ensure start and end fall on the same date */
    public boolean isDurationWithinOneDay() {
        String strStartDate = WellnessUtils.formatTimeToDateString(mStartTime);
        String strEndDate = WellnessUtils.formatTimeToDateString(mEndTime);

        return strStartDate.equals(strEndDate);
    }

    public void adjustMilliSecondToEntireDay() {
        // A span that crosses a date boundary is left unchanged; the error is only logged.
        if (!isDurationWithinOneDay()) {
            Log.e(TAG, "Duration is not within one day!");
        } else {
            Calendar date = Calendar.getInstance();
            Calendar new_date = Calendar.getInstance();

            date.setTimeInMillis(mStartTime);
            // clear() zeroes the milliseconds field, which the set call below does not touch.
            new_date.clear();

            new_date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), 0, 0, 0);
            this.mStartTime = new_date.getTimeInMillis();
            // Advancing to the next date's midnight and subtracting 1 ends the span on the last
            // millisecond of that day, e.g. start plus 86399999 on a day of usual length.
            new_date.add(Calendar.DATE, 1);
            this.mEndTime = new_date.getTimeInMillis() - 1;
        }
    }

    @Override
    public String toString() {
        Calendar dateStartTime = Calendar.getInstance();
        Calendar dateEndTime = Calendar.getInstance();
        dateStartTime.setTimeInMillis(mStartTime);
        dateEndTime.setTimeInMillis(mEndTime);

        SimpleDateFormat sdfFormatTime = new SimpleDateFormat(DATETIME_FORMAT);
        return String.format("DurationInfo{" + mStartTime + " ~ "
                + mEndTime + "}");
    }
}
