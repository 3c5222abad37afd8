/*
 * Builds an Intent from the first row of the activity status content provider. The row's activity
 * type is always put in, and step count or distance is added depending on that type. With no rows,
 * an empty Intent is returned.
 */
package com.teltario.wellness.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.teltario.wellness.microprovider.ActivityStatusTable;

public class ActivityHelper {

	public static Intent getActivityIntent(Context context) {
		Cursor cursor = context.getContentResolver()
				.query(ActivityStatusTable.TABLE_URI, null, null, null, null);
		Intent intent = new Intent();
		if (cursor.moveToFirst()) {
			int type = cursor.getInt(cursor
					.getColumnIndex("activity_type"));
			intent.putExtra("key_activity_type", type);
			switch (type) {
			case 0:
				intent.putExtra("key_step_counts", cursor
						.getInt(cursor
								.getColumnIndex("step")));
				break;

			case 2:
				int walkSteps = cursor.getInt(cursor
						.getColumnIndex("step"));
				// For type 2, steps are attached only when positive, while distance is always
				// attached.
				if (walkSteps > 0) {
					intent.putExtra("key_step_counts", cursor
							.getInt(cursor
									.getColumnIndex("step")));
				}
				intent.putExtra("key_distance", cursor
						.getFloat(cursor
								.getColumnIndex("distance")));
				break;

			case 1:
				intent.putExtra("key_distance", cursor
						.getFloat(cursor
								.getColumnIndex("distance")));
				break;
			}
		}
		cursor.close();
		return intent;
	}

}
