package com.teltario.wellness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.wellness.service.CollectStepCountService;

/**
 * Handles two broadcasts: boot completion starts CollectStepCountService, and the custom
 * "start_wear_activity" action opens StartActivity.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	// start the step count service once the device has booted
        if(intent.getAction().matches(Intent.ACTION_BOOT_COMPLETED))
        {
        	Intent serviceintent = new Intent(context, CollectStepCountService.class);
        	context.startService(serviceintent);
        }
        
        // This is a separate check, but the two action strings differ, so at most one branch runs
        // per broadcast.
        if(intent.getAction().matches("start_wear_activity"))
        {
        	Log.i("wellness_dev", "BootReceiver to start wear activity");
        	Intent activityintent = new  Intent(context, StartActivity.class); 
        	// a receiver context has no task of its own
        	activityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(activityintent); 
        }
    }
}
