package com.teltario.wellness.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.devicemgr.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;

/**
 * Camera measurement: the preview frames come from Robolectric's camera shadow, made here as NV21
 * frames of one brightness whose red level follows a given curve, at 30 frames a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeartRateMeasureActivityTest.OpenedCamera.class)
public class HeartRateMeasureActivityTest {

    private static final int DEVICE_ID = 6;
    private static final int FPS = 30;
    private static final long DAY = 24 * 3600_000L;

    /** Robolectric's camera shadow, keeping the camera the app opened last. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        static volatile Camera sLast;

        @Implementation
        protected static Camera open() {
            sLast = ShadowCamera.open();
            return sLast;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final HeartRateRepository repo = FitnessRepositories.getHeartRateRepository();

    @Before
    public void selectPhone() throws Exception {
        OpenedCamera.sLast = null;
        DeviceInfo phone = new DeviceInfo(DEVICE_ID, "phone", "", DeviceInfo.FUNCTION_HEART_RATE_PHONE,
                1, System.currentTimeMillis());
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(context, phone);
        DeviceManager.setSelectedDevice(context, phone);
        FitnessRepositories.getProfileRepository().addProfile(context,
                new Profile(1, "user", "", 0, "", "Ann", "", 1, 168, 0, 60, 0, 0, 0, 0));
        HeartRateDetailActivityTest.await(() -> FitnessRepositories.getProfileRepository().getProfile(context) != null);
    }

    /** A 320x240 NV21 frame (the camera's smallest preview size) with this red level, grey chroma. */
    private static byte[] frame(double red) {
        int w = 320, h = 240;
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, 0, w * h, (byte) Math.round(red * 1024 / 1192 + 16));
        Arrays.fill(f, w * h, f.length, (byte) 128);
        return f;
    }

    private static String text(HeartRateMeasureActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the action button, waits for the preview, then feeds a lit fingertip (six bright frames
     * for finger detection) followed by frames of red(t) until the screen leaves measuring.
     */
    private void measure(HeartRateMeasureActivity activity, DoubleUnaryOperator red) throws Exception {
        Camera before = OpenedCamera.sLast;
        activity.findViewById(R.id.actions_btn).performClick();
        HeartRateDetailActivityTest.await(() -> OpenedCamera.sLast != before
                && ((ShadowCamera) Shadow.extract(OpenedCamera.sLast)).isPreviewing());
        ShadowCamera camera = Shadow.extract(OpenedCamera.sLast);
        for (int i = 0; i < 6; i++) {
            camera.invokePreviewCallback(frame(240));
        }
        String cancel = context.getString(R.string.heart_rate_measure_btn_cancel);
        for (int i = 0; i < 60 * FPS && text(activity, R.id.actions_btn).equals(cancel); i++) {
            camera.invokePreviewCallback(frame(red.applyAsDouble((double) i / FPS)));
            ShadowLooper.idleMainLooper();
            if (i > 15 * FPS) {
                Thread.sleep(5);  // the final value is worked out on a background thread
            }
        }
    }

    private List<HeartRateInfo> todays() {
        long now = System.currentTimeMillis();
        return repo.getHeartRate(context, DEVICE_ID, now - DAY, now + DAY);
    }

    @Test
    public void pulseAt72IsMeasuredStoredAndShownOnTheDayPage() throws Exception {
        // The day page's measure button opens the measure screen once CAMERA is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<HeartRateDetailActivity> detailScreen =
                Robolectric.buildActivity(HeartRateDetailActivity.class).setup();
        HeartRateDetailActivity detail = detailScreen.get();
        Fragment day = HeartRateDetailActivityTest.page(detail, HeartRateDayFragment.class);
        day.getView().findViewById(R.id.start_measure_btn).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(HeartRateMeasureActivity.class.getName(), intent.getComponent().getClassName());

        detailScreen.pause().stop();
        HeartRateMeasureActivity activity = Robolectric.buildActivity(HeartRateMeasureActivity.class, intent).setup().get();
        measure(activity, t -> 200 + 8 * Math.sin(2 * Math.PI * 72 / 60 * t));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.measured_tag_layout).getVisibility());
        int bpm = Integer.parseInt(text(activity, R.id.measured_value_text));
        assertTrue("measured " + bpm, Math.abs(bpm - 72) <= 2);

        activity.findViewById(R.id.normal_btn).performClick();
        assertTrue(activity.isFinishing());
        HeartRateDetailActivityTest.await(() -> todays().size() == 1);
        assertEquals(bpm, todays().get(0).getBeat());
        assertEquals(HeartRateInfo.NORMAL_HR, todays().get(0).getMeasureType());

        // Back on the day page, the stored reading is today's only one (shown as the average).
        detailScreen.restart().start().resume();
        HeartRateDetailActivityTest.await(() -> HeartRateDetailActivityTest.info(day, R.id.info2).equals(String.valueOf(bpm)));
    }

    @Test
    public void framesWithoutPulseEndInRetryAndStoreNothing() throws Exception {
        HeartRateMeasureActivity activity = Robolectric.buildActivity(HeartRateMeasureActivity.class).setup().get();
        String failed = context.getString(R.string.heart_rate_measure_failed_message);
        String again = context.getString(R.string.heart_rate_measure_btn_measure_again);

        measure(activity, t -> 200);
        assertEquals(failed, text(activity, R.id.guide_text));
        assertEquals(again, text(activity, R.id.actions_btn));

        Random random = new Random(7);
        measure(activity, t -> 190 + random.nextInt(20));
        assertEquals(failed, text(activity, R.id.guide_text));
        assertEquals(again, text(activity, R.id.actions_btn));
        assertEquals(View.GONE, activity.findViewById(R.id.measured_tag_layout).getVisibility());
        assertEquals(0, todays().size());
    }
}
