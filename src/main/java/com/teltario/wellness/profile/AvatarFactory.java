/*
 * Keeps one profile avatar image in the app's private files directory, and records in the private
 * preferences file pref_avatar when a user set it and whether it has been uploaded. saveBmpToDisk
 * writes a bitmap as JPEG to avatar.jpg; for a user-chosen image it also stores the current time
 * and clears the upload flag. loadImageFromDisk decodes that same file and combines it with those
 * preference values into a ProfileAvatar. The Async variants run these steps in an AsyncTask and
 * report to a callback on the main thread. wellnessAvatarMigration copies an existing image file
 * into avatar.jpg, and the encode/decode pair converts bitmaps to and from Base64 JPEG text.
 */
package com.teltario.wellness.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.teltario.wellness.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AvatarFactory {
    private static final String TAG = AvatarFactory.class.getSimpleName();
    private static final String AVATAR_FILE_NAME = "avatar.jpg";
    private static final String WELLNESS_AVATAR_FILE_NAME = "wellness_avatar.jpg";

    /**
     * The three preference helpers share this file and these keys. A positive PREF_KEY_TIME marks
     * a user-set avatar, which ProfileAvatar.isUserCreate checks.
     */
    private static final String PREF_NAME = "pref_avatar";
    private static final String PREF_KEY_TIME = "PREF_KEY_TIME";
    private static final String PREF_KEY_HAS_UPLOADED = "PREF_KEY_HAS_UPLOADED";

    // App files dir, with a .nomedia marker so the avatar stays out of media scans
    private static File getFileDir(Context context) {
        File file = context.getFilesDir();
        File nomedia = new File(file, ".nomedia");
        // Each call tries to create the marker while it is missing. A failure is only printed, and
        // the directory is still returned.
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Every save, load and migration here uses this path. Calling it also makes sure the .nomedia
     * marker exists.
     */
    public static File getAvatarFile(Context context) {
        File dir = getFileDir(context);
        return new File(dir, AVATAR_FILE_NAME);
    }

    public static File getWellnessAvatarFile(Context context) {
        File dir = getFileDir(context);
        return new File(dir, WELLNESS_AVATAR_FILE_NAME);
    }

    /**
     * Copies the file at avatarPath byte for byte over avatar.jpg without decoding it. Returns
     * true only when the whole copy finished with no IOException. A null, empty or missing path
     * returns false and leaves the disk untouched. The stored time and upload flag are not
     * changed, so a migrated avatar reads back with whatever values were stored before.
     */
    public static boolean wellnessAvatarMigration(Context context, String avatarPath) {
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(avatarPath)) {
            File preFile = new File(avatarPath);
            if (preFile != null && preFile.exists()) {
                File targetFile = getAvatarFile(context);

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(preFile);
                    outputStream = new FileOutputStream(targetFile);
                    byte[] buff = new byte[1024];
                    int len = 0;
                    // read returns -1 at end of file, which ends the loop. Each pass writes only
                    // the len bytes actually read, at most 1024.
                    while ((len = inputStream.read(buff)) > 0) {
                        outputStream.write(buff, 0, len);
                    }
                    isSuccess = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Each stream is closed in its own try, so a failure closing the input still
                    // lets the output be closed.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Runs loadImageFromDisk off the main thread and passes the result to onSuccess from
     * onPostExecute on the main thread. The result is null when the file is missing or cannot be
     * decoded. This path never calls onError.
     */
    public static void loadImageFromDiskAsync(final Context context, final callback<ProfileAvatar> listener) {
        new AsyncTask<Void, Void, ProfileAvatar>() {
            @Override
            protected ProfileAvatar doInBackground(Void... voids) {
                return loadImageFromDisk(context);
            }

            @Override
            protected void onPostExecute(ProfileAvatar avatar) {
                if(listener != null)listener.onSuccess(avatar);
            }
        }.execute();
    }

    /**
     * Returns null unless avatar.jpg exists and decodes. On success the bitmap is paired with
     * createTime and uploaded from preferences, which are 0 and false if never written.
     */
    public static ProfileAvatar loadImageFromDisk(Context context) {
        File image = getAvatarFile(context);
        if (image.exists()) {
            final BitmapFactory.Options boi = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, so it halves the
            // decoded size and drops alpha, which JPEG does not carry anyway.
            boi.inPreferredConfig = Bitmap.Config.RGB_565;
            final Bitmap bmp = BitmapFactory.decodeFile(image.getAbsolutePath(), boi);
            if (bmp != null) {
                ProfileAvatar avatar = readInfoFromPreference(context);
                avatar.bitmap = bmp;
                return avatar;
            } else {
                Log.i(TAG, "decode avatar file failed");
            }
        } else {
            Log.i(TAG, "avatar file is not existed in disk");
        }
        return null;
    }

    /**
     * Result handler for the Async methods. onError receives a message string, such as an
     * exception message.
     */
    public interface callback<T> {
        void onSuccess(T t);
        void onError(String err);
    }

    /**
     * Runs saveBmpToDisk in the background and maps its returned string onto the callback on the
     * main thread: null becomes onSuccess(null), and any other value goes to onError with that
     * text.
     */
    public static void saveBmpToDiskAsync(final Context context, final Bitmap bmp,
                                          final boolean fromUser, final callback<Void> listener) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void...voids) {
                return saveBmpToDisk(context, bmp, fromUser);
            }

            @Override
            protected void onPostExecute(String error) {
                if(listener != null) {
                    if (error == null) {
                        listener.onSuccess(null);
                    } else {
                        listener.onError(error);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Overwrites avatar.jpg with bmp as a JPEG at quality 80 and returns an error message or null.
     * A null context or bitmap returns "input param is null" and leaves the disk untouched. Only a
     * FileNotFoundException thrown when opening the file sets the message here.
     */
    public static String saveBmpToDisk(Context context, Bitmap bmp, boolean fromUser) {
        String error = null;
        if(context != null && bmp != null) {
            boolean res = false;
            File image = getAvatarFile(context);

            OutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(image);
                res = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            } catch (FileNotFoundException e) {
                error = e.getMessage();
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // After a successful compress of a user choice, the time is stamped and the upload
            // flag reset, so later reads give isUserCreate() true and uploaded false. A failed
            // compress deletes the partial file so loadImageFromDisk never decodes a truncated
            // image.
            if (res) {
                if(fromUser) {
                    saveInfoToPreference(context, System.currentTimeMillis());
                    saveInfoToPreference(context, false);
                }
            } else {
                if (image.exists()) {
                    image.delete();
                }
            }
        } else {
            error = "input param is null";
        }
        return error;
    }

    /**
     * Returns the bitmap as Base64 text of a quality-80 JPEG, or null when compression fails or
     * produces no bytes. Base64.DEFAULT inserts line breaks into the text, and
     * decodeStringToBitmap reads it back with the same flag.
     */
    public static String encodeBitmapToString(@NonNull Bitmap bmp) {
        String avatarString = null;
        ByteArrayOutputStream bos = null;
        boolean res = false;
        byte[] photoData = null;

        try {
            bos = new ByteArrayOutputStream();
            res = bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            photoData = bos.toByteArray();
        } finally {
            if(bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(res && photoData != null && photoData.length > 0) {
            avatarString = Base64.encodeToString(photoData, Base64.DEFAULT);
        }

        return avatarString;
    }

    /**
     * Reverses encodeBitmapToString. Returns null when the decoded bytes are empty or are not an
     * image BitmapFactory can read. Base64.decode throws IllegalArgumentException on malformed
     * input, and this method does not catch it.
     */
    public static Bitmap decodeStringToBitmap(@NonNull String avatarString) {
        Bitmap bitmap = null;
        byte[] photoData = Base64.decode(avatarString, Base64.DEFAULT);

        if(photoData != null && photoData.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
        }
        return bitmap;
    }

    /**
     * Stores only the upload flag. apply() updates the in-memory value at once and writes to disk
     * in the background.
     */
    private static void saveInfoToPreference(Context context, boolean uploaded) {
        SharedPreferences pref = null;
        if(context != null) {
            pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putBoolean(PREF_KEY_HAS_UPLOADED, uploaded);
                editor.apply();
            }
        }
    }

    /**
     * Stores the time only when it is positive, so zero or a negative value keeps any earlier
     * time. apply() still runs, with an empty edit, in that case.
     */
    private static void saveInfoToPreference(Context context, long avatarCreatedTime) {
        SharedPreferences pref = null;
        if(context != null) {
            pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                if(avatarCreatedTime > 0L) {
                    editor.putLong(PREF_KEY_TIME, avatarCreatedTime);
                }
                editor.apply();
            }
        }
    }

    /**
     * Never returns null. With no context or no stored values, the avatar has createTime 0 and
     * uploaded false, so isUserCreate() is false.
     */
    private static ProfileAvatar readInfoFromPreference(Context context) {
        SharedPreferences pref = null;
        if(context != null) {
            pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        ProfileAvatar avatar = new ProfileAvatar();
        if(pref != null) {
            avatar.createTime = pref.getLong(PREF_KEY_TIME, 0L);
            avatar.uploaded = pref.getBoolean(PREF_KEY_HAS_UPLOADED, false);
        }
        return avatar;
    }
}
