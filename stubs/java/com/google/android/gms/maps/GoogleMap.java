// Stand-in for the Play services client class GoogleMap (the Google Maps map renderer), written
// for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders nothing; keeps its map type, markers, last camera move and tile overlays, which tests
 * read back with the getters.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
    private final List<TileOverlayOptions> mTileOverlays = new CopyOnWriteArrayList<>();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraUpdate mCameraUpdate;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraUpdate = update;
    }

    /**
     * Test hook: the last camera move, or null.
     */
    public CameraUpdate getCameraUpdate() {
        return mCameraUpdate;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Test hook: the markers in the order added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public void addTileOverlay(TileOverlayOptions options) {
        mTileOverlays.add(options);
    }

    /**
     * Test hook: the tile overlays in the order added; their providers can be asked for tiles.
     */
    public List<TileOverlayOptions> getTileOverlays() {
        return new ArrayList<>(mTileOverlays);
    }
}
