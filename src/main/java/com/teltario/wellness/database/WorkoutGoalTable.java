/*
 * Maps WorkoutGoalInfo objects to and from rows of the workout_goal table, reached through the
 * provider at CONTENT_URI. Rows 1 to 6 and 7 to 12 are fixed slots for the predefined run and
 * cycling goals; they are written by explicit id and read back by id range. Other rows get
 * autoincrement ids and are matched by device id and time. For cloud sync, queryNeedUpdate reads
 * rows that the provider's upload selection flags, and insertWorkoutGoalFromCloud bulk-inserts
 * only the (device, time) pairs not already stored. Every method that uses the resolver
 * synchronizes on the class, except tryUpdateOrInsert, which is reached only from the synchronized
 * updatePreDefine; that lock also guards the shared mStartTime timing field.
 */
package com.teltario.wellness.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.provider.ZenfitProvider;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;

public class WorkoutGoalTable {
	private static final String TAG = WorkoutGoalTable.class.getSimpleName();
	/**
	 * Used only as the initial capacity of each ContentValues, matching the nine columns in
	 * CREATE_TABLE.
	 */
	private static final int COLUMN_COUNT = 9;

	/* Query Select column index */
	public static final int ID_ROW_ID = 0;
	/**
	 * These indexes follow the order of QUERY_COLUMNS, not the table's column order; a projection
	 * that reorders QUERY_COLUMNS must change them too.
	 */
	public static final int ID_TIME = 5;
	public static final int ID_GOAL_NAME = 3;
	public static final int ID_GOAL_TYPE = 1;
	public static final int ID_GOAL_VALUE = 2;
	public static final int ID_SUB_GOAL_TYPE = 6;
	public static final int ID_SUB_GOAL_VALUE = 7;
	public static final int ID_DEVICEID = 4;
	public static final int ID_FLAG = 8;

	/**
	 * Start stamp for the elapsed-time debug logs, shared by setWorkoutGoalList and
	 * queryWorkoutGoalInfo.
	 */
	private static long mStartTime = 0;

	public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.wellness.provider/workout_goal");

	public static final String[] QUERY_COLUMNS = {
			WorkoutGoalColumns._ID,
			WorkoutGoalColumns.GOAL_TYPE,
			WorkoutGoalColumns.GOAL_VALUE,
			WorkoutGoalColumns.GOAL_NAME,
			WorkoutGoalColumns.DEVICE_ID,
			WorkoutGoalColumns.TIME,
			WorkoutGoalColumns.SUBGOAL_TYPE,
			WorkoutGoalColumns.SUBGOAL_VALUE,
			WorkoutGoalColumns.FLAG
		};

	public interface WorkoutGoalColumns {
		String _ID = "_id";
		String TIME = "time";
		String GOAL_NAME = "goal_name";
		String GOAL_TYPE = "goal_type";
		String GOAL_VALUE = "goal_value";
		String SUBGOAL_TYPE = "subgoal_type";
		String SUBGOAL_VALUE = "subgoal_value";
		String DEVICE_ID = "device_id";
		String FLAG = "flag";
	}

	/* Table index for ContentProvider */
	private static final int _ID = 0;
	/**
	 * These indexes follow the column order of CREATE_TABLE, which differs from the order of
	 * QUERY_COLUMNS.
	 */
	private static final int TIME = 1;
	private static final int GOAL_NAME = 2;
	private static final int GOAL_TYPE = 3;
	private static final int GOAL_VALUE = 4;
	private static final int SUBGOAL_TYPE = 5;
	private static final int SUBGOAL_VALUE = 6;
	private static final int DEVICE_ID = 7;
	private static final int FLAG = 8;

	/* Pre-defined workout goal */
	public static final int PREDEFINED_WORKOUT_GOAL_COUNT = 6; //count of pre-defined goal for each workout item
	public static final int PREDEFINED_RUN_GOAL_MIN_ROW = 1;
	/**
	 * With a count of 6, run goals occupy row ids 1 to 6 and cycling goals 7 to 12; the query and
	 * update methods derive their id ranges from these four bounds.
	 */
	public static final int PREDEFINED_RUN_GOAL_MAX_ROW = PREDEFINED_RUN_GOAL_MIN_ROW + PREDEFINED_WORKOUT_GOAL_COUNT - 1;
	public static final int PREDEFINED_CYCLING_GOAL_MIN_ROW = PREDEFINED_RUN_GOAL_MAX_ROW + 1;
	public static final int PREDEFINED_CYCLING_GOAL_MAX_ROW = PREDEFINED_CYCLING_GOAL_MIN_ROW + PREDEFINED_WORKOUT_GOAL_COUNT - 1;
	public static long[] startTimeList = {0, 0, 0, 0, 0, 0};
	/**
	 * Each entry carries its own fixed row id, so the run list maps onto ids 1 to 6.
	 */
	public static WorkoutGoalInfo[] sPredefinedGoalForRun = {
		new WorkoutGoalInfo(PREDEFINED_RUN_GOAL_MIN_ROW, 	3, 0, 3000, "3 km"),
		new WorkoutGoalInfo(PREDEFINED_RUN_GOAL_MIN_ROW+1, 	3, 0, 5000, "5 km"),
		new WorkoutGoalInfo(PREDEFINED_RUN_GOAL_MIN_ROW+2, 	3, 0, 10000, "10 km"),
		new WorkoutGoalInfo(PREDEFINED_RUN_GOAL_MIN_ROW+3, 	3, 0, 21100, "Half marathon"),
		new WorkoutGoalInfo(PREDEFINED_RUN_GOAL_MIN_ROW+4, 	3, 0, 42195, "Marathon"),
		new WorkoutGoalInfo(PREDEFINED_RUN_GOAL_MIN_ROW+5, 	3, -1, 0, "Reserved"),
	};
	/**
	 * Row ids continue from the run block, so the cycling list maps onto ids 7 to 12.
	 */
	public static WorkoutGoalInfo[] sPredefinedGoalForCycling = {
		new WorkoutGoalInfo(PREDEFINED_CYCLING_GOAL_MIN_ROW, 	7, 0, 5000, "5 km"),
		new WorkoutGoalInfo(PREDEFINED_CYCLING_GOAL_MIN_ROW+1, 	7, 0, 10000, "10 km"),
		new WorkoutGoalInfo(PREDEFINED_CYCLING_GOAL_MIN_ROW+2, 	7, 0, 20000, "20 km"),
		new WorkoutGoalInfo(PREDEFINED_CYCLING_GOAL_MIN_ROW+3, 	7, 0, 40000, "40 km"),
		new WorkoutGoalInfo(PREDEFINED_CYCLING_GOAL_MIN_ROW+4, 	7, 0, 80000, "80 km"),
		new WorkoutGoalInfo(PREDEFINED_CYCLING_GOAL_MIN_ROW+5, 	7, 0, 120000, "120 km"),
	};

	/* Create workout goal table */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS workout_goal_table ("
												+WorkoutGoalColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT ,"
												+WorkoutGoalColumns.TIME+" LONG,"
												+WorkoutGoalColumns.GOAL_NAME+" TEXT,"
												+WorkoutGoalColumns.GOAL_TYPE+" INTEGER,"
												+WorkoutGoalColumns.GOAL_VALUE+" INTEGER,"
												+WorkoutGoalColumns.SUBGOAL_TYPE+" INTEGER,"
												+WorkoutGoalColumns.SUBGOAL_VALUE+" INTEGER,"
												+" "+WorkoutGoalColumns.DEVICE_ID+" TEXT,"
												+WorkoutGoalColumns.FLAG+" INTEGER"
												+");";

	private WorkoutGoalTable() {
	}

	public static ContentValues createContentValues(WorkoutGoalInfo wgInfo, long lTime, int nDeviceId) {

		ContentValues cv = new ContentValues(COLUMN_COUNT);

		// A device id of -1 marks a predefined-goal row, which keeps the caller's id so it lands
		// in its fixed slot; any other value leaves _id out and lets AUTOINCREMENT assign it.
		if (nDeviceId == -1) {
			cv.put(WorkoutGoalColumns._ID, wgInfo.getId());
		}

		cv.put(WorkoutGoalColumns.TIME, lTime);
		cv.put(WorkoutGoalColumns.GOAL_NAME, wgInfo.getName());
		cv.put(WorkoutGoalColumns.GOAL_TYPE, wgInfo.getUnit());
		cv.put(WorkoutGoalColumns.GOAL_VALUE, wgInfo.getTarget());
		cv.put(WorkoutGoalColumns.SUBGOAL_TYPE, wgInfo.getSubGoalType());
		cv.put(WorkoutGoalColumns.SUBGOAL_VALUE, wgInfo.getSubGoalValue());
		cv.put(WorkoutGoalColumns.DEVICE_ID, nDeviceId);
		cv.put(WorkoutGoalColumns.FLAG, 0);

		return cv;
	}

	/**
	 * Builds the values for a cloud-sourced row. No _id is put, so the database assigns one, and
	 * the goal name is stored as an empty string.
	 */
	public static ContentValues createContentValues(WorkoutGoalInfo wgInfo, boolean fromCloud) {
		ContentValues cv = new ContentValues(COLUMN_COUNT);
		cv.put(WorkoutGoalColumns.TIME, wgInfo.getDate());
		cv.put(WorkoutGoalColumns.GOAL_NAME, "");
		cv.put(WorkoutGoalColumns.GOAL_TYPE, wgInfo.getUnit());
		cv.put(WorkoutGoalColumns.GOAL_VALUE, wgInfo.getTarget());
		cv.put(WorkoutGoalColumns.SUBGOAL_TYPE, wgInfo.getSubGoalType());
		cv.put(WorkoutGoalColumns.SUBGOAL_VALUE, wgInfo.getSubGoalValue());
		cv.put(WorkoutGoalColumns.DEVICE_ID, wgInfo.getDeviceId());

		int flag = 0;
		if (fromCloud) {
			// Bit 0 of the flag records that the row came from the cloud. The other builder always
			// writes 0 here.
			flag |= 1;
		}
		cv.put(WorkoutGoalColumns.FLAG, flag);

		return cv;
	}

	/****************** WORKOUT GOAL *******************/

	public synchronized static boolean setWorkoutGoal(ContentResolver cr, WorkoutGoalInfo wgInfo,
			long lTime, int nDeviceId, int nTaskId) {

		boolean bRet = true;

		if (wgInfo == null || cr == null) {
			bRet = false;
		} else {
			ContentValues cv = createContentValues(wgInfo, lTime, nDeviceId);

			// Task 0 inserts. When both the time and the device id identify a record that already
			// exists, nothing is written and the call still returns true.
			if (nTaskId == 0) {
				if (lTime > 0 && nDeviceId != -1 && checkRecordExist(cr, lTime, nDeviceId, false)) {
					// record already exists
				} else if (cr.insert(CONTENT_URI, cv) == null) {
					bRet = false;
				}
			} else if (nTaskId == 2) {
				// Task 2 updates the row whose _id is carried in cv. The values hold an _id only
				// when nDeviceId is -1, which is how setWorkoutGoalList calls it; a result of
				// false here tells that caller to insert instead.
				int nCount = 0;
				nCount = cr.update(CONTENT_URI, cv, WorkoutGoalColumns._ID + "='" +
						cv.getAsLong(WorkoutGoalColumns._ID) +	"'", null);

				if (nCount == 0) {
					bRet = false;
				}
			} else {
				Log.e(TAG, "Invalid task!");
				bRet = false;
			}
		}
		return bRet;
	}
	private synchronized static boolean checkRecordExist(ContentResolver cr, long lTime, long lDeviceId, boolean markUpload) {
		// Matches on the (device, time) pair, bound as selection arguments. markUpload is passed
		// through unchanged to ZenfitDatabaseHelper.checkRecordExisted.
		String selection = WorkoutGoalColumns.DEVICE_ID + "=? AND " + WorkoutGoalColumns.TIME + "=?";
		String[] args = new String[] { String.valueOf(lDeviceId), String.valueOf(lTime) };
		boolean isExisted = ZenfitDatabaseHelper.checkRecordExisted(cr, CONTENT_URI, selection, args, markUpload);
		Log.d(TAG, "[checkRecordExist], record: " + String.valueOf(lDeviceId) + ":" + String.valueOf(lTime) + ", existed: " + isExisted);
		return isExisted;
	}

	public synchronized static boolean setWorkoutGoalList(ContentResolver cr, ArrayList<WorkoutGoalInfo> wgInfoList) {
		int nInsertCount = 0;
		if (wgInfoList != null && wgInfoList.size() > 0) {
			ContentValues cv[] = new ContentValues[wgInfoList.size()];
			int nIndex = 0;
			for (WorkoutGoalInfo wgInfo : wgInfoList) {
				// Time 0 and device -1 keep each item's own id, so the bulk insert fills the
				// predefined slots.
				cv[nIndex++] = createContentValues(wgInfo, 0, -1);
			}

			try {
				mStartTime = System.currentTimeMillis();
				nInsertCount = cr.bulkInsert(CONTENT_URI, cv);

				Log.d(TAG, ("bulkInsert workout goal records, count = " + nInsertCount) + ", time consumed = " + (System.currentTimeMillis() - mStartTime));
			} catch (Exception e) {
				// If the bulk insert throws, for example because of a clash on an existing id,
				// each item is first updated by id and inserted only when no row matched.
				Log.w(TAG, "[setWorkoutGoalList]" + e.toString());
				// fall back to updating each record, inserting it when no row was updated
				int nIndex2 = 0;
				for (; nIndex2 < wgInfoList.size(); nIndex2++) {
					if (!setWorkoutGoal(cr, wgInfoList.get(nIndex2), 0, -1, 2)) {
						setWorkoutGoal(cr, wgInfoList.get(nIndex2), 0, -1, 0);
					}
				}
			}
		}

		// The result reflects only the bulk insert's count. When the per-item fallback runs,
		// nInsertCount stays 0 and false is returned whatever the fallback did.
		return nInsertCount != 0 ? true : false;
	}

	public synchronized static boolean queryWorkoutGoalInfo(ContentResolver cr, ArrayList<WorkoutGoalInfo> wgInfoList, int requestWorkoutGoalType,
		long lWorkoutTime, String strDeviceId) {
		boolean bRet = false;
		if (cr == null) {
			bRet = false ;
		} else {
			StringBuilder sbQuery = new StringBuilder();
			String[] selectionArgs = null;
			String strOrderBy = null;
			// Types 2 and 3 both select run rows 1 to 6, and type 7 selects cycling rows 7 to 12.
			// Any other type adds no id filter. For example, type 7 with time -1 and an empty
			// device id gives the selection _id >= '7' AND _id <= '12'.
			if (requestWorkoutGoalType == 3 || requestWorkoutGoalType == 2) {
				sbQuery.append(WorkoutGoalColumns._ID).append(" ").append(">").append("= '").append(PREDEFINED_RUN_GOAL_MIN_ROW).append("' AND ")
					.append(WorkoutGoalColumns._ID).append(" <= '").append(PREDEFINED_RUN_GOAL_MAX_ROW).append("'");
			} else if (requestWorkoutGoalType == 7) {
				sbQuery.append(WorkoutGoalColumns._ID).append(" ").append(">").append("= '").append(PREDEFINED_CYCLING_GOAL_MIN_ROW).append("' AND ")
					.append(WorkoutGoalColumns._ID).append(" <= '").append(PREDEFINED_CYCLING_GOAL_MAX_ROW).append("'");
			}
			// A time of -1 means no time filter. Otherwise an exact match on time is ANDed on.
			if (lWorkoutTime != -1) {
				if (sbQuery.length() > 0) {
					sbQuery.append(" AND ");
				}
				sbQuery.append(WorkoutGoalColumns.TIME + " == '" + lWorkoutTime + "'");
			}
			// An empty device id means no device filter. strDeviceId must not be null, since
			// isEmpty() would throw a NullPointerException.
			if (!strDeviceId.isEmpty()) {
				if (sbQuery.length() > 0) {
					sbQuery.append(" AND ");
				}
				sbQuery.append(WorkoutGoalColumns.DEVICE_ID + " = ?");
				selectionArgs = new String[] { strDeviceId };
			}

			Log.d(TAG, "workout type = " + requestWorkoutGoalType + ", selection = " + sbQuery.toString());

			mStartTime = System.currentTimeMillis();
			Cursor cursor = cr.query(CONTENT_URI, QUERY_COLUMNS, sbQuery.toString(),
								selectionArgs, strOrderBy);
			if (cursor == null) {
				bRet = false;
			} else {
				Log.d(TAG, "cursor count = " + cursor.getCount() + ", time consumed = "+ (System.currentTimeMillis() - mStartTime));
				try {
					// An empty result is routed through the catch block, so the method returns
					// false and leaves wgInfoList untouched.
					if (cursor.moveToFirst() == false) {
						throw new Exception("failed to moveToFirst");
					}
					do {
						WorkoutGoalInfo wgInfo = new WorkoutGoalInfo(cursor, requestWorkoutGoalType);
						// Rows whose unit comes back below 0 are skipped, and the call still
						// counts as a success.
						if (wgInfo.getUnit() > -1) {
							wgInfoList.add(wgInfo);
						}
					} while (cursor.moveToNext());
					bRet = true;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				} finally {
					cursor.close();
				}
			}
		}
		return bRet;
	}

	public synchronized static ArrayList<WorkoutGoalInfo> queryWorkoutGoalInfo(
			ContentResolver cr, long lStartTime, long lEndTime, int nDeviceId) {

		// Both time bounds are inclusive. The device condition uses IS, which in SQLite compares
		// like = for non-null values.
		String timeConditions = WorkoutGoalColumns.TIME+">="+lStartTime+" AND "+WorkoutGoalColumns.TIME+"<="+lEndTime;
		String deviceConditions = WorkoutGoalColumns.DEVICE_ID+" is "+nDeviceId;
		String selection = "("+timeConditions+") AND ("+deviceConditions+")";

		ArrayList<WorkoutGoalInfo> wgInfoList = new ArrayList<WorkoutGoalInfo>();

		Cursor cursor = null;
		try {
			cursor = cr.query(CONTENT_URI, QUERY_COLUMNS, selection, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					WorkoutGoalInfo wgInfo = new WorkoutGoalInfo(cursor, -1);
					wgInfoList.add(wgInfo);
				}
			}
		} catch (Exception e) {
			// A failure during the read is logged, and any rows read before it are still returned.
			Log.w(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Callers get null rather than an empty list when nothing matched or the query failed.
		if (wgInfoList.size() <= 0) {
			wgInfoList = null;
		}
		return wgInfoList;
	}

	public synchronized static ArrayList<WorkoutGoalInfo>queryPreDefineWorkoutGoal(Context context) {

		if (context == null) {
			return null;
		}

		ContentResolver cr = context.getContentResolver();

		// Selects both predefined blocks at once, ids 1 to 12. Each row's workout type is then
		// recovered from its id.
		String whereclause = WorkoutGoalColumns._ID + ">=" + PREDEFINED_RUN_GOAL_MIN_ROW + " AND " + WorkoutGoalColumns._ID + "<=" + PREDEFINED_RUN_GOAL_MAX_ROW;
		String whereClause1 = WorkoutGoalColumns._ID + ">=" + PREDEFINED_CYCLING_GOAL_MIN_ROW + " AND " + WorkoutGoalColumns._ID + "<=" + PREDEFINED_CYCLING_GOAL_MAX_ROW;
		String selection = "(" + whereclause + ") OR" + " (" + whereClause1 + ")";
		ArrayList<WorkoutGoalInfo> wgInfoList = new ArrayList<WorkoutGoalInfo>();

		Cursor cursor = null;
		try {
			cursor = cr.query(CONTENT_URI, QUERY_COLUMNS, selection, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					int workoutType = -1;
					// An id of 1 to 6 maps to type 3 and 7 to 12 maps to type 7. An id outside
					// both blocks keeps -1 and is skipped by the check below.
					if (id >= WorkoutGoalTable.PREDEFINED_RUN_GOAL_MIN_ROW && id <= WorkoutGoalTable.PREDEFINED_RUN_GOAL_MAX_ROW) {
						workoutType = 3;
					} else if (id >= WorkoutGoalTable.PREDEFINED_CYCLING_GOAL_MIN_ROW && id <= WorkoutGoalTable.PREDEFINED_CYCLING_GOAL_MAX_ROW) {
						workoutType = 7;
					}
					if (workoutType > 0) {
						WorkoutGoalInfo wgInfo = new WorkoutGoalInfo(cursor, workoutType);
						// Unlike the single-type query, this keeps a unit of 0 and drops only
						// negative units.
						if (wgInfo.getUnit() >= 0) {
							wgInfoList.add(wgInfo);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		wgInfoList.remove(null);
		if (wgInfoList.size() <= 0) {
			wgInfoList = null;
		}
		return wgInfoList;
	}

	public synchronized static void updatePreDefine(Context context, int workoutType, ArrayList<WorkoutGoalInfo> wgList) {
		int rowIdBase;
		int rowId_max;
		// Type 2 shares the run slots with type 3. Any type other than 2, 3 or 7 returns without
		// writing anything.
		switch (workoutType) {
			case 2:
			case 3:
				rowIdBase = PREDEFINED_RUN_GOAL_MIN_ROW;
				rowId_max = PREDEFINED_RUN_GOAL_MAX_ROW;
				break;
			case 7:
				rowIdBase = PREDEFINED_CYCLING_GOAL_MIN_ROW;
				rowId_max = PREDEFINED_CYCLING_GOAL_MAX_ROW;
				break;
			default:
				return;
		}

		int rowIdOffset = 0;
		ContentResolver cr = context.getContentResolver();
		if (wgList != null) {
			// Non-null goals fill consecutive slots from the block's first id, and null entries
			// are skipped without using up a slot. Nothing caps the count: a seventh non-null run
			// goal would be written to row 7, the first cycling slot.
			for (WorkoutGoalInfo wgInfo : wgList) {
				if (wgInfo != null) {
					tryUpdateOrInsert(cr, rowIdBase + rowIdOffset, wgInfo);
					rowIdOffset++;
				}
			}
		}

		// remaining rows are reset to reserved placeholders
		for (int rowId = rowIdBase + rowIdOffset; rowId <= rowId_max; rowId++) {
			tryUpdateOrInsert(cr, rowId, null);
		}
	}

	/**
	 * Writes one predefined slot by id. It updates first and inserts only when no row had that id,
	 * so the call works both before and after the slot exists.
	 */
	private static void tryUpdateOrInsert(ContentResolver cr, int rowId, WorkoutGoalInfo wgInfo) {
		ContentValues cv = new ContentValues(COLUMN_COUNT);
		cv.put(WorkoutGoalColumns._ID, rowId);
		// A null goal produces a placeholder row: time -1, name "Reserved", type -1 and value 0.
		cv.put(WorkoutGoalColumns.TIME, wgInfo != null ? wgInfo.getDate() : -1L);
		cv.put(WorkoutGoalColumns.GOAL_NAME, wgInfo != null ? wgInfo.getName() : "Reserved");
		cv.put(WorkoutGoalColumns.GOAL_TYPE, wgInfo != null ? wgInfo.getUnit() : -1);
		cv.put(WorkoutGoalColumns.GOAL_VALUE, wgInfo != null ? wgInfo.getTarget() : 0);
		// The sub-goal fields and the device id are always reset to 0, and the flag column is not
		// written here.
		cv.put(WorkoutGoalColumns.SUBGOAL_TYPE, 0);
		cv.put(WorkoutGoalColumns.SUBGOAL_VALUE, 0);
		cv.put(WorkoutGoalColumns.DEVICE_ID, 0);
		int nCount = cr.update(CONTENT_URI, cv, WorkoutGoalColumns._ID + "=" + rowId, null);
		if (nCount == 0) {
			cr.insert(CONTENT_URI, cv);
		}
	}

	//Cloud related
	public synchronized static ArrayList<WorkoutGoalInfo> queryNeedUpdate(ContentResolver cr, long latestTime, long outmostTime) {

		if (cr == null) {
			return null;
		}

		// needs upload
		String timeConditions = WorkoutGoalColumns.TIME+">="+latestTime+" AND "+WorkoutGoalColumns.TIME+"<="+outmostTime;
		String uploadConditions = ZenfitProvider.getQuerySelection_NeedUpload(WorkoutGoalColumns.FLAG);
		String selection = "("+timeConditions+") AND ("+uploadConditions+")";

		// Newest first, by time.
		String strOrderBy = WorkoutGoalColumns.TIME + " DESC";
		ArrayList<WorkoutGoalInfo> wgInfoList = new ArrayList<WorkoutGoalInfo>();

		Cursor cursor = null;
		try {
			cursor = cr.query(CONTENT_URI, QUERY_COLUMNS, selection, null, strOrderBy);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					WorkoutGoalInfo wgInfo = new WorkoutGoalInfo(cursor, true);
					wgInfoList.add(wgInfo);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (wgInfoList.size() <= 0) {
			wgInfoList = null;
		}
		return wgInfoList;
	}

	@SuppressLint("DefaultLocale")
	public static synchronized int insertWorkoutGoalFromCloud(ContentResolver cr, ArrayList<WorkoutGoalInfo> wgList) {

		int result = 0;
		if (cr != null && wgList != null) {
			ArrayList<ContentValues> updateCVList = new ArrayList<ContentValues>();

			for (WorkoutGoalInfo wgInfo : wgList) {
				if (wgInfo == null) {
					continue;
				}
				long lDeviceId = wgInfo.getDeviceId();
				// Entries that are null or have a device id rejected by DeviceInfo.isDeviceIdValid
				// are dropped silently.
				if (DeviceInfo.isDeviceIdValid(lDeviceId)) {
					long lTime = wgInfo.getDate();
					// Each entry is checked against the database before any insert. Two identical
					// entries in the same list both pass the check and are both inserted.
					boolean isExisted = checkRecordExist(cr, lTime, lDeviceId, true);
					if (!isExisted) {
						ContentValues updateCV = createContentValues(wgInfo, true);
						Log.v(TAG, "[insertWorkoutGoalFromCloud], insert: " + updateCV.toString());
						updateCVList.add(updateCV);
					}
				}
			}
			if (updateCVList.size() > 0) {
				ContentValues[] updateCVArray = updateCVList.toArray(new ContentValues[updateCVList.size()]);
				// The result is the count that bulkInsert reports. It stays 0 when either argument
				// is null or nothing new was found.
				result = cr.bulkInsert(CONTENT_URI, updateCVArray);
				Log.d(TAG, String.format("[insertWorkoutGoalFromCloud], bulkInsert result (%d, %d)", updateCVList.size(), result));
			}
		}
		return result;
	}

	public synchronized static void markRecordHasUploaded(ContentResolver cr, long lDateTime, long lDeviceId) {
		// Runs the (device, time) lookup with markUpload set to true and discards whether a record
		// was found.
		checkRecordExist(cr, lDateTime, lDeviceId, true);
	}
}
