/*
 * Application entry point that keeps a static reference to itself, brings up the device layer and
 * starts a device scan. If the device manager knows any devices but has no current one, it picks
 * one and marks it selected. The pick prefers the device whose id was saved in preferences and
 * otherwise falls back to the most recently connected device seen.
 */
package com.teltario.wellness;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.Log;

import java.util.List;

public class ZenfitApplication extends Application{
    private static final String TAG = ZenfitApplication.class.getSimpleName();
	/**
	 * Set in onCreate, so getInstance returns null before the application object is created.
	 */
	private static ZenfitApplication zenfitApplication;

	@Override
	public void onCreate() {
		super.onCreate();
        zenfitApplication= this;
        Log.d(TAG,"onCreate");
        // The device layer is initialised before the scan and before the device list is read.
        DeviceManager.initializeDeviceLayer(this);
        DeviceManager.scanDevices(this);


        List<DeviceInfo> infoList = DeviceManager.getAllDeviceList();
        // A null or empty list skips selection entirely, leaving no current device.
        if(infoList!=null&&infoList.size()>0){
            DeviceInfo currentDeviceInfo=DeviceManager.getCurrentDeviceInfo();
            if(currentDeviceInfo==null){
                currentDeviceInfo = getLastDeviceInfo(infoList);
                DeviceManager.setSelectedDevice(zenfitApplication, currentDeviceInfo);
            }
        }

	}

    public static ZenfitApplication getInstance() {
        return zenfitApplication;
    }

	/**
	 * Returns the device matching the saved id, else the one with the latest connection time; null
	 * entries are skipped, and null is returned only when the list holds no non-null entries.
	 * Example: devices (id 5, time 10) and (id 7, time 30) with saved id 9 give id 7; with saved
	 * id 5 the loop stops at the first entry and returns it.
	 */
	public DeviceInfo getLastDeviceInfo(List<DeviceInfo> infoList){
        long lastDeviceId=getLastDeviceIDFromPreference();
        //find by last device ID
        DeviceInfo lastDeviceInfo=null,lastUsedDeviceInfo=null;
        for (DeviceInfo dvi:infoList){
            if(dvi==null)
                continue;
            //record last used device
            if(lastUsedDeviceInfo==null||dvi.getLastConnectedTime()>lastUsedDeviceInfo.getLastConnectedTime()){
                lastUsedDeviceInfo=dvi;
            }
            if(dvi.getDeviceId()==lastDeviceId){
                lastDeviceInfo=dvi;
                break;
            }
        }
        if(lastDeviceInfo==null)
            lastDeviceInfo=lastUsedDeviceInfo;
        return lastDeviceInfo;
    }
    public long getLastDeviceIDFromPreference(){
        // Integer.MIN_VALUE remains only if no preferences object is returned; a missing key
        // yields 999 instead.
        long lastDeviceId = Integer.MIN_VALUE;
        SharedPreferences sharedPreferences = getSharedPreferences("pref_last_device", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            lastDeviceId = sharedPreferences.getLong("pref_last_device",999);
        }
        Log.i(TAG, "[getLastDeviceIDFromPreference], last id is " + lastDeviceId);
        return lastDeviceId;
    }

}
