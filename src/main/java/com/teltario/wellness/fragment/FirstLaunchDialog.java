/*
 * Shows a frameless, full-screen first-launch dialog and records that the first launch is done
 * once the dialog closes. onCreate captures the host activity, and onCreateView uses it to pick
 * the message text. The OK button only dismisses the dialog, and onDismiss then uses the same
 * captured context to clear the first-launch flag through WellnessUtils.
 */
package com.teltario.wellness.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.coach.setup.SetupGoalActivity;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

public class FirstLaunchDialog extends DialogFragment { 

	private static final String TAG = FirstLaunchDialog.class.getSimpleName();
	private Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // Captured once so that both onCreateView and onDismiss use the same context; if it is
        // null, the layout's default message is kept and the flag is never cleared.
        mContext = getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.first_launch, container, false);
        Button btn_ok = (Button) rootView.findViewById(R.id.btn_ok);
        TextView launchMessage = ((TextView) rootView.findViewById(R.id.launch_message));
        if (mContext != null) {
        	// A SetupGoalActivity host gets the cycling text, and any other host gets the general
        	// first-launch text.
        	if (mContext instanceof SetupGoalActivity) {
        		launchMessage.setText(R.string.first_cycling_msg);
        	} else {
        		launchMessage.setText(R.string.first_launch_msg);
        	}
        }
        Log.i(TAG, "onCreateView");
        
        btn_ok.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				dismiss();
			}
        });
        return rootView;
    }
    
    @Override
	public void onStop() {
    	Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d(TAG, "onDismiss");
		if (mContext != null) {
			// The OK button's dismiss() also ends here, so the flag is cleared whichever way the
			// dialog is closed.
			WellnessUtils.setIsFirstLaunch(mContext, false);
		} else {
			Log.w(TAG, "onDismiss, context is null");
		}
		super.onDismiss(dialog);
	}
}
