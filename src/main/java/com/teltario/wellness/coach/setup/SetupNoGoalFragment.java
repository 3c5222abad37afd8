/*
 * Shows the goal page for a workout with no target: the value picker region is hidden and a
 * free-goal text is shown, with no options to load.
 */
package com.teltario.wellness.coach.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;

public class SetupNoGoalFragment extends SetupGoalBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the shared goal layout but does not call the base onCreateView, so none of the base
        // picker setup applies.
        View v = inflater.inflate(R.layout.fragment_setup_goal, container, false);

        RelativeLayout selectRegion = (RelativeLayout) v.findViewById(R.id.select_value_region);
        if (selectRegion != null)
            selectRegion.setVisibility(View.GONE);

        TextView goalFreeText = (TextView) v.findViewById(R.id.goal_free_text);
        if (goalFreeText != null)
            goalFreeText.setVisibility(View.VISIBLE);

        return v;
    }

    /**
     * Left empty, since this page offers no values to choose from.
     */
    @Override
    protected void initModelDataOptionsArray() {

    }

    @Override
    protected int getFragmentIndex() {
        return 3;
    }

    @Override
    protected int getGoalTypeImage() {
        // Returns -1 instead of a drawable resource id.
        return -1;
    }
}
