// Stand-in for the Play services client class Marker (a marker placed on the Google Maps map),
// written for this project.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Made by GoogleMap.addMarker. Keeps the options it was made from. As on a real map, one info
 * window is open at a time: showing one closes the others of the same map.
 */
public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;
    private boolean mInfoWindowShown = false;

    /**
     * mapMarkers is the map's live marker list, used to close other info windows.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    /**
     * Test hook: the options the marker was added with (icon, draggable, ...).
     */
    public MarkerOptions getOptions() {
        return mOptions;
    }

    public void showInfoWindow() {
        for (Marker marker : mMapMarkers) {
            marker.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{" + getPosition() + ", " + getTitle() + "}";
    }
}
