/*
 * A single test builds the about screen and reads the list's rows through its adapter. It checks
 * that row 0 shows the app name and row 1 shows "Version" with the package's version string.
 */
package com.teltario.wellness.settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wellness.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsAppNameAndVersionFromThePackage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.about_list_view);

        assertEquals("ZenFit", rowText(list, 0, R.id.primary_text));
        assertEquals("Version", rowText(list, 1, R.id.primary_text));
        assertEquals("3.2.2.170904", rowText(list, 1, R.id.secondary_text));
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row, so no layout pass of the list
        // is needed.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
