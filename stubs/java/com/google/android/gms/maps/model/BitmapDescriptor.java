// Stand-in for the Play services client class BitmapDescriptor (an image for a Google Maps
// marker), written for this project.
package com.google.android.gms.maps.model;

/**
 * Only describes the image; nothing is drawn.
 */
public final class BitmapDescriptor {
    private final String mDescription;

    BitmapDescriptor(String description) {
        mDescription = description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && mDescription.equals(((BitmapDescriptor) o).mDescription);
    }

    @Override
    public int hashCode() {
        return mDescription.hashCode();
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
