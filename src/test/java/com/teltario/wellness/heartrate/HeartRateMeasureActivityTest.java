/*
 * Robolectric tests drive the heart-rate measuring screen by feeding it made-up camera preview
 * frames, through a camera shadow that records the camera most recently opened. Before each test,
 * the recorded camera is cleared, a phone with the heart-rate function is stored and selected as
 * the device, and a profile is added. The test then waits until the profile can be read. measure()
 * taps the action button and waits for a new previewing camera. It then pushes six bright frames,
 * followed by a red curve sampled at 30 frames a second, until the button stops showing the cancel
 * label. The tests check that a steady 72 bpm pulse is stored and shown, that frames without a
 * pulse end in retry, and that the resting button is disabled.
 */
package com.teltario.wellness.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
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

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;

import javax.imageio.ImageIO;

/**
 * Camera measurement: the preview frames come from Robolectric's camera shadow, made here as NV21
 * frames of one brightness whose red level follows a given curve, at 30 frames a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeartRateMeasureActivityTest.OpenedCamera.class)
public class HeartRateMeasureActivityTest {

    /**
     * The device whose readings todays() returns; the resting-button test uses 16 instead so its
     * reading lands on a different device.
     */
    private static final int DEVICE_ID = 6;
    /**
     * Turns a frame index into seconds for the red curve, so frame 30 is t = 1.0; it also caps
     * measure() at 60 * 30 = 1800 frames.
     */
    private static final int FPS = 30;
    /**
     * One day in milliseconds (86,400,000); todays() looks from one day before now to one day
     * after.
     */
    private static final long DAY = 24 * 3600_000L;

    /** Robolectric's camera shadow, keeping the camera the app opened last. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Volatile so the test thread, which polls this field in await, sees a write made on
         * whichever thread opened the camera.
         */
        static volatile Camera sLast;

        /**
         * Opens the camera through the normal shadow and records it, so measure() can tell a
         * freshly opened camera from the previous one.
         */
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
        // Cleared so a camera left over from an earlier test is not taken for this test's.
        OpenedCamera.sLast = null;
        selectPhone(DEVICE_ID);
        FitnessRepositories.getProfileRepository().addProfile(context,
                new Profile(1, "user", "", 0, "", "Ann", "", 1, 168, 0, 60, 0, 0, 0, 0));
        // The profile write is not awaited by addProfile, so the test polls until the profile can
        // be read back.
        HeartRateDetailActivityTest.await(() -> FitnessRepositories.getProfileRepository().getProfile(context) != null);
    }

    private void selectPhone(int id) {
        // The heart-rate-phone function marks this device as one that measures with the camera; it
        // is stored and then made the selected device.
        DeviceInfo phone = new DeviceInfo(id, "phone", "", DeviceInfo.FUNCTION_HEART_RATE_PHONE,
                1, System.currentTimeMillis());
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(context, phone);
        DeviceManager.setSelectedDevice(context, phone);
    }

    /** A 320x240 NV21 frame (the camera's smallest preview size) with this red level, grey chroma. */
    private static byte[] frame(double red) {
        int w = 320, h = 240;
        // NV21 holds a full-size Y plane (320 * 240 = 76,800 bytes) followed by interleaved chroma
        // at a quarter resolution, giving 115,200 bytes in all.
        byte[] f = new byte[w * h * 3 / 2];
        // Inverts red = 1192 * (Y - 16) / 1024, the luma scale used by integer NV21-to-RGB
        // decoders; for example, red 240 gives 240 * 1024 / 1192 + 16 ≈ 222.2, which rounds to
        // 222, and red 200 gives 188.
        Arrays.fill(f, 0, w * h, (byte) Math.round(red * 1024 / 1192 + 16));
        // Chroma of 128 means zero colour difference, so the decoded R, G and B all equal the red
        // level set from luma.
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
        // Recorded before the tap so the wait below only passes for a camera opened by this tap;
        // on a second call in the same test, the first call's camera is still recorded here.
        Camera before = OpenedCamera.sLast;
        activity.findViewById(R.id.actions_btn).performClick();
        // Frames handed over before the preview starts would have no callback to reach, so the
        // test waits until both conditions hold.
        HeartRateDetailActivityTest.await(() -> OpenedCamera.sLast != before
                && ((ShadowCamera) Shadow.extract(OpenedCamera.sLast)).isPreviewing());
        ShadowCamera camera = Shadow.extract(OpenedCamera.sLast);
        // Six frames at red 240 make the fingertip detectable before the curve starts.
        for (int i = 0; i < 6; i++) {
            camera.invokePreviewCallback(frame(240));
        }
        String cancel = context.getString(R.string.heart_rate_measure_btn_cancel);
        // Stops once the button text changes from cancel, meaning the screen has left measuring,
        // or after 1800 frames if it never does.
        for (int i = 0; i < 60 * FPS && text(activity, R.id.actions_btn).equals(cancel); i++) {
            camera.invokePreviewCallback(frame(red.applyAsDouble((double) i / FPS)));
            // Runs the UI work posted by the frame callback, so the button text checked in the
            // loop condition is current.
            ShadowLooper.idleMainLooper();
            // Up to frame 450 (15 s), frames are sent with no pause; from frame 451 on, each frame
            // waits 5 ms.
            if (i > 15 * FPS) {
                Thread.sleep(5);  // the final value is worked out on a background thread
            }
        }
    }

    private List<HeartRateInfo> todays() {
        return todays(DEVICE_ID);
    }

    /**
     * Returns the readings stored for this device within one day either side of now.
     */
    private List<HeartRateInfo> todays(int id) {
        long now = System.currentTimeMillis();
        return repo.getHeartRate(context, id, now - DAY, now + DAY);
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
        // Reused to build the measure screen, so it starts with exactly the intent the day page
        // sent.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(HeartRateMeasureActivity.class.getName(), intent.getComponent().getClassName());

        // Stopped as it would be while covered by the measure screen; it is restarted at the end
        // so the day page reloads today's readings.
        detailScreen.pause().stop();
        HeartRateMeasureActivity activity = Robolectric.buildActivity(HeartRateMeasureActivity.class, intent).setup().get();
        // A sine of amplitude 8 around 200, so red ranges from 192 to 208, with a period of 60 /
        // 72 ≈ 0.833 s.
        measure(activity, t -> 200 + 8 * Math.sin(2 * Math.PI * 72 / 60 * t));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.measured_tag_layout).getVisibility());
        int bpm = Integer.parseInt(text(activity, R.id.measured_value_text));
        // Allows a reading of 70 to 74 bpm.
        assertTrue("measured " + bpm, Math.abs(bpm - 72) <= 2);

        // The normal button stores the reading with the NORMAL_HR type and closes the screen;
        // storing finishes later, hence the wait that follows.
        activity.findViewById(R.id.normal_btn).performClick();
        assertTrue(activity.isFinishing());
        HeartRateDetailActivityTest.await(() -> todays().size() == 1);
        assertEquals(bpm, todays().get(0).getBeat());
        assertEquals(HeartRateInfo.NORMAL_HR, todays().get(0).getMeasureType());

        // Back on the day page, the stored reading is today's only one (shown as the average).
        detailScreen.restart().start().resume();
        // Polls until the day page's info2 field shows the measured value.
        HeartRateDetailActivityTest.await(() -> HeartRateDetailActivityTest.info(day, R.id.info2).equals(String.valueOf(bpm)));
    }

    /** WCAG relative luminance of an RGB colour. */
    private static double luminance(int rgb) {
        double[] weights = {0.2126, 0.7152, 0.0722};
        double l = 0;
        for (int i = 0; i < 3; i++) {
            // Shifts of 16, 8 and 0 pick out red, green and blue in turn; each channel is scaled
            // to the range 0 to 1.
            double c = ((rgb >> (16 - 8 * i)) & 0xff) / 255.0;
            // Linearises the sRGB channel: a straight divide at or below 0.03928, a 2.4 power
            // curve above it.
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    @Test
    public void withTodaysRestingReadingTheRestingButtonIsDisabledWithAReadableLabel() throws Exception {
        // A phone of its own, so that its reading stays out of the other tests' days.
        selectPhone(16);
        // A resting reading taken an hour ago, at 61 bpm, counts as today's reading.
        repo.setHeartRate(context, 16, new HeartRateInfo(System.currentTimeMillis() - 3600_000L,
                HeartRateInfo.RESTING_HR, 61));
        HeartRateDetailActivityTest.await(() -> todays(16).size() == 1);
        HeartRateMeasureActivity activity = Robolectric.buildActivity(HeartRateMeasureActivity.class).setup().get();
        Button resting = activity.findViewById(R.id.resting_btn);
        int disabled = context.getColor(R.color.zenfit_btn_disable_default_color);
        // Waits because the button's look is updated after today's readings have loaded.
        HeartRateDetailActivityTest.await(() -> resting.getCurrentTextColor() == disabled);
        assertFalse(resting.isClickable());

        // The disabled label on the button's picture: a contrast of at least 4.5 to 1.
        String picture = context.getResources().getResourceEntryName(shadowOf(resting.getBackground()).getCreatedFromResId());
        // Reads the button's background image from the source tree, relative to the working
        // directory, and samples pixel (24, 24) as its colour.
        int background = ImageIO.read(new File("src/main/res/drawable/" + picture + ".png")).getRGB(24, 24);
        double lighter = Math.max(luminance(background), luminance(disabled));
        double darker = Math.min(luminance(background), luminance(disabled));
        // Contrast ratio (L1 + 0.05) / (L2 + 0.05); white on black gives 1.05 / 0.05 = 21, and the
        // test requires at least 4.5.
        assertTrue(picture, (lighter + 0.05) / (darker + 0.05) >= 4.5);
    }

    @Test
    public void framesWithoutPulseEndInRetryAndStoreNothing() throws Exception {
        HeartRateMeasureActivity activity = Robolectric.buildActivity(HeartRateMeasureActivity.class).setup().get();
        String failed = context.getString(R.string.heart_rate_measure_failed_message);
        String again = context.getString(R.string.heart_rate_measure_btn_measure_again);

        // A flat red of 200 has no variation, so no pulse can be found.
        measure(activity, t -> 200);
        assertEquals(failed, text(activity, R.id.guide_text));
        assertEquals(again, text(activity, R.id.actions_btn));

        // A fixed seed makes the noisy frames the same on every run; the second measure() taps the
        // button now labelled measure again.
        Random random = new Random(7);
        // Noise uniform over 190 to 209 with no steady period.
        measure(activity, t -> 190 + random.nextInt(20));
        assertEquals(failed, text(activity, R.id.guide_text));
        assertEquals(again, text(activity, R.id.actions_btn));
        assertEquals(View.GONE, activity.findViewById(R.id.measured_tag_layout).getVisibility());
        assertEquals(0, todays().size());
    }
}
