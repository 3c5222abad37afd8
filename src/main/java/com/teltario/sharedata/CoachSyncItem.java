package com.teltario.sharedata;

/**
 * One workout record from the watch, parsed by Gson from the first JSON part of the "coachdata"
 * section of a sync. The field names are the JSON names; start to type mirror the old coach
 * table. Every field is boxed or a String, so any of them may be null.
 */
public class CoachSyncItem {
    private Long start;
    private Long end;
    /**
     * In seconds.
     */
    private Long duration;
    private Integer type;
    private Integer value;
    /**
     * In cm.
     */
    private Long stepLength;
    /**
     * A decimal number as text, e.g. "62.5", in the unit of weightUnit.
     */
    private String weight;
    private Integer weightUnit;

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public Long getDuration() {
        return duration;
    }

    public Integer getType() {
        return type;
    }

    public Integer getValue() {
        return value;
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
}
