/*
 * Avatar bitmap plus its stored creation time and upload flag; a positive time marks a user-set
 * image.
 */
package com.teltario.wellness.profile;

import android.graphics.Bitmap;

public class ProfileAvatar {
    public Bitmap bitmap = null;
    public long createTime = 0L;
    public boolean uploaded = false;

    public boolean isUserCreate() {
        return createTime > 0L;
    }
}
