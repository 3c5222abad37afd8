/*
 * Profile entity with the user's name, photo, body data, units, step goals, profile flag and sync
 * times. Most fields are boxed and may be null. The getters for height, weight, photo path, the
 * three units, age and gender replace a null with a default and store it, so a call changes the
 * object. The defaults for height and weight are logged as errors. DataProviderUtils relies on
 * these defaults when it reads height, weight and their units from this class.
 */
package com.teltario.wellness.dbhelper;

import android.util.Log;

public class Profile {

    /**
     * Boxed types let each column be null; whether a null survives depends on whether a defaulting
     * getter reads it first.
     */
    private Long id;
    private String name;
    private String photo_path;
    private Integer age;
    private Integer gender;
    private Integer height;
    private Integer height_unit;
    private Integer weight;
    private Integer weight_unit;
    private Long start_time;
    private Integer step_goal;
    private Integer next_step_goal;
    private Integer distance_unit;
    private Boolean isprofileset;
    private Long stepsynctime;
    private Long ecgsynctime;

    /**
     * Raw photo bytes, stored and returned as the same array reference.
     */
    private byte[] photodata;

    /**
     * Every field starts null.
     */
    public Profile() {
    }

    public Profile(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows the field order above, ending with photodata.
     */
    public Profile(Long id, String name, String photo_path, Integer age, Integer gender, Integer height, Integer height_unit, Integer weight, Integer weight_unit, Long start_time, Integer step_goal, Integer next_step_goal, Integer distance_unit, Boolean isprofileset, Long stepsynctime, Long ecgsynctime, byte[] photodata) {
        this.id = id;
        this.name = name;
        this.photo_path = photo_path;
        this.age = age;
        this.gender = gender;
        this.height = height;
        this.height_unit = height_unit;
        this.weight = weight;
        this.weight_unit = weight_unit;
        this.start_time = start_time;
        this.step_goal = step_goal;
        this.next_step_goal = next_step_goal;
        this.distance_unit = distance_unit;
        this.isprofileset = isprofileset;
        this.stepsynctime = stepsynctime;
        this.ecgsynctime = ecgsynctime;
        this.photodata = photodata;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto_path(String photo_path) {
        this.photo_path = photo_path;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setHeight_unit(Integer height_unit) {
        this.height_unit = height_unit;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public void setWeight_unit(Integer weight_unit) {
        this.weight_unit = weight_unit;
    }

    public Long getStart_time() {
        return start_time;
    }

    public void setStart_time(Long start_time) {
        this.start_time = start_time;
    }

    public Integer getStep_goal() {
        return step_goal;
    }

    public void setStep_goal(Integer step_goal) {
        this.step_goal = step_goal;
    }

    public Integer getNext_step_goal() {
        return next_step_goal;
    }

    public void setNext_step_goal(Integer next_step_goal) {
        this.next_step_goal = next_step_goal;
    }

    public void setDistance_unit(Integer distance_unit) {
        this.distance_unit = distance_unit;
    }

    public Boolean getIsprofileset() {
        return isprofileset;
    }

    public void setIsprofileset(Boolean isprofileset) {
        this.isprofileset = isprofileset;
    }

    public Long getStepsynctime() {
        return stepsynctime;
    }

    public void setStepsynctime(Long stepsynctime) {
        this.stepsynctime = stepsynctime;
    }

    public Long getEcgsynctime() {
        return ecgsynctime;
    }

    public void setEcgsynctime(Long ecgsynctime) {
        this.ecgsynctime = ecgsynctime;
    }

    public byte[] getPhotodata() {
        return photodata;
    }

    public void setPhotodata(byte[] photodata) {
        this.photodata = photodata;
    }


    /**
     * A null height becomes 170 and is kept in the field, so the error is logged only on the first
     * call; with height unit 0, DataProviderUtils uses this default unchanged.
     */
    public Integer getHeight() {
        if (height == null) {
            height = 170;
            Log.e("profile exception", "height is null");
        }
        return height;
    }

    /**
     * Same pattern as getHeight, with 70 as the default weight.
     */
    public Integer getWeight() {
        if (weight == null) {
            weight = 70;
            Log.e("profile exception", "weight is null");
        }
        return weight;
    }

    /**
     * Returns an empty string instead of null, so callers can use the result without a null check.
     */
    public String getPhoto_path() {
        if (photo_path == null) {
            photo_path = "";
        }
        return photo_path;
    }

    /**
     * Unit 0 is the default; DataProviderUtils converts height only when this returns 1.
     */
    public Integer getHeight_unit() {
        if (height_unit == null) {
            height_unit = 0;
        }
        return height_unit;
    }

    public Integer getWeight_unit() {
        if (weight_unit == null) {
            weight_unit = 0;
        }
        return weight_unit;
    }

    /**
     * Defaults to 0 without logging, like the other unit getters.
     */
    public Integer getDistance_unit() {

        if (distance_unit == null) {
            distance_unit = 0;
        }
        return distance_unit;
    }

    /**
     * Age defaults to 20 and, unlike height and weight, the default is not logged.
     */
    public Integer getAge() {
        if (age == null) {
            age = 20;
        }
        return age;
    }

    /**
     * Gender defaults to 0, stored in the field like the other defaults.
     */
    public Integer getGender() {
        if (gender == null) {
            gender = 0;
        }
        return gender;
    }
}
