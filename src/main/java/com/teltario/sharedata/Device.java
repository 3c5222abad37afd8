package com.teltario.sharedata;

/**
 * One watch as the phone and the watch exchange it: the phone sends a list of these as JSON
 * (Gson) under "device_name", and the watch sends its own back the same way. The field names are
 * the JSON names, and the first ones mirror the old Wellness "device" table (_id, name, blueaddr,
 * isrobin, lastconnecttime, stepsynctime, ecgsynctime). Any boxed field may be null when the JSON
 * leaves it out.
 */
public class Device {
    private Long id;
    private String name;
    private String blueaddr;
    private Boolean isrobin;
    private int model;
    private Long lastconnecttime;
    private Long stepsynctime;
    /**
     * The heart rate sync time, named after the old ecg table.
     */
    private Long ecgsynctime;
    private Long workoutSyncTime;
    private Long sleepSyncTime;
    private Long todaySteps;

    public Device(long _id, String _name, String _blueaddr, int _model, long _lastconnecttime,
            long _stepsynctime, long _ecgsynctime, long _workoutSyncTime, long _sleepSyncTime) {
        id = _id;
        name = _name;
        blueaddr = _blueaddr;
        model = _model;
        lastconnecttime = _lastconnecttime;
        stepsynctime = _stepsynctime;
        ecgsynctime = _ecgsynctime;
        workoutSyncTime = _workoutSyncTime;
        sleepSyncTime = _sleepSyncTime;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBlueaddr() {
        return blueaddr;
    }

    /**
     * True for a ZenWatch 1. A missing value reads as false.
     */
    public boolean getIsRobin() {
        return isrobin != null && isrobin;
    }

    /**
     * 1, 2 or 3 for ZenWatch 1 to 3; 0 when the watch does not send it.
     */
    public int getModel() {
        return model;
    }

    public Long getLastconnecttime() {
        return lastconnecttime;
    }

    public void setLastconnecttime(Long _lastconnecttime) {
        lastconnecttime = _lastconnecttime;
    }

    public Long getStepsynctime() {
        return stepsynctime;
    }

    public Long getEcgsynctime() {
        return ecgsynctime;
    }

    public Long getWorkoutSyncTime() {
        return workoutSyncTime;
    }

    public Long getSleepSyncTime() {
        return sleepSyncTime;
    }

    public void setTodaySteps(Long _todaySteps) {
        todaySteps = _todaySteps;
    }
}
