/*
 * Keeps the user's profile in the content provider; reads and updates address only the row whose
 * _id is DB_ROW_ID. setProfile converts a Profile with createContentValues and either inserts it
 * or, when queryProfile already finds that row, rewrites it. queryProfile reads the row back and
 * copies its columns into a caller-supplied Profile through setProfileWithCursor. That copy
 * depends on the QUERY_COLUMNS order matching the private index constants. The methods that call
 * the resolver are static synchronized and share the class lock and the mStartTime timing field.
 */
package com.teltario.wellness.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.wellness.data.Profile;
import com.teltario.wellness.utils.Log;

public class ProfileTable
{
    private static final String TAG = ProfileTable.class.getSimpleName();

    public static final long INVALID_ID = -1;
    /**
     * Row id under which the profile is read and updated. The selections quote it as text, and
     * since _id has integer affinity, SQLite converts that text and compares it as the number 1.
     */
    public static final long DB_ROW_ID = 1;

    /**
     * SQL that creates the profile table. Columns declared LONG get NUMERIC affinity in SQLite, so
     * whole-number millisecond values are stored as integers.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + "profile_table" + " (" + ProfileColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT ," + ProfileColumns.USER_ID
            + " TEXT," + ProfileColumns.ACCOUNT_NAME + " TEXT,"
            + ProfileColumns.ACCOUNT_TYPE + " INTEGER,"
            + ProfileColumns.TOKEN + " TEXT," + ProfileColumns.USER_NAME
            + " TEXT," + ProfileColumns.PHOTO + " TEXT,"
            + ProfileColumns.GENDER + " INTEGER," + ProfileColumns.BIRTHDAY
            + " LONG," + ProfileColumns.HEIGHT + " INTEGER,"
            + ProfileColumns.WEIGHT + " INTEGER,"
            + ProfileColumns.HEIGHT_UNIT + " INTEGER,"
            + ProfileColumns.WEIGHT_UNIT + " INTEGER,"
            + ProfileColumns.DISTANCE_UNIT + " INTEGER,"
            + ProfileColumns.START_TIME + " LONG," + ProfileColumns.SYNCED_TIME + " LONG"
            + ");";

    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.teltario.wellness.provider" + "/profile");

    private static long mStartTime = 0;

    /**
     * Initial ContentValues capacity; createContentValues fills 15 entries because _id is left for
     * SQLite.
     */
    private static final int COLUMN_COUNT = 16;

    public interface ProfileColumns
    {
        static final String _ID = "_id";
        static final String USER_ID = "user_id";
        static final String ACCOUNT_NAME = "account_name";
        static final String ACCOUNT_TYPE = "account_type";
        static final String TOKEN = "token";
        static final String USER_NAME = "user_name";
        static final String PHOTO = "photo_path";
        static final String GENDER = "gender";
        static final String BIRTHDAY = "birthday";
        static final String HEIGHT = "height";
        static final String WEIGHT = "weight";
        static final String HEIGHT_UNIT = "height_unit";
        static final String WEIGHT_UNIT = "weight_unit";
        static final String DISTANCE_UNIT = "distance_unit";
        static final String START_TIME = "start_time";
        static final String SYNCED_TIME = "synced_time";
    }

    /**
     * Cursor positions for QUERY_COLUMNS, which here begins with _id. Index 0 is the row id and
     * each later constant is its column's place in that array; setProfileWithCursor reads by
     * these.
     */
    private static final int _ID = 0;
    private static final int USER_ID = 1;
    private static final int ACCOUNT_NAME = 2;
    private static final int ACCOUNT_TYPE = 3;
    private static final int TOKEN = 4;
    private static final int USER_NAME = 5;
    private static final int PHOTO = 6;
    private static final int GENDER = 7;
    private static final int BIRTHDAY = 8;
    private static final int HEIGHT = 9;
    private static final int WEIGHT = 10;
    private static final int HEIGHT_UNIT = 11;
    private static final int WEIGHT_UNIT = 12;
    private static final int DISTANCE_UNIT = 13;
    private static final int START_TIME = 14;
    private static final int SYNCED_TIME = 15;

    public static final String[] QUERY_COLUMNS = new String[] {
            ProfileColumns._ID, ProfileColumns.USER_ID,
            ProfileColumns.ACCOUNT_NAME,
            ProfileColumns.ACCOUNT_TYPE,
            ProfileColumns.TOKEN,
            ProfileColumns.USER_NAME,
            ProfileColumns.PHOTO,
            ProfileColumns.GENDER,
            ProfileColumns.BIRTHDAY,
            ProfileColumns.HEIGHT,
            ProfileColumns.WEIGHT,
            ProfileColumns.HEIGHT_UNIT,
            ProfileColumns.WEIGHT_UNIT,
            ProfileColumns.DISTANCE_UNIT,
            ProfileColumns.START_TIME,
            ProfileColumns.SYNCED_TIME
    };

    private ProfileTable()
    {}

    /**
     * Copies every Profile field except the row id. Because _id is absent, an update made with
     * these values never moves the profile off its row.
     */
    public static ContentValues createContentValues(Profile profile)
    {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        values.put(ProfileColumns.USER_ID, profile.getUserId());
        values.put(ProfileColumns.ACCOUNT_NAME, profile.getAccountName());
        values.put(ProfileColumns.ACCOUNT_TYPE, profile.getAccountType());
        values.put(ProfileColumns.TOKEN, profile.getToken());
        values.put(ProfileColumns.USER_NAME, profile.getName());
        values.put(ProfileColumns.PHOTO, profile.getPhoto_path());
        values.put(ProfileColumns.GENDER, profile.getGender());
        values.put(ProfileColumns.BIRTHDAY, profile.getBirthday());
        values.put(ProfileColumns.HEIGHT, profile.getHeight());
        values.put(ProfileColumns.WEIGHT, profile.getWeight());
        values.put(ProfileColumns.HEIGHT_UNIT, profile.getHeight_unit());
        values.put(ProfileColumns.WEIGHT_UNIT, profile.getWeight_unit());
        values.put(ProfileColumns.DISTANCE_UNIT, profile.getDistance_unit());
        values.put(ProfileColumns.START_TIME, profile.getStart_time());
        values.put(ProfileColumns.SYNCED_TIME, profile.getSyncedTime());
        return values;
    }

    public static long getId(Uri contentUri)
    {
        return ContentUris.parseId(contentUri);
    }

    public static Uri getUri(long id)
    {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Fills the given Profile from the cursor's current row and returns the same object; a null
     * profile is returned as null without reading the cursor. The cursor must be positioned on a
     * row and projected with QUERY_COLUMNS, since columns are read by fixed index.
     */
    private static Profile setProfileWithCursor(Cursor cursor, Profile profile)
    {
        if (profile != null)
        {
            profile.setId(cursor.getLong(_ID));
            profile.setUserId(cursor.getString(USER_ID));
            profile.setAccountName(cursor.getString(ACCOUNT_NAME));
            profile.setAccountType(cursor.getInt(ACCOUNT_TYPE));
            profile.setToken(cursor.getString(TOKEN));
            profile.setName(cursor.getString(USER_NAME));
            profile.setPhoto_path(cursor.getString(PHOTO));
            profile.setGender(cursor.getInt(GENDER));
            // A missing birthday becomes 1 ms before 1900-01-01 UTC
            profile.setBirthday(cursor.isNull(BIRTHDAY) ?
                    -2208988800001L : cursor.getLong(BIRTHDAY));
            profile.setHeight(cursor.getInt(HEIGHT));
            profile.setWeight(cursor.getInt(WEIGHT));
            profile.setHeight_unit(cursor.getInt(HEIGHT_UNIT));
            profile.setWeight_unit(cursor.getInt(WEIGHT_UNIT));
            profile.setDistance_unit(cursor.getInt(DISTANCE_UNIT));
            profile.setStart_time(cursor.getLong(START_TIME));
            profile.setSyncedTime(cursor.getLong(SYNCED_TIME));
        }
        return profile;
    }

    /**
     * Saves the profile and reports success. Task 0 first probes with queryProfile into a
     * throwaway Profile and becomes an update when row DB_ROW_ID exists, so a second insert
     * rewrites the row rather than adding one. The nested synchronized call works because Java
     * monitors are reentrant. Task 2 rewrites that row only and returns false when it is absent.
     * Any other task, a null profile or a null resolver returns false.
     */
    public synchronized static boolean setProfile(ContentResolver resolver, Profile profile, int task)
    {
        boolean bRet = false;
        if (profile != null && resolver != null)
        {
            ContentValues values = createContentValues(profile);
            if (task == 0) // insert
            {
                boolean hasProfile = queryProfile(resolver, new Profile());
                if (hasProfile)
                {
                    task = 2; // update
                    Log.i(TAG, "Profile existed, update it instead of insert!");
                }
            }

            if (task == 0)
            {
                // On insert, the new row id parsed from the returned URI is stored back into the
                // caller's Profile.
                Uri uri = resolver.insert(CONTENT_URI, values);
                if (uri != null)
                {
                    profile.setId(getId(uri));
                    Log.i(TAG, "Profile saved into DB in row: " + profile.getId());
                    bRet = true;
                }
            }
            else if (task == 2)
            {
                int nCount = resolver.update(CONTENT_URI, values, ProfileColumns._ID
                        + "='" + DB_ROW_ID + "'", null);
                if (nCount != 0)
                {
                    bRet = true;
                }
            }
            else
            {
                Log.e(TAG, "Invalid task!");
            }
        }

        return bRet;
    }

    public synchronized static boolean deleteProfile(ContentResolver resolver,String user){
        boolean deleteResult = false;
        if(user == null || user.isEmpty() || resolver == null){

        }
        return deleteResult;
    }

    /**
     * Copies row DB_ROW_ID into the caller's Profile and returns true. When there is no such row,
     * the cursor is null or an argument is null, it returns false and leaves the profile as it
     * was. Since _id is the primary key, at most one row can match, so the descending order has no
     * effect.
     */
    public synchronized static boolean queryProfile(ContentResolver resolver, Profile profile)
    {
        boolean bRet = false;
        if (resolver != null && profile != null)
        {
            mStartTime = System.currentTimeMillis();
            Cursor c = resolver.query(CONTENT_URI, QUERY_COLUMNS,
                    ProfileColumns._ID + "='" + DB_ROW_ID + "'", null,
                    ProfileColumns._ID + " DESC");
            if (c == null)
            {
                return bRet;
            }

            Log.d(TAG, "cursor count = " + c.getCount() + ", time consumed = " + (System.currentTimeMillis() - mStartTime));

            try
            {
                if (c.moveToFirst())
                {
                    setProfileWithCursor(c, profile);
                    bRet = true;
                }
            }
            finally
            {
                // Closes the cursor whether or not a row was found, and also when
                // setProfileWithCursor throws.
                c.close();
            }
        }

        return bRet;
    }
}
