/*
 * Sorts sessions into activity, workout and sleep groups keyed by device, so the batch readers can
 * run per type and per device. classify parses each session's description into a DeviceInfo and
 * records the device. It then maps the activity name to a type and files a new session object
 * under that type and device. The getters expose the devices to query and the session lists per
 * type and device. Each classify call first empties the device and session maps, so what the
 * getters return belongs to the latest call.
 */
package com.teltario.wellness.gfit.session;

import android.text.TextUtils;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.gfit.GFitUtils;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionClassifier {
    public enum SessionType {Activity, Workout, Sleep}

    /**
     * Every device that had a valid description, including devices whose sessions matched no known
     * activity.
     */
    private HashMap<Long, DeviceInfo> mAllDeviceMap = new HashMap<>();

    /**
     * Per type, the devices that own at least one session of that type, which are the devices a
     * reader must query.
     */
    private HashMap<SessionType, HashMap<Long/*deviceId*/, DeviceInfo>>
            mQueryDeviceMap = new HashMap<>();

    /**
     * Per type and device, the session objects in the order classify met them.
     */
    private HashMap<SessionType, HashMap<Long/*deviceId*/
            , ArrayList<SessionBase>>> mSessionListMap = new HashMap<>();

    /**
     * Each counter is incremented once for every session filed under its type.
     */
    private int mSessionActivityCount = 0;
    private int mSessionWorkoutCount = 0;
    private int mSessionSleepCount = 0;

    public SessionClassifier() {

    }

    /**
     * Hands out the live map, not a copy, so the next classify empties it under the caller.
     */
    public HashMap<Long, DeviceInfo> getAllDeviceMap() {
        return mAllDeviceMap;
    }

    public int getCount(SessionType type) {
        int ret = 0;
        switch(type) {
            case Activity:
                ret = mSessionActivityCount;
                break;
            case Workout:
                ret = mSessionWorkoutCount;
                break;
            case Sleep:
                ret = mSessionSleepCount;
                break;
        }
        return ret;
    }

    /**
     * Builds a new list on each call; returns null when the type has no map or its map is empty.
     */
    public List<DeviceInfo> getQueryDeviceList(SessionType type) {
        List<DeviceInfo> re = null;
        final HashMap<Long, DeviceInfo> map = mQueryDeviceMap.get(type);
        if(map != null) {
            re = new ArrayList<>();
            re.addAll(map.values());
            if(re.size() <= 0) {
                re = null;
            }
        }
        return re;
    }

    /**
     * The first DeviceInfo seen for an id stays and later ones with the same id are ignored,
     * unlike mAllDeviceMap, where the last one wins.
     */
    private void addToQueryDeviceMap(SessionType type, DeviceInfo deviceInfo) {
        HashMap<Long, DeviceInfo> map = mQueryDeviceMap.get(type);
        if(map != null) {
            if(!map.containsKey(deviceInfo.getDeviceId())) {
                map.put(deviceInfo.getDeviceId(), deviceInfo);
            }
        }
        else {
            map = new HashMap<>();
            map.put(deviceInfo.getDeviceId(), deviceInfo);
            mQueryDeviceMap.put(type, map);
        }
    }

    /**
     * Returns the stored list itself, or null when the type or device has none; the next classify
     * clears that list in place, so callers must finish with it first.
     */
    public List<SessionBase> getSessionList(SessionType type, long deviceId) {
        List<SessionBase> re = null;
        final HashMap<Long, ArrayList<SessionBase>> map = mSessionListMap.get(type);
        if(map != null) {
            re = map.get(deviceId);
        }
        return re;
    }

    /**
     * Creates the inner map and list on first use for a type and device.
     */
    private void addSessionToList(SessionType type, long deviceId, SessionBase session) {
        HashMap<Long, ArrayList<SessionBase>> map = mSessionListMap.get(type);
        if(map != null) {
            ArrayList<SessionBase> sList = map.get(deviceId);
            if(sList != null) {
                sList.add(session);
            }
            else {
                sList = new ArrayList<>();
                sList.add(session);
                map.put(deviceId, sList);
            }
        }
        else {
            map = new HashMap<>();
            ArrayList<SessionBase> sList = new ArrayList<>();
            sList.add(session);
            map.put(deviceId, sList);
            mSessionListMap.put(type, map);
        }
    }

    /**
     * Inner lists and maps are emptied before the outer maps are cleared, so lists handed out
     * earlier by getSessionList also become empty.
     */
    private void clear() {
        mAllDeviceMap.clear();

        for(HashMap<Long, DeviceInfo> map : mQueryDeviceMap.values()) {
            map.clear();
        }
        mQueryDeviceMap.clear();

        for(HashMap<Long, ArrayList<SessionBase>> map : mSessionListMap.values()) {
            for(ArrayList<SessionBase> sList :map.values()) {
                sList.clear();
            }
            map.clear();
        }
        mSessionListMap.clear();
    }

    /**
     * Sessions whose description gives no valid DeviceInfo are skipped entirely. Sessions with an
     * empty activity, or an activity not in the switch, still add their device to mAllDeviceMap
     * but create no session.
     */
    public void classify(List<Session> sessions) {
        clear();

        if(sessions != null && sessions.size() != 0) {
            for(Session session : sessions) {
                DeviceInfo deviceInfo =
                        GFitUtils.parseStringToDeviceInfo(session.getDescription());

                if(deviceInfo != null && deviceInfo.isValidDeviceInfo()) {
                    final long deviceId = deviceInfo.getDeviceId();
                    mAllDeviceMap.put(deviceId, deviceInfo);

                    final String strActivity = session.getActivity();

                    if(!TextUtils.isEmpty(strActivity)) {
                        final long start = session.getStartTime(TimeUnit.MILLISECONDS);
                        final long end = session.getEndTime(TimeUnit.MILLISECONDS);

                        // Only "walking" becomes an activity session; "walking.fitness" and the
                        // other three listed names become workouts, which also keep the activity
                        // name.
                        switch (strActivity) {
                            case "sleep":
                                addSessionToList(SessionType.Sleep, deviceId,
                                        new SessionSleep(deviceInfo, start, end));
                                addToQueryDeviceMap(SessionType.Sleep, deviceInfo);
                                ++mSessionSleepCount;
                                break;
                            case "walking":
                                addSessionToList(SessionType.Activity, deviceId,
                                        new SessionActivity(deviceInfo, start, end));
                                addToQueryDeviceMap(SessionType.Activity, deviceInfo);
                                ++mSessionActivityCount;
                                break;
                            case "biking":
                            case "running":
                            case "walking.fitness":
                            case "circuit_training":
                                addSessionToList(SessionType.Workout, deviceId,
                                        new SessionWorkout(deviceInfo, start, end, strActivity));
                                addToQueryDeviceMap(SessionType.Workout, deviceInfo);
                                ++mSessionWorkoutCount;
                                break;
                        }
                    }
                }
            }
        }
    }
}
