/*
 * Keeps the app's in-memory list of known wellness devices and the selected device, and fans
 * connect, sync, measure and observer calls out to a wear and a mobile data layer. Work that
 * builds or reads the shared list runs on one single-thread executor, so initialization, scans and
 * list reads run one at a time in submission order, and a layer change event queues a rescan. A
 * scan reads device records from the repository, rewrites capability bits for devices other than
 * the phone, and appends a combined entry when there are several. addOrUpdateZenWatch reconciles a
 * connecting watch with stored records, merging duplicates and moving records to a new device id
 * when its Bluetooth address changes.
 */
package com.teltario.wellness.devicemgr;

import android.content.Context;

import com.teltario.sharedata.Device;
import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DeviceInfoRepository;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.database.BodyConditionsTable;
import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.database.WellnessMigration;
import com.teltario.wellness.database.WorkoutGoalTable;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.devicemgr.mobile.MobileDataLayerManager;
import com.teltario.wellness.devicemgr.wear.WearDataLayerManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DeviceManager {
    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * Indicate to choose all device information.
     */
    public static final int ALL_DEVICE_ID = 999;

    /**
     * Selected device; it stays null until setSelectedDevice runs, and addOrUpdateZenWatch only
     * replaces it once it has been set.
     */
    private static DeviceInfo mCurDeviceInfo;
    /**
     * Rebuilt by each scan on the executor; being copy-on-write, anyone iterating it walks a
     * snapshot, even while a scan clears and refills it.
     */
    private static CopyOnWriteArrayList<DeviceInfo> mDeviceList = new CopyOnWriteArrayList<>();
    /**
     * Filled by InitializeDeviceLayerTask and emptied by releaseDevices; every fan-out method
     * iterates whatever it holds at call time, so on an empty list they do nothing.
     */
    private static CopyOnWriteArrayList<DeviceLayer> mDeviceLayerList = new CopyOnWriteArrayList<>();

    /**
     * One worker thread: the init, scan and read tasks run strictly in submission order, so a list
     * read waits for every scan queued before it. Code running on this thread must not call
     * getAllDeviceList, because it would wait on a task queued behind itself.
     */
    private static ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Logs and still returns null when nothing has been selected, so callers must check for null.
     */
    public static DeviceInfo getCurrentDeviceInfo() {
        if (mCurDeviceInfo == null) {
            Log.d(TAG, "device is null");
        }
        return mCurDeviceInfo;
    }

    private static void setCurrentDeviceInfo(DeviceInfo device_info) {
        mCurDeviceInfo = device_info;
    }

    /**
     * Queues a read behind any pending init and scan tasks and blocks the caller until it runs, so
     * the result reflects those scans. It returns the shared list itself, not a copy; on
     * interruption or task failure it prints the stack trace and returns null.
     */
    public static List<DeviceInfo> getAllDeviceList() {
        Future<List<DeviceInfo>> future = mExecutor.submit(new GetAllDevicesTask());
        List<DeviceInfo> list = null;
        try {
            list = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Stores the choice first, then asks every registered layer to sync; with no layers yet, only
     * the selection changes.
     */
    public static void setSelectedDevice(Context context, DeviceInfo device_info) {
        setCurrentDeviceInfo(device_info);
        syncDevices(context);
    }

    /**
     * Runs asynchronously: layers appear in mDeviceLayerList only after the task runs, so calls
     * such as registerDeviceObserver or connectDevices made right after this may find the list
     * empty.
     */
    public static void initializeDeviceLayer(Context context) {
        mExecutor.execute(new InitializeDeviceLayerTask(context));
    }

    /**
     * Returns at once; a later getAllDeviceList waits for this rebuild because both use the same
     * executor.
     */
    public static void scanDevices(Context context) {
        mExecutor.execute(new ScanDevicesTask(context));
    }

    /**
     * Detaches the internal observer before releasing each layer, then empties the list;
     * initializeDeviceLayer must run again before the fan-out methods reach any layer.
     */
    public static void releaseDevices() {
        Log.d(TAG, "release connected devices.");
        for (DeviceLayer client : mDeviceLayerList) {
            client.unregisterDeviceObserver(mDeviceObserver);
            client.release();
        }
        mDeviceLayerList.clear();
    }

    public static void connectDevices() {
        for (DeviceLayer client : mDeviceLayerList) {
            client.connect();
        }
    }

    public static void disconnectDevices() {
        for (DeviceLayer client : mDeviceLayerList) {
            client.disconnect();
        }
    }

    public static void syncDevices(Context context) {
        Log.d(TAG, "Request connected devices to sync data, mDeviceLayerList: " +
                (mDeviceLayerList != null ? mDeviceLayerList.size() : "null"));
        for (DeviceLayer client : mDeviceLayerList) {
            client.sync(context);
        }
    }

    public static void measureActivity(Context context) {
        for (DeviceLayer client : mDeviceLayerList) {
            client.measureActivity(context);
        }
    }

    /**
     * Reaches only the layers present now; layers created later by InitializeDeviceLayerTask
     * receive just the internal observer, so outside observers must register after initialization
     * has run. A null observer is ignored.
     */
    public static void registerDeviceObserver(DeviceLayer.DeviceObserver observer) {
        if (observer != null) {
            for (DeviceLayer client : mDeviceLayerList) {
                if (client != null) {
                    client.registerDeviceObserver(observer);
                }
            }
        }
    }

    public static void unregisterDeviceObserver(DeviceLayer.DeviceObserver observer) {
        if (observer != null) {
            for (DeviceLayer client : mDeviceLayerList) {
                if (client != null) {
                    client.unregisterDeviceObserver(observer);
                }
            }
        }
    }

    /**
     * Internal observer attached to every layer at initialization: each change event with a
     * non-null context queues a fresh scan, so mDeviceList follows layer changes without blocking
     * the notifier. Events with a null context are dropped.
     */
    private static DeviceLayer.DeviceObserver mDeviceObserver =
            new DeviceLayer.DeviceObserver() {
                @Override
                public void onChanged(Context context) {
                    if (context != null) {
                        mExecutor.execute(new ScanDevicesTask(context));
                    }
                }
            };

    /**
     * Creates the wear layer, then the mobile layer, appends both, and then attaches the internal
     * observer to every entry in the list, including any added earlier.
     */
    static class InitializeDeviceLayerTask implements Runnable {
        private final Context mContext;

        public InitializeDeviceLayerTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            DeviceLayer client = new WearDataLayerManager(mContext);
            mDeviceLayerList.add(client);

            client = new MobileDataLayerManager(mContext);
            mDeviceLayerList.add(client);

            for (DeviceLayer device_client : mDeviceLayerList) {
                if (device_client != null) {
                    device_client.registerDeviceObserver(mDeviceObserver);
                }
            }
            Log.d(TAG, "Device Layer list: " + mDeviceLayerList.size());
        }
    }

    static class ScanDevicesTask implements Runnable {
        private Context mContext;

        public ScanDevicesTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            generateDeviceList();
        }

        /**
         * If the repository returns null, mDeviceList keeps its previous contents. Otherwise nulls
         * are dropped, phone capability is written to the db, other devices' capabilities are
         * rewritten, and only then is the shared list replaced.
         */
        private void generateDeviceList() {
            DeviceInfoRepository repo = FitnessRepositories.getDeviceInfoRepository();
            List<DeviceInfo> deviceInfoList = repo.getDeviceInfo(mContext);

            if (deviceInfoList == null) {
                Log.d(TAG, "deviceInfoList is null");
            } else {
                // removeAll with a singleton null strips every null entry and returns true only if
                // at least one was removed.
                if (deviceInfoList.removeAll(Collections.singleton(null))) {
                    Log.d(TAG, "DeviceInfo object is null!");
                }

                MobileDataLayerManager.updatePhoneCapabilityToDb(deviceInfoList, mContext);

                adjustPhoneDeviceCapability(deviceInfoList, mContext);

                // Readers going through getAllDeviceList never see the list between clear and
                // addAll, because their task runs on this same executor after this one finishes.
                mDeviceList.clear();
                mDeviceList.addAll(deviceInfoList);
                // The combined entry is added only for two or more devices. Example: capabilities
                // 0x3 and 0x5 give totalCapability 0x7, stored under ALL_DEVICE_ID with the
                // localized ALL label and an empty address; a single device gets no such entry.
                if (mDeviceList.size() > 1) {
                    int totalCapability = 0;
                    String all = mContext.getString(R.string.ALL);
                    for (DeviceInfo device : mDeviceList) {
                        totalCapability |= device.getCapability();
                    }
                    // Extra entry combining the capabilities of all devices
                    mDeviceList.add(new DeviceInfo(ALL_DEVICE_ID, all, "", totalCapability, 0, 0));
                }
                Log.d(TAG, "Device list: " + mDeviceList.size());
            }
        }

        /**
         * Changes the DeviceInfo objects in place before they are copied into mDeviceList. The
         * record whose id equals the phone id from WellnessUtils keeps its bits; every other
         * record has the higher bit of each of four pairs moved down to its partner.
         */
        private void adjustPhoneDeviceCapability(List<DeviceInfo> deviceInfoList, Context context) {
            int nCurPhoneDeviceId = WellnessUtils.getZenfoneId(context);
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo == null) {
                    continue;
                }

                if (deviceInfo.getDeviceId() != nCurPhoneDeviceId) {
                    // Example: 0x104 has bits 4 and 0x100 set; it becomes 0x102 and then 0x82. A
                    // bit already in the lower position simply stays set.
                    int nCapability = deviceInfo.getCapability();

                    // For devices other than the current phone, swap each of these bits for its counterpart
                    if ((nCapability & 4) != 0) {
                        nCapability &= ~4;
                        nCapability |= 2;
                    }
                    if ((nCapability & 0x100) != 0) {
                        nCapability &= ~0x100;
                        nCapability |= 0x80;
                    }
                    if ((nCapability & 0x400) != 0) {
                        nCapability &= ~0x400;
                        nCapability |= 0x200;
                    }
                    if ((nCapability & 0x1000) != 0) {
                        nCapability &= ~0x1000;
                        nCapability |= 0x800;
                    }

                    if (nCapability != deviceInfo.getCapability()) {
                        Log.v(TAG, String.format("Capabilities changed: %d -> %d",
                                deviceInfo.getCapability(), nCapability));
                    }

                    deviceInfo.setCapability(nCapability);
                }

                // ZenWatch models
                int deviceModel = deviceInfo.getModel();
                // Runs for every record with model 1, 2 or 3, the phone's own record included, and
                // passes false as the last argument, whereas addOrUpdateZenWatch passes true for
                // new or changed watches.
                if (deviceModel == 1 || deviceModel == 2 || deviceModel == 3) {
                    WearDataLayerManager.setConnectedZenWatch(context, deviceInfo, false);
                }
            }
        }
    }

    /**
     * getAllDeviceList submits this only for ordering: running on the executor means the read
     * happens after all earlier queued scans.
     */
    static class GetAllDevicesTask implements Callable<List<DeviceInfo>> {
        @Override
        public List<DeviceInfo> call() throws Exception {
            return mDeviceList;
        }
    }

    /**
     * Check if there are other ZenWatch(s) being recorded in db
     * and merge them into this ZenWatch, removing unnecessary ones
     */
    private static void handleDuplicatedWearDevice(Context context, Device device, List<DeviceInfo> deviceInfoList) {
        // A null or empty list means nothing to merge and no db change.
        if (deviceInfoList == null || deviceInfoList.size() == 0) {
            return;
        }

        // finalDevice is the current winner and nMatchIdx its position; i counts every entry,
        // nulls included, so the indexes passed to set stay aligned with the list.
        DeviceInfo finalDevice = null;
        int nMatchIdx = 0;
        int i = 0;

        for (DeviceInfo deviceInfo : deviceInfoList) {
            if (deviceInfo == null) {
                i++;
                continue;
            }

            if (device.getName().equals(deviceInfo.getName())) {
                if (finalDevice == null) {
                    finalDevice = deviceInfo;
                    nMatchIdx = i;
                } else {
                    // Choose the most recent one as the main record
                    long nNewDeviceId, nOldDeviceId;
                    // Ties go to the later entry. Example: times 10, 30, 20 in that order: the
                    // first is kept, then replaced and nulled when the second arrives (30 >= 10);
                    // the third (20 < 30) is nulled; both losers' records end up under the second
                    // one's id, and the caller's loop skips the nulled entries.
                    if (deviceInfo.getLastConnectedTime() >=
                            finalDevice.getLastConnectedTime()) {
                        // Remove finalDevice and replace with deviceInfo
                        nNewDeviceId = deviceInfo.getDeviceId();
                        nOldDeviceId = finalDevice.getDeviceId();
                        deviceInfoList.set(nMatchIdx, null);
                        nMatchIdx = i;
                        finalDevice = deviceInfo; // Replace finalDevice with deviceInfo
                    } else {
                        // Remove deviceInfo
                        nNewDeviceId = finalDevice.getDeviceId();
                        nOldDeviceId = deviceInfo.getDeviceId();
                        deviceInfoList.set(i, null);
                    }

                    Log.d(TAG, String.format("[handleDuplicatedWearDevice] update device id %d to %d",
                            nOldDeviceId, nNewDeviceId));
                    // Update ExerciseInfo by this ID
                    ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                            ExerciseTable.CONTENT_URI, nOldDeviceId, nNewDeviceId);
                    // Update SleepInfo by this ID
                    ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                            SleepInfoTable.CONTENT_URI, nOldDeviceId, nNewDeviceId);
                    // Update BodyConditions, heart rate by this ID
                    ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                            BodyConditionsTable.CONTENT_URI_HR, nOldDeviceId, nNewDeviceId);
                    // Update WorkoutGoal by this ID
                    ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                            WorkoutGoalTable.CONTENT_URI, nOldDeviceId, nNewDeviceId);

                    // Delete by this id
                    String strWhere = "device_id=?";
                    // Deletes only the loser's row; the winner's row and its list entry stay as
                    // they are.
                    String strArgs[] = {String.valueOf(nOldDeviceId)};
                    DeviceInfoTable.deleteDeviceInfo(context.getContentResolver(), strWhere, strArgs);
                }
            }

            i++;
        }
    }

    /**
     * Finds or creates the stored record for a connecting watch and returns it with id and
     * capability updated; the last call tells the wear layer whether the watch is new or changed.
     * The id argument is used only when a new DeviceInfo is built; matching uses the hash of name
     * plus Bluetooth address.
     */
    public static DeviceInfo addOrUpdateZenWatch(Context context, Device device, int id) {
        boolean bIsFoundInDb = false; // Need a flag for checking if it is new to watch device
        boolean bIsCapabilityChanged = false; // Need a flag for checking if its capability is changed.
        boolean bIsOldMigrationCase = false; // Need to convert old migration case
        // Hash of a fixed name and address pair, compared with stored ids to recognize the record
        // left by the old migration.
        long nVirtualDeviceId = getDeviceId("ASUS ZenWatch", "00:00:00:00:00:00");
        long nDeviceId = getDeviceId(device);
        int nCapability;
        // The model is also packed into bit 28 and up of the capability. Example: model 2 starts
        // at 2745 and ORs in 2 << 28 = 0x20000000, and stored capabilities are compared with this
        // full value.
        int nNewModel = device.getModel();
        if ((nNewModel) == 1) { // ZW1
            nCapability = 2691;
        } else if ((nNewModel) == 2) { // ZW2
            nCapability = 2745;
        } else if ((nNewModel) == 3) { // ZW3
            nCapability = 68281;
        } else {
            // For models outside 1 to 3, the getIsRobin flag picks one of the first two capability
            // values.
            if (device.getIsRobin()) {
                nCapability = 2691;
            } else {
                nCapability = 2745;
            }
        }

        // Combination of model ID and Capability
        nCapability |= nNewModel << 28;
        Log.d(TAG, "[addOrUpdateZenWatch] ZW : " + device.getId() + ", " + device.getName() + ", " +
                device.getEcgsynctime() + ", " + device.getLastconnecttime() + ", " +
                device.getStepsynctime() + ", " + nCapability + ", " + nNewModel);

        // We need to update this timestamp as the current time to really
        // represent to LAST time that Zenfone communicates with a device
        device.setLastconnecttime(System.currentTimeMillis());

        DeviceInfo deviceInfoRet = null;
        List<DeviceInfo> deviceInfoList;
        DeviceInfoRepository repo = FitnessRepositories.getDeviceInfoRepository();
        // A fresh read from the repository rather than mDeviceList; handleDuplicatedWearDevice may
        // null out entries of this list in place before the loop below.
        deviceInfoList = repo.getDeviceInfo(context);

        handleDuplicatedWearDevice(context, device, deviceInfoList);

        String strTmpName;
        int nDbVersion = WellnessMigration.getMigrationDbVersion(context);
        // There is no break: if several entries match by id or name, the last one wins, and the
        // migration branch can override it afterwards.
        for (DeviceInfo deviceInfo : deviceInfoList) {
            if (deviceInfo == null) {
                continue;
            }
            strTmpName = deviceInfo.getName();

            if ((nDeviceId == deviceInfo.getDeviceId()) || device.getName().equals(strTmpName)) {
                deviceInfoRet = deviceInfo;
            }
            // For compatibility of the old ZW1
            if (WellnessMigration.isNeededDbMigration(context) && (nDbVersion <= 2) &&
                    !WellnessMigration.isDeviceTableMigrationDoneForV2(context) &&
                    (nNewModel == 1) && (nCapability == deviceInfo.getCapability()) &&
                    (deviceInfo.getDeviceId() == nVirtualDeviceId)) {
                // The migration case applies only when a migration is pending, the stored db
                // version is 2 or lower, the v2 device table step is not done, the watch is model
                // 1 and the virtual record has exactly this capability. A new record built with
                // the passed id then replaces any match.
                Log.i(TAG, String.format(
                        "First connected ZW1 after migration, virtual: (%d, %s, %s), real: (%d, %s, %s)",
                        deviceInfo.getDeviceId(), deviceInfo.getName(), deviceInfo.getBlueAddr(),
                        id, device.getName(), device.getBlueaddr()));

                // Generate a new DeviceInfo object for the upcoming updateDeviceInfo
                deviceInfoRet = new DeviceInfo(id, device.getName(), device.getBlueaddr(),
                        nCapability, 1, device.getLastconnecttime().longValue());

                // Reset migration flag
                WellnessMigration.resetMigrationPreference(context, device.getName(), device.getBlueaddr());

                bIsOldMigrationCase = true;
            }
        }

        if (deviceInfoRet == null) {
            deviceInfoRet = new DeviceInfo(id, device.getName(), device.getBlueaddr(),
                    nCapability, 1, device.getLastconnecttime().longValue());
            repo.applyDeviceInfo(context, deviceInfoRet);
        } else { // Update
            bIsFoundInDb = true;
            // A record without a stored Bluetooth address takes its times from the watch; since
            // the watch's connect time was set to now above, both branches store roughly the
            // current time, but only this one also copies the step sync time.
            if (deviceInfoRet.getBlueAddr() == null) {
                deviceInfoRet.setLastConnectedTime(device.getLastconnecttime());
                deviceInfoRet.setLastStepSyncTime(device.getStepsynctime());
            } else { // Update last connect time
                deviceInfoRet.setLastConnectedTime(System.currentTimeMillis());
            }
            if (deviceInfoRet.getCapability() != nCapability) { // Update Capability
                Log.d(TAG, "new capability: " + nCapability);
                deviceInfoRet.setCapability(nCapability);
                bIsCapabilityChanged = true;
            }

            // Update all IDs in db for this device
            // if its bluetooth address has changed.
            if (deviceInfoRet.getDeviceId() != nDeviceId) {
                // Reached when the matched record's id differs from the name plus address hash,
                // which happens when a record matched by name has a new address. Rows in five
                // tables, device info included, move from the old id to the new one, then the
                // in-memory record follows, and the capability flag is raised so mDeviceList and
                // the current device are refreshed below.
                Log.d(TAG, "[addOrUpdateZenWatch] Bt address changed: "+
                        device.getBlueaddr());
                long nOldDeviceId = deviceInfoRet.getDeviceId();
                long nNewDeviceId = nDeviceId;

                WellnessMigration.setDeviceInfoWithBtaddrChanged(context, deviceInfoRet.getName(),
                        deviceInfoRet.getBlueAddr(), device.getBlueaddr());

                // Update ExerciseInfo by old ID
                ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                        ExerciseTable.CONTENT_URI, nOldDeviceId, nNewDeviceId);

                // Update SleepInfo by old ID
                ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                        SleepInfoTable.CONTENT_URI, nOldDeviceId, nNewDeviceId);

                // Update BodyConditions, heart rate by old ID
                ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                        BodyConditionsTable.CONTENT_URI_HR, nOldDeviceId, nNewDeviceId);

                // Update WorkoutGoal by old ID
                ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                        WorkoutGoalTable.CONTENT_URI, nOldDeviceId, nNewDeviceId);

                // Update DeviceInfo by old ID
                ZenfitDatabaseHelper.updateRecordDeviceId(context.getContentResolver(),
                        DeviceInfoTable.CONTENT_URI, nOldDeviceId, nNewDeviceId);

                // Update in-memory DeviceInfo
                deviceInfoRet.setBlueAddr(device.getBlueaddr());
                deviceInfoRet.setDeviceId(nNewDeviceId);

                bIsCapabilityChanged = true;
            }

            // Update current and all device information
            if (bIsCapabilityChanged || bIsOldMigrationCase) {
                // The copy-on-write list is walked as a snapshot, so set() inside the loop is
                // allowed and does not change which entries the loop visits.
                DeviceInfo curDev = getCurrentDeviceInfo();
                // Check for updating in-memory DeviceInfo object
                for (DeviceInfo deviceInfo : mDeviceList) {
                    if (deviceInfo == null) {
                        continue;
                    }
                    // Compares the old in-memory entry with the updated record, so it matches by
                    // the new id, or by name together with the new capability.
                    if (isSameDevice(deviceInfo, deviceInfoRet)) {
                        int index = mDeviceList.indexOf(deviceInfo);
                        mDeviceList.set(index, deviceInfoRet);  // Replace it

                        // And replace the current device if it is this one.
                        if (curDev != null && isSameDevice(deviceInfo, curDev)) {
                            setCurrentDeviceInfo(deviceInfoRet);
                        }
                    }

                    // Replace in-memory DeviceInfo with virtual DeviceId
                    // to the real one for migration
                    if (bIsOldMigrationCase && (deviceInfo.getDeviceId() == nVirtualDeviceId)) {
                        int index = mDeviceList.indexOf(deviceInfo);
                        mDeviceList.set(index, deviceInfoRet);  // Replace it

                        // And replace the current device if it is the virtual one.
                        if (curDev != null && (nVirtualDeviceId == curDev.getDeviceId())) {
                            setCurrentDeviceInfo(deviceInfoRet);
                        }
                    }
                }
            }

            // Need to clear old-migration record to become a normal update
            if (bIsOldMigrationCase) {
                // The virtual row is deleted by id, and the new record is added only if the delete
                // reports success; otherwise no record is added for the watch in this step.
                String[] arrWhereArgs = new String[1];
                String strWhere = "device_id=?";
                arrWhereArgs[0] = String.valueOf(nVirtualDeviceId);
                if (DeviceInfoTable.deleteDeviceInfo(context.getContentResolver(),
                        strWhere, arrWhereArgs)) {
                    repo.addDeviceInfo(context, deviceInfoRet);
                }
            } else {
                // Normal path: the matched record, including any new id, address, time or
                // capability, is written back through the repository.
                repo.updateDeviceInfo(context, deviceInfoRet);
            }
        }

        // Update watch related information.
        WearDataLayerManager.setConnectedZenWatch(context, deviceInfoRet,
                !bIsFoundInDb || bIsCapabilityChanged || bIsOldMigrationCase);

        return deviceInfoRet;
    }

    /**
     * True when both are non-null and share an id, or share both capability and name; two records
     * with the same name but a different id and capability count as different devices.
     */
    private static boolean isSameDevice(DeviceInfo dev1, DeviceInfo dev2) {
        return dev1 != null && dev2 != null &&
                ((dev1.getDeviceId() == dev2.getDeviceId()) ||
                (dev1.getCapability() == dev2.getCapability() &&
                        (dev1.getName().equals(dev2.getName()))));
    }

    /**
     * Blocks on getAllDeviceList, so it waits for queued scans. It returns the first entry with an
     * equal name, which can be the combined entry if its localized label matches, and null for
     * null or empty input or when nothing matches.
     */
    public static DeviceInfo getDeviceInfoByName(String strDeviceName) {
        if (strDeviceName == null || strDeviceName.isEmpty()) return null;

        List<DeviceInfo> deviceInfoList = getAllDeviceList();
        for (DeviceInfo info : deviceInfoList) {
            if (info == null) continue;
            if (strDeviceName.equals(info.getName()))
                return info;
        }
        return null;
    }

    /**
     * Concatenates name and address and takes String.hashCode, so the same pair always yields the
     * same id; a null device gives 0, and a null name or address contributes the text "null".
     */
    public static int getDeviceId(Device device) {
        if (device == null) return 0;

        return (device.getName() + device.getBlueaddr()).hashCode();
    }

    /**
     * Maps the combined-entry id to the phone's own id; any other id is returned unchanged.
     */
    public static int getRealDeviceId(Context context, int deviceId) {
        return (deviceId == ALL_DEVICE_ID ?
                WellnessUtils.getZenfoneId(context) : deviceId);
    }

    /**
     * Same formula as getDeviceId(Device), widened to long, so ids built by either overload
     * compare equal for the same name and address.
     */
    public static long getDeviceId(String strDeviceName, String strBtAddr) {
        return (strDeviceName + strBtAddr).hashCode();
    }
}
