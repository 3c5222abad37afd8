package com.teltario.sharedata;

/**
 * One workout detail row from the watch, parsed by Gson from the second JSON part of the
 * "coachdata" section of a sync. The field names are the JSON names; id to deviceId mirror the
 * old coach table (_id, start, end, duration, value, percent, type, deviceId). Every field is
 * boxed or a String, so any of them may be null.
 */
public class CoachListSyncItem {
    private Long id;
    private Long start;
    private Long end;
    /**
     * In seconds.
     */
    private Long duration;
    /**
     * Steps, or the distance in m for cycling.
     */
    private Integer value;
    private Integer percent;
    /**
     * The watch's workout code, 100 to 108.
     */
    private Integer type;
    private Long deviceId;
    /**
     * In cm.
     */
    private Long stepLength;
    /**
     * A decimal number as text, e.g. "62.5", in the unit of weightUnit.
     */
    private String weight;
    private Integer weightUnit;
    /**
     * The route as comma separated coordinates, one per point; both lists have the same count.
     */
    private String longitude;
    private String latitude;

    public Long getId() {
        return id;
    }

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public Long getDuration() {
        return duration;
    }

    public Integer getValue() {
        return value;
    }

    public Integer getPercent() {
        return percent;
    }

    public Integer getType() {
        return type;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Long getStepLength() {
        return stepLength;
    }

    public String getWeight() {
        return weight;
    }

    public Integer getWeightUnit() {
        return weightUnit;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }
}
