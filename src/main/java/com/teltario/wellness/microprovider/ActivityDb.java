/*
 * Reports whether any Activity_status row exists by loading the whole table through the
 * application's DAO session; a null or empty result gives false, otherwise true.
 */
package com.teltario.wellness.microprovider;

import android.content.Context;

import com.teltario.wellness.WApplication;
import com.teltario.wellness.dbhelper.Activity_status;

import java.util.List;

public class ActivityDb {

    public static boolean checkIsHaveActivity(Context context) {

        List<Activity_status> activityList = null;
        // loadAll reads every row into memory just to test for emptiness.
        activityList = WApplication.getInstance().getDataHelper().getDaoSession().getActivity_statusDao().loadAll();

        if (activityList != null && activityList.size() > 0) {
            return true;
        } else {

            return false;
        }

    }

}
