/*
 * Plain data holder for one synced measurement: an id, time, value, type, comment and device id,
 * each stored as given and reached through a getter and setter.
 */
package com.teltario.sharedata;

public class EcgListSyncItem {
    /**
     * Type code 2; measure_type is a Long, so compare with longValue() or against 2L, since
     * Long.equals of an Integer is false.
     */
    public static final int TYPE_HEARTRATE = 2;
    private Long id;
    private Long measure_time;
    private Long measure_value;
    private Long measure_type;
    private String measure_comment;
    private Long deviceId;

    /**
     * All fields are boxed, so any argument may be null and its getter then returns null; unboxing
     * it in caller arithmetic throws NullPointerException.
     */
    public EcgListSyncItem(Long _id, Long _tmeasure_time, Long _measure_value,
            Long _measure_type, String _comment, Long _deviceId) {
        id = _id;
        measure_time = _tmeasure_time;
        measure_value = _measure_value;
        measure_type = _measure_type;
        measure_comment = _comment;
        deviceId = _deviceId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long _id) {
        id = _id;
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
