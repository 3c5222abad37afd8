/*
 * Shows radio groups for weight, height, distance and temperature units, checks them from the int
 * array in the launching intent, and returns the chosen four-value array as the activity result
 * when the user confirms. Weight, height and distance are compared with the units in the stored
 * profile and written back to the profile repository. Temperature is compared with, and written
 * to, the weather preference instead. Back asks whether to save only when a selection differs from
 * those baselines, while Done saves straight away. The baselines are filled only by the
 * asynchronous profile callback, so change detection depends on that load having finished.
 */
package com.teltario.wellness.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.hub.weather.WeatherPreference;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.widget.BaseActivity;

/**
 * Settings screen for weight, height, distance and temperature units. Units arrive and leave as an
 * int array under the extra "com.teltario.wellness.settings.unit", ordered weight, height, distance,
 * temperature, with 0 for metric or °C and 1 for imperial or °F.
 */
public class UnitsActivity extends BaseActivity {

    private static final String TAG = UnitsActivity.class.getSimpleName();

    private RadioGroup weightGroup;
    private RadioGroup heightGroup;
    private RadioGroup distanceGroup;
    /**
     * Labels set in code onto the unit_c and unit_f buttons in initView, not taken from the
     * layout.
     */
    public static final String STR_TEMPERATURE_UNIT_C = "°C";
    public static final String STR_TEMPERATURE_UNIT_F = "°F";
    private RadioGroup temperatureGroup;

    /**
     * mProfile stays null until the repository callback delivers a profile; isProfileChange treats
     * null as no change, so setProfileToDB never reaches mProfile while it is null.
     */
    private ProfileRepository mProfileRepository;
    private Profile mProfile;

    /**
     * Passed to getProfile and checked again in the callback, so only the result of this request
     * is taken.
     */
    private static final int DATABASE_REQUEST = 10;

    /**
     * Baselines for change detection, 0 until the profile callback runs; the radio selections are
     * compared against these to decide what to save and whether Back prompts.
     */
    private int mOldWeightUnit;
    private int mOldHeightUnit;
    private int mOldDistanceUnit;
    private int mOldTemperatureUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_units_wellness);
        setActionBar(R.string.unit_title, R.menu.avatar_menu, null, null);
        initView(getIntent());
        // Assigned after initView but before getProfileFromDB, which needs the repository; the
        // radio groups are already built by then.
        mProfileRepository = FitnessRepositories.getProfileRepository();
        getProfileFromDB();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so pending changes still prompt, Done saves and
        // finishes; both cases then fall through to super.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.menu_done:
            doFinish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView(Intent data) {
        weightGroup = (RadioGroup) findViewById(R.id.unit_weight_group);
        heightGroup = (RadioGroup) findViewById(R.id.unit_height_group);
        distanceGroup = (RadioGroup) findViewById(R.id.unit_distance_group);
        temperatureGroup = (RadioGroup) findViewById(R.id.unit_temperature_group);
        RadioButton unitCButton = (RadioButton)findViewById(R.id.unit_c);
        unitCButton.setText(STR_TEMPERATURE_UNIT_C);
        RadioButton unitFButton = (RadioButton)findViewById(R.id.unit_f);
        unitFButton.setText(STR_TEMPERATURE_UNIT_F);

        // Metric and °C are the defaults when there are no extras, the array is missing or shorter
        // than four, or a value is neither 0 nor 1; for example {1, 0, 1, 5} checks lbs, cm, miles
        // and °C.
        int resWeight = R.id.unit_kg;
        int resHeight = R.id.unit_cm;
        int resDistance = R.id.unit_km;
        int resTemperature = R.id.unit_c;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Units order: weight, height, distance, temperature (0 = metric / °C, 1 = imperial / °F)
                int[] mUnits = bundle.getIntArray("com.teltario.wellness.settings.unit");
                if (mUnits != null && mUnits.length >= 4) {
                    switch(mUnits[0]) {
                    case 0:
                        resWeight = R.id.unit_kg;
                        break;
                    case 1:
                        resWeight = R.id.unit_lbs;
                        break;
                    }
                    switch(mUnits[1]) {
                    case 0:
                        resHeight = R.id.unit_cm;
                        break;
                    case 1:
                        resHeight = R.id.unit_inches;
                        break;
                    }
                    switch(mUnits[2]) {
                    case 0:
                        resDistance = R.id.unit_km;
                        break;
                    case 1:
                        resDistance = R.id.unit_miles;
                        break;
                    }
                    switch(mUnits[3]) {
                    case 0:
                        resTemperature = R.id.unit_c;
                        break;
                    case 1:
                        resTemperature = R.id.unit_f;
                        break;
                    }
                }
            }
        }
        weightGroup.check(resWeight);
        heightGroup.check(resHeight);
        distanceGroup.check(resDistance);
        temperatureGroup.check(resTemperature);
    }

    private void getProfileFromDB() {
        mProfileRepository.getProfile(this, DATABASE_REQUEST, new ProfileRepository.GetProfileCallback() {

            @Override
            public void onProfileLoaded(int request_code, Profile result) {
                // A null result leaves mProfile null and every baseline at 0, so later weight,
                // height or distance changes are never saved to the profile.
                if (request_code == DATABASE_REQUEST && result != null) {
                    mProfile = result;
                    mOldWeightUnit = result.getWeight_unit();
                    mOldHeightUnit = result.getHeight_unit();
                    mOldDistanceUnit = result.getDistance_unit();
                    // The temperature baseline comes from the weather preference, not from the
                    // profile, matching where doFinish writes it.
                    mOldTemperatureUnit = WeatherPreference.getUnit(UnitsActivity.this);
                }

            }

        });
    }

    /**
     * Only fields that differ from their baseline are set; the synced time is stamped with the
     * current milliseconds before the whole profile is handed to updateProfile.
     */
    private void setProfileToDB(int newWeightUnit, int newHeightUnit, int newDistanceUnit) {
        if (isProfileChange(newWeightUnit, newHeightUnit, newDistanceUnit)) {
            if (mOldHeightUnit != newHeightUnit)
                mProfile.setHeight_unit(newHeightUnit);

            if (mOldWeightUnit != newWeightUnit)
                mProfile.setWeight_unit(newWeightUnit);

            if (mOldDistanceUnit != newDistanceUnit)
                mProfile.setDistance_unit(newDistanceUnit);

            mProfile.setSyncedTime(System.currentTimeMillis());
            mProfileRepository.updateProfile(this, mProfile);
        }
    }

    /**
     * Used by Back to decide between the save dialog and a plain finish: true if the temperature
     * or any profile unit differs from its baseline.
     */
    private boolean isUnitChange() {
        return isTemperatureChange(getTemperatureUnit()) || isProfileChange(getWeightUnit(), getHeightUnit(), getDistanceUnit());
    }

    /**
     * Accumulates with |= so the result is true if any of the three differs; each log line prints
     * the running value, so the height line is already true when only weight changed.
     */
    private boolean isProfileChange(int newWeightUnit, int newHeightUnit, int newDistanceUnit) {
        boolean isChange = false;
        if (mProfile != null) {
            isChange = (newWeightUnit != mOldWeightUnit);
            Log.i(TAG, "isWeightUnitChange = " +  isChange);
            isChange |= (newHeightUnit != mOldHeightUnit);
            Log.i(TAG, "isHeightUnitChange = " +  isChange);
            isChange |= (newDistanceUnit != mOldDistanceUnit);
            Log.i(TAG, "isDistanceUnitChange = " +  isChange);
        }
        return isChange;
    }

    /**
     * Before the profile callback runs the baseline is still 0, so any °F selection then counts as
     * a change.
     */
    private boolean isTemperatureChange(int newTemperatureUnit) {
        return (mOldTemperatureUnit != newTemperatureUnit);
    }

    /**
     * Maps the checked button to 0 for metric or 1 for imperial, the reverse of the mapping in
     * initView; no checked button (-1) or any other id yields 0.
     */
    private int getWeightUnit() {
        int weight_unit = 0;
        switch (weightGroup.getCheckedRadioButtonId()) {
        case R.id.unit_kg:
            weight_unit = 0;
            break;
        case R.id.unit_lbs:
            weight_unit = 1;
            break;
        }
        return weight_unit;
    }

    private int getHeightUnit() {
        int height_unit = 0;
        switch (heightGroup.getCheckedRadioButtonId()) {
        case R.id.unit_cm:
            height_unit = 0;
            break;
        case R.id.unit_inches:
            height_unit = 1;
            break;
        }
        return height_unit;
    }

    private int getDistanceUnit() {
        int distance_unit = 0;
        switch (distanceGroup.getCheckedRadioButtonId()) {
        case R.id.unit_km:
            distance_unit = 0;
            break;
        case R.id.unit_miles:
            distance_unit = 1;
            break;
        }
        return distance_unit;
    }

    private int getTemperatureUnit() {
        int temperature_unit = 0;
        switch (temperatureGroup.getCheckedRadioButtonId()) {
        case R.id.unit_c:
            temperature_unit = 0;
            break;
        case R.id.unit_f:
            temperature_unit = 1;
            break;
        }
        return temperature_unit;
    }

    /**
     * OK saves and returns the result through doFinish; Cancel finishes without calling setResult,
     * so the caller gets Activity.RESULT_CANCELED and no data.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unit_save_title)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doFinish();
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        if (dialog != null)
            dialog.show();
    }

    @Override
    public void onBackPressed() {
        if (isUnitChange())
            showSaveDialog();
        else
            finish();
    }

    /**
     * Reads all four selections once; the array keeps the extra's order weight, height, distance,
     * temperature and is returned whether or not anything changed.
     */
    private void doFinish() {
        int newWeightUnit = getWeightUnit();
        int newHeightUnit = getHeightUnit();
        int newDistanceUnit = getDistanceUnit();
        int newTemperatureUnit = getTemperatureUnit();
        int[] mUnits = {newWeightUnit, newHeightUnit, newDistanceUnit, newTemperatureUnit};
        if (isProfileChange(newWeightUnit, newHeightUnit, newDistanceUnit)) {
            setProfileToDB(newWeightUnit,newHeightUnit,newDistanceUnit);
        }
        if (isTemperatureChange(newTemperatureUnit)) {
            // Temperature is persisted only through WeatherPreference, separately from the profile
            // update above.
            WeatherPreference.writeUserUnit(this, newTemperatureUnit);
        }
        Intent data = new Intent();
        data.putExtra("com.teltario.wellness.settings.unit", mUnits);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

}
