/*
 * Drives step counting, wear and activity state, sleep readings and workout-repetition counts from
 * the hardware step counter and from sensors picked out by their numeric type. One shared instance
 * is built through getInstance, and its constructor scans the full sensor list for the activity
 * and sleep sensors. Each register method unregisters the same sensors first, so repeated calls
 * don't stack listeners. Every reading arrives in onSensorChanged, which sends it by sensor type
 * to the superclass step handling, the application's wear and activity state, the idle alarm, or
 * events posted to the collection and workout services.
 */
package com.teltario.wellness;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.coach.WorkoutDataService;
import com.teltario.wellness.service.CollectStepCountService;
import com.teltario.wellness.utils.DataEventHelper;

import java.util.List;

public class StepCountManager_PNI extends StepCountManager{
    
    /**
     * Holds the single instance made by getInstance; the static support checks below reuse its
     * cached sensors when it exists.
     */
    private static StepCountManager_PNI s_stepCountManager = null;
    /**
     * Field initializers run after the superclass constructor returns, so sensorManager must
     * already be set by then for these lookups to work.
     */
    private Sensor mStepCountSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER); 
    private Sensor mActivitySensor; 
    private Sensor mSleepSensor;
    private Sensor mFitnessActivitySensor = sensorManager.getDefaultSensor(StepCountManager_PNI.PNI_TYPE_FITNESS_ACTIVITY);
    private static final int SAMPLING_PERIOD_US = 1000000; // 1 second 

    public static final int PNI_TYPE_ACTIVITY = 65637;
    public static final int PNI_ACTIVITY_STATE_OTHER = 0;
    public static final int PNI_ACTIVITY_STATE_WALKING = 1;
    public static final int PNI_ACTIVITY_STATE_JOGGING = 2;
    public static final int PNI_ACTIVITY_STATE_RUNNING = 3;
    public static final int PNI_ACTIVITY_STATE_INACTIVE = 4;
    public static final int PNI_ACTIVITY_STATE_NOT_WORN = 5;
    public static final int PNI_TYPE_SLEEP_ACTIVITY = 65640;
    public static final int PNI_TYPE_FITNESS_ACTIVITY = 65639;
    
    /**
     * Only the first call's context and callback are used; later calls return the existing
     * instance and ignore their arguments.
     */
    public static StepCountManager getInstance(Context context, StepCountCallback callback) {
        if (s_stepCountManager == null) {
            s_stepCountManager = new StepCountManager_PNI(context, callback);
        }
        return s_stepCountManager;
    }
    
   private StepCountManager_PNI(Context context , StepCountCallback callback) { 
       super(context, callback);
     
       // If no listed sensor has a matching type, mActivitySensor or mSleepSensor stays null.
       List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
       for (Sensor listSensor : sensorList) {
           switch (listSensor.getType()) {
               case PNI_TYPE_ACTIVITY: {
                   mActivitySensor = listSensor;
                   break;
               }
               case PNI_TYPE_SLEEP_ACTIVITY : {
                   mSleepSensor = listSensor;
                   break;
               }
           }
       }
   }
   @Override
   public boolean registerFitnessSensor() {
       boolean registered = false;
       // Unregistering first keeps at most one fitness registration live when the workout type
       // changes between calls.
       unRegisterFitnessSensor();
       int [] mappingWorkoutData = new int[] { 100000, 200000 }; 
       CoachDataModel coachData = WApplication.getInstance().getCoachDataModel();
       // Only PUSHUP and SITUP register, each with its own sampling period in microseconds; any
       // other type leaves registered false.
       switch(coachData.getType()) {
           case PUSHUP:
               registered = sensorManager.registerListener(this, mFitnessActivitySensor, mappingWorkoutData[0]);
               break;
           case SITUP:    
               registered = sensorManager.registerListener(this, mFitnessActivitySensor, mappingWorkoutData[1]);
               break;
           
       }
       return registered;
   }
   
   @Override
   public void unRegisterFitnessSensor() {
       sensorManager.unregisterListener(this, mFitnessActivitySensor);
   }
   
   @Override
   public void registerStepCountSensor() { 
       unRegisterStepCountSensor();
       // Step counter and activity sensor share a one-second period; the activity events are what
       // update the wear state.
       sensorManager.registerListener(this, mStepCountSensor, SAMPLING_PERIOD_US);
       sensorManager.registerListener(this, mActivitySensor, SAMPLING_PERIOD_US); 
   } 
 
   @Override
   public void unRegisterStepCountSensor() { 
       Log.i("wellness", "Stepcount un registerStepCountSensor");     
       sensorManager.unregisterListener(this, mStepCountSensor); 
       sensorManager.unregisterListener(this, mActivitySensor);  
   }
   
   @Override
   public void enableSleepSensor(boolean isEnable) {
       //unregister first, then register again
       sensorManager.unregisterListener(this, mSleepSensor);
       if (isEnable) {
           // Registers with a 60000 microsecond sampling period and a maximum report latency of 0.
           sensorManager.registerListener(this, mSleepSensor, 60 * 1000, 0);
       }
   }
   /**
    * Uses the instance's cached sensor when there is one; before any instance exists, it asks the
    * system sensor service directly.
    */
   public static boolean hasFitnessSensor(Context context) {
       boolean result = true;
       if (s_stepCountManager != null) {
           result = (s_stepCountManager.mFitnessActivitySensor != null) ?  true : false;
       } else {
           SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
           result = (mSensorManager.getDefaultSensor(PNI_TYPE_FITNESS_ACTIVITY) != null) ? true : false;
       }
       return result;
   }
  
   /**
    * Same lookup order as hasFitnessSensor, applied to the sleep sensor type.
    */
   public static boolean isSupportSleepSensor(Context context) {
       boolean result = true;
       if (s_stepCountManager != null) {
           result = s_stepCountManager.mSleepSensor != null ? true : false;
       } else {
           SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
           result = mSensorManager.getDefaultSensor(PNI_TYPE_SLEEP_ACTIVITY) != null ? true : false;
       }       
       return  result;
   }
   /** 
    * invoked when the sensor observes any change
    */ 
   @Override 
   public void onSensorChanged(SensorEvent event) {
       int currentActivity = PNI_ACTIVITY_STATE_OTHER;
       int prevActivityState = PNI_ACTIVITY_STATE_OTHER;
       CoachDataModel coachData = WApplication.getInstance().getCoachDataModel();
       if (event.sensor.getType() == PNI_TYPE_SLEEP_ACTIVITY) {
           Log.d("WellnessWearDebug", TAG + "sleep activity event " + event.values[0]);
           postEBComment(CollectStepCountService.class.getName(), "sleep_value", (long)event.values[0]);
       } else if (event.sensor.getType() == PNI_TYPE_ACTIVITY) {
           // The previous state is read before it is overwritten so that a change from not worn to
           // worn can be detected below.
           currentActivity = (int)event.values[0]; 
           prevActivityState = WApplication.getInstance().getActivityState();
           WApplication.getInstance().setWearWorn(currentActivity != PNI_ACTIVITY_STATE_NOT_WORN); 
           WApplication.getInstance().setActivityState(currentActivity);
           SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
           // The idle alarm is touched only when the preference switch is on, and the switch
           // defaults to off.
           if (sp != null && sp.getBoolean("key_idle_alarm_switch", false)) {
             if (currentActivity == PNI_ACTIVITY_STATE_NOT_WORN) {
                 DataEventHelper.toggleIdleAlarm(getContext(), false);// remove message when not worn
               }           
             // Fires only on the change back to being worn: for example, previous 5 and current 1
             // turns the alarm on, while previous 1 and current 2 changes nothing.
             if (prevActivityState == PNI_ACTIVITY_STATE_NOT_WORN && currentActivity != PNI_ACTIVITY_STATE_NOT_WORN) { 
                 DataEventHelper.toggleIdleAlarm(getContext(), true);//send message when back worn
                 Log.d("WellnessWearDebug", TAG + " Restart idle alert!"); 
               }
             }
           Log.d("WellnessWearDebug", TAG + " PNI_TYPE_ACTIVITY " 
               + currentActivity + " isWorn " + WApplication.getInstance().getWearWorn()); 
       } else if (event.sensor.getType() == PNI_TYPE_FITNESS_ACTIVITY) {
           // Fitness events are dropped unless a coaching session is active.
           if (coachData.isCoaching()) {
                   // values[1] is the low part and values[2] counts units of 256; for example, 10
                   // and 2 give 10 + 512 = 522.
                   long currentFitnessActivityCount =  (((long) event.values[1]) 
                     +  (256L * (long) event.values[2]));
                   postEBComment(WorkoutDataService.class.getName(), "fitness_activity", currentFitnessActivityCount);
           }
       } else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER){
           // The counter's raw value is cast to long and handed to the superclass for step
           // handling.
           onStepCountUpdate((long)event.values[0]);
       }
   }
   
}
