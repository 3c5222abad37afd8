package com.teltario.wellness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;

import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.devicemgr.mobile.MobileDataLayerListenerService;
import com.teltario.wellness.provider.ZenfitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the host does for the main screen's tests: binds the services the app binds, waits. */
public final class Host {

    /** The system would create the data layer service on the first bind and hand its binder over. */
    static void bindServices(Application app) {
        MobileDataLayerListenerService service =
                Robolectric.buildService(MobileDataLayerListenerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MobileDataLayerListenerService.class),
                service.onBind(new Intent(app, MobileDataLayerListenerService.class)));
    }

    /** The hub's weather card asks for the location permission as it starts: takes that request. */
    static boolean awaitLocationRequest(Application app) throws InterruptedException {
        return await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction());
        });
    }

    /** Every text shown under a view, in layout order. */
    static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return out;
        }
        if (view instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** The hub panel whose title is the given text: the clickable root above the title. */
    static android.view.View panel(android.app.Activity activity, String title) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, title,
                android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View v : found) {
            if (v.getId() == R.id.title) {
                android.view.View root = v;
                while (!root.hasOnClickListeners()) {
                    root = (android.view.View) root.getParent();
                }
                return root;
            }
        }
        return null;
    }

    /**
     * The app keeps its database helper (ZenfitDatabaseHelper's singleton, taken by the provider)
     * for the whole process, where Robolectric runs every test: gives this test's provider a new
     * helper for context, as a new start of the app would have.
     */
    public static ZenfitDatabaseHelper newDatabaseHelper(Context context) throws Exception {
        Field singleton = ZenfitDatabaseHelper.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        ZenfitDatabaseHelper helper = ZenfitDatabaseHelper.getInstance(context);
        Field providerHelper = ZenfitProvider.class.getDeclaredField("mZenfitDbHelper");
        providerHelper.setAccessible(true);
        try (ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(ZenfitProvider.AUTHORITY)) {
            providerHelper.set(client.getLocalContentProvider(), helper);
        }
        return helper;
    }

    /** Worker threads post to the main looper; runs it until done holds (or about 5 s). */
    public static boolean await(BooleanSupplier done) {
        return await(done, 5000);
    }

    /** Runs the main looper until done holds or millis have passed; says whether it holds. */
    public static boolean await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
