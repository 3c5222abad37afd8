/*
 * A single test toggles the idle alarm on, picks two hours, a from time and a to time, and turns
 * off vibration. It checks that nothing is saved to default SharedPreferences until Done. After
 * Done, it checks that the values are stored and that the last data item published to the watch
 * carries them.
 */
package com.teltario.wellness.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.teltario.wellness.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdleAlarmActivityTest {

    @Test
    public void settingsAreStoredOnDoneAndPublishedToTheWatch() {
        // Clears earlier data items, so the last item read below comes from this test's Done.
        Wearable.reset();
        IdleAlarmActivity activity = Robolectric.buildActivity(IdleAlarmActivity.class).setup().get();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        activity.findViewById(R.id.idle_alarm).performClick();
        activity.findViewById(R.id.two_hours).performClick();
        pickTime(activity, R.id.remind_from_time, 9, 30);
        pickTime(activity, R.id.remind_to_time, 21, 0);
        activity.findViewById(R.id.vibrate).performClick();
        // Changes are held until Done; before that, not even the switch key has been written.
        assertFalse(sp.contains("key_idle_alarm_switch"));

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        ShadowLooper.idleMainLooper();

        assertTrue(sp.getBoolean("key_idle_alarm_switch", false));
        // Two hours in milliseconds: 2 * 3,600,000.
        assertEquals(7200000, sp.getInt("key_idle_alarm_interval", 0));
        assertEquals(9, sp.getInt("key_idle_alarm_hour_of_day_from", 0));
        assertEquals(30, sp.getInt("key_idle_alarm_minute_from", 0));
        assertEquals(21, sp.getInt("key_idle_alarm_hour_of_day_to", 0));
        // The default here is true, so false shows the click stored vibrate as off.
        assertFalse(sp.getBoolean("key_idle_alarm_vibrate", true));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        List<DataItem> items = Wearable.getDataItems();
        // The last item is the most recent one published.
        DataItem item = items.get(items.size() - 1);
        assertEquals("/idle_alarm_path", item.getUri().getPath());
        DataMap map = DataMapItem.fromDataItem(item).getDataMap();
        assertTrue(map.getBoolean("key_idle_alarm_switch"));
        assertEquals(7200000, map.getInt("key_idle_alarm_interval"));
        assertEquals(9, map.getInt("key_idle_alarm_hour_of_day_from"));
        assertEquals(21, map.getInt("key_idle_alarm_hour_of_day_to"));
        assertFalse(map.getBoolean("key_idle_alarm_vibrate"));
    }

    private static void pickTime(Activity activity, int viewId, int hour, int minute) {
        activity.findViewById(viewId).performClick();
        // The dialog opened by the click, set to the time and confirmed as a user would.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
