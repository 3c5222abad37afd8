/*
 * Shows a recorded workout route: the header gives distance and duration, and initMainContent
 * draws the route on a Google map fragment and fits the camera to it. showPathInMap collects the
 * bounds of every point and adds start and end markers, plus per-kilometre markers when a static
 * flag is set. It then installs a tile overlay that draws the path. At construction the inner tile
 * provider projects every point once onto a 256-unit spherical Mercator world. For each tile it
 * scales those points by zoom and screen density, shifts them to tile-local pixels, and draws
 * gradient-coloured dots and segments, greying segments that leave a pause point. The map panel is
 * hidden while in multi-window mode, checked in onStart and in the mode-change callback.
 */
package com.teltario.wellness.workout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class WorkoutItemDetailMapActivity extends WorkoutItemBaseActivity {

    private static final String TAG = WorkoutItemDetailMapActivity.class.getSimpleName();
    /**
     * Stroke width in pixels for route segments; each point's dot uses half of it as radius, so
     * dots match the line thickness.
     */
    public static final int PATH_LINE_WIDTH = 15;
    /**
     * While false, showPathInMap only gathers bounds in its loop and adds no kilometre markers.
     */
    private static boolean mNeedToShowDistanceMarker = false;

    @Override
    protected void onStart() {
        super.onStart();
        if( mMapPanel != null ){
            boolean visibility = true;
            // Multi-window mode exists only from Android N, so on earlier versions the map is
            // always shown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                visibility = !isInMultiWindowMode();
            }
            setMapVisibility(visibility);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        setMapVisibility(!isInMultiWindowMode);
    }

    private void setMapVisibility(boolean visibility) {
        if( mMapPanel != null ){
            mMapPanel.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void initMainContent() {
        MapFragment mapFragment = (MapFragment)this.getFragmentManager()
                .findFragmentById(R.id.map_fragment);
        // getMap() gives null when the map is not ready, in which case no route or camera change
        // is applied.
        GoogleMap map = mapFragment.getMap();
        if (map == null) {
            Log.d(TAG, "Fail to init the map view, skipped.");
            return;
        }

        Log.v(TAG, "It's detail view for Google MAP");
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        map.getUiSettings().setZoomControlsEnabled(false);

        ArrayList<Location> locs = (ArrayList<Location>) mInfo.getLocationList();
        // With no recorded points the map keeps its default camera and shows no route or markers.
        if (locs == null || locs.size() <= 0) {
            return;
        }
        LatLngBounds int_bounds = showPathInMap(map, locs);
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;

        // The bounds are fitted into a viewport that is screen-wide and a fixed dimension tall,
        // with 15% of the width as margin on every side: a 1080 px wide screen gives 162 px
        // padding.
        int height = getResources().getDimensionPixelSize(
                R.dimen.workout_item_detail_map_camera_height);
        int padding = (int)(width * 0.15);   // offset from edges of the map 15% of screen
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(int_bounds, width, height, padding);
        map.moveCamera(cu);

    }

    @Override
    protected LinearLayout setupHeaderView() {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent, so the attributes on the XML root that need a parent's
        // layout params are ignored.
        LinearLayout layoutCount = (LinearLayout)inflater.inflate(R.layout.list_header_workout_map_detail,
                null);

        TextView text_distance = (TextView) layoutCount
                .findViewById(R.id.text_detail_list_item_header_workout_distance);

        TextView text_distance_unit = (TextView) layoutCount
                .findViewById(R.id.text_detail_list_item_header_workout_distance_unit);

        TextView text_duration = (TextView) layoutCount
                .findViewById(R.id.text_detail_list_item_header_workout_duration);

        text_distance_unit.setText(mUnitTools.getDistanceUnitStringId());
        text_distance.setText(mUnitTools.getDistanceToShow(mInfo.getDistance(), true));

        // Duration length is divided by 1000 to go from milliseconds to seconds for
        // parseTimeFormat.
        long duration = mInfo.getDuration().getLength() / 1000;

        text_duration.setText(WorkoutHelper.parseTimeFormat(duration));

        return layoutCount;
    }

    /**
     * Google map
     */
    private LatLngBounds showPathInMap(final GoogleMap map, final ArrayList<Location> locs) {

        // Every point goes into the bounds whether or not kilometre markers are on, so the camera
        // always fits the whole route.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        float TotalDistance  = 0;
        float distance       = 0;
        int currentKM       = 0;
        float[] results = new float[1];
        for (int i = 0; i < locs.size(); i++) {
            LatLng pos = new LatLng(locs.get(i).getLatitude(), locs.get(i).getLongitude());
            builder.include(pos);
            distance = 0.0f;

            // The first point has no previous segment, and with the flag off the loop does nothing
            // beyond the bounds.
            if(i == 0 || !mNeedToShowDistanceMarker){
                continue;
            }
            Location loc = locs.get(i - 1);
            // A segment starting at a point whose extras set "isPause" adds no distance, so ground
            // covered across a pause does not count towards markers.
            if(loc.getExtras() != null && loc.getExtras().getBoolean("isPause", false)) {
                continue;
            }

            // distanceBetween writes the distance in metres into results[0].
            Location.distanceBetween(
                    locs.get(i).getLatitude(), locs.get(i).getLongitude(),
                    locs.get(i - 1).getLatitude(), locs.get(i - 1).getLongitude(),
                    results);
            distance = results[0];
            TotalDistance += distance;

            // Subtracting 1000 carries the overshoot forward: segments summing to 1030 m place
            // marker "1" and leave 30 m. A single segment longer than 2000 m still yields only one
            // marker.
            if(TotalDistance >= 1000){
                TotalDistance -= 1000;

                MarkerOptions markerOpt = new MarkerOptions();
                markerOpt.position(
                        new LatLng(
                                locs.get(i).getLatitude(),
                                locs.get(i).getLongitude()));
                // Hue 120 on the default marker gives a green pin.
                markerOpt.icon(BitmapDescriptorFactory.defaultMarker(120));
                BitmapDescriptorFactory.defaultMarker();
                markerOpt.draggable(false);

                currentKM++;
                markerOpt.title(String.valueOf(currentKM));

                Marker stgMarker = map.addMarker(markerOpt);
                stgMarker.showInfoWindow();
            }
        }
        MarkerOptions startMarkerOpt = new MarkerOptions();
        startMarkerOpt.position(
                new LatLng(
                        locs.get(0).getLatitude(),
                        locs.get(0).getLongitude()));
        startMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.asus_zenfit_workout_run_start));
        map.addMarker(startMarkerOpt);

        // The end marker needs at least two points, so a single-point route shows only the start
        // marker.
        if (locs.size() > 1) {
            MarkerOptions endMarkerOpt = new MarkerOptions();
            endMarkerOpt.position(
                    new LatLng(
                            locs.get(locs.size() - 1).getLatitude(),
                            locs.get(locs.size() - 1).getLongitude()));
            endMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.asus_zenfit_workout_run_end));
            map.addMarker(endMarkerOpt);
        }

        Log.v(TAG, "TotalDistance = " + TotalDistance);
        // The route is drawn by a tile overlay, so the gradient and pause colouring are rendered
        // per tile by the provider below.
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                .tileProvider(new MyWorkoutMapPathTileProvider(this, locs));
        map.addTileOverlay(tileOverlayOptions);
        return builder.build();
    }

    /**
     * Renders the route into map tiles; all state is fixed after construction, and each getTile
     * call draws into its own new bitmap.
     */
    class MyWorkoutMapPathTileProvider implements TileProvider {

        /**
         * World width for the projection: at zoom 0 the whole world spans 256 units before density
         * scaling.
         */
        private final int BASE_TILE_SIZE = 256;

        private int[] mGradientColors;
        private final String COLOR_NON_RECORDED_PATH = "#61656c";
        private LatLng[] mTrailLatLngs;
        /**
         * Same indices as mTrailLatLngs, so point i's projection is computed once and reused for
         * every tile.
         */
        private Point[] mProjectedPts;
        /**
         * Indices of points flagged "isPause"; renderTrail greys the segment that leaves each of
         * them.
         */
        private ArrayList<Integer> mPausePtList = new ArrayList<Integer>();
        private float mDensity;
        private SphericalMercatorProjection mProjection;
        /**
         * Tile side length in pixels, used both for the bitmap size and as the per-index offset in
         * MutPoint.set.
         */
        private int mTileDimension;

        public MyWorkoutMapPathTileProvider(final Context context, final ArrayList<Location> locList) {
            mDensity = context.getResources().getDisplayMetrics().density;
            mTileDimension = context.getResources().getDimensionPixelSize(
                    R.dimen.workout_map_path_tile_base_title_size);
            mProjection = new SphericalMercatorProjection(BASE_TILE_SIZE);
            mGradientColors = getGradientColors(context);
            if (locList != null && locList.size() > 0) {
                mTrailLatLngs = new LatLng[locList.size()];
                mProjectedPts = new Point[locList.size()];
                // Points are copied in order, so index i in both arrays and in mPausePtList refers
                // to the same location.
                for (int i = 0; i < locList.size(); i++) {
                    Location loc = locList.get(i);
                    mTrailLatLngs[i] = new LatLng(loc.getLatitude(), loc.getLongitude());
                    mProjectedPts[i] = mProjection.toPoint(mTrailLatLngs[i]);

                    if(loc.getExtras() != null && loc.getExtras().getBoolean("isPause", false)){
                        mPausePtList.add(i);
                    }
                }
            }
        }

        private int[] getGradientColors(final Context context) {
            return new int[]{
                    context.getResources().getColor(R.color.workout_map_path_start_color),
                    context.getResources().getColor(R.color.workout_map_path_end_color)};
        }

        private float getDistanceRatio(final int i) {
            // The ratio is the point's index over the point count, not actual distance travelled.
            // With 5 points it yields 0, 0.2, 0.4, 0.6 and 0.8, so the last point stops short of
            // the end colour.
            return mTrailLatLngs.length > 0 ? (float) i / mTrailLatLngs.length : 0;
        }

        private int interpolateColor(final int[] colors, final float ratio) {
            int r = 0, g = 0, b = 0;
            // Each colour is weighted by closeness to p, using weight 1 − |p − i| clamped at 0.
            // With two colours and ratio 0.25, the red channels 200 and 40 give 150 + 10 = 160.
            // Each term is truncated separately, and Color.rgb makes the result opaque.
            float p = ratio * (colors.length - 1);
            for (int i = 0; i < colors.length; ++i) {
                float iRatio = Math.max(1 - Math.abs(p - i), 0);
                r += (int) (Color.red(colors[i]) * iRatio);
                g += (int) (Color.green(colors[i]) * iRatio);
                b += (int) (Color.blue(colors[i]) * iRatio);
            }
            return Color.rgb(r, g, b);
        }

        @Override
        public Tile getTile(final int x, final int y, final int zoom) {

            // ARGB_8888 starts fully transparent, so only drawn trail pixels cover the map.
            Bitmap bitmap = Bitmap.createBitmap(mTileDimension, mTileDimension, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint colorPaint = new Paint();
            colorPaint.setStyle(Paint.Style.STROKE);
            colorPaint.setStrokeWidth(PATH_LINE_WIDTH);

            colorPaint.setStrokeCap(Paint.Cap.BUTT); // default is Paint.Cap.BUTT
            colorPaint.setStrokeJoin(Paint.Join.ROUND); // from Paint.Join class
            colorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            // Scale turns world units into screen pixels: at zoom 15 and density 2 it is 2^15 × 2
            // = 65536, so a point at 128 world units sits at global pixel 8,388,608.
            float scale = (float) (Math.pow(2, zoom) * mDensity);
            renderTrail(canvas, colorPaint, scale, x, y);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG keeps the transparency, and its lossless encoding ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return new Tile(mTileDimension, mTileDimension, baos.toByteArray());
        }

        /**
         * Every point and segment is drawn on every tile; the canvas clips whatever falls outside
         * the bitmap, so the cost per tile grows with route length.
         */
        private void renderTrail(final Canvas canvas, final Paint colorPaint, final float scale,
                final int x, final int y) {
            MutPoint pt = new MutPoint();
            MutPoint pre_pt = new MutPoint();
            for (int i = 0; i < mTrailLatLngs.length; i++) {
                pt.set(mProjectedPts[i], scale, x, y, mTileDimension);
                // Each point first gets a filled dot in its gradient colour, then the style
                // returns to stroke for the segment to the previous point, which reuses the dot's
                // colour unless that point is a pause.
                colorPaint.setStyle(Paint.Style.FILL);
                colorPaint.setColor(interpolateColor(mGradientColors, getDistanceRatio(i)));

                canvas.drawCircle((float) pt.x, (float) pt.y, colorPaint.getStrokeWidth() / 2,
                        colorPaint);

                colorPaint.setStyle(Paint.Style.STROKE);
                if (i != 0) {

                    pre_pt.set(mProjectedPts[i - 1], scale, x, y, mTileDimension);

                    // This grey applies only to this segment, because the next iteration's
                    // gradient setColor overwrites it.
                    if(mPausePtList.contains(i - 1)){
                        colorPaint.setColor(Color.parseColor(COLOR_NON_RECORDED_PATH));
                    }

                    drawLine(canvas, colorPaint, pre_pt, pt);

                }
            }
        }

        private void drawLine(final Canvas canvas, final Paint colorPaint, MutPoint pt1, MutPoint pt2) {
            canvas.drawLine((float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y,colorPaint);
        }

        /**
         * Mutable and reused for every point in renderTrail, so no new object is allocated per
         * point per tile.
         */
        class MutPoint {
            public double x;
            public double y;

            public MutPoint set(final Point point, final float scale,
                    final int x, final int y, final int tileDimension) {
                // World coordinate times scale gives the global pixel, and subtracting the tile
                // origin makes it tile-local: for tile x = 3 with a 512 px tile, 1536 px is
                // subtracted.
                this.x = point.x * scale - x * tileDimension;
                this.y = point.y * scale - y * tileDimension;
                return this;
            }
        }

        public class SphericalMercatorProjection {

            final double mWorldWidth;

            public SphericalMercatorProjection(final double worldWidth) {
                mWorldWidth = worldWidth;
            }

            //latitude and longitude to Point.
            public Point toPoint(final LatLng latLng) {
                // Longitude −180..180 maps linearly to 0..1 across the world width.
                double x = latLng.longitude / 360 + .5;
                double siny = Math.sin(Math.toRadians(latLng.latitude));
                // Mercator y runs from 0 at the north edge down to 1; latitude 0 gives siny 0 and
                // log(1) = 0, hence y = 0.5, and values grow without bound toward the poles.
                double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5;

                return new Point(mWorldWidth * x, mWorldWidth * y);
            }

        }

        /**
         * Immutable world-space coordinate produced by toPoint and kept per route point.
         */
        public class Point {

            public final double x;
            public final double y;

            public Point(double x, double y) {
                this.x = x;
                this.y = y;
            }

            public String toString() {
                return "Point{" +
                        "x=" + x +
                        ", y=" + y +
                        '}';
            }

        }
    }
}
