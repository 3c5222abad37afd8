package com.teltario.sharedata;

/**
 * One sleep row from the watch, parsed by Gson from the "sleepnewdata" section of a sync. The
 * field names are the JSON names and mirror the old sleep table (_id, start, end, date, data,
 * deviceId). Every field is boxed or a String, so any of them may be null.
 */
public class SleepListSyncItem {
    private Long id;
    private Long start;
    private Long end;
    /**
     * Kept as text, so Gson takes it whether the watch sends a number or a string.
     */
    private String date;
    /**
     * The sleep log.
     */
    private String data;
    private Long deviceId;

    public Long getId() {
        return id;
    }

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public String getDate() {
        return date;
    }

    public String getData() {
        return data;
    }

    public Long getDeviceId() {
        return deviceId;
    }
}
