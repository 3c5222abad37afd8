/*
 * Stores one push notification as a Sugar ORM row and turns its stored strings into actions and
 * images. getIntent has zIntent build an Intent from the intent string, and startIntent sends it
 * as a service start, broadcast or activity start according to the intent action type.
 * loadLargeIcon takes the first source that applies: a large icon URL through Universal Image
 * Loader, otherwise the app icon of the stored package name, otherwise the small icon resource.
 * The notification type string maps to the nested MessageType enum, and anything it does not
 * recognise becomes NONE.
 */
package com.teltario.push.messagemgr.bean;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.util.Date;

/**
 * Rows live in table message_v1, and Sugar names each field's column in upper snake case, so
 * messageId becomes the MESSAGE_ID column that MessageCenterManager queries.
 */
@Table(name = "message_v1")
public class Message extends SugarRecord<Message> {
    private static final String TAG = Message.class.getName();

    /**
     * The unique constraint allows at most one row per message id, which is why a lookup by id can
     * take the first match.
     */
    @Unique
    private String messageId;
    private String packageName;
    private String title;
    private String message;
    /**
     * Sort key for message lists; getTime and getReceivedTime both return this same value.
     */
    private Date time;
    private String smallIconResourceName;
    private String largeIconUrl;
    private String notificationType;
    private String bigImageUrl;
    private String notificationActionType;
    private String intentActionType;
    private String intentString;

    /**
     * Values compared with intentActionType in startIntent; any other value, null included, leads
     * to an activity start.
     */
    public static final String TYPE_BROADCAST = "broadcast";
    public static final String TYPE_SERVICE = "service";
    public static final String TYPE_ACTIVITY = "activity";

    /**
     * Returns whatever zIntent builds from the stored intent string, and startIntent treats a null
     * result as nothing to launch.
     */
    public Intent getIntent(Context context) {
        return zIntent.toIntent(context, getIntentString());
    }

    public void startIntent(Context context) {
        Intent intent = getIntent(context);
        if (intent != null) {
            String type = getIntentActionType();
            // TextUtils.equals accepts null on either side, so a missing type falls through to the
            // activity branch instead of throwing.
            if (TextUtils.equals(type, TYPE_SERVICE)) {
                Log.d(TAG, "startService");
                context.startService(intent);
            } else if (TextUtils.equals(type, TYPE_BROADCAST)) {
                Log.d(TAG, "sendBroadcast");
                context.sendBroadcast(intent);
            } else {
                Log.d(TAG, "startActivity");
                context.startActivity(intent);
            }
        }
    }

    /**
     * Looks the name up among drawables first and uses the mipmap id only when the drawable lookup
     * returns 0 (not found), then decodes from this app's own resources.
     */
    public Bitmap getSmallIconBitmap(Context context) {
        int resourceId = context.getResources().getIdentifier(getSmallIconResourceName(), "drawable", context.getPackageName());
        int mipmapResourceId = context.getResources().getIdentifier(getSmallIconResourceName(), "mipmap", context.getPackageName());
        if (resourceId == 0) {
            resourceId = mipmapResourceId;
        }
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    public void loadLargeIcon(Context context, ImageView target) {
        if (TextUtils.isEmpty(getLargeIconUrl())) {
            PackageManager pm = context.getPackageManager();
            try {
                String pkgName = getPackageName();
                // An empty package name or the literal none both mean the current app, so its own
                // icon is used.
                if (TextUtils.isEmpty(pkgName) || pkgName.equals("none")) {
                    pkgName = context.getPackageName();
                }
                Drawable largeIcon = pm.getApplicationIcon(pkgName);
                // Only bitmap-backed icons are shown, and icons of any other Drawable type leave
                // the target unchanged.
                if (largeIcon != null && largeIcon instanceof BitmapDrawable) {
                    target.setImageBitmap(((BitmapDrawable) largeIcon).getBitmap());
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If no installed package has that name, the small icon resource is shown instead.
                target.setImageBitmap(getSmallIconBitmap(context));
            }

        } else {
            // Loads asynchronously through the shared Universal Image Loader instance, which must
            // have been configured before this call.
            ImageLoader.getInstance().displayImage(getLargeIconUrl(), target);
        }
    }

    public void loadBigPicture(ImageView target) {
        ImageLoader.getInstance().displayImage(getBigImageUrl(), target);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getReceivedTime() {
        return time;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSmallIconResourceName() {
        return smallIconResourceName;
    }

    public void setSmallIconResourceName(String smallIconResourceName) {
        this.smallIconResourceName = smallIconResourceName;
    }

    public String getLargeIconUrl() {
        return largeIconUrl;
    }

    public void setLargeIconUrl(String largeIconUrl) {
        this.largeIconUrl = largeIconUrl;
    }

    public String getNotificationType() {
        return notificationType;
    }

    /**
     * Worked out from notificationType on every call, and nothing extra is stored for it.
     */
    public MessageType getMessageType() {
        return MessageType.typeOf(getNotificationType());
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public String getNotificationActionType() {
        return notificationActionType;
    }

    public void setNotificationActionType(String notificationActionType) {
        this.notificationActionType = notificationActionType;
    }

    public String getIntentActionType() {
        return intentActionType;
    }

    public void setIntentActionType(String intentActionType) {
        this.intentActionType = intentActionType;
    }

    public String getIntentString() {
        return intentString;
    }

    public void setIntentString(String intentString) {
        this.intentString = intentString;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String pkgName) {
        packageName = pkgName;
    }

    public static enum MessageType {
        NONE, ANNOUNCEMENT, TIP, PROMOTION, EVENT, ALERT;

        /**
         * Matching is exact and case-sensitive, so Tip or any unknown string gives NONE. Null also
         * gives NONE, and it is checked first because a switch on a null String throws.
         */
        public static MessageType typeOf(String type) {
            if (type != null) {
                switch (type) {
                    case "announcement":
                        return ANNOUNCEMENT;
                    case "tip":
                        return TIP;
                    case "promotion":
                        return PROMOTION;
                    case "event":
                        return EVENT;
                    case "alert":
                        return ALERT;
                }
            }
            return NONE;
        }
    }
}
