/*
 * Checks the first-run tutorial: two pages with a laid-out indicator, and a button that reads Skip
 * until the last page and Done there. Pressing Done turns the tutorial preference off, starts the
 * profile screen in first-run mode and finishes the tutorial.
 */
package com.teltario.wellness.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.teltario.wellness.R;
import com.teltario.wellness.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void twoPagesWithIndicatorThenDoneTurnsTutorialOffAndOpensFirstRunProfile() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        View indicator = activity.findViewById(R.id.indicator);
        Button button = activity.findViewById(R.id.act_button);

        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(indicator.isShown() && indicator.getWidth() > 0 && indicator.getHeight() > 0);
        assertEquals("Skip", button.getText().toString());
        pager.setCurrentItem(1);
        // Lets the page change settle before the label is read again.
        ShadowLooper.idleMainLooper();
        assertEquals("Done", button.getText().toString());

        button.performClick();

        // The default of true means an absent key fails, so only a written false passes.
        assertFalse(activity.getSharedPreferences("com.teltario.wellness.oobe", Context.MODE_PRIVATE)
                .getBoolean("oobe.tutorial.enabled", true));
        // Reads the started intent without launching the profile screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ProfileActivity.EXTRA_BOOLEAN_FIRST_RUN, false));
        assertTrue(activity.isFinishing());
    }
}
