/*
 * Shows a single news card whose message depends on the wear device type, using the robin content
 * string when WearDeviceType reports robin and the sparrow content string otherwise.
 */
package com.teltario.wellness.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WearDeviceType;

public class AsusWellnessNewsActivity extends Activity {

	Context mContext;
	TextView mContentTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wellness_news_layout);
		mContext = getApplicationContext();

		// notify_msg_tv must exist in wellness_news_layout, or findViewById returns null and the
		// setText calls below throw.
		mContentTv = (TextView) findViewById(R.id.notify_msg_tv);

		if (WearDeviceType.isRobin()) {
			mContentTv.setText(mContext.getString(R.string.new_card_content_robin));
		} else {
			mContentTv.setText(mContext.getString(R.string.new_card_content_sparrow));
		}
	}
}
