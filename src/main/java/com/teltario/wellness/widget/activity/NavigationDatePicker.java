/*
 * Drives a back / date / next navigation bar that walks through days, weeks or months and reports
 * each period to an IDateCallback as inclusive start and end milliseconds. The constructor binds
 * the three views, and init() picks an IStrategy by mode. The strategy snaps the shared mCalendar
 * to the start of a period, moves it in place for back and next, and measures the period. Every
 * change refreshes the label, enables or disables the next button against mMaxTime (the end of the
 * period that held "now" at construction), records mSelDate and notifies the callback. Tapping the
 * label opens a DatePickerFragment whose choice comes back through a weakly held listener.
 * saveInstanceState and setSavedInstanceState carry mSelDate across recreation, and the
 * constructor re-attaches the listener to a restored dialog.
 */
package com.teltario.wellness.widget.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NavigationDatePicker implements View.OnClickListener {
    
    private static final String TAG             = NavigationDatePicker.class.getSimpleName();
    
    /**
     * The product is computed in int arithmetic and fits: 86,400,000.
     */
    public static final long    ONE_DAY_PERIOD  = 24 * 60 * 60 * 1000;
    
    /**
     * Also int arithmetic: 604,800,000, which is still below the int limit.
     */
    public final static long    ONE_WEEK_PERIOD = 7 * 24 * 60 * 60 * 1000;
    
    public final static long    ONE_YEAR_PERIOD = 31557600000L;
    
    public static final int     MODE_DAY        = 0;
    
    public static final int     MODE_WEEK       = 1;
    
    public static final int     MODE_MONTH      = 2;
    
    /**
     * Integer division: 255 * 50 = 12750, and 12750 / 100 = 127, about half opacity.
     */
    private static final int    BTN_ALPHA_DISABLED                = 255 * 50 / 100;
    
    private static final int    BTN_ALPHA_ENABLED                 = 255;
    
    /**
     * The mode number is appended to form the fragment tag, so each mode has its own dialog tag.
     */
    private static final String TAG_DATE_PICKER_DLG               = "date_picker_dlg";
    
    /**
     * Bundle key for mSelDate, written by saveInstanceState and read by setSavedInstanceState.
     */
    private static final String NDP_SELECTED_DATE = "ndp_selected_date";

    /*
     * Member variables
     */
    private Context             mContext        = null;
    
    private Resources           mResources      = null;
    
    private FragmentManager     mFragmentManager = null;
    
    private int                 mMode           = MODE_DAY;
    
    private IDateCallback       mDateCallback   = null;

    private MyOnDateSetListener mMyOnDateSetListener = null;

    private ImageView           mBack           = null;
    
    private ImageView           mNext           = null;
    
    private TextView            mDateText       = null;
    
    /**
     * Holds the start of the period on show. Strategies mutate it in place, so it is both the
     * navigation state and the input to every duration.
     */
    private Calendar            mCalendar       = null;
    
    /**
     * Scratch calendar used only by the date-set listener to turn a picked date into midnight
     * millis.
     */
    private Calendar            mCalcCalendar = null;
    
    private long                mMaxTime        = 0;  // used to decide disable/enable mNext
    
    /**
     * The day last chosen or reached, in Calendar fields with a 0-based month. It seeds the picker
     * dialog and is what gets saved.
     */
    private NDPDate              mSelDate        = null;
    
    /**
     * Set by init() from mMode. Every later step goes through it.
     */
    private IStrategy           mCurStrategy    = null;

    /**
     * 
     * @param context
     * @param fm The fragment manager used to show the date picker dialog
     * @param parent The parent view containing the navigation views
     * @param dateMode Initialize mode
     * @param dateCallback The callback if date changed
     */
    public NavigationDatePicker(Context context, FragmentManager fm, View parent, int dateMode, IDateCallback dateCallback) {
        mContext = context;
        mResources = mContext.getResources();
        mFragmentManager = fm;
        mDateCallback = dateCallback;

        //init view content
        mMode = dateMode;
        mDateCallback = dateCallback;
        mBack = (ImageView) parent.findViewById(R.id.btn_back);
        mNext = (ImageView) parent.findViewById(R.id.btn_next);
        mDateText = (TextView) parent.findViewById(R.id.date_text);
        expandTouchArea(parent);
        mBack.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mDateText.setOnClickListener(this);
        
        // Runs after the views are bound, because init() writes the label and the next button.
        init();

        // A date picker dialog restored with the activity gets its listener back here.
        Fragment dlg = mFragmentManager != null ? mFragmentManager.findFragmentByTag(TAG_DATE_PICKER_DLG + mMode) : null;
        // The dialog only exists after recreation. Its listener is not saved with it, so a new one
        // pointing at this instance must be set here.
        if (dlg instanceof DatePickerFragment) {
            mMyOnDateSetListener = new MyOnDateSetListener(this);
            ((DatePickerFragment) dlg).setListener(mMyOnDateSetListener);
        }
    }

    /**
     * Returns null only when no strategy was chosen.
     */
    public TimeDuration getTimeDuration() {
        return mCurStrategy != null ? mCurStrategy.getTimeDuration(mCalendar) : null;
    }

    /**
     * Sets up the current period from the system time. mMaxTime is fixed here and never changes
     * afterwards, so "next" stays capped at the period that was current at construction.
     */
    private void init() {
        switch (mMode) {
            case MODE_DAY:
                mCurStrategy = new DayStrategy();
                break;
            case MODE_WEEK:
                mCurStrategy = new WeekStrategy();
                break;
            case MODE_MONTH:
                mCurStrategy = new MonthStrategy();
                break;
            default:
                break;
        }

        mCalendar = Calendar.getInstance(Locale.getDefault());
        // Called before initCalendar, so mSelDate keeps today's actual day rather than the start
        // of the week or month.
        initSelDate();

        mCurStrategy.initCalendar(mCalendar);
        mDateText.setText(mCurStrategy.getDateString(mCalendar));
        
        TimeDuration td = mCurStrategy.getTimeDuration(mCalendar);
        // For example, in day mode this is one millisecond before the next midnight.
        mMaxTime = td.mEndTime;
        // The starting period always contains mMaxTime, so next starts disabled.
        setNextBtnEnabled(!isHitMaxBounds(td));
    }
    
    /**
     * Applies a date chosen in the dialog. The comparison is against the period start in
     * mCalendar, so in week mode picking another day of the same week still fires the callback,
     * while picking the start day does not.
     */
    private void updateCalendarDate(int selYear, int selMonth, int selDay) {
        if (mCalendar != null) {
            int curYear = mCalendar.get(Calendar.YEAR);
            int curMonth = mCalendar.get(Calendar.MONTH);
            int curDay = mCalendar.get(Calendar.DAY_OF_MONTH);
            
            if (curYear == selYear && curMonth == selMonth && curDay == selDay) {
                Log.d(TAG, "updateCalendarDate() user selected same date, return it");
            } else {
                // Only the date fields change. The time of day stays at the midnight left by
                // initCalendar.
                mCalendar.set(selYear, selMonth, selDay);
                // Records the picked day before the strategy snaps mCalendar to the start of its
                // period.
                initSelDate();
                
                mCurStrategy.initCalendar(mCalendar);
                mDateText.setText(mCurStrategy.getDateString(mCalendar));
                TimeDuration td = mCurStrategy.getTimeDuration(mCalendar);
                setNextBtnEnabled(!isHitMaxBounds(td));
                if (mDateCallback != null) {
                    mDateCallback.onDateChanged(td.mStartTime, td.mEndTime);
                }
            }
        }
    }

    /**
     * Only the selected day is saved. mMaxTime and the mode come from the constructor again.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putSerializable(NDP_SELECTED_DATE, mSelDate);
    }
    
    /**
     * Must run after the constructor, since it uses mCalendar and mCurStrategy. It rebuilds the
     * label and next state but does not notify the callback.
     */
    public void setSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            NDPDate selDate = (NDPDate) savedInstanceState.getSerializable(NDP_SELECTED_DATE);
            if (selDate != null) {
                mSelDate = selDate;
                mCalendar.set(selDate.mYear, selDate.mMonth, selDate.mDay);
                mCurStrategy.initCalendar(mCalendar);
                mDateText.setText(mCurStrategy.getDateString(mCalendar));
                TimeDuration td = mCurStrategy.getTimeDuration(mCalendar);
                setNextBtnEnabled(!isHitMaxBounds(td));
            }
        }
    }
    
    private void initSelDate() {
        if (mSelDate == null) {
            mSelDate = new NDPDate();
        }
        mSelDate.mYear = mCalendar.get(Calendar.YEAR);
        mSelDate.mMonth = mCalendar.get(Calendar.MONTH);
        mSelDate.mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when the period contains mMaxTime. For example, in day mode mMaxTime is the last
     * millisecond of the starting day: that day's period hits it, so next is disabled, while the
     * previous day ends earlier and leaves next enabled.
     */
    private boolean isHitMaxBounds(TimeDuration td) {
        return mMaxTime >= td.mStartTime && mMaxTime <= td.mEndTime;
    }

    private void setNextBtnEnabled(boolean enabled) {
        mNext.setEnabled(enabled);
        mNext.setImageAlpha(enabled ? BTN_ALPHA_ENABLED : BTN_ALPHA_DISABLED);
    }

    /**
     * Back and next move mCalendar inside the strategy call, so the duration must be read after
     * it. mSelDate then becomes the period start, not a picked day.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                mDateText.setText(mCurStrategy.getPrevDateString(mCalendar));
                TimeDuration td = mCurStrategy.getTimeDuration(mCalendar);
                setNextBtnEnabled(!isHitMaxBounds(td));
                initSelDate();
                if (mDateCallback != null) {
                    mDateCallback.onDateChanged(td.mStartTime, td.mEndTime);
                }
                break;
            case R.id.date_text:
                showDatePickerDialog();
                break;
            case R.id.btn_next:
                mDateText.setText(mCurStrategy.getNextDateString(mCalendar));
                td = mCurStrategy.getTimeDuration(mCalendar);
                setNextBtnEnabled(!isHitMaxBounds(td));
                initSelDate();
                if (mDateCallback != null) {
                    mDateCallback.onDateChanged(td.mStartTime, td.mEndTime);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a fresh picker preset to mSelDate and capped at mMaxTime. The listener instance is
     * reused across dialogs.
     */
    private void showDatePickerDialog() {
        DatePickerFragment dpf = new DatePickerFragment();
        dpf.setDate(mMaxTime, mSelDate.mYear, mSelDate.mMonth, mSelDate.mDay);
        if (mMyOnDateSetListener == null) {
            mMyOnDateSetListener = new MyOnDateSetListener(this);
        }
        dpf.setListener(mMyOnDateSetListener);
        // Uses the same tag the constructor searches for when re-attaching the listener.
        dpf.show(mFragmentManager, TAG_DATE_PICKER_DLG + mMode);
    }

    /**
     * setDate and setListener must be called before show(); the date values are also kept in the
     * saved state. Month is 0-based, as in Calendar.
     */
    public static class DatePickerFragment extends DialogFragment {
        private static final String KEY_MAX_TIME = "max_time";
        private static final String KEY_YEAR     = "year";
        private static final String KEY_MONTH    = "month";
        private static final String KEY_DAY      = "day";
        private long                          mMaxTime     = 0;
        private int                           mYear        = 0;
        private int                           mMonth       = 0;
        private int                           mDay         = 0;
        private DatePickerDialog.OnDateSetListener mListener    = null;

        /**
         * Values restored from saved state override those given to setDate. Without an activity a
         * plain dialog from the superclass is returned instead.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            Dialog dialog = null;
            DatePickerDialog dpd = null;

            if (savedInstanceState != null) {
                mMaxTime = savedInstanceState.getLong(KEY_MAX_TIME, mMaxTime);
                mYear = savedInstanceState.getInt(KEY_YEAR, mYear);
                mMonth = savedInstanceState.getInt(KEY_MONTH, mMonth);
                mDay = savedInstanceState.getInt(KEY_DAY, mDay);
            }

            if (activity != null) {
                dpd = new DatePickerDialog(activity, mListener, mYear, mMonth, mDay);

                DatePicker dp = dpd.getDatePicker();
                dp.setFirstDayOfWeek(WellnessUtils.getFirstDayOfWeek(getActivity()));
                // Later days are shown but cannot be picked in the DatePicker.
                dp.setMaxDate(mMaxTime);
                dialog = dpd;
            } else {
                dialog = super.onCreateDialog(savedInstanceState);
            }

            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The listener is not stored here. The owning NavigationDatePicker supplies it again
            // through setListener.
            super.onSaveInstanceState(outState);
            outState.putLong(KEY_MAX_TIME, mMaxTime);
            outState.putInt(KEY_YEAR, mYear);
            outState.putInt(KEY_MONTH, mMonth);
            outState.putInt(KEY_DAY, mDay);
        }

        public void setDate(long maxTime, int year, int month, int day) {
            mMaxTime = maxTime;
            mYear = year;
            mMonth = month;
            mDay = day;
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            mListener = listener;
        }
    }

    /**
     * Holds the navigator weakly, so an open or restored dialog does not keep it alive. If it has
     * been collected, the selection is dropped.
     */
    private static class MyOnDateSetListener implements DatePickerDialog.OnDateSetListener {
        private final WeakReference<NavigationDatePicker> mDatePicker;

        public MyOnDateSetListener(NavigationDatePicker picker) {
            mDatePicker = new WeakReference<>(picker);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            NavigationDatePicker picker = mDatePicker.get();
            if (picker != null) {
                if (picker.mCalcCalendar == null) {
                    picker.mCalcCalendar = Calendar.getInstance();
                }
                // clear() zeroes the time fields, so selTime is the picked day at local midnight.
                picker.mCalcCalendar.clear();
                picker.mCalcCalendar.set(year, monthOfYear, dayOfMonth);
                long selTime = picker.mCalcCalendar.getTimeInMillis();
                // Day mode example: mMaxTime is the last millisecond of today, so today's midnight
                // passes and tomorrow's does not. A rejected date reopens the dialog.
                if (selTime < picker.mMaxTime) {
                    picker.updateCalendarDate(year, monthOfYear, dayOfMonth);
                } else {
                    picker.showDatePickerDialog();
                }
            }
        }
    }

    /**
     * Posted so it runs after layout, when getHitRect returns the laid-out bounds of the buttons.
     */
    private void expandTouchArea(final View parent) {
        parent.post(new Runnable() {
            public void run() {
                // The same padding is added on every side of both arrow buttons.
                final int extraPadding = mResources.getDimensionPixelSize(R.dimen.date_picker_navigation_date_text_marginStart);
                TouchDelegateComposite tdc = new TouchDelegateComposite(parent);
                tdc.addTouchDelegate(mBack, extraPadding);
                tdc.addTouchDelegate(mNext, extraPadding);
                parent.setTouchDelegate(tdc);
            }
        });
    }

    /**
     * Lets one parent route touches to several TouchDelegates. The base class gets an empty rect,
     * so only the added delegates react.
     */
    private static class TouchDelegateComposite extends TouchDelegate {
        private final List<TouchDelegate> mDelegates = new ArrayList<>();
        
        public TouchDelegateComposite(View view) {
            super(new Rect(), view);
        }
        
        public void addTouchDelegate(View view, int extraPadding) {
            Rect rect = new Rect();
            // The hit rect is in the parent's coordinates and is captured once, when the delegate
            // is added.
            view.getHitRect(rect);
            rect.top -= extraPadding;
            rect.left -= extraPadding;
            rect.right += extraPadding;
            rect.bottom += extraPadding;
            TouchDelegate touchDelegate = new TouchDelegate(rect, view);
            addDelegate(touchDelegate);
        }
        
        private void addDelegate(TouchDelegate delegate) {
            if (delegate != null) {
                mDelegates.add(delegate);
            }
        }
        
        public boolean onTouchEvent(MotionEvent event) {
            boolean res = false;
            float x = event.getX();
            float y = event.getY();
            for (TouchDelegate delegate : mDelegates) {
                // Each delegate may rewrite the event location, so the original point is restored
                // before each one.
                event.setLocation(x, y);
                // The delegate runs before res is checked, so every delegate sees the event. The
                // result is true if any of them handled it.
                if (delegate.onTouchEvent(event) || res) {
                    res = true;
                } else {
                    res = false;
                }
            }
            return res;
        }
    }
    
    /**
     * Week periods start on the user's first day of week and span seven days.
     */
    private class WeekStrategy implements IStrategy {
        @Override
        public void initCalendar(Calendar c) {
            /*
             *  Set calendar to the first day of the week which current time is in,
             *  honoring the user's preferred first day of week.
             */
            
            int userFirstDayOfWeek = WellnessUtils.getFirstDayOfWeek(mContext);
            // Set to 1 below when the partial first week of the year counts as a full week,
            // shifting the week number by one.
            int week = 0;
            
            //minimal days in first week decide first week is at least count days, even it is crossed in two years
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(c.getTimeInMillis());
            calendar.set(calendar.get(Calendar.YEAR), 0, 1);  // set to Jan. 1st
            int JanFirstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int firstWeekDays = 0;
            // Counts the days from January 1st up to the day before the next user first day. For
            // example, January 1st on day 5 with the user's first day 2 gives 7 - 3 = 4.
            if (userFirstDayOfWeek > JanFirstDayOfWeek) {
                firstWeekDays = Math.abs(JanFirstDayOfWeek - userFirstDayOfWeek);
            } else {
                firstWeekDays = 7 - Math.abs(JanFirstDayOfWeek - userFirstDayOfWeek);
            }
            // re-check if the first week is cross two years
            calendar.set(calendar.get(Calendar.YEAR)-1, 11, 31);  // set to Dec. 31st
            // Takes December 31st of the previous year, with its weekday renumbered 1 to 7
            // starting at Monday.
            int ordinalDay = calendar.get(Calendar.DAY_OF_YEAR);
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK)-1;
            if (weekDay == 0) {
                weekDay = 7;  // sunday
            }
            // Week number of that day: a 365-day year ending on weekday 4 gives (365 - 4 + 10) / 7
            // = 53, and on weekday 5 gives 370 / 7 = 52.
            int crossWeeks = (ordinalDay - weekDay + 10) / 7;
            // When the previous year has no week 53, a partial first week shorter than 4 days is
            // pushed out by demanding 7 days. Otherwise the week number is raised by one.
            if (crossWeeks != 53) {
                if (firstWeekDays < 4) {
                    firstWeekDays = 7;
                } else {
                    week = 1;
                }
            }
            
            c.setMinimalDaysInFirstWeek(firstWeekDays);
            c.setFirstDayOfWeek(userFirstDayOfWeek);
            
            // Keeps the original time, including the time of day, as the upper bound for the final
            // correction.
            long now = c.getTimeInMillis();
            week += c.get(Calendar.WEEK_OF_YEAR);
            int year = c.get(Calendar.YEAR);
            // With no day of week set, the calendar resolves the week number and year to the first
            // day of that week, at midnight.
            c.clear();
            c.set(Calendar.WEEK_OF_YEAR, week);
            c.set(Calendar.YEAR, year);

            // Step back week by week until the calendar is not after the original time
            while (c.getTimeInMillis() > now) {
                // Moves back in whole weeks, so the result is the start of the week that holds the
                // original time.
                c.add(Calendar.DATE, -7);
            }
        }

        /**
         * Temporarily moves c six days ahead for the end label and then restores it. The label has
         * no year.
         */
        @Override
        public String getDateString(Calendar c) {
            Date startDate = c.getTime();
            
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
            String startDateStr = formatter.format(startDate);
            c.add(Calendar.DATE, 6);
            Date endDate = c.getTime();
            String endDateStr = formatter.format(endDate);
            c.add(Calendar.DATE, -6);
            return startDateStr + " - " + endDateStr;
        }

        /**
         * Moves the shared calendar back seven days in place. The caller then reads the new period
         * from it.
         */
        @Override
        public String getPrevDateString(Calendar c) {
            c.add(Calendar.WEEK_OF_YEAR, -1);
            return getStartEndOfWeekString(c);
        }

        @Override
        public String getNextDateString(Calendar c) {
            c.add(Calendar.WEEK_OF_YEAR, 1);
            return getStartEndOfWeekString(c);
        }

        /**
         * Adding calendar days instead of a fixed millisecond count keeps the end at midnight even
         * when a day is not 24 hours long.
         */
        @Override
        public TimeDuration getTimeDuration(Calendar c) {
            long startTime = c.getTimeInMillis();
            // The last millisecond of the 7th day.
            c.add(Calendar.DATE, 7);
            long endTime = c.getTimeInMillis() - 1;
            c.add(Calendar.DATE, -7);
            return new TimeDuration(startTime, endTime);
        }
        
        /**
         * Same formatting as getDateString, used after a move.
         */
        private String getStartEndOfWeekString(Calendar c) {
            Date startDate = c.getTime();
            
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
            String startDateStr = formatter.format(startDate);
            c.add(Calendar.DATE, 6);
            Date endDate = c.getTime();
            String endDateStr = formatter.format(endDate);
            c.add(Calendar.DATE, -6);
            return startDateStr + " - " + endDateStr;
        }
    }
    
    private class DayStrategy implements IStrategy {
        /**
         * Leaves only the date, so the period starts at local midnight.
         */
        @Override
        public void initCalendar(Calendar c) {
            // Clear all field since we only want year, month, day
            int y = c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH);
            int d = c.get(Calendar.DAY_OF_MONTH);
            
            c.clear();
            c.set(y, m, d);
        }

        @Override
        public String getDateString(Calendar c) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
            Date date = c.getTime();
            String dateStr = formatter.format(date);
            return dateStr;
        }

        @Override
        public String getPrevDateString(Calendar c) {
            c.add(Calendar.DATE, -1);
            return getDayString(c);
        }

        @Override
        public String getNextDateString(Calendar c) {
            c.add(Calendar.DATE, 1);
            return getDayString(c);
        }

        @Override
        public TimeDuration getTimeDuration(Calendar c) {
            long startTime = c.getTimeInMillis();
            // One millisecond before the next midnight.
            c.add(Calendar.DATE, 1);
            long endTime = c.getTimeInMillis() - 1;
            c.add(Calendar.DATE, -1);
            return new TimeDuration(startTime, endTime);
        }
        
        private String getDayString(Calendar c) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
            Date date = c.getTime();
            String dateStr = formatter.format(date);
            return dateStr;
        }
    }

    private class MonthStrategy implements IStrategy {
        /**
         * Snaps to midnight on day 1. getTimeDuration relies on this start.
         */
        @Override
        public void initCalendar(Calendar c) {
            int y = c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH);
            
            c.clear();
            c.set(y, m, 1);  // set Day to first day of month
        }

        /**
         * Shows only the month name, with no year.
         */
        @Override
        public String getDateString(Calendar c) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM");
            Date date = c.getTime();
            String strMonth = formatter.format(date);
            return strMonth;
        }

        @Override
        public String getPrevDateString(Calendar c) {
            c.add(Calendar.MONTH, -1);
            String strMonth = getMonthString(c);
            return strMonth;
        }

        @Override
        public String getNextDateString(Calendar c) {
            c.add(Calendar.MONTH, 1);
            String strMonth = getMonthString(c);
            return strMonth;
        }

        @Override
        public TimeDuration getTimeDuration(Calendar c) {
            long startTime = c.getTimeInMillis();
            // Days in this month. For example, a 29-day February ends one millisecond before the
            // start of the day 29 days later.
            int days = c.getActualMaximum(Calendar.DATE);
            // Starting from day 1, this lands on day 1 of the next month. The subtraction
            // afterwards restores c.
            c.add(Calendar.DATE, days);
            long endTime = c.getTimeInMillis() - 1;
            c.add(Calendar.DATE, -days);
            return new TimeDuration(startTime, endTime);
        }
        
        private String getMonthString(Calendar c) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM");
            Date date = c.getTime();
            String strMonth = formatter.format(date);
            return strMonth;
        }
    }

    /**
     * Both ends are inclusive. The end is always one millisecond before the next period's start.
     */
    public static class TimeDuration {
        public long mStartTime = 0;
        public long mEndTime   = 0;
        
        public TimeDuration(long startTime, long endTime) {
            mStartTime = startTime;
            mEndTime   = endTime;
        }
    }
    
    /**
     * Serializable so it can go into a Bundle. The month is 0-based, as in Calendar.
     */
    public static class NDPDate implements Serializable {
        public int mYear  = 0;
        public int mMonth = 0;
        public int mDay   = 0;

        public NDPDate() {}

        public NDPDate(int y, int m, int d) {
            mYear  = y;
            mMonth = m;
            mDay   = d;
        }
        
        @Override
        public String toString() {
            // Joins the fields with "/". The month stays 0-based.
            return String.format(mYear + "/" + mMonth + "/" + mDay);
        }
    }

    /**
     * initCalendar snaps to a period start, and getPrev and getNext move the calendar one period.
     * getDateString and getTimeDuration return c unchanged.
     */
    private interface IStrategy {
        void   initCalendar(Calendar c);

        String getDateString(Calendar c);

        String getPrevDateString(Calendar c);

        String getNextDateString(Calendar c);

        TimeDuration getTimeDuration(Calendar c);
    }
    
    /**
     * Receives the inclusive millisecond bounds of the newly shown period.
     */
    public interface IDateCallback {
        void onDateChanged(long startTime, long endTime);
    }
}
