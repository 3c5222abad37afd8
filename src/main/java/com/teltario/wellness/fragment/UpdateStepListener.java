/*
 * Callback through which a step-update Intent is handed to a listener.
 */
package com.teltario.wellness.fragment;

import android.content.Intent;

public interface UpdateStepListener {

    public void updateSteps(Intent intent);
}
