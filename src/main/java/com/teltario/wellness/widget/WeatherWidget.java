/*
 * Shows a weather summary inside an inflated layout: a rounded temperature with its unit symbol,
 * plus two indicator rows whose icon and text depend on the data available. Callers pass new data
 * through updateWeatherInfo, which keeps only info that WeatherInfo.isValid accepts and then
 * redraws from the last accepted info. updateContent picks the two rows, and getText and
 * getIndicatorRes turn each row constant into its text and its drawable.
 */
package com.teltario.wellness.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.hub.weather.WeatherInfo;
import com.teltario.wellness.hub.weather.WeatherPreference;

/**
 * The DISPLAY_ITEM constants are keys shared by getText and getIndicatorRes; any new item needs a
 * case in both switches.
 */
public class WeatherWidget extends RelativeLayout {
    public final static int DISPLAY_ITEM_AIR_QUALITY = 100;
    public final static int DISPLAY_ITEM_UV = 101;
    public final static int DISPLAY_ITEM_RAIN_RATE = 102;
    public final static int DISPLAY_ITEM_SUNSET_TIME = 103;

    /**
     * Field initializers run after the super constructor and before the rest of the constructor
     * body, so resources are available here and the string is set before init calls updateContent.
     */
    private final String STR_DEGREE = getResources().getString(R.string.weather_degree);
    private static final int UV_MAX = 12;

    /**
     * Stays null until the first valid info arrives and is replaced only by valid info, so a later
     * invalid update keeps the previous data.
     */
    private WeatherInfo mWeatherInfo = null;
    private TextView mTextTemperature = null;
    private TextView mTextTemperatureUnit = null;
    private TextView mTextPrimary = null;
    private TextView mTextSecondary = null;
    private ImageView mImageSecondary = null;
    private ImageView mImagePrimary = null;

    public WeatherWidget(Context context) {
        this(context, null);
    }

    public WeatherWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout is inflated without a parent, so it gets explicit match-width, wrap-height
     * params, centered vertically, before it is added.
     */
    private void init() {
        setWillNotDraw(false);
        View root = inflate(getContext(), R.layout.widget_weather, null);
        if (root != null) {
            mTextTemperature = (TextView) root.findViewById(R.id.text_temperature);
            mTextTemperatureUnit = (TextView) root.findViewById(R.id.text_temperature_unit);
            mTextPrimary = (TextView) root.findViewById(R.id.text_primary);
            mTextSecondary = (TextView) root.findViewById(R.id.text_secondary);
            mImagePrimary = (ImageView) root.findViewById(R.id.image_primary);
            mImageSecondary = (ImageView) root.findViewById(R.id.image_secondary);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            root.setLayoutParams(lp);
            addView(root);
        }
        // With no info yet, this shows "--" and the current unit symbol.
        updateWeatherInfo(null);
    }

    /**
     * Null or invalid info is ignored, but the view still refreshes, which also picks up a changed
     * unit preference.
     */
    public void updateWeatherInfo(WeatherInfo info) {
        if (WeatherInfo.isValid(info)) {
            mWeatherInfo = info;
        }
        updateContent();
    }

    private void updateContent() {
        final boolean isInfoValid = WeatherInfo.isValid(mWeatherInfo);
        // unit: 0 = Celsius, 1 = Fahrenheit
        final int temperatureUnit = WeatherPreference.getUnit(getContext());
        final String str_tempUnit = STR_DEGREE + (temperatureUnit == 0 ? "C" : "F");
        // When the info is invalid, only the temperature and unit are reset, and the two indicator
        // rows keep their earlier content.
        if (isInfoValid) {
            int displayItemPrimary;
            int displayItemSecondary;
            // If the source flag is set and air quality text is present, the rows are air quality
            // and UV. If the flag is set without air quality, they are UV and rain chance.
            // Otherwise they are rain chance and sunset time.
            if (mWeatherInfo.mIsFromAsus) {
                if (!TextUtils.isEmpty(mWeatherInfo.mAirQuality)) {
                    displayItemPrimary = DISPLAY_ITEM_AIR_QUALITY;
                    displayItemSecondary = DISPLAY_ITEM_UV;
                } else {
                    displayItemPrimary = DISPLAY_ITEM_UV;
                    displayItemSecondary = DISPLAY_ITEM_RAIN_RATE;
                }
            } else {
                displayItemPrimary = DISPLAY_ITEM_RAIN_RATE;
                displayItemSecondary = DISPLAY_ITEM_SUNSET_TIME;
            }

            if (mTextTemperature != null) {
                mTextTemperature.setText(String.valueOf(convertTemperature(mWeatherInfo.mTemperature, temperatureUnit)));
            }
            if (mTextTemperatureUnit != null) {
                mTextTemperatureUnit.setText(str_tempUnit);
            }

            if (mImagePrimary != null) {
                mImagePrimary.setImageResource(getIndicatorRes(displayItemPrimary));
            }
            if (mTextPrimary != null) {
                mTextPrimary.setText(getText(displayItemPrimary));
            }

            if (mImageSecondary != null) {
                mImageSecondary.setImageResource(getIndicatorRes(displayItemSecondary));
            }
            if (mTextSecondary != null) {
                mTextSecondary.setText(getText(displayItemSecondary));
            }
        } else {
            if (mTextTemperature != null) {
                mTextTemperature.setText("--");
            }
            if (mTextTemperatureUnit != null) {
                mTextTemperatureUnit.setText(str_tempUnit);
            }
        }
        invalidate();
    }

    /**
     * Unit 1 means Fahrenheit: 21.4 becomes 1.8 × 21.4 + 32 = 70.52, which rounds to 71. Any other
     * unit rounds the value unchanged, so 21.4 gives 21.
     */
    private int convertTemperature(float temperature, int unit) {
        if (unit == 1) {
            float f = 1.8f * temperature + 32;
            return Math.round(f);
        } else {
            return Math.round(temperature);
        }
    }

    /**
     * Builds the row text from the stored info: a UV index of 5 gives "5/12" and a rain chance of
     * 30 gives "30%". An unknown item returns null.
     */
    private String getText(int displayItem) {
        String text = null;
        switch (displayItem) {
            case DISPLAY_ITEM_AIR_QUALITY:
                text = mWeatherInfo != null ? mWeatherInfo.mAirQuality : null;
                break;
            case DISPLAY_ITEM_UV:
                text = (mWeatherInfo != null ? String.valueOf(mWeatherInfo.mUVindex) : 0) + "/" + UV_MAX;
                break;
            case DISPLAY_ITEM_RAIN_RATE:
                text = (mWeatherInfo != null ? String.valueOf(mWeatherInfo.mRainProbability) : 0) + "%";
                break;
            case DISPLAY_ITEM_SUNSET_TIME:
                text = mWeatherInfo != null ? mWeatherInfo.mSunsetTime : "00:00";
                break;
        }
        return text;
    }

    /**
     * Maps each row constant to its icon drawable and returns 0 for an unknown item.
     */
    private int getIndicatorRes(int displayItem) {
        int indicatorRes = 0;
        switch (displayItem) {
            case DISPLAY_ITEM_AIR_QUALITY:
                indicatorRes = R.drawable.zenfit_health_hub_api_icon;
                break;
            case DISPLAY_ITEM_UV:
                indicatorRes = R.drawable.zenfit_health_hub_uv_icon;
                break;
            case DISPLAY_ITEM_RAIN_RATE:
                indicatorRes = R.drawable.asus_zenfit_healthhub_weather_rain;
                break;
            case DISPLAY_ITEM_SUNSET_TIME:
                indicatorRes = R.drawable.asus_zenfit_healthhub_weather_sunset;
                break;
        }
        return indicatorRes;
    }

}
