/*
 * Checks the hub's weather card in Robolectric for its two sources. When the vendor weather app's
 * package is installed and its provider answers, the card shows that provider's temperature in the
 * provider's unit, its air-quality text and its UV index, and stores the reading in
 * WeatherPreference. Without that app, the card asks for the location permission, reads the last
 * known location and fetches JSON from the URL under the weather_query_url preference, here a
 * local HttpServer. A last test turns every location provider off and checks that the card's
 * thread ends without a crash or a reading.
 */
package com.teltario.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teltario.wellness.hub.weather.WeatherHelper;
import com.teltario.wellness.hub.weather.WeatherPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Every test calls Host.bindServices on this application before it builds the main activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The vendor weather app's provider, as that app serves its current city. */
    public static class VendorWeatherProvider extends ContentProvider {
        /**
         * Static so a test can set the reading before Robolectric creates the provider from its
         * class.
         */
        static float sTemperature;
        static String sUnit;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c;
            // The cityweather row carries the temperature and a UV index of 6, and the aqiinfo row
            // carries the air-quality text; every other path gets the unit row.
            switch (uri.getLastPathSegment()) {
                case "cityweather":
                    c = new MatrixCursor(new String[] {"cityId", "temperature", "uvindex",
                            "rain1hr_probability", "snow1hr_probability", "ice1hr_probability"});
                    c.addRow(new Object[] {7, sTemperature, 6, 20, 60, 10});
                    return c;
                case "aqiinfo":
                    c = new MatrixCursor(new String[] {"cityId", "aqi_description"});
                    c.addRow(new Object[] {7, "Good"});
                    return c;
                default:   // widgetcity
                    c = new MatrixCursor(new String[] {"tempunits"});
                    c.addRow(new Object[] {sUnit});
                    return c;
            }
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Installs the vendor weather app, reporting this temperature (°C) in this unit; opens the hub. */
    private MainActivity openWithVendorApp(float celsius, String unit) {
        Host.bindServices(app);
        // The reading, the package and the provider are all in place before setup(), so the card
        // finds the vendor app on its first pass.
        VendorWeatherProvider.sTemperature = celsius;
        VendorWeatherProvider.sUnit = unit;
        PackageInfo vendor = new PackageInfo();
        vendor.packageName = "com.teltario.weathertime";
        // The installed package lets the package manager report the vendor app as present.
        shadowOf(app.getPackageManager()).installPackage(vendor);
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.teltario.weathertime.provider";
        // Registers the provider under the authority in info, so the content resolver routes
        // queries for it here.
        Robolectric.buildContentProvider(VendorWeatherProvider.class).create(info);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void cardShowsTheVendorAppsWeatherInItsUnit() throws Exception {
        MainActivity main = openWithVendorApp(21.5f, "F");
        // 21.5 °C is 21.5 × 9 / 5 + 32 = 70.7 °F, which shows rounded as 71; the text is polled
        // until it appears.
        assertTrue(Host.await(() -> text(main, R.id.text_temperature).equals("71")));
        assertEquals("°F", text(main, R.id.text_temperature_unit));
        // The aqiinfo row gives Good, and the 6 in 6/12 is the cityweather row's uvindex.
        assertEquals("Good", text(main, R.id.text_primary));
        assertEquals("6/12", text(main, R.id.text_secondary));
    }

    @Test
    public void aReadingBelowZeroIsShownAndStored() throws Exception {
        MainActivity main = openWithVendorApp(-3.6f, "C");
        // -3.6 shows rounded as -4, while the stored reading keeps -3.6.
        assertTrue(Host.await(() -> text(main, R.id.text_temperature).equals("-4")));
        assertEquals("°C", text(main, R.id.text_temperature_unit));
        assertEquals(-3.6f, WeatherPreference.readWeatherInfo(app).mTemperature, 0.001f);
    }

    @Test
    public void withoutTheVendorAppTheFirstLocationGrantFetchesTheQuery() throws Exception {
        Host.bindServices(app);
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which getAddress() reads back when the query
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/weather", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            byte[] body = ("{\"items\":{\"error\":\"\",\"result\":[{\"current\":{\"sunset_local_time\":\"18:05\","
                    + "\"temperature\":23.6,\"condition\":{\"pop\":40}}}]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The stored URL ends with ?, so the card's lat and lon parameters make up the whole
            // query.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weather_query_url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/weather?").commit();
            // User unit 0 makes the card show °C, as asserted below.
            WeatherPreference.writeUserUnit(app, 0);
            LocationManager lm = app.getSystemService(LocationManager.class);
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(25.03);
            here.setLongitude(121.56);
            here.setTime(System.currentTimeMillis());
            // Both providers hold the same fix, so either one the card reads gives 25.03, 121.56.
            for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                shadowOf(lm).setProviderEnabled(provider, true);
                shadowOf(lm).setLastKnownLocation(provider, here);
            }

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The card asks for the location permission; the user grants it.
            assertTrue(Host.awaitLocationRequest(app));
            // No permission dialog appears here, so the test grants the permission and hands the
            // granted result to the hub fragment itself.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            main.getFragmentManager().findFragmentByTag("HUB").onRequestPermissionsResult(
                    WeatherHelper.REQUEST_PERMISSION_CODE_LOCATION,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[] {PackageManager.PERMISSION_GRANTED});

            // 23.6 °C shows as 24, pop 40 becomes the primary text 40%, and the sunset time
            // becomes the secondary text.
            assertTrue(Host.await(() -> text(main, R.id.text_temperature).equals("24")));
            assertEquals("lat=25.03&lon=121.56", query.get());
            assertEquals("°C", text(main, R.id.text_temperature_unit));
            assertEquals("40%", text(main, R.id.text_primary));
            assertEquals("18:05", text(main, R.id.text_secondary));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withEveryLocationProviderOffTheCardTimesOutWithoutAReading() throws Exception {
        Host.bindServices(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a background thread would not fail the test by itself, so the handler keeps
        // the throwable for the check below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // Remembers the threads alive before the screen opens, so the wait only covers a
            // WeatherHelper thread that this screen started.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            // The location request's 10 s timeout passes and the card's weather thread ends its pass.
            assertTrue(Host.await(() -> {
                // Each poll moves the paused main looper's clock by one second, so the 10 s
                // timeout fires after about ten polls.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return Thread.getAllStackTraces().keySet().stream()
                        .noneMatch(t -> t.getName().equals("WeatherHelper") && !before.contains(t));
            }));
            assertNull(crash.get());
            // The temperature stays -- because no reading arrived.
            assertEquals("--", text(main, R.id.text_temperature));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
