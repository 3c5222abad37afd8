/*
 * Plays a pulsing sleep-recording icon and a three-dot loader while the watch is interactive, and
 * shows a clock instead in ambient mode. onResume and onExitAmbient start the animation, while
 * onPause, onDestroy and onEnterAmbient stop it. The start path returns early in ambient mode, so
 * the animation cannot resume behind the clock.
 */
package com.teltario.wellness.sleep;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextClock;

import com.teltario.wellness.R;

/**
 * Shows the sleep recording animation and, in ambient mode, the clock.
 */
public class SleepCurrentInfoFragment extends WearableSleepFragment {
    private final String TAG = "SleepCurrentInfoFragment";
    private ImageView mAnimationImage;
    private Animation mAlphaAnimation;
    private TextClock mTextClock;
    private ThreeDotsLoader mThreeDots;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sleep_current_info, container, false);

        mAnimationImage = (ImageView) v.findViewById(R.id.sleepImageView);
        mTextClock = (TextClock) v.findViewById(R.id.tv_clock);
        mThreeDots = (ThreeDotsLoader) v.findViewById(R.id.threeDots);
        initAnimation();

        return v;
    }

    private void initAnimation() {
        // Fades from 20% to full opacity over 1000 ms and reverses without end, giving a
        // two-second pulse.
        mAlphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        mAlphaAnimation.setDuration(1000);
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
    }

    public void startFlickerAnimation() {
        // In ambient mode only the clock shows, so the animation is not started.
        if(isAmbient()){
            Log.i("smile", "startFlickerAnimation ambient return");
        } else {
            Log.i("smile", "startFlickerAnimation");
            // Cancelling before starting restarts the pulse from the beginning if it is already
            // running; the loader is also stopped before it is started.
            mAlphaAnimation.cancel();
            mAlphaAnimation.start();
            mAnimationImage.setImageResource(R.drawable.asus_wellness_ic_sleep_recording_b);
            mAnimationImage.startAnimation(mAlphaAnimation);
            mThreeDots.stopLoading();
            mThreeDots.startLoading();
        }
    }

    public void stopFlickerAnimation() {
        mAlphaAnimation.cancel();
        // Switches back to the static recording icon and removes the animation from the view, as
        // well as cancelling it.
        mAnimationImage.setImageResource(R.drawable.asus_wellness_ic_sleep_recording);
        mAnimationImage.clearAnimation();
        mThreeDots.stopLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        startFlickerAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopFlickerAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopFlickerAnimation();
    }

    @Override
    public void onEnterAmbient() {
        mTextClock.setVisibility(View.VISIBLE);
        stopFlickerAnimation();
    }

    @Override
    public void onExitAmbient() {
        // INVISIBLE hides the clock but keeps its space in the layout, so the other views do not
        // shift when ambient mode toggles.
        mTextClock.setVisibility(View.INVISIBLE);
        startFlickerAnimation();
    }

}
