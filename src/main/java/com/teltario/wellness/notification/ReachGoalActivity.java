/*
 * Shows a fixed "100%" reach-goal screen, choosing the connected or standalone message from the
 * boolean extra "connected_to_phone".
 */
package com.teltario.wellness.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Utility;

public class ReachGoalActivity extends Activity {

    private TextView mMsgTv;
    private TextView mReachPercentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_reach_goal_layout);

        String percentStr = getString(R.string.hundred_percent);
        mReachPercentTv = (TextView) findViewById(R.id.notify_reach_goal_percent);
        // The same string is passed as both text and highlighted part, styled at the view's
        // current text size.
        mReachPercentTv.setText(Utility.setStringFormat(percentStr, percentStr, mReachPercentTv.getTextSize()));
        mMsgTv = (TextView) findViewById(R.id.reach_goal_tv);
        Intent intent = getIntent();
        // A missing extra defaults to false, which selects the standalone message.
        boolean connected = intent.getBooleanExtra("connected_to_phone", false);

        if (connected) {
            mMsgTv.setText(getString(R.string.notify_activity_reach_goal_content_connected));
        } else {
            mMsgTv.setText(getString(R.string.notify_activity_reach_goal_content));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
