/*
 * Checks the workout history list and the two screens a saved run opens. A run without a route
 * opens a plain detail screen; a run with a route opens a map screen, whose drawn route tile is
 * checked too. FreshInstall resets the process-wide state, and runs are written straight through
 * the workout repository. AsyncTasks run inline, so idling the main looper is enough for data to
 * reach the views. A row click only records an intent, and the test builds the next activity from
 * it. A second test checks that a profile set to miles converts distances on the list and the
 * detail screen.
 */
package com.teltario.wellness.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.teltario.wellness.R;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The TileCanvas shadow replaces the canvas shadow in every test here, so each drawCircle on any
 * canvas is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = WorkoutDetailScreensTest.TileCanvas.class)
public class WorkoutDetailScreensTest {

    /** The legacy canvas (the one both kinds of machine have), keeping the dots drawn: x, y, colour. */
    @Implements(Canvas.class)
    public static class TileCanvas extends ShadowLegacyCanvas {
        /**
         * Static and shared by every canvas and test, so it is cleared before each tile is drawn.
         */
        static final List<float[]> dots = new ArrayList<>();

        @Override
        @Implementation
        protected void drawCircle(float cx, float cy, float radius, Paint paint) {
            // The colour is kept as a float beside the coordinates and cast back to int when
            // compared.
            dots.add(new float[]{cx, cy, paint.getColor()});
            super.drawCircle(cx, cy, radius, paint);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FreshInstall.apply(context);
        // AsyncTask work runs at once on the calling thread instead of a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void storeRun(long start, int minutes, int meters, int kcal, List<Location> route) {
        // The calorie argument is ten times kcal; the detail screen shows 300 for kcal 300.
        FitnessRepositories.getWorkoutRepository().setWorkoutInfo(context, WellnessUtils.getZenfoneId(context),
                new WorkoutInfo(new DurationInfo(start, start + minutes * 60000L), 0, WorkoutInfo.TYPE_RUN, meters, kcal * 10, 0, route));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void savedRunsOpenTheirDetailScreenAndTheirRouteOnTheMap() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the header shows exactly 7:30.
        c.clear();
        c.set(2025, Calendar.MARCH, 5, 7, 30);
        // 30 min over 5000 m: 5.00 km and a pace of 30 / 5 = 6'00" per km.
        storeRun(c.getTimeInMillis(), 30, 5000, 300, null);
        List<Location> route = new ArrayList<>();
        // Five points stepping 0.001° north and 0.0005° east, from (25.0, 121.5) to (25.004,
        // 121.502).
        for (int i = 0; i < 5; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(25.0 + i * 0.001);
            location.setLongitude(121.5 + i * 0.0005);
            route.add(location);
        }
        // One day later; the clicks below find this run at list position 2 and the older one at 3.
        storeRun(c.getTimeInMillis() + 86400000L, 20, 480, 29, route);
        ShadowLooper.idleMainLooper();

        // The phone's capability, as selected by FreshInstall, sets the workout types the hub
        // supports; type 3 is passed as the last type.
        Intent hubIntent = new Intent(context, WorkoutDetailActivity.class)
                .putExtra("support_workout_types", DeviceManager.getCurrentDeviceInfo().getCapability())
                .putExtra("last_workout_type", 3);
        WorkoutDetailActivity workouts = Robolectric.buildActivity(WorkoutDetailActivity.class, hubIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView history = workouts.findViewById(R.id.listview_workout);

        // The run without a route: its figures on the plain detail screen.
        shadowOf(history).performItemClick(3);
        // The click only recorded an intent, so the detail activity is built from it here.
        WorkoutItemDetailActivity detail = Robolectric.buildActivity(WorkoutItemDetailActivity.class,
                shadowOf(workouts).getNextStartedActivity()).setup().get();
        ListView figures = detail.findViewById(R.id.listview_workout_detail);
        ListAdapter rows = figures.getAdapter();
        // Adapter row 0 is the header with distance, unit, start time and duration; rows 1 and 2
        // hold pace and calories.
        View header = rows.getView(0, null, figures);
        assertEquals("5.00", text(header, R.id.text_item_detail_count));
        assertEquals("km", text(header, R.id.workout_item_main_unit));
        assertEquals("7:30", text(header, R.id.text_item_detail_time));
        assertEquals("0:30:00", text(header, R.id.text_list_item_detail_header_count));
        assertEquals("6'00\"", text(rows.getView(1, null, figures), R.id.text_list_item_detail_header_count));
        assertEquals("300", text(rows.getView(2, null, figures), R.id.text_list_item_detail_header_count));
        assertEquals(View.GONE, detail.findViewById(R.id.workout_item_map_layout).getVisibility());

        // The run with a route: the map screen.
        shadowOf(history).performItemClick(2);
        WorkoutItemDetailMapActivity mapScreen = Robolectric.buildActivity(WorkoutItemDetailMapActivity.class,
                shadowOf(workouts).getNextStartedActivity()).setup().get();
        View mapHeader = ((ListView) mapScreen.findViewById(R.id.listview_workout_detail)).getAdapter().getView(0, null, null);
        // 480 m shows as 0.48 km.
        assertEquals("0.48", text(mapHeader, R.id.text_detail_list_item_header_workout_distance));
        assertEquals("0:20:00", text(mapHeader, R.id.text_detail_list_item_header_workout_duration));
        assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.workout_item_map_layout).getVisibility());

        // The map object exposes the markers, the camera update and the tile overlays the screen
        // set on it.
        GoogleMap map = ((MapFragment) mapScreen.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
        List<Marker> markers = map.getMarkers();
        // One marker sits at the first route point and one at the last.
        assertEquals(2, markers.size());
        assertEquals(25.0, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(25.004, markers.get(1).getPosition().latitude, 1e-9);
        CameraUpdate camera = map.getCameraUpdate();
        // The camera bounds span the route's smallest and largest latitude and longitude.
        assertEquals(new LatLng(25.0, 121.5).toString(), camera.getBounds().southwest.toString());
        assertEquals(new LatLng(25.004, 121.502).toString(), camera.getBounds().northeast.toString());
        int width = context.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, camera.getWidth());
        // The padding is 15 % of the screen width, cast down; a 1080 px width would give 162.
        assertEquals((int) (width * 0.15), camera.getPadding());

        // The route's own tile: every dot of the trail is drawn on each tile (the canvas clips what
        // lies outside). At zoom 16 the start lies in tile (x, y), at its pixel there, in the start
        // colour; in the tile two to the west every dot lies beyond its east edge.
        int zoom = 16;
        double scale = Math.pow(2, zoom);
        // Web Mercator: (121.5 / 360 + 0.5) × 65536 = 54886.4, so the start lies in tile column
        // 54886, at 0.4 of the tile width.
        double x = (121.5 / 360 + 0.5) * scale;
        double sin = Math.sin(Math.toRadians(25.0));
        // The same projection applied to latitude gives the tile row and the fraction within it.
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        // Cleared so only circles drawn for this tile are counted.
        TileCanvas.dots.clear();
        // The first overlay's provider renders the tile and returns it as encoded image bytes.
        Tile tile = map.getTileOverlays().get(0).getTileProvider().getTile((int) x, (int) y, zoom);
        Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        assertEquals(tile.width, image.getWidth());
        // Every route point is drawn on the tile, so there are five circles.
        assertEquals(5, TileCanvas.dots.size());
        float[] start = TileCanvas.dots.get(0);
        // The start dot sits at the fractional tile coordinate times the tile size, within 0.01
        // px.
        assertEquals((x - (int) x) * tile.width, start[0], 0.01);
        assertEquals((y - (int) y) * tile.height, start[1], 0.01);
        assertEquals(context.getResources().getColor(R.color.workout_map_path_start_color), (int) start[2]);
        TileCanvas.dots.clear();
        // Two columns west puts the start 2.4 tile widths east of this tile's left edge. The route
        // only goes east from there, so every dot's x exceeds the tile width.
        map.getTileOverlays().get(0).getTileProvider().getTile((int) x - 2, (int) y, zoom);
        for (float[] dot : TileCanvas.dots) {
            assertTrue(dot[0] > tile.width);
        }
    }

    @Test
    public void profileInMilesShowsRunsInMilesOnTheListAndTheDetailScreen() {
        // 176 lbs, 71 in, distances in miles.
        FitnessRepositories.getProfileRepository().addProfile(context, new Profile(1, "runner", "runner",
                Profile.ACCOUNT_TYPE_LOCAL, "", "Runner", "", Profile.GENDER_MALE, 71, 1, 176, 1, 0, 1, 0));
        // A 70-minute run over 12000 m: 12000 / 1609.344 = 7.456 mi. It shows as 7.45, so the
        // third decimal is dropped, not rounded.
        storeRun(System.currentTimeMillis() - 3600000L, 70, 12000, 700, null);
        ShadowLooper.idleMainLooper();

        Intent hubIntent = new Intent(context, WorkoutDetailActivity.class)
                .putExtra("support_workout_types", DeviceManager.getCurrentDeviceInfo().getCapability())
                .putExtra("last_workout_type", 3);
        WorkoutDetailActivity workouts = Robolectric.buildActivity(WorkoutDetailActivity.class, hubIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView history = workouts.findViewById(R.id.listview_workout);
        // Position 2 holds this run's row.
        View row = history.getAdapter().getView(2, null, history);
        assertEquals("7.45", text(row, R.id.text_list_item_workout_count));
        assertEquals("mi", text(row, R.id.text_list_item_workout_unit));

        shadowOf(history).performItemClick(2);
        WorkoutItemDetailActivity detail = Robolectric.buildActivity(WorkoutItemDetailActivity.class,
                shadowOf(workouts).getNextStartedActivity()).setup().get();
        ListView figures = detail.findViewById(R.id.listview_workout_detail);
        View header = figures.getAdapter().getView(0, null, figures);
        // The detail header repeats the list's mile figure.
        assertEquals("7.45", text(header, R.id.text_item_detail_count));
        assertEquals("mi", text(header, R.id.workout_item_main_unit));
    }
}
