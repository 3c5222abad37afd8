/*
 * Plain data holder for one activity status record with an id, step count, distance and activity
 * type, all as nullable Long values.
 */
package com.teltario.wellness.dbhelper;

public class Activity_status {

    private Long id;
    private Long step;
    private Long distance;
    private Long activity_type;

    /**
     * Leaves every field null; callers set values through the setters.
     */
    public Activity_status() {
    }

    public Activity_status(Long id) {
        this.id = id;
    }

    /**
     * Argument order is id, step, distance, activity type.
     */
    public Activity_status(Long id, Long step, Long distance, Long activity_type) {
        this.id = id;
        this.step = step;
        this.distance = distance;
        this.activity_type = activity_type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStep() {
        return step;
    }

    public void setStep(Long step) {
        this.step = step;
    }

    public Long getDistance() {
        return distance;
    }

    public void setDistance(Long distance) {
        this.distance = distance;
    }

    public Long getActivity_type() {
        return activity_type;
    }

    public void setActivity_type(Long activity_type) {
        this.activity_type = activity_type;
    }
}
