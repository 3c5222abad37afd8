/*
 * Represents the phone itself as a device layer. The constructor enables BootReceiver, probes
 * step-counter and heart-rate support into two static flags, starts MobileDataLayerListenerService
 * when steps are supported and WellnessUtils.isFirstSettingProfile is false, and stores a
 * DeviceInfo for the phone if the repository has none with its id. connect() and disconnect() bind
 * and unbind that service, and measureActivity() starts it. The static getPhoneCapability() and
 * updatePhoneCapabilityToDb() read whatever flags the last constructor wrote, so before any
 * manager exists both flags are false. Device names join a display name looked up from Build.MODEL
 * with the serial's last four characters.
 */
package com.teltario.wellness.devicemgr.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DeviceInfoRepository;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.devicemgr.DeviceLayer;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.Collections;
import java.util.List;

public class MobileDataLayerManager implements DeviceLayer {

    private static final String TAG = MobileDataLayerManager.class.getSimpleName();

    public static final int GENERAL_PHONE_CAPABILITY = 0x1545;

    /**
     * Count of trailing serial characters appended to the device name; for a serial "AB12CD34" the
     * suffix is " CD34".
     */
    private static final int SN_DIGITS_FOR_DEVICE_NAME = 4;
    private static final int ZP2_CAPABILITY = 0x1545;
    private static final int ZP3_CAPABILITY = 0x1545;

    private static final String ZP = "ZenFone";
    private static final String ZP2 = "ZenFone 2";
    private static final String ZP2_LASER = "ZenFone 2 Laser";
    private static final String ZP_GO = "ZenFone Go";
    private static final String ZP_SELFIE = "ZenFone Selfie";
    private static final String ZP_MAX = "ZenFone Max";
    private static final String ZP3 = "ZenFone 3";
    private static final String ZP3_LASER = "ZenFone 3 Laser";
    private static final String ZP3_DELUXE = "ZenFone 3 Deluxe";
    private static final String ZP3_MAX = "ZenFone 3 Max";
    private static final String ZP3_ZOOM = "ZenFone 3 Zoom";
    private static final String ZP_AR = "ZenFone AR";
    private static final String ZP_GO_TV = "ZenFone Go TV";
    private static final String ZP_ZOOM = "ZenFone Zoom";
    private static final String ZP_FONEPAD_7 = "Fonepad 7";
    private static final String ZP_PAD_S = "PadFone S";
    private static final String ZP_PAD_3S10 = "ZenPad 3S 10";
    private static final String ZP_PAD3_8 = "ZenPad 3 8.0";
    private static final String ZP_PAD_10 = "ZenPad 10";
    private static final String ZP_PAD_7 = "ZenPad 7.0";
    private static final String ZP_PAD_C7 = "ZenPad C 7.0";
    private static final String ZP_PAD_8 = "ZenPad 8.0";
    private static final String ZP_PAD_S8 = "ZenPad S 8.0";
    private static final String ZP_PAD_Z10 = "ZenPad Z10";

    private static final String ZP_MODEL_LIST = "ASUS";
    private static final String ZP2_MODEL_LIST = "ASUS_Z00D,ASUS_Z008D,ASUS_Z008S,ASUS_Z008DA,"
                                                  + "ASUS_Z008DB,ASUS_Z008DC,ASUS_Z00AD,ASUS_Z00AS,"
                                                  + "ASUS_Z00ADA,ASUS_Z00ADB,ASUS_Z00ADC";

    private static final String ZP3_MODEL_LIST = "ASUS_Z012D,ASUS_Z017D,ASUS_A001";

    private static final String ZP3_LASER_MODEL_LIST = "Capricorn,ASUS_Z01BD,ZC551KL,ASUS_Z01BDA,"
                                      + "A.SUS_Z01BDB,ASUS_Z01BDC";

    private static final String ZP3_DELUXE_MODEL_LIST = "ASUS_Z016D,ASUS_Z016DA,ASUS_Z016DB";
    private static final String ZP3_HYDRA = "ASUS_A007";
    private static final String ZP3_MAX_MODEL_LIST = "ASUS_X008";

    /**
     * Written by each constructor call and read by the static capability methods, so every
     * instance shares the latest probe result.
     */
    private static boolean mbIsSupportStepCount = false;
    private static boolean mbIsSupportHr = false;

    private boolean mIsBound;
    /**
     * Set only from the local binder, which requires the service to run in this process; null
     * until the first connection and after a disconnect.
     */
    private MobileDataLayerListenerService mService;
    /**
     * mIsBound is set as soon as the bind request succeeds, so disconnect() unbinds even if it
     * runs before the connection callback.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The cast holds only if MobileDataLayerListenerService returns its LocalBinder from
            // onBind; any other binder type throws ClassCastException here.
            mService = ((MobileDataLayerListenerService.LocalBinder) binder)
                    .getService();
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // mIsBound is left as is, because the binding still exists after a service crash and
            // disconnect() must still call unbindService.
            mService = null;
        }
    };

    private Context mContext;

    public MobileDataLayerManager(Context context) {
        super();
        mContext = context;

        ComponentName receiver = new ComponentName(context,
                BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The enabled state is persisted by PackageManager, so BootReceiver stays enabled across
        // restarts; DONT_KILL_APP keeps this process running while the setting changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Log.d(TAG, "enable BootReceiver");

        // Both probes must run before createNewZenFoneDevice below, because getPhoneCapability
        // reads these flags to build the stored capability.
        mbIsSupportStepCount = isPhoneSupportStepCount(mContext);
        mbIsSupportHr = isPhoneSupportHeartRate(mContext);
        boolean isFirstSettingProfile = WellnessUtils.isFirstSettingProfile(mContext);

        // The service is started only when a step counter was successfully registered and
        // WellnessUtils.isFirstSettingProfile returns false; otherwise it starts later through
        // measureActivity or connect.
        if (mbIsSupportStepCount && !isFirstSettingProfile) {
            Intent serviceIntent = new Intent(context, MobileDataLayerListenerService.class);
            context.startService(serviceIntent);
        }

        Log.d(TAG, "Phone capability => Steps: " + mbIsSupportStepCount + ", HR: " + mbIsSupportHr
                + ", isFirstSettingProfile: " + isFirstSettingProfile);

        DeviceInfoRepository deviceInfoRepository = FitnessRepositories.getDeviceInfoRepository();

        List<DeviceInfo> deviceList = deviceInfoRepository.getDeviceInfo(mContext);

        if (deviceList != null) {
            // Removes every null element, not just the first, so hasPhoneDeviceRecord can call
            // getDeviceId on each remaining entry; the return value is true only if something was
            // removed.
            if (deviceList.removeAll(Collections.singleton(null))) {
                Log.d(TAG, "DeviceInfo object is null!");
            }

            // add a record for this phone if none exists yet
            DeviceInfo newDeviceInfo = this.isNewFhoneDevice(deviceList);
            if (newDeviceInfo != null) {
                // Runs only when no record with this phone's id exists, so repeated construction
                // does not add duplicates.
                deviceInfoRepository.applyDeviceInfo(mContext, newDeviceInfo);
            }
        }
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isConnected() {
        // Reports true regardless of whether the service is bound; binding state lives only in
        // mIsBound.
        return true;
    }

    @Override
    public void connect() {
        // BIND_AUTO_CREATE creates the service if it is not running; mIsBound is set as soon as
        // the request is accepted, before onServiceConnected fires.
        if (mContext.bindService(new Intent(mContext, MobileDataLayerListenerService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mIsBound = true;
        }
    }

    @Override
    public void disconnect() {
        // Guards unbindService, which throws IllegalArgumentException for a connection that is not
        // bound.
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    @Override
    public void sync(Context context) {

    }

    @Override
    public void registerDeviceObserver(DeviceObserver deviceObserver) {

    }

    @Override
    public void unregisterDeviceObserver(DeviceObserver deviceObserver) {

    }

    @Override
    public void measureActivity(Context context) {
        Intent intent = new Intent(context, MobileDataLayerListenerService.class);
        // If the service is already running, this delivers another onStartCommand to the same
        // instance rather than creating a second one.
        context.startService(intent);
    }

    /**
     * return a new DeviceInfo for this phone when it has no record in the list, else null
     */
    private DeviceInfo isNewFhoneDevice(List<DeviceInfo> devices) {
        DeviceInfo info = null;

        // A null or empty list always yields a new record; otherwise one is created only when no
        // element carries the phone's id.
        if (devices == null || devices.size() == 0) {
            info = createNewZenFoneDevice();
        } else if (hasPhoneDeviceRecord(devices, mContext) == null) {
            info = createNewZenFoneDevice();
        }

        return info;
    }

    /**
     * return DeviceInfo object for ZenFone
     */
    private DeviceInfo createNewZenFoneDevice(){
        // Uses the same id that hasPhoneDeviceRecord matches on, so the stored record is found on
        // later runs.
        int id = WellnessUtils.getZenfoneId(mContext);
        String address = "";
        String name = getPhoneDeviveName();
        // Capability comes from the static flags, which the constructor has just set.
        int capability = getPhoneCapability();

        return new DeviceInfo(id, name, address, capability, 1, 0L);
    }

    /**
     * return device name for ZenFone
     */
    private static String getPhoneDeviveName() {
        // The serial is upper-cased first, then cut to its last SN_DIGITS_FOR_DEVICE_NAME
        // characters and prefixed with a space.
        String strSN = Build.SERIAL.toUpperCase();
        strSN = " " + strSN.substring(strSN.length() - SN_DIGITS_FOR_DEVICE_NAME,
            strSN.length());

        String result;

        String model = Build.MODEL;
        // Several model codes map to one display name; any unlisted model keeps Build.MODEL
        // itself, so model "M1" with serial "ab12cd34" gives "M1 CD34".
        switch (model) {
            case "ASUS_Z012D":
            case "ASUS_Z017D":
            case "ASUS_A001":
                result = ZP3;
                break;
            case "Capricorn":
            case "ASUS_Z01BD":
            case "ZC551KL":
            case "ASUS_Z01BDA":
            case "ASUS_Z01BDB":
            case "ASUS_Z01BDC":
                result = ZP3_LASER;
                break;
            case "ASUS_Z016D":
            case "ASUS_Z016DA":
            case "ASUS_Z016DB":
                result = ZP3_DELUXE;
                break;
            case "ASUS_X008":
                result = ZP3_MAX;
                break;
            case "ASUS_Z00D":
            case "ASUS_Z008D":
            case "ASUS_Z008S":
            case "ASUS_Z008DA":
            case "ASUS_Z008DB":
            case "ASUS_Z008DC":
            case "ASUS_Z00AD":
            case "ASUS_Z00AS":
            case "ASUS_Z00ADA":
            case "ASUS_Z00ADB":
            case "ASUS_Z00ADC":
                result = ZP2;
                break;
            case "ASUS_Z00RD":
            case "ASUS_Z00RDA":
            case "ASUS_Z00EDA":
            case "ASUS_Z00EDB":
            case "ASUS_Z00ED":
            case "ASUS_Z00EDF":
            case "ASUS_Z00EDE":
            case "ASUS_Z00WD":
            case "ASUS_Z00LD":
            case "ASUS_Z00LDD":
            case "ASUS_Z00LDC":
            case "ASUS_Z00TD":
            case "ASUS_Z00TDA":
            case "ASUS_Z00TDB":
            case "ASUS_Z00MD":
            case "ASUS_Z00MDD":
            case "ASUS_Z011D":
            case "ASUS_Z011DD":
                result = ZP2_LASER;
                break;
            case "ASUS_Z010DA":
            case "ASUS_Z010D":
            case "ASUS_Z010DE":
            case "ASUS_Z010DD":
            case "ASUS_Z010DB":
            case "ASUS_Z010DG":
            case "ASUS_Z010DH":
            case "ASUS_Z010DK":
            case "ASUS_Z010DI":
            case "ASUS_Z010DJ":
                result = ZP_MAX;
                break;
            case "ASUS_Z00UD":
            case "ASUS_Z00UDA":
            case "ASUS_Z00UDB":
            case "ASUS_Z00UDC":
            case "ASUS_Z00UDH":
            case "ASUS_Z00UDE":
            case "ASUS_Z00UDF":
                result = ZP_SELFIE;
                break;
            case "ASUS_Z00XS":
            case "ASUS_Z00XSB":
            case "ASUS_Z00XSC":
            case "ASUS_Z00XSA":
            case "ASUS_Z00XSD":
                result = ZP_ZOOM;
                break;
            case "ASUS_X013DA":
            case "ASUS_X013DB":
                result = ZP_GO_TV;
                break;
            case "ASUS_X003":
            case "ASUS_X009D":
            case "ASUS_X009DA":
            case "ASUS_X009DB":
            case "ASUS_X009DD":
            case "ASUS_X014D":
            case "ASUS_X00BD":
            case "ASUS_X00AD":
            case "ASUS_X00ADA":
            case "ASUS_X00ADB":
            case "ASUS_X00ADC":
            case "ZB500KL":
            case "ASUS_X007D":
            case "ASUS_Z00SD":
            case "ASUS_Z00VD":
            case "ZC501KL_TBC_2":
            // The ZP3_HYDRA model code is grouped with the ZP_GO name here.
            case "ASUS_A007":
                result = ZP_GO;
                break;
            case "K01Q":
                result = ZP_FONEPAD_7;
                break;
            case "ASUS_T00N":
                result = ZP_PAD_S;
                break;
            case "P01W":
            case "P01V":
            case "P002":
                result = ZP_PAD_7;
                break;
            case "P01Z":
            case "P01Y":
            case "P001":
                result = ZP_PAD_C7;
                break;
            case "P022":
            case "P024":
            case "P00A":
                result = ZP_PAD_8;
                break;
            case "P01M":
            case "P01MA":
                result = ZP_PAD_S8;
                break;
            case "P023":
            case "P021":
            case "P01T_1":
            case "P00C":
                result = ZP_PAD_10;
                break;
            case "P027":
                result = ZP_PAD_3S10;
                break;
            case "P008":
                result = ZP_PAD3_8;
                break;
            case "P00I":
                result = ZP_PAD_Z10;
                break;
            case "ASUS_Z01HD":
            case "ASUS_Z01HDA":
            case "ZE553KL":
                result = ZP3_ZOOM;
                break;
            case "ASUS_A002":
            case "ASUS_A002A":
                result = ZP_AR;
                break;
            default:
                result = model;
                break;
        }

        // The serial suffix is appended in every case, including the default, so the name differs
        // between two phones of the same model.
        result += strSN;

        Log.d(TAG, "Device: " + String.format("(%s, %s, %s, %s)",
                Build.MODEL, Build.DEVICE, Build.SERIAL, result));

        return result;
    }

   /**
     * calculation of ZenFone capability
     */
    private static int getPhoneCapability(){
        // Starts from the full mask and clears bits for missing features; with neither feature,
        // 0x1545 becomes 0x1544 after bit 1 and 0x1540 after bit 4.
        int mask = GENERAL_PHONE_CAPABILITY;

        // bit 1: step counter
        if (!mbIsSupportStepCount) {
            mask &= ~1;
        }

        // bit 4: heart rate
        if (!mbIsSupportHr && (mask & 4) != 0) {
            mask &= ~4;
        }

        return mask;
    }

    /**
     * searching existing ZenFone device in the given list
     */
    private static DeviceInfo hasPhoneDeviceRecord(final List<DeviceInfo> devices, Context context) {
        DeviceInfo device = null;

        // Linear search that returns the first element whose id equals the phone's id, or null;
        // the list must be non-null and free of null elements.
        int deviceID = WellnessUtils.getZenfoneId(context);
        for (DeviceInfo device_t : devices) {
            if (deviceID == device_t.getDeviceId()) {
                device = device_t;
                break;
            }
        }

        return device;
    }

    private boolean isPhoneSupportStepCount(Context context) {
        boolean retVal = false;

        if (context == null) {
            return retVal;
        }

        SensorManager smgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = smgr.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter == null) {
            return retVal;
        } else {
            // The sampling period is in microseconds, so 1000000 asks for one event per second;
            // registerListener's success is the support result, and the listener is removed at
            // once so the probe leaves nothing registered.
            retVal = smgr.registerListener(mStepListener, stepCounter, 1000000);
            smgr.unregisterListener(mStepListener);
        }

        return retVal;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor calls isPhoneSupportStepCount.
     */
    private final SensorEventListener mStepListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // We only register the TYPE_STEP_COUNTER so checking the sensor type
            // is not necessary.
            Log.d(TAG, "onSensorChanged: " + event.sensor.getType());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Nothing.
        }
    };

    private boolean isPhoneSupportHeartRate(Context context) {
        boolean retVal = false;

        if (context == null) {
            return retVal;
        }

        // The ZP3_HYDRA model always reports no heart-rate support, whatever its hardware.
        if (ZP3_HYDRA.equals(Build.MODEL)) {
            Log.i(TAG, "Disable HR function for Hydra for now...");
        } else {
            PackageManager pm = context.getPackageManager();
            // Support requires both a camera and a camera flash; either one missing gives false.
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                    pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * check capability and device name
     * if there is modification, update DB
     */
    public static void updatePhoneCapabilityToDb(final List<DeviceInfo> devices, Context context) {
        // When the phone has no record in the list nothing is written; this method updates an
        // existing record but never inserts one.
        DeviceInfo mDevice = hasPhoneDeviceRecord(devices, context);
        DeviceInfoRepository deviceInfoRepository = FitnessRepositories.getDeviceInfoRepository();
        int old_capability = 0;
        // Reads the static flags, so the result depends on a manager having been constructed in
        // this process.
        int new_capability = getPhoneCapability();
        String strName = getPhoneDeviveName();
        boolean bIsChanged = false;

        if (mDevice != null) {
            old_capability = mDevice.getCapability();

            if (new_capability != old_capability) {
                Log.d(TAG, "new capability: " + new_capability);
                // Changes the DeviceInfo object held in the caller's list, so the caller sees the
                // new value even before the repository write.
                mDevice.setCapability(new_capability);
                bIsChanged = true;
            }

            if (!strName.equals(mDevice.getName())) {
                Log.d(TAG, "new device name" + strName);
                mDevice.setName(strName);
                bIsChanged = true;
            }

            if (bIsChanged) {
                // Written once even when both capability and name changed, and skipped entirely
                // when neither did.
                deviceInfoRepository.updateDeviceInfo(context, mDevice);
            }
        }
    }
}
