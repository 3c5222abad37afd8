package com.teltario.wellness.utils;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;

/**
 * An AnimationDrawable that tells a listener when a one-shot run has shown its last frame for
 * that frame's duration.
 */
public class MyAnimationDrawable extends AnimationDrawable {

    public interface IAnimationFinishListener {
        void onAnimationFinished();
    }

    private IAnimationFinishListener mAnimationFinishListener = null;

    // stop() clears isRunning(), so a run stopped before its end is not reported.
    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning() && mAnimationFinishListener != null) {
                mAnimationFinishListener.onAnimationFinished();
            }
        }
    };

    public MyAnimationDrawable() {
        super();
    }

    public void setAnimationFinishListener(IAnimationFinishListener listener) {
        mAnimationFinishListener = listener;
    }

    @Override
    public boolean selectDrawable(int index) {
        boolean changed = super.selectDrawable(index);
        if (isOneShot() && isRunning() && index == getNumberOfFrames() - 1) {
            scheduleSelf(mFinishRunnable, SystemClock.uptimeMillis() + getDuration(index));
        }
        return changed;
    }
}
