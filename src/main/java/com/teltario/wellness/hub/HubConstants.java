/*
 * Holds panel width and type codes and maps a panel type to its display name and its empty-state
 * message. Only the activity, workout, sleep and heart-rate types pass isTypeValid and get names.
 * The empty-state message also depends on the capability flags of the current device from
 * DeviceManager.
 */
package com.teltario.wellness.hub;

import android.content.res.Resources;
import android.graphics.Color;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.devicemgr.DeviceManager;

public class HubConstants {
	static final int COLOR_DIVIDER = Color.parseColor("#384c6b");
	
	public static final int PANEL_WIDTH_FULL	= 100;
	public static final int PANEL_WIDTH_HALF	= 101;
	
	public static final int PANEL_TYPE_ACTIVITY	= 200;
	public static final int PANEL_TYPE_WORKOUT	= 201;
	public static final int PANEL_TYPE_SLEEP	= 202;
	public static final int PANEL_TYPE_HEARTRATE= 203;
	public static final int PANEL_TYPE_WEIGHT	= 204;
	public static final int PANEL_TYPE_FRUIT	= 205;
	
	public static final int HUB_MSG_TITLE_MAX_LINE = 1;
	public static final int HUB_MSG_SUBTITLE_MAX_LINE = 4;
	
	/**
	 * The weight and fruit types are declared above but return false here, as does any other
	 * value.
	 */
	public static boolean isTypeValid(int panelType){
		boolean ret = false;
		switch(panelType){
			case PANEL_TYPE_ACTIVITY:
			case PANEL_TYPE_WORKOUT:
			case PANEL_TYPE_SLEEP:
			case PANEL_TYPE_HEARTRATE:
				ret = true;
				break;
		}
		return ret;
	}
	
	/**
	 * Returns null when resources are null or the type is not one of the four named panels.
	 */
	public static String getPanelNameString(Resources resource, int panelType) {
		String name = null;
		if (resource != null) {
			switch (panelType) {
			case PANEL_TYPE_ACTIVITY:
				name = resource.getString(R.string.function_activity);
				break;
			case PANEL_TYPE_WORKOUT:
				name = resource.getString(R.string.function_workout);
				break;
			case PANEL_TYPE_SLEEP:
				name = resource.getString(R.string.function_sleep);
				break;
			case PANEL_TYPE_HEARTRATE:
				name = resource.getString(R.string.function_heartrate);
				break;
			}
		}
		return name;
	}
	
	/**
	 * Resource-id counterpart of getPanelNameString; any unlisted type yields 0.
	 */
	public static int getPanelNameStringRes(int panelType) {
		int ret = 0;
		switch (panelType) {
		case PANEL_TYPE_ACTIVITY:
			ret = R.string.function_activity;
			break;
		case PANEL_TYPE_WORKOUT:
			ret = R.string.function_workout;
			break;
		case PANEL_TYPE_SLEEP:
			ret = R.string.function_sleep;
			break;
		case PANEL_TYPE_HEARTRATE:
			ret = R.string.function_heartrate;
			break;
		}
		return ret;
	}
	/**
	 * Stays no_data when no device is current, for sleep or any unlisted type, and when the needed
	 * capability bit is absent; activity gets go_now whenever a device is present.
	 */
	public static int getPanelNoDataStrRes(int panelType){
		int ret = R.string.no_data;
		DeviceInfo devInfo = DeviceManager.getCurrentDeviceInfo();
		if(devInfo != null){
			switch(panelType){
				case PANEL_TYPE_ACTIVITY:
					ret = R.string.go_now;
					break;
				case PANEL_TYPE_WORKOUT:
					// True when the capability has any bit of mask 0x500 set; a capability of
					// 0x100 gives move_now, while 0x200 keeps no_data.
					boolean otherWorkoutSupport = (devInfo.getCapability() & 0x500)>0;
					if(otherWorkoutSupport){
						ret = R.string.move_now;
					}
					break;
				case PANEL_TYPE_HEARTRATE:
					// Bit value 4 of the capability gates the measure prompt; a capability of 6
					// has it, 3 does not.
					boolean HRSupport = (devInfo.getCapability() & 4)>0;
					if(HRSupport){
						ret = R.string.measure_first;
					}
					break;
			}
		}
		return ret;
	}
}
