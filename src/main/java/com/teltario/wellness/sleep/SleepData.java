/*
 * Holds one night's sleep record as epoch-millisecond timestamps. It derives time spans, stage
 * percentages and efficiency from that record and rates the night with a 0–100 quality figure. The
 * constructor stores the four timestamps before calling the duration setters, because those
 * setters divide by the asleep-to-awake span. getQualityPercentage adds five sub-scores of 0–5
 * each and multiplies the sum by 4. Each sub-score reads the stored fields or spans built by the
 * two getTimeSpan overloads.
 */
package com.teltario.wellness.sleep;

import com.teltario.wellness.utils.Log;

import java.util.List;

public class SleepData {
  private static final String TAG = SleepData.class.getSimpleName();

  /**
   * Instance constant that turns millisecond timestamps and durations into whole minutes.
   */
  private final int MILLIS_OF_MINUTE = 60000;
  /**
   * Per-segment stage values as parsed by the caller; getDataList returns this list as is.
   */
  private List<Integer> mSleepLogsList;
  private long mGoToBedTime;
  private long mLeaveBedTime;
  private long mAsleepTime;
  private long mAwakeTime;
  private float mDeepSleepPercentage;
  private long mDeepSleepDuration;
  private float mLightSleepPercentage;
  private long mLightSleepDuration;
  private int mAwakeningTimes;
  /**
   * Only setIsAwakeAllNight changes this; the constructor leaves it false.
   */
  private boolean mIsAwakeAllNight = false;
  /**
   * Percent of the time in bed spent in deep or light sleep, fixed at construction.
   */
  private float mSleepEfficiency;

  public SleepData(List<Integer> sleepLogsList, long goToBedTime, long asleepTime, long awakeTime,
      long leaveBedTime, int awakeningTimes, long deepSleepDuration, long lightSleepDuration) {
    mSleepLogsList = sleepLogsList;
    mGoToBedTime = goToBedTime;
    mLeaveBedTime = leaveBedTime;
    mAsleepTime = asleepTime;
    mAwakeTime = awakeTime;

    // Efficiency uses the whole bed span, from going to bed to leaving it, while the stage
    // percentages below use only the asleep-to-awake span; e.g. 6 h of deep plus light sleep over
    // 8 h in bed gives 75.
    long totalSleepDuration = leaveBedTime - goToBedTime;
    mSleepEfficiency = (deepSleepDuration + lightSleepDuration) * 100.0f / totalSleepDuration;
    // These setters must run after mAsleepTime and mAwakeTime are assigned, since they compute
    // percentages from them.
    setAwakeningTimes(awakeningTimes);
    setDeepSleepDuration(deepSleepDuration);
    setLightSleepDuration(lightSleepDuration);
  }

  public float getSleepEfficiency() {
    return mSleepEfficiency;
  }

  public void setDeepSleepDuration(long time) {
    mDeepSleepDuration = time;
    // Share of the asleep-to-awake span, e.g. 90 min of deep sleep over a 6 h span gives 25;
    // calling this again later recomputes the percentage but not mSleepEfficiency.
    mDeepSleepPercentage = mDeepSleepDuration * 100.0f / (mAwakeTime - mAsleepTime);
  }

  public SleepTimeSpan getDeepSleepDuration() {
    // Integer division truncates to whole minutes before the value is split into hours and
    // minutes.
    return getTimeSpan(mDeepSleepDuration / MILLIS_OF_MINUTE);
  }

  public float getDeepSleepPercentage() {
    return mDeepSleepPercentage;
  }

  public void setLightSleepDuration(long time) {
    mLightSleepDuration = time;
    mLightSleepPercentage = mLightSleepDuration * 100.0f / (mAwakeTime - mAsleepTime);
  }

  public SleepTimeSpan getLightSleepDuration() {
    return getTimeSpan(mLightSleepDuration / MILLIS_OF_MINUTE);
  }

  public float getLightSleepPercentage() {
    return mLightSleepPercentage;
  }

  public void setAwakeningTimes(int times) {
    mAwakeningTimes = times;
  }

  public int getAwakeningTimes() {
    return mAwakeningTimes;
  }

  /**
   * A zero asleep time is treated as never falling asleep, so latency becomes the whole time in
   * bed.
   */
  public SleepTimeSpan getSleepLatency() {
    return (mAsleepTime == 0) ? getTimeSpan(mGoToBedTime, mLeaveBedTime) : getTimeSpan(mGoToBedTime, mAsleepTime);
  }

  public long getGoToBedTime() {
    return mGoToBedTime;
  }

  public long getLeaveBedTime() {
    return mLeaveBedTime;
  }

  public long getAsleepTime() {
    return mAsleepTime;
  }

  public long getAwakeTime() {
    return mAwakeTime;
  }

  public List<Integer> getDataList() {
    return mSleepLogsList;
  }

  public SleepTimeSpan getTotalDuration() {
    return getTimeSpan(mGoToBedTime, mLeaveBedTime);
  }

  public SleepTimeSpan getSleepDuration() {
    return getTimeSpan(mAsleepTime, mAwakeTime);
  }

  /**
   * Sum of deep and light durations rather than the asleep-to-awake span, so awake segments in
   * between are excluded.
   */
  public SleepTimeSpan getRealSleepTime() {
    return getTimeSpan((mDeepSleepDuration + mLightSleepDuration) / MILLIS_OF_MINUTE);
  }

  public void setIsAwakeAllNight(boolean allAwake) {
    mIsAwakeAllNight = allAwake;
  }

  public boolean getIsAwakeAllNight() {
    return mIsAwakeAllNight;
  }

  /**
   * Each of the five sub-scores is 0–5, so the sum of 0–25 times 4 gives 0–100 in steps of 4; e.g.
   * 3+4+3+2+4 = 16 gives 64.
   */
  public int getQualityPercentage() {
    int sleepScore = 0;
    int level = 0;
    sleepScore = getSleepLatencyScore() + getRealSleepTimeScore() +
                 getSleepEfficiencyScore() + getDeepSleepRatioScore() + 
                 getNightTimeAwakeningScore();
    level = sleepScore * 4;
    
    return level;
  }
  
  private int getSleepLatencyScore() {
    int score = 0;
    SleepTimeSpan timeSpan = getSleepLatency();
    // Any latency of an hour or more scores 0; otherwise the minutes fall into bands, e.g. 20
    // minutes is above 15.3 and at most 28.9, giving 3.
    if (timeSpan.mHour > 0) {
      score = 0;
    } else {
      if (timeSpan.mMin > 42.5) {
        score = 1;
      } else if (timeSpan.mMin > 28.9 && timeSpan.mMin <= 42.5) {
        score = 2;
      } else if (timeSpan.mMin > 15.3 && timeSpan.mMin <= 28.9) {
        score = 3;
      } else if (timeSpan.mMin > 1.7 && timeSpan.mMin <= 15.3) {
        score = 4;
      } else if (timeSpan.mMin <= 1.7) {
        score = 5;
      }
      Log.d(TAG, "getSleepLatencyScore(), score:" + score);
    }
    
    return score;
  }
  
  private int getRealSleepTimeScore() {
    int score = 0;
    SleepTimeSpan timeSpan = getRealSleepTime();
    // The score peaks at 5 for 7 to under 8 hours and drops by one for each hour away on either
    // side, reaching 0 below 3 hours or at 12 hours and more; e.g. 6 h 30 min reads mHour 6 and
    // scores 4.
    if (timeSpan.mHour < 3 || timeSpan.mHour >= 12) {
      score = 0;
    } else {
      if ((timeSpan.mHour >= 3 && timeSpan.mHour < 4) ||
          (timeSpan.mHour >= 11 && timeSpan.mHour < 12)) {
        score = 1;
      } else if ((timeSpan.mHour >= 4 && timeSpan.mHour < 5) ||
          (timeSpan.mHour >= 10 && timeSpan.mHour < 11)) {
        score = 2;
      } else if ((timeSpan.mHour >= 5 && timeSpan.mHour < 6) ||
          (timeSpan.mHour >= 9 && timeSpan.mHour < 10)) {
        score = 3;
      } else if ((timeSpan.mHour >= 6 && timeSpan.mHour < 7) ||
          (timeSpan.mHour >= 8 && timeSpan.mHour < 9)) {
        score = 4;
      } else if (timeSpan.mHour >= 7 && timeSpan.mHour < 8) {
        score = 5;
      }   
    }
    Log.d(TAG, "getRealSleepTimeScore(), score:" + score);
    return score;
  }
  
  private int getSleepEfficiencyScore() {
    int score = 0;
    // Bands are 5 points wide starting at 75, e.g. 87.5 scores 3.
    if (mSleepEfficiency < 75) {
      score = 0;
    } else if (mSleepEfficiency >= 75 && mSleepEfficiency < 80) {
      score = 1;
    } else if (mSleepEfficiency >= 80 && mSleepEfficiency < 85) {
      score = 2;
    } else if (mSleepEfficiency >= 85 && mSleepEfficiency < 90) {
      score = 3;
    } else if (mSleepEfficiency >= 90 && mSleepEfficiency < 95) {
      score = 4;
    } else if (mSleepEfficiency >= 95) {
      score = 5;
    }
    Log.d(TAG, "getSleepEfficiencyScore(), score:" + score);
    return score;
  }
  
  private int getDeepSleepRatioScore() {
    int score = 0;
    // Bands are 5 percentage points wide starting at 10, e.g. 22 scores 3.
    if (mDeepSleepPercentage < 10) {
      score = 0;
    } else if (mDeepSleepPercentage >= 10 && mDeepSleepPercentage < 15) {
      score = 1;
    } else if (mDeepSleepPercentage >= 15 && mDeepSleepPercentage < 20) {
      score = 2;
    } else if (mDeepSleepPercentage >= 20 && mDeepSleepPercentage < 25) {
      score = 3;
    } else if (mDeepSleepPercentage >= 25 && mDeepSleepPercentage < 30) {
      score = 4;
    } else if (mDeepSleepPercentage >= 30) {
      score = 5;
    }
    
    Log.d(TAG, "getDeepSleepRatioScore(), score:" + score);
    return score;
  }
  
  private int getNightTimeAwakeningScore() {
    int score = 0;
    int awakeNum = getAwakeningTimes();
    
    // Fewer awakenings score higher: none gives 5, one or two give 4, and each further pair costs
    // one point, down to 0 above eight.
    if (awakeNum > 8) {
      score = 0;
    } else if (awakeNum > 6 && awakeNum <= 8) {
      score = 1;
    } else if (awakeNum > 4 && awakeNum <= 6) {
      score = 2;
    } else if (awakeNum > 2 && awakeNum <= 4) {
      score = 3;
    } else if (awakeNum > 0 && awakeNum <= 2) {
      score = 4;
    } else if (awakeNum == 0) {
      score = 5;
    }
    
    Log.d(TAG, "getNightTimeAwakeningScore(), score:" + score);
    return score;
  }
  
  public SleepTimeSpan getTimeSpan(long begin, long end) {
    // Each timestamp is truncated to whole minutes before subtracting, so 10:00:59 to 10:01:00
    // counts as one minute.
    int timeSpan = (int)(end / MILLIS_OF_MINUTE) - (int)(begin / MILLIS_OF_MINUTE);
    
    Log.i(TAG, "getTimeSpan: " + timeSpan);
    // A zero or negative difference yields a zero span rather than a negative one.
    return (timeSpan <= 0) ? (new SleepTimeSpan(0, 0)) : getTimeSpan(timeSpan);
  }
  
  public SleepTimeSpan getTimeSpan(long timeOfMinute) {
    // Whole days are removed and only the remainder under 24 hours is kept; e.g. 1500 minutes
    // gives day 1, hour 25 - 24 = 1 and minute 1500 - 1440 - 60 = 0.
    final int day = (int)timeOfMinute / (24 * 60);
    final int hour = (int)(timeOfMinute) / 60 - (24) * day;
    final int min = (int) timeOfMinute - (24) * 60 * day - hour * 60;
    SleepTimeSpan ts = new SleepTimeSpan(hour, min);
    return ts;
  }
  
  public long getSleepTimeMins(SleepTimeSpan span) {
      // Reverses the minute-to-span split, but any days dropped there are not restored.
      long diff = span.mHour * 60 + span.mMin;
      return diff;
  }
}
