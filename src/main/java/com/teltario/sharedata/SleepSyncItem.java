/*
 * Plain data holder for one sleep measurement with time, value, type, comment and device id, each
 * read and written through a getter and setter.
 */
package com.teltario.sharedata;

import com.google.gson.annotations.Expose;

public class SleepSyncItem {
    @Expose
    private Long measure_time;
    @Expose
    private Long measure_value;
    @Expose
    private Long measure_type;
    @Expose
    private String measure_comment;
    private Long deviceId;

    /**
     * Leaves deviceId null.
     */
    public SleepSyncItem(Long _measure_time, Long _measure_value, Long _measure_type,
            String _measure_comment) {
        measure_time = _measure_time;
        measure_value = _measure_value;
        measure_type = _measure_type;
        measure_comment = _measure_comment;
    }

    /**
     * The _id argument is not kept, since the class has no id field.
     */
    public SleepSyncItem(Long _id, Long _measure_time, Long _measure_value, Long _measure_type,
            String _measure_comment, Long _deviceId) {
        measure_time = _measure_time;
        measure_value = _measure_value;
        measure_type = _measure_type;
        measure_comment = _measure_comment;
        deviceId = _deviceId;
    }

    public Long getMeasure_time() {
        return measure_time;
    }

    public void setMeasure_time(Long _measure_time) {
        measure_time = _measure_time;
    }

    public Long getMeasure_value() {
        return measure_value;
    }

    public void setMeasure_value(Long _measure_value) {
        measure_value = _measure_value;
    }

    public Long getMeasure_type() {
        return measure_type;
    }

    public void setMeasure_type(Long _measure_type) {
        measure_type = _measure_type;
    }

    public String getMeasure_comment() {
        return measure_comment;
    }

    public void setMeasure_comment(String _measure_comment) {
        measure_comment = _measure_comment;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long _deviceId) {
        deviceId = _deviceId;
    }
}
