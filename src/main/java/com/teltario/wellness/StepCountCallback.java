package com.teltario.wellness;

/**
 * Callbacks for walk detection.
 */
public interface StepCountCallback {
    /**
     * Report Exponential Moving Average periodically.
     * @param EMA the current exponential moving average
     */
    void onWalking(float EMA);
    /**
     * Paired with onWalkEnd, which also carries a timestamp.
     */
    void onWalkStart(long timestamp);

    void onWalkEnd(int steplength, long timestamp);


}
