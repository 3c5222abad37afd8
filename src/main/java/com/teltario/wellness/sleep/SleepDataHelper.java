/*
 * Turns stored sleep records into SleepData nights and rolls them up into weekly and monthly
 * summaries with grades and tip lists. getSleepData parses a record's comma-separated per-segment
 * log. It splits the time in bed evenly across the segments to derive asleep and awake times,
 * stage durations and an awakening count. getSleepDataList applies it to a list and drops nights
 * with no log or no sleep. The week and month methods average the remaining nights and set five
 * tip flags, which getTipsResourceIds turns into string resource ids.
 */
package com.teltario.wellness.sleep;

import com.teltario.wellness.R;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SleepDataHelper {
  private static final String TAG = SleepDataHelper.class.getSimpleName();

  /**
   * Thresholds use the units of the values they are compared with: minutes for duration and
   * latency, percent for deep-sleep ratio, and a plain count of awakenings.
   */
  public static final int USER_AVERAGE_DURATION = 480;
  public static final int USER_AVERAGE_LATENCY = 20;
  public static final int USER_AVERAGE_DEEP_SLEEP_RATIO = 20;
  public static final int USER_AVERAGE_AWAKENING_TIMES = 3;

  /**
   * Ordered from worst to best; its length sets the width of each grade band in
   * getQualityGradeLevelIndex, and monthly summaries size their per-grade day counts from it.
   */
  public static int[] mQualityGradeResourceIds = new int[]{
      R.string.quality_grade_poor,
      R.string.quality_grade_fair,
      R.string.quality_grade_average,
      R.string.quality_grade_good,
      R.string.quality_grade_excellent,
  };

  public static int[] mMonthReportGroupList = new int[]{
      R.string.quality_grade_fair,
      R.string.quality_grade_poor,
  };

  /**
   * getTipsResourceIds appends each tip group whole, in rule order 1 to 5.
   */
  public static int[] mTipsRule1ResourceIds = new int[]{
      R.string.sleep_tip_1_1,
      R.string.sleep_tip_1_2,
  };

  public static int[] mTipsRule2ResourceIds = new int[]{
      R.string.sleep_tip_2_1,
      R.string.sleep_tip_2_2,
      R.string.sleep_tip_2_3,
      R.string.sleep_tip_2_4,
      R.string.sleep_tip_2_5,
      R.string.sleep_tip_2_6,
      R.string.sleep_tip_2_7,
      R.string.sleep_tip_2_8,
  };

  public static int[] mTipsRule3ResourceIds = new int[]{
      R.string.sleep_tip_3_1,
  };

  public static int[] mTipsRule4ResourceIds = new int[]{
      R.string.sleep_tip_4_1,
  };

  public static int[] mTipsRule5ResourceIds = new int[]{
      R.string.sleep_tip_5_1,
  };

  public static SleepData getSleepData(SleepInfo sleepInfo) {
      SleepData sleepData = null;
      
      if (sleepInfo != null) {
          long goToBedTime = sleepInfo.getGotoBedTime();
          long leaveBedTime = sleepInfo.getLeaveBedTime();
          long asleepTime = sleepInfo.getAsleepTime();
          long awakeTime = sleepInfo.getAwakeTime();
          String sleepLogs = sleepInfo.getSleepLogs();
          if (sleepLogs != null) {
              // An empty log string still splits into one empty item, which fails to parse and
              // counts as awake, so such a night ends up marked awake all night.
              String[] dataArray = sleepLogs.split(",");
              List<Integer> sleepLogsList = new ArrayList<Integer>();
              if (dataArray != null && dataArray.length != 0) {
                  boolean isFirstItem = true;
                  boolean isWake = false;
                  int deepCount = 0;
                  int lightCount = 0;
                  int awakeningTimes = 0;
                  int logNumber = dataArray.length;
                  // Every log entry covers an equal slice of the time in bed, and integer division
                  // drops any remainder; e.g. 8 h over 5 entries gives 5760000 ms each.
                  long totalTime = leaveBedTime - goToBedTime;
                  long span = totalTime / logNumber;
                  for (int i = 0; i < logNumber; ++i) {
                      int quality = 0;
                      try
                      {
                          // Entries that are not integers are logged and treated as 0, that is,
                          // awake.
                          quality = Integer.parseInt(dataArray[i].trim());
                      } 
                      catch (Exception e)
                      {
                          Log.i(TAG, "sleep parseInt exception: " + dataArray[i].trim());
                          quality = 0;
                      }
                      
                      // Any positive entry moves the awake time to the end of its slice, so the
                      // awake time ends up at the last sleeping slice; the asleep time is set
                      // once, at the start of the first one.
                      if (quality > 0) {
                          awakeTime = goToBedTime + (i + 1) * span;
                          if (isFirstItem) {
                              asleepTime = goToBedTime + i * span;
                              isFirstItem = false;
                          }
                      }
  
                      // 2 counts as deep sleep and 1 as light sleep; other positive values count
                      // toward neither stage but still widen the sleep window set above.
                      if (quality == 2) {
                          deepCount++;
                          isWake = false;
                      } else if (quality == 1) {
                          lightCount++;
                          isWake = false;
                      } else if (quality == 0) {
                          // An awakening is counted when an awake run starts after sleep has
                          // begun, so awake entries before the first sleep, and later entries of
                          // the same run, add nothing.
                          if (!isFirstItem && isWake == false){
                              awakeningTimes++;
                          }
                          isWake = true;
                      }
                      
                      // Trace for "1,0,2,0,0": the run at index 1 and the run starting at index 3
                      // each add one, and the final 0 removes the second, leaving 1.
                      if (i == logNumber - 1) {
                          if (quality == 0 && awakeningTimes > 0) {
                              // an awake segment at the end of the log is not counted as an awakening
                              awakeningTimes--; 
                          }
                      }
                      
                      sleepLogsList.add(quality);
                  }
                  
                  Log.i(TAG, "asleepTime: " + asleepTime + ", awakeTime: " + awakeTime);
                  // Caps the awake time at the leave-bed time so it stays within the bed period.
                  if (awakeTime > leaveBedTime) {
                      awakeTime = leaveBedTime;
                  }
                  // A stage's duration is the fraction of entries in that stage times the full bed
                  // span, e.g. 2 deep entries out of 5 over 8 h give 3.2 h.
                  long deepSleepDuration = (long) (totalTime * 1.0 * deepCount / logNumber);
                  long lightSleepDuration = (long) (totalTime * 1.0 * lightCount / logNumber);
                  sleepData = new SleepData(sleepLogsList, goToBedTime, asleepTime, awakeTime, leaveBedTime,
                                            awakeningTimes, deepSleepDuration, lightSleepDuration);
  
                  // No positive entry was seen, so the asleep and awake times passed on still hold
                  // the record's own values.
                  if (isFirstItem){
                      sleepData.setIsAwakeAllNight(true);
                  }
              }
          }
      }
      
      return sleepData;
  }

  /**
   * Rules 1 to 4 fire if any single counted night meets their condition, while rule 5 depends only
   * on the averages computed after the loop; null is returned when no night is usable.
   */
  public static SleepWeekData getSleepWeekData(ArrayList<SleepInfo> sleepInfoList) {
      SleepWeekData sleepWeekData = null;
      ArrayList<SleepData> sleepDataList = getSleepDataList(sleepInfoList);
      boolean isShowTipRule1 = false;
      boolean isShowTipRule2 = false;
      boolean isShowTipRule3 = false;
      boolean isShowTipRule4 = false;
      boolean isShowTipRule5 = false;
      int qualityPercentageSum = 0;
      int qualityPercentage = 0;
      int sleepLatencySum = 0;
      int sleepDurationSum = 0;
      float awakeningTimesSum = 0;
      float deepSleepRatioSum = 0;
      int count = 0;

      for (SleepData sleepData : sleepDataList) {
        if (sleepData == null || sleepData.getIsAwakeAllNight()) {
          continue;
        }

        // Rule 1: quality below 60, or an asleep-to-awake span under 8 whole hours.
        if (!isShowTipRule1 && (sleepData.getQualityPercentage() < 60 ||
            sleepData.getSleepDuration() == null || sleepData.getSleepDuration().mHour < 8)) {
          isShowTipRule1 = true;
        }

        // Rule 2: latency above the 20-minute average.
        if (!isShowTipRule2 && (sleepData.getSleepLatency() == null || sleepData.getSleepLatency().getTotalMinutes() > USER_AVERAGE_LATENCY)) {
          isShowTipRule2 = true;
        }

        // Rule 3: deep sleep under 20 percent or light sleep over 60 percent of the
        // asleep-to-awake span.
        if (!isShowTipRule3 && (sleepData.getDeepSleepPercentage() < USER_AVERAGE_DEEP_SLEEP_RATIO ||
            sleepData.getLightSleepPercentage() > 60)) {
          isShowTipRule3 = true;
        }

        // Rule 4: more than 3 awakenings in a night.
        if (!isShowTipRule4 && sleepData.getAwakeningTimes() > USER_AVERAGE_AWAKENING_TIMES) {
          isShowTipRule4 = true;
        }

        qualityPercentage = sleepData.getQualityPercentage();
        qualityPercentageSum += qualityPercentage;
        sleepLatencySum += (sleepData.getSleepLatency() == null) ? 0 : sleepData.getSleepLatency().getTotalMinutes();
        sleepDurationSum += (sleepData.getSleepDuration() == null) ? 0 : sleepData.getSleepDuration().getTotalMinutes();
        awakeningTimesSum += sleepData.getAwakeningTimes();
        deepSleepRatioSum += sleepData.getDeepSleepPercentage();

        ++count;
      }

      if (count <= 0) {
        Log.w(TAG, "getSleepWeekData(), no useful data.");
      }
      else {
        // Integer averages truncate, e.g. qualities 64, 68 and 76 sum to 208 and give 69;
        // awakenings and deep-sleep ratio are averaged as floats, and the ratio is rounded to the
        // nearest whole percent.
        qualityPercentage = qualityPercentageSum / count;
        int sleepLatency = sleepLatencySum / count;
        int sleepDuration = sleepDurationSum / count;
        float awakeningTimes = 1.0f * awakeningTimesSum / count;
        float deepSleepRatio = 1.0f * deepSleepRatioSum / count;

        // Rule 5: average quality below 60, or an average asleep-to-awake span under 480 minutes.
        if (qualityPercentage < 60 || sleepDuration < USER_AVERAGE_DURATION) {
          isShowTipRule5 = true;
        }

        ArrayList<Integer> tipsResourceIds = getTipsResourceIds(isShowTipRule1, isShowTipRule2, isShowTipRule3, isShowTipRule4, isShowTipRule5);
        sleepWeekData = new SleepWeekData(qualityPercentage, sleepLatency, sleepDuration, awakeningTimes, Math.round(deepSleepRatio),
                                          tipsResourceIds);
      }
      
      return sleepWeekData;
  }

  /**
   * Applies the same tip rules as the weekly summary, and also counts nights per quality grade and
   * keeps separate lists of fair and poor nights.
   */
  public static SleepMonthData getSleepMonthData(ArrayList<SleepInfo> sleepInfoList) {
      SleepMonthData sleepMonthData = null;
      ArrayList<SleepData> sleepDataList = getSleepDataList(sleepInfoList);
      int qualityPercentage = 0;
      int sleepDuration = 0;
      int qualityPercentageSum = 0;
      int count = 0;
      int[] gradeDayCountArray = new int[mQualityGradeResourceIds.length];
      boolean isShowTipRule1 = false;
      boolean isShowTipRule2 = false;
      boolean isShowTipRule3 = false;
      boolean isShowTipRule4 = false;
      boolean isShowTipRule5 = false;
      ArrayList<SleepData> fairSleepData = new ArrayList<SleepData>();
      ArrayList<SleepData> poorSleepData = new ArrayList<SleepData>();

      for (SleepData sleepData : sleepDataList) {
        if (sleepData == null || sleepData.getIsAwakeAllNight()) {
          continue;
        }

        if (!isShowTipRule1 && (sleepData.getQualityPercentage() < 60 ||
            sleepData.getSleepDuration() == null || sleepData.getSleepDuration().mHour < 8)) {
          isShowTipRule1 = true;
        }

        if (!isShowTipRule2 && (sleepData.getSleepLatency() == null || sleepData.getSleepLatency().getTotalMinutes() > USER_AVERAGE_LATENCY)) {
          isShowTipRule2 = true;
        }

        if (!isShowTipRule3 && (sleepData.getDeepSleepPercentage() < USER_AVERAGE_DEEP_SLEEP_RATIO ||
            sleepData.getLightSleepPercentage() > 60)) {
          isShowTipRule3 = true;
        }

        if (!isShowTipRule4 && sleepData.getAwakeningTimes() > USER_AVERAGE_AWAKENING_TIMES) {
          isShowTipRule4 = true;
        }

        qualityPercentage = sleepData.getQualityPercentage();
        // Quality from SleepData is 0–100, so the index here is 0–4 and fits gradeDayCountArray;
        // in mQualityGradeResourceIds order, index 1 is fair and 0 is poor.
        int tempGradeIndex = getQualityGradeLevelIndex(qualityPercentage);
        if (tempGradeIndex == 1) {
          fairSleepData.add(sleepData);
        } else if (tempGradeIndex == 0) {
          poorSleepData.add(sleepData);
        }
        gradeDayCountArray[tempGradeIndex]++;
        qualityPercentageSum += qualityPercentage;
        sleepDuration += (sleepData.getSleepDuration() == null) ? 0 : sleepData.getSleepDuration().getTotalMinutes();

        Log.d(TAG, "onSleepInfoLoaded(), qualityPercentage: " + sleepData.getQualityPercentage());
        ++count;
      }

      if (count <= 0) {
        Log.w(TAG, "getSleepMonthData(), no useful data.");
      }
      else {
        // Averages over counted nights only; sleepDuration changes here from a running sum of
        // minutes to the mean.
        qualityPercentage = qualityPercentageSum / count;
        sleepDuration = sleepDuration / count;

        if (qualityPercentage < 60 || sleepDuration < USER_AVERAGE_DURATION) {
          isShowTipRule5 = true;
        }

        ArrayList<Integer> tipsResourceIds = getTipsResourceIds(isShowTipRule1, isShowTipRule2,
                                                  isShowTipRule3, isShowTipRule4, isShowTipRule5);
        sleepMonthData = new SleepMonthData(qualityPercentage, count, gradeDayCountArray, tipsResourceIds, fairSleepData, poorSleepData);
      }
  
      return sleepMonthData;
  }

  /**
   * A null list gives null; null records, records with no log and nights without any sleep are
   * left out of the result.
   */
  public static ArrayList<SleepData> getSleepDataList(ArrayList<SleepInfo> sleepInfoList) {
      ArrayList<SleepData> sleepDataList = new ArrayList<SleepData>();
      SleepData sleepData = null;
      
      if (sleepInfoList == null) {
          Log.w(TAG, "getSleepDataList() sleepInfoList == null");
          sleepDataList = null;
      }
      else {        
          for (SleepInfo sleepInfo : sleepInfoList) {
              if (sleepInfo != null) { 
                  sleepData = SleepDataHelper.getSleepData(sleepInfo);
                  if (sleepData == null || sleepData.getIsAwakeAllNight()) {
                      // null data or awake all night (no useful data), skip it.
                      continue;
                  }
                  sleepDataList.add(sleepData);
              }
          }
      }
      
      return sleepDataList;
  }

  public static int getQualityGradeResourceId(int qualityPercentage) {
    int resourceId = -1;
    int gradeIdIndex = getQualityGradeLevelIndex(qualityPercentage);
    // The grade index is -1 for a percentage outside 0–100, so -1 is returned as the resource id.
    if (gradeIdIndex < 0 || gradeIdIndex >= mQualityGradeResourceIds.length) {
      Log.w(TAG, "getQualityGradeResourceId(), cannot get resource id, gradeIdIndex: " + gradeIdIndex );
    }
    else {
      resourceId = mQualityGradeResourceIds[gradeIdIndex];
    }
    return resourceId;
  }

  public static int getQualityGradeLevelIndex(int qualityPercentage) {
    int index = 0;
    Log.d(TAG, "getQualityGradeLevelIndex(), qualityPercentage: " + qualityPercentage);
    if (qualityPercentage > 100 || qualityPercentage < 0) {
      index = -1;
    }
    else {
      // With five grades, each band is 20 wide; subtracting 1 puts each upper bound inside its
      // band, so 20 gives 0, 21 gives 1 and 100 gives 4, while 0 is mapped to 0 separately.
      int gradeRange = 100 / mQualityGradeResourceIds.length;
      index = (qualityPercentage == 0) ? 0 : (qualityPercentage - 1) / gradeRange;
    }
    return index;
  }

  /**
   * Appends every id of each enabled group, in rule order 1 to 5; with no flag set the list is
   * empty.
   */
  public static ArrayList<Integer> getTipsResourceIds(boolean isShowTipRule1, boolean isShowTipRule2,
                                                       boolean isShowTipRule3, boolean isShowTipRule4, boolean isShowTipRule5) {
    ArrayList<Integer> tipsResourceIds = new ArrayList<Integer>();

    if (isShowTipRule1) {
      for (int i = 0; i < mTipsRule1ResourceIds.length; ++i) {
        tipsResourceIds.add(mTipsRule1ResourceIds[i]);
      }
    }

    if (isShowTipRule2) {
      for (int i = 0; i < mTipsRule2ResourceIds.length; ++i) {
        tipsResourceIds.add(mTipsRule2ResourceIds[i]);
      }
    }

    if (isShowTipRule3) {
      for (int i = 0; i < mTipsRule3ResourceIds.length; ++i) {
        tipsResourceIds.add(mTipsRule3ResourceIds[i]);
      }
    }

    if (isShowTipRule4) {
      for (int i = 0; i < mTipsRule4ResourceIds.length; ++i) {
        tipsResourceIds.add(mTipsRule4ResourceIds[i]);
      }
    }

    if (isShowTipRule5) {
      for (int i = 0; i < mTipsRule5ResourceIds.length; ++i) {
        tipsResourceIds.add(mTipsRule5ResourceIds[i]);
      }
    }

    return tipsResourceIds;
  }
}
