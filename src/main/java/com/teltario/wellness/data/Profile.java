/*
 * Holds one user's profile as a mutable, serializable bean. It covers account identity (user id,
 * account name, account type code, token), body measurements with their unit codes, and gender.
 * Birthday, start and last-sync times are read as epoch milliseconds, and there is an optional
 * photo path and photo data string. Constructors and setters store values as given with no range
 * or null checks, so the int codes below are conventions, not enforced limits. equals compares
 * only the user-visible and body fields; it leaves out the id, token, photo and every time except
 * the birthday.
 */
package com.teltario.wellness.data;

import java.io.Serializable;
import java.util.Calendar;

public class Profile implements Serializable {
    /**
     * Account-type codes kept in mAccountType; remote account kinds use 0 to 4.
     */
    public static final int ACCOUNT_TYPE_ASUS_ID = 0;
    public static final int ACCOUNT_TYPE_FACEBOOK = 1;
    public static final int ACCOUNT_TYPE_GOOGLE_PLUS = 2;
    public static final int ACCOUNT_TYPE_WEIBO = 3;
    public static final int ACCOUNT_TYPE_WECHAT = 4;

    /**
     * Local accounts use -1, which sits below all the remote codes 0 to 4.
     */
    public static final int ACCOUNT_TYPE_LOCAL = -1;

    /**
     * Gender codes; toString prints Male only for 0 and Female for every other value.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;

    /**
     * Unit codes for the height, weight and distance unit fields; the setters accept any int.
     */
    public static final int UNIT_TYPE_METRIC = 0;
    public static final int UNIT_TYPE_IMPERIAL = 1;
    public static final long MIN_BIRTHDAY_MILLISECOND = -2208988800000L;
    /**
     * Default weight and height as bare numbers; no unit code is attached to them.
     */
    public static final int DEFAULT_WEIGHT = 60;
    public static final int DEFAULT_HEIGHT = 170;

    /**
     * Numeric id, set only through the constructors or setId and ignored by equals.
     */
    private long  mId;
    private String mStrToken, mStrUserId, mUserName, mPhotoPath, mUserAccount;
    /**
     * Last sync time; the full constructor resets it to 0 and only setSyncedTime changes it
     * afterwards.
     */
    private long mSyncedTime;
    private int mAccountType, mGender, mHeight, mHeightUnit, mWeight, mWeightUnit, mDistanceUnit;
    private long mStartTime, mBirthday;

    /**
     * Photo content as a string, separate from mPhotoPath; no constructor sets it, so it stays
     * null until setPhotoData.
     */
    private String mPhotoData = null;

    public Profile() {
    }

    public Profile(long id) {
        mId = id;
    }

    /**
     * Sets every field except the photo data, which stays null, and starts the synced time at 0;
     * parameters are stored as given.
     */
    public Profile(long id, String user_id, String account, int account_type, String token, String name,
                   String photo_path, int gender, int height, int height_unit, int weight, int weight_unit,
                   long start_time, int distance_unit, long birthday) {
        mId = id;
        mStrUserId = user_id;
        mUserAccount = account;
        mAccountType = account_type;
        mStrToken = token;
        mUserName = name;
        mPhotoPath = photo_path;
        mGender = gender;
        mHeight = height;
        mHeightUnit = height_unit;
        mWeight = weight;
        mWeightUnit = weight_unit;
        mStartTime = start_time;
        mDistanceUnit = distance_unit;
        mBirthday = birthday;
        mSyncedTime = 0;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getUserId() {
        return mStrUserId;
    }

    public void setUserId(String strUserId) {
        this.mStrUserId = strUserId;
    }

    public String getAccountName() {
        return mUserAccount;
    }

    public void setAccountName(String account) {
        mUserAccount = account;
    }

    public int getAccountType() {
        return mAccountType;
    }

    public void setAccountType(int account_type) {
        mAccountType = account_type;
    }

    public String getToken() {
        return mStrToken;
    }

    public void setToken(String token) {
        mStrToken = token;
    }

    public String getName() {
        return mUserName;
    }

    public void setName(String name) {
        mUserName = name;
    }

    public String getPhoto_path() {
        return mPhotoPath;
    }

    public void setPhoto_path(String photo_path) {
        mPhotoPath = photo_path;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getHeight_unit() {
        return mHeightUnit;
    }

    public void setHeight_unit(int height_unit) {
        mHeightUnit = height_unit;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    public int getWeight_unit() {
        return mWeightUnit;
    }

    public void setWeight_unit(int weight_unit) {
        mWeightUnit = weight_unit;
    }

    public void setStart_time(long start_time) {
        mStartTime = start_time;
    }

    public void setDistance_unit(int distance_unit) {
        mDistanceUnit = distance_unit;
    }

    public void setBirthday(long birthday) {
        mBirthday = birthday;
    }

    /**
     * Boxes the primitive start time, so the result is never null; it is 0 when no start time was
     * set.
     */
    public Long getStart_time() {
        return mStartTime;
    }

    public long getSyncedTime() {
        return mSyncedTime;
    }

    public void setSyncedTime(long sync_time) {
        mSyncedTime = sync_time;
    }

    /**
     * Returns a boxed Integer of the stored code, which is 0 rather than null when never set.
     */
    public Integer getDistance_unit() {
        return mDistanceUnit;
    }

    public long getBirthday() {
        return mBirthday;
    }

    public String getPhotoData() {
        return mPhotoData;
    }

    public void setPhotoData(String data) {
        mPhotoData = data;
    }

    @Override
    public String toString() {
        Calendar dateBirthday = Calendar.getInstance();
        Calendar dateStartUsingZenfit = Calendar.getInstance();
        Calendar dateSyncedTime = Calendar.getInstance();
        dateBirthday.setTimeInMillis(mBirthday);
        dateStartUsingZenfit.setTimeInMillis(mStartTime);
        dateSyncedTime.setTimeInMillis(mSyncedTime);

        // Lists name, gender and unit codes plus the raw millisecond times; id, user id, account,
        // token, height and weight values are left out.
        return "Profile{" +
                ", User name =" + mUserName +
                ", Gender =" + (mGender == 0? "Male" : "Female") +
                ", Height unit =" + mHeightUnit +
                ", Weight unit =" + mWeightUnit +
                ", Distance unit =" + mDistanceUnit +
                ", Start Time = " + mStartTime +
                ", Synced Time = " + mSyncedTime +
                ", Birthday =" + mBirthday +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        boolean bRet = false;

        if (o == null || !(o instanceof Profile)) {
            return bRet;
        }
        Profile profile = (Profile) o;
        // Each string field must be non-null on this object and equal to the other's, so a null
        // user id, account or name here makes the result false even when both sides are null or o
        // is this. The int and long fields are compared by value; id, token, account type, photo,
        // start and synced times take no part.
        if ((mStrUserId != null && mStrUserId.equals(profile.mStrUserId)) &&
                (mUserAccount != null && mUserAccount.equals(profile.mUserAccount)) &&
                (mUserName != null && mUserName.equals(profile.mUserName)) &&
                (mGender == profile.mGender) &&
                (mHeight == profile.mHeight) &&
                (mHeightUnit == profile.mHeightUnit) &&
                (mWeight == profile.mWeight) &&
                (mWeightUnit == profile.mWeightUnit) &&
                (mDistanceUnit == profile.mDistanceUnit) &&
                (mBirthday == profile.mBirthday)) {
            bRet = true;
        }
        return bRet;
    }
}
