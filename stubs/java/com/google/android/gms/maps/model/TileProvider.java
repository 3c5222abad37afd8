// Stand-in for the Play services client interface TileProvider (supplies image tiles for a Google
// Maps tile overlay), written for this project.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
