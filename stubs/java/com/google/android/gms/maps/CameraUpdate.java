// Stand-in for the Play services client class CameraUpdate (a move of the Google Maps camera),
// written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Made by CameraUpdateFactory. Test hooks: the getters read back what the camera was asked to
 * show.
 */
public final class CameraUpdate {
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPadding() {
        return mPadding;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + mBounds + ", " + mWidth + "x" + mHeight + ", padding " + mPadding + "}";
    }
}
