/*
 * Inflates a start-setting screen whose button opens SelectSettingActivity.
 */
package com.teltario.wellness.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.setting.SelectSettingActivity;

public class StartSettingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.start_setting_fragment, container, false);
		TextView title = (TextView) v.findViewById(R.id.start_setting_title);
		// The layout may lack a title view, so it is looked up with a null check.
		if (title != null) {
			// A TextView must be selected for marquee ellipsizing to scroll, if the layout uses
			// it.
			title.setSelected(true);
		}
		v.findViewById(R.id.start_setting_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the host activity as the Intent context, which is available while the
				// fragment's view can be clicked.
				startActivity(new Intent(getActivity(), SelectSettingActivity.class));
			}
		});
		return v;
	}
}
