/*
 * Shared string constants for wear messaging: a node id, message paths for checking the watch and
 * its type and for opening daily activity detail, data paths for heart rate and device type, a
 * timestamp key, a brand string and a charset name.
 */
package com.teltario.wellness.devicemgr.wear;

public class WearDataLayer {

    public static final String WATCH_NODE_ID = "fakenode";
    public static final String MSG_PATH_OPEN_ACTIVITY_DAILY = "/activity_daily_detail_notification";

    public static final String MSG_PATH_CHECK_WATCH = "/check_watch_path";
    public static final String MSG_PATH_RETURN_CHECK_WATCH = "/return_check_watch_path";
    public static final String DATA_PATH_HEART_RATE = "/ecg";
    public static final String DATA_PATH_WEAR_TYPE = "/wear-device-type";

    public static final String MSG_PATH_CHECK_WATCH_TYPE = "/check_watch_type_path";

    public static final String DATA_TIMESTAMP = "time";
    public static final String ASUS_BRAND = "asus";

    public static final String UTF_8 = "UTF-8";

}
