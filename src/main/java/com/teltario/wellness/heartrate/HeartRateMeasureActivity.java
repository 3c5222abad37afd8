/*
 * Runs a heart rate measurement screen. It shows a tutorial built from device, hand and star
 * images, plays a pulsing heart and wave animation while measuring, then shows the measured value
 * with two buttons that save it under a measure type. onCreate places the guide images for the
 * detected model group and starts the hand and star tutorial loop on isHades or isSiva models. It
 * also asks the repository for today's readings, so the resting button can be disabled when a
 * resting value already exists. A single action button cycles through START, CANCEL and
 * MEASURE_AGAIN modes kept in its tag. startMeasure passes the surface view and a
 * MyMeasureCallback to the BPM manager, whose onMeasured shows either the result or a failure
 * text.
 */
package com.teltario.wellness.heartrate;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.heartrate.AsusBPMManager;
import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.MyAnimationDrawable;
import com.teltario.wellness.widget.BaseActivity;
import com.teltario.wellness.widget.activity.NavigationDatePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * <p>
 * The {@code HeartRateMeasureActivity} provide a measure UI. When user touch
 * Start button to measure his heart rate and shows the UI of measuring.
 */

public class HeartRateMeasureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = HeartRateMeasureActivity.class.getSimpleName();

    /**
     * Model strings compared against Build.MODEL by isHades and isSiva; they choose the tutorial
     * drawable and the hand and star offsets in initViewsLocation.
     */
    private static final String MODEL_HADES = "ASUS_Z01HD";
    private static final String MODEL_HADES_ALIAS = "ASUS_Z01HDA";
    private static final String MODEL_HADES_CODENAME = "ZE553KL";
    private static final String MODEL_TITAN_SINGLE = "ASUS_Z01KS";
    private static final String MODEL_TITAN = "ASUS_Z01KD";
    private static final String MODEL_TITAN_ALIAS = "ASUS_Z01KDA";
    private static final String MODEL_ZEUS = "ASUS_Z01GD";
    private static final String MODEL_ZEUS_CODENAME = "ZS551KL";
    private static final String MODEL_SIVA = "ASUS_A002";
    private static final String MODEL_SIVA_ALIAS = "ASUS_A002A";

    /**
     * Passed with the load request and checked again in MyGetHeartRateCallback, which ignores
     * results that carry any other request code.
     */
    private static final int REQUEST_CODE_LOAD_DATA = 0;

    private Context mContext = null;
    private Resources mResources = null;
    // Guide layout to show guide animations
    private RelativeLayout mGuideLayout = null;
    private RelativeLayout mValueLayout = null;
    private ImageView mDeviceImage = null;

    private ImageView mHeartImage = null;
    private ImageView mWaveImage = null;
    private TextView mGuideText = null;

    private ImageView mHandImage = null;
    private ImageView mStarImage = null;

    private AnimationDrawable mHeartAnim = null;
    private AnimationDrawable mWaveAnim = null;
    private AnimationDrawable mHandAnim = null;
    /**
     * Uses MyAnimationDrawable rather than AnimationDrawable because startStarAnimations needs its
     * finish listener. stopStarAnimations sets this field back to null, so every star cycle
     * rebuilds the frames.
     */
    private MyAnimationDrawable mStarAnim = null;

    private TextView mMeasuredValue = null;
    private Button mActionsBtn = null;
    private LinearLayout mMeasuredTagLayout = null;

    private Button mNormalBtn = null;
    private Button mRestingBtn = null;
    private TextView mTodayRestHrText = null;

    private SurfaceView mSurfaceView = null;
    private HeartRateRepository mRepo = null;
    /**
     * Receives today's readings from loadData; it holds the activity only weakly.
     */
    private MyGetHeartRateCallback mMyGetHeartRateCallback = null;

    /**
     * Created lazily by the first startMeasure and reused by later measurements, so its last bpm
     * survives a measure-again cycle. onClick reads the value to save from it.
     */
    private MyMeasureCallback mMyMeasureCallback = null;

    /**
     * Set by stopHandTranslateAnimation so that a hand animation ending afterwards does not start
     * the star animation. Nothing in this class sets it back to false.
     */
    private boolean mForceStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_heart_rate_measure);
        mContext = this;
        mResources = getResources();

        setActionBar(R.string.heart_rate_measure_title, 0, null, null);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        mGuideLayout = (RelativeLayout) findViewById(R.id.guide_animation_layout);
        // Create UI of tutorial
        mDeviceImage = (ImageView) findViewById(R.id.guide_device_image);
        mHeartImage = (ImageView) findViewById(R.id.guide_heart_image);
        mWaveImage = (ImageView) findViewById(R.id.guide_wave_image);
        mGuideText = (TextView) findViewById(R.id.guide_text);
        mHandImage = (ImageView) findViewById(R.id.guide_hand_image);
        mStarImage = (ImageView) findViewById(R.id.guide_star_image);
        // Create UI of value
        mValueLayout = (RelativeLayout) findViewById(R.id.measured_value_layout);
        mMeasuredValue = (TextView) findViewById(R.id.measured_value_text);
        mMeasuredTagLayout = (LinearLayout) findViewById(R.id.measured_tag_layout);
        // Set the button display initialize information
        mActionsBtn = (Button) findViewById(R.id.actions_btn);
        // Sets the START tag before the click listener can read it; the listener switches on that
        // tag.
        updateActionBtn(BtnActionMode.START);
        mActionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode comes from the button tag that updateActionBtn last wrote, so each
                // press acts on the current state.
                BtnActionMode mode = (BtnActionMode) v.getTag();
                switch (mode) {
                    case START:
                        startMeasure();
                        break;

                    case CANCEL:
                        // Cancel hides the surface view before finishing the activity.
                        stopMeasure();
                        finish();
                        break;

                    case MEASURE_AGAIN:
                        // Restores the guide layout and hides the result layouts that onMeasured
                        // showed on success, then measures again.
                        mGuideLayout.setVisibility(View.VISIBLE);
                        mMeasuredTagLayout.setVisibility(View.GONE);
                        mValueLayout.setVisibility(View.GONE);
                        startMeasure();
                        break;
                }

            }

        });

        mNormalBtn = (Button) findViewById(R.id.normal_btn);
        mRestingBtn = (Button) findViewById(R.id.resting_btn);
        // The tag is the measure type stored with the heart rate
        mNormalBtn.setOnClickListener(this);
        // Normal stores type 1 and resting stores type 0. MyGetHeartRateCallback looks for type 0
        // when it decides whether a resting value already exists today.
        mNormalBtn.setTag(Integer.valueOf(1));
        mRestingBtn.setOnClickListener(this);
        mRestingBtn.setTag(Integer.valueOf(0));

        mTodayRestHrText = (TextView) findViewById(R.id.today_rest_hr_text);

        // Positioning has to come before the tutorial animation starts, because the star x and y
        // values set here are used when the hand animation hands over to the stars.
        initViewsLocation();

        if (isHades() || isSiva()) {
            startHandTranslateAnimation();
        }

        mRepo = FitnessRepositories.getHeartRateRepository();
        mMyGetHeartRateCallback = new MyGetHeartRateCallback(this);

        // Runs last because it needs both mRepo and the callback created just above.
        loadData();
    }

    // Move the surface view off screen and place the guide images over the device image
    private void initViewsLocation() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Uses twice the display height as the x offset. For a display 1920 pixels tall, the
        // surface's left edge lands at 3840.
        mSurfaceView.setX(size.y * 2);

        Drawable deviceDrawable = getDeviceDrawable();
        mDeviceImage.setImageDrawable(deviceDrawable);
        Drawable heartDrawable = mResources.getDrawable(R.drawable.asus_zenfit_heartrate_heart_1);
        Drawable waveDrawable = mResources.getDrawable(R.drawable.asus_zenfit_heartrate_wave_1);
        Drawable handDrawable = mResources.getDrawable(R.drawable.asus_zenfit_heartrate_hand);
        Drawable starDrawable = mResources.getDrawable(R.drawable.asus_zenfit_heartrate_star_0);

        // Every offset below depends on the device image. getDeviceDrawable returns null only when
        // mResources is null, and then the guide images keep their layout positions.
        if (deviceDrawable != null) {

            // x shift
            float x = mResources.getDimensionPixelSize(
                    R.dimen.heart_rate_measure_image_shift_x);
            float hand_siva_shift_x = mResources.getDimensionPixelSize(
                    R.dimen.heart_rate_measure_hand_siva_shift_x);

            float hand_hades_shift_x = mResources.getDimensionPixelSize(
                    R.dimen.heart_rate_measure_hand_hades_shift_x);

            // Subtracting half the intrinsic width centres each image on x. For example, x = 300
            // and a heart 100 wide gives setX 250.
            mHeartImage.setX(x - heartDrawable.getIntrinsicWidth() * 0.5f);
            mWaveImage.setX(x - waveDrawable.getIntrinsicWidth() * 0.5f);
            if (isSiva()) {
                mHandImage.setX(hand_siva_shift_x);
                // Lines up the star's right edge with the hand's right edge. A hand 200 wide, a
                // shift of 30 and a star 50 wide give 200 + 30 - 50 = 180.
                mStarImage.setX(handDrawable.getIntrinsicWidth() + hand_siva_shift_x
                        - starDrawable.getIntrinsicWidth());
            } else if (isHades()) {
                mHandImage.setX(hand_hades_shift_x);
                mStarImage.setX(handDrawable.getIntrinsicWidth() + hand_hades_shift_x
                        - starDrawable.getIntrinsicWidth());
            } else {
                // Models outside both groups hide the hand; their star image is not moved here.
                mHandImage.setVisibility(View.GONE);
            }

            // y shift
            float y = deviceDrawable.getIntrinsicHeight() * 0.4f;
            float hand_siva_shift_y = mResources.getDimensionPixelSize(
                    R.dimen.heart_rate_measure_hand_siva_shift_y);

            float hand_hades_shift_y = mResources.getDimensionPixelSize(
                    R.dimen.heart_rate_measure_hand_hades_shift_y);

            float star_siva_shift_y = mResources.getDimensionPixelSize(
                    R.dimen.heart_rate_measure_star_siva_shift_y);

            float star_hades_shift_y = mResources.getDimensionPixelSize(
                    R.dimen.heart_rate_measure_star_hades_shift_y);

            mHeartImage.setY(y - heartDrawable.getIntrinsicHeight() * 0.5f);
            mWaveImage.setY(y - waveDrawable.getIntrinsicHeight() * 0.5f);
            if (isSiva()) {
                mHandImage.setY(hand_siva_shift_y);
                mStarImage.setY(star_siva_shift_y);
            }
            if (isHades()) {
                mHandImage.setY(hand_hades_shift_y);
                mStarImage.setY(star_hades_shift_y);
            }
        }
    }

    /**
     * Picks the tutorial image by model group: isHades first, then isSiva, otherwise the generic
     * image. Returns null if resources are not yet loaded.
     */
    private Drawable getDeviceDrawable() {

        Drawable deviceDrawable = null;
        if (mResources != null) {
            if (isHades()) {
                deviceDrawable = mResources
                        .getDrawable(R.drawable.asus_zenfit_heartrate_tutorial_hades);
            } else if (isSiva()) {
                deviceDrawable = mResources
                        .getDrawable(R.drawable.asus_zenfit_heartrate_tutorial_siva);
            } else {
                deviceDrawable = mResources.getDrawable(R.drawable.asus_zenfit_heartrate_tutorial);
            }
        }
        return deviceDrawable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the surface view before the back navigation, then still lets the base
                // class handle the item.
                stopMeasure();
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // The tag is the Integer measure type set in onCreate. The bpm comes from the last
        // successful onMeasured, or 0 if none has succeeded.
        int type = (Integer) view.getTag();
        setHeartRateToRepo(type, mMyMeasureCallback.getBmp());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the hand animation also sets mForceStop, so an end event after destroy cannot
        // restart the stars.
        stopAnimations();
        stopHandTranslateAnimation();
        stopStarAnimations();
        // These are all ImageViews, so unbindDrawables only detaches their background callbacks.
        unbindDrawables(mHeartImage);
        unbindDrawables(mWaveImage);
        unbindDrawables(mHandImage);
        unbindDrawables(mDeviceImage);
        unbindDrawables(mStarImage);
    }

    /**
     * Stores the mode as the button tag and sets the matching label, so the tag and the label
     * always change together.
     */
    private void updateActionBtn(BtnActionMode mode) {
        mActionsBtn.setTag(mode);
        switch (mode) {
            case START:
                mActionsBtn.setText(R.string.heart_rate_measure_btn_start);
                break;

            case CANCEL:
                mActionsBtn.setText(R.string.heart_rate_measure_btn_cancel);
                break;

            case MEASURE_AGAIN:
                mActionsBtn.setText(R.string.heart_rate_measure_btn_measure_again);
                break;
        }
    }

    private void startMeasure() {

        // Ends the tutorial loop before measuring; stopHandTranslateAnimation also sets mForceStop
        // so the stars stay off for the rest of this activity.
        if (isHades() || isSiva()) {
            stopStarAnimations();
            stopHandTranslateAnimation();
        }
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.VISIBLE);
        }
        if (mMyMeasureCallback == null) {
            mMyMeasureCallback = new MyMeasureCallback(this);
        }
        // Reset
        mGuideText.setText(R.string.heart_rate_measure_guide_message);
        mGuideText.setText(R.string.heart_rate_measure_processing_message);
        startAnimations();

        // A new manager is created for every measurement, while the same callback is reused, so
        // onMeasured updates one shared mBmp.
        AsusBPMManager asusBPMManager = new AsusBPMManager(mSurfaceView);
        asusBPMManager.startMeasure(mMyMeasureCallback);
        // The action button now cancels, and onMeasured switches it to MEASURE_AGAIN when the
        // status is 0, -2 or -3.
        updateActionBtn(BtnActionMode.CANCEL);
    }

    private void stopMeasure() {
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the reading with the current time and the current device id, cast to int, or 0 when
     * no device is known. The activity finishes even when mRepo is null and nothing is saved.
     */
    private void setHeartRateToRepo(int measureType, int bpm) {

        if (mRepo != null) {
            HeartRateInfo hri = new HeartRateInfo(
                    Calendar.getInstance(Locale.getDefault()).getTimeInMillis(),
                    measureType, bpm);

            DeviceInfo di = DeviceManager.getCurrentDeviceInfo();
            mRepo.setHeartRate(mContext, di != null ? (int) di.getDeviceId() : 0, hri);
        }

        finish();
    }

    private NavigationDatePicker.TimeDuration getTodayTimeDuration() {

        // Get today time duration

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Keeps only the date fields, so the clear and set that follow give local midnight at the
        // start of today.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // clear existing calendar field
        calendar.clear();
        // set year, month, date
        calendar.set(year, month, day);
        // start timestamp
        long startTime = calendar.getTimeInMillis();
        // end timestamp
        calendar.add(Calendar.DATE, 1);
        // Next midnight minus 1 ms gives an inclusive end. On a 24-hour day the range spans
        // 86,399,999 ms.
        long endTime = calendar.getTimeInMillis() - 1;

        return new NavigationDatePicker.TimeDuration(startTime, endTime);
    }

    /**
     * Requests all readings between today's start and end. The result arrives in
     * MyGetHeartRateCallback.onHeartRateLoaded.
     */
    private void loadData() {

        NavigationDatePicker.TimeDuration timeDuration = getTodayTimeDuration();
        mRepo.getHeartRate(mContext, timeDuration.mStartTime, timeDuration.mEndTime,
                REQUEST_CODE_LOAD_DATA, mMyGetHeartRateCallback);
    }

    private void startAnimations() {
        // One heart loop lasts 750 ms and one wave loop lasts three heart loops, 2250 ms.
        int heartPeriod = 750;
        int wavePeriod = 3 * heartPeriod;

        if (mHeartAnim == null) {
            int[] heartResIds = {
                    R.drawable.asus_zenfit_heartrate_heart_1,
                    R.drawable.asus_zenfit_heartrate_heart_2,
                    R.drawable.asus_zenfit_heartrate_heart_3,
                    R.drawable.asus_zenfit_heartrate_heart_4,
                    R.drawable.asus_zenfit_heartrate_heart_5,
                    R.drawable.asus_zenfit_heartrate_heart_6,
                    R.drawable.asus_zenfit_heartrate_heart_7,
                    R.drawable.asus_zenfit_heartrate_heart_8,
                    R.drawable.asus_zenfit_heartrate_heart_9,
                    R.drawable.asus_zenfit_heartrate_heart_10,
                    R.drawable.asus_zenfit_heartrate_heart_11,
                    R.drawable.asus_zenfit_heartrate_heart_12,
                    R.drawable.asus_zenfit_heartrate_heart_13,
                    R.drawable.asus_zenfit_heartrate_heart_14,
                    R.drawable.asus_zenfit_heartrate_heart_15
            };

            // 750 / 15 frames = 50 ms per frame.
            int duration = heartPeriod / heartResIds.length;
            mHeartAnim = new AnimationDrawable();
            for (int id : heartResIds) {
                mHeartAnim.addFrame(mResources.getDrawable(id), duration);
            }
            // Both animations loop until stopAnimations, which onMeasured and onDestroy call.
            mHeartAnim.setOneShot(false);
        }
        if (mWaveAnim == null) {
            int[] waveResIds = {
                    R.drawable.asus_zenfit_heartrate_wave_1,
                    R.drawable.asus_zenfit_heartrate_wave_2,
                    R.drawable.asus_zenfit_heartrate_wave_3,
                    R.drawable.asus_zenfit_heartrate_wave_4,
                    R.drawable.asus_zenfit_heartrate_wave_5,
                    R.drawable.asus_zenfit_heartrate_wave_6,
                    R.drawable.asus_zenfit_heartrate_wave_7,
                    R.drawable.asus_zenfit_heartrate_wave_8,
                    R.drawable.asus_zenfit_heartrate_wave_9,
                    R.drawable.asus_zenfit_heartrate_wave_10,
                    R.drawable.asus_zenfit_heartrate_wave_11,
                    R.drawable.asus_zenfit_heartrate_wave_12,
                    R.drawable.asus_zenfit_heartrate_wave_13,
                    R.drawable.asus_zenfit_heartrate_wave_14,
                    R.drawable.asus_zenfit_heartrate_wave_15,
                    R.drawable.asus_zenfit_heartrate_wave_16,
                    R.drawable.asus_zenfit_heartrate_wave_17,
                    R.drawable.asus_zenfit_heartrate_wave_18,
                    R.drawable.asus_zenfit_heartrate_wave_19,
                    R.drawable.asus_zenfit_heartrate_wave_20,
                    R.drawable.asus_zenfit_heartrate_wave_21,
                    R.drawable.asus_zenfit_heartrate_wave_22,
                    R.drawable.asus_zenfit_heartrate_wave_23,
                    R.drawable.asus_zenfit_heartrate_wave_24,
                    R.drawable.asus_zenfit_heartrate_wave_25,
                    R.drawable.asus_zenfit_heartrate_wave_26,
                    R.drawable.asus_zenfit_heartrate_wave_27,
                    R.drawable.asus_zenfit_heartrate_wave_28,
                    R.drawable.asus_zenfit_heartrate_wave_29,
                    R.drawable.asus_zenfit_heartrate_wave_31,
                    R.drawable.asus_zenfit_heartrate_wave_32,
                    R.drawable.asus_zenfit_heartrate_wave_33,
                    R.drawable.asus_zenfit_heartrate_wave_34,
                    R.drawable.asus_zenfit_heartrate_wave_35,
                    R.drawable.asus_zenfit_heartrate_wave_36,
                    R.drawable.asus_zenfit_heartrate_wave_37,
                    R.drawable.asus_zenfit_heartrate_wave_38,
                    R.drawable.asus_zenfit_heartrate_wave_39,
                    R.drawable.asus_zenfit_heartrate_wave_40
            };
            // Integer division of 2250 by the 39 entries gives 57 ms per frame, so one wave loop
            // actually takes 39 × 57 = 2223 ms.
            int duration = wavePeriod / waveResIds.length;
            mWaveAnim = new AnimationDrawable();
            for (int id : waveResIds) {
                mWaveAnim.addFrame(mResources.getDrawable(id), duration);
            }
            mWaveAnim.setOneShot(false);
        }
        // Both drawables are built only once and reattached on each measurement, because
        // stopAnimations only detaches them and keeps the fields.
        mHeartImage.setVisibility(View.VISIBLE);
        mHeartImage.setImageDrawable(mHeartAnim);
        mHeartAnim.start();

        mWaveImage.setVisibility(View.VISIBLE);
        mWaveImage.setImageDrawable(mWaveAnim);
        mWaveAnim.start();

    }

    /**
     * The null checks skip work when no measurement has started. Each drawable is detached from
     * its view but kept for reuse.
     */
    private void stopAnimations() {
        if (mHeartAnim != null) {
            mHeartAnim.stop();
            mHeartImage.setVisibility(View.GONE);
            mHeartImage.setImageDrawable(null);
        }
        if (mWaveAnim != null) {
            mWaveAnim.stop();
            mWaveImage.setVisibility(View.GONE);
            mWaveImage.setImageDrawable(null);
        }
    }

    /**
     * Plays the star frames once, and its finish listener restarts the hand animation. Together
     * with the hand animation's end listener, this forms the tutorial loop.
     */
    private void startStarAnimations() {
        Log.i(TAG, "[startStarAnimations] mStarAnim: " + mStarAnim);

        int heartPeriod = 750;
        int handPeriod = 3 * heartPeriod;

        if (mStarAnim == null) {
            TypedArray images = mResources.obtainTypedArray(
                    R.array.asus_zenfit_heartrate_star_animation_drawable);
            // The frames share one hand period. For example, 10 frames in the typed array give
            // 2250 / 10 = 225 ms each.
            int duration = handPeriod / images.length();
            mStarAnim = new MyAnimationDrawable();
            for (int i = 0; i < images.length(); i++) {
                mStarAnim.addFrame(images.getDrawable(i), duration);
            }
            mStarAnim.setOneShot(true);
            // The typed array is recycled once the frames are added; the drawables already handed
            // to the animation stay in use.
            images.recycle();
        }
        mStarImage.setVisibility(View.VISIBLE);
        mStarImage.setImageDrawable(mStarAnim);

        // When the one-shot run ends, the stars are cleared and the hand slides again; the hand's
        // end listener then brings the stars back.
        mStarAnim.setAnimationFinishListener(new MyAnimationDrawable.IAnimationFinishListener() {

            @Override
            public void onAnimationFinished() {
                Log.i(TAG, "[startStarAnimations][onAnimationFinished]");
                stopStarAnimations();
                startHandTranslateAnimation();
            }
        });
        mStarAnim.start();
    }

    private void stopStarAnimations() {
        if (mStarAnim != null) {
            mStarAnim.stop();
            mStarImage.setVisibility(View.GONE);
            mStarImage.setImageDrawable(null);
            // Clearing the field makes the next startStarAnimations rebuild the frames and
            // register a fresh listener.
            mStarAnim = null;
        }
    }

    private boolean isHades() {
        // True when Build.MODEL equals any of the eight constants in this check, the TITAN and
        // ZEUS ones included. Objects.equals also copes with a null model.
        return Objects.equals(Build.MODEL, MODEL_HADES)
                || Objects.equals(Build.MODEL, MODEL_HADES_ALIAS)
                || Objects.equals(Build.MODEL, MODEL_HADES_CODENAME)
                || Objects.equals(Build.MODEL, MODEL_TITAN_SINGLE)
                || Objects.equals(Build.MODEL, MODEL_TITAN)
                || Objects.equals(Build.MODEL, MODEL_TITAN_ALIAS)
                || Objects.equals(Build.MODEL, MODEL_ZEUS)
                || Objects.equals(Build.MODEL, MODEL_ZEUS_CODENAME);
    }

    private boolean isSiva() {
        return Objects.equals(Build.MODEL, MODEL_SIVA) || Objects.equals(Build.MODEL, MODEL_SIVA_ALIAS);
    }

    /**
     * Detaches the background callback, then for a ViewGroup recurses into each child before
     * removing all children. For a plain view, only the background is touched.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    private void startHandTranslateAnimation() {

        // Moves the hand only vertically, from heart_rate_measure_hand_from_y back to its laid-out
        // position, over 1000 ms.
        float startX = 0.0f;
        float endX = 0.0f;
        float startY = mResources.getDimensionPixelSize(
                R.dimen.heart_rate_measure_hand_from_y);
        float endY = 0.0f;
        Animation animation = new TranslateAnimation(startX, endX, startY, endY);
        // No repeat count is set, so the animation runs once and onAnimationEnd fires after that
        // single run.
        animation.setRepeatMode(Animation.RESTART);
        animation.setDuration(1000);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Log.i(TAG, "[startHandTranslateAnimation][onAnimationStart]");

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.i(TAG, "[startHandTranslateAnimation][onAnimationEnd] mForceStop: "
                        + mForceStop);

                // Without this check the hand and star animations would keep restarting each other
                // after a measurement began or the activity was destroyed.
                if (!mForceStop) {
                    startStarAnimations();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.i(TAG, "[startHandTranslateAnimation][onAnimationRepeat]");

            }
        });
        mHandImage.setVisibility(View.VISIBLE);
        mHandImage.startAnimation(animation);
    }

    private void stopHandTranslateAnimation() {
        // Clears the view animation started by startHandTranslateAnimation, and on
        // ICE_CREAM_SANDWICH and later also cancels any property animation on the hand.
        mHandImage.clearAnimation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mHandImage.animate().cancel();
        }
        mForceStop = true;
    }

    /**
     * Kept as the action button's tag; it decides what a press does and which label
     * updateActionBtn shows.
     */
    enum BtnActionMode {
        START, CANCEL, MEASURE_AGAIN
    }

    /**
     * Receives results from the BPM manager and updates the activity's views through a weak
     * reference, which clears once the activity is gone.
     */
    private static class MyMeasureCallback implements AsusBPMManager.MeasureCallback {

        private final WeakReference<HeartRateMeasureActivity> mActivity;
        /**
         * The bpm from the last status 0 result, read by onClick when a type button saves it; a
         * failed measurement leaves the previous value in place.
         */
        private int mBmp = 0;

        public MyMeasureCallback(HeartRateMeasureActivity activity) {
            mActivity = new WeakReference<HeartRateMeasureActivity>(activity);
        }

        public int getBmp() {
            return mBmp;
        }

        @Override
        public void onFingerDetected() {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onMeasured(int status, int bpm) {

            HeartRateMeasureActivity activity = mActivity.get();
            if (activity == null) {
                Log.w(TAG, "onMeasured() activity is null, return it");
                return;
            }

            // Animations stop for every status, including statuses the switch below does not
            // handle. For those statuses the button keeps its Cancel mode.
            activity.stopAnimations();

            // 0 is a successful measurement, -2 and -3 are failures
            switch (status) {
                case 0:
                    activity.mValueLayout.setVisibility(View.VISIBLE);
                    // Formatted with the default locale.
                    activity.mMeasuredValue.setText(String.format("%d", bpm));
                    mBmp = bpm;
                    activity.mGuideLayout.setVisibility(View.GONE);
                    activity.mMeasuredTagLayout.setVisibility(View.VISIBLE);
                    activity.updateActionBtn(BtnActionMode.MEASURE_AGAIN);
                    break;
                case -3:
                case -2:
                    // A failed measurement keeps the guide layout showing and only swaps its text
                    // for the failure message.
                    activity.updateActionBtn(BtnActionMode.MEASURE_AGAIN);
                    activity.mGuideText.setText(R.string.heart_rate_measure_failed_message);
                    break;
            }
        }
    }

    /**
     * Receives today's readings from loadData and disables the resting button when a type 0
     * reading already exists.
     */
    private static class MyGetHeartRateCallback implements
            HeartRateRepository.GetHeartRateCallback {

        private final WeakReference<HeartRateMeasureActivity> mActivity;

        public MyGetHeartRateCallback(HeartRateMeasureActivity activity) {
            mActivity = new WeakReference<HeartRateMeasureActivity>(activity);
        }

        @Override
        public void onHeartRateLoaded(int parentRequestCode,
                ArrayList<HeartRateInfo> heartRateInfoList) {

            // Drops replies to other requests and null lists. An empty list passes this check but
            // finds no resting value below.
            if (parentRequestCode != REQUEST_CODE_LOAD_DATA || heartRateInfoList == null) {
                return;
            }

            HeartRateMeasureActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            boolean hasRestHr = false;
            int restHr = 0;

            for (HeartRateInfo hri : heartRateInfoList) {
                // Type 0 is the value the resting button stores. The loop takes the beat of the
                // first such entry in list order and stops there.
                if (hri.getMeasureType() == 0) {
                    hasRestHr = true;
                    restHr = hri.getBeat();
                    break;
                }
            }

            if (hasRestHr) {
                int color = activity.getResources()
                        .getColor(R.color.zenfit_btn_disable_default_color);
                Resources res = activity.getResources();
                // Shows that resting value with its unit in the grey disabled colour.
                activity.mTodayRestHrText
                        .setText(res.getString(R.string.heart_rate_measure_today_resting, restHr,
                                res.getString(R.string.heart_rate_day_info_unit)));
                activity.mTodayRestHrText.setTextColor(color);
                activity.mRestingBtn.setBackgroundResource(R.drawable.heart_rate_resting_btn_disable);
                activity.mRestingBtn.setTextColor(color);
                // The button is also made unclickable and unfocusable, so a second resting value
                // cannot be saved today from this screen.
                activity.mRestingBtn.setClickable(false);
                activity.mRestingBtn.setFocusable(false);
            }
        }
    }
}
