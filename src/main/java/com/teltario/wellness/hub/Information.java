/*
 * Inflates the weather and tip panel once and keeps its root view and child views. updateWeather
 * and setTip do nothing until getView has inflated the layout.
 */
package com.teltario.wellness.hub;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.hub.weather.WeatherInfo;
import com.teltario.wellness.widget.WeatherWidget;

class Information {
    private View mRootView = null;

    private TextView mTipTitle = null;
    private TextView mTipSubtitle = null;

    private WeatherWidget mWeatherWidget = null;

    /**
     * Later calls return the cached view and ignore the new context and container; a null context
     * leaves the result null.
     */
    public View getView(Context context, ViewGroup container) {
        if (mRootView != null) {
            return mRootView;
        }

        initRoot(context, container);

        return mRootView;
    }

    // weather and msg panel
    private void initRoot(Context context, ViewGroup container) {
        if (context != null) {
            // attachToRoot is false, so the caller decides where the view is added.
            mRootView = LayoutInflater.from(context).inflate(
                    R.layout.fragment_hub_info_panel, container, false);

            if (mRootView != null) {
                mWeatherWidget = (WeatherWidget) mRootView.findViewById(
                        R.id.fragment_hub_weather);

                mTipTitle = (TextView) mRootView.findViewById(
                        R.id.fragment_hub_msg_title);
                // The title stays on one ellipsized line and the subtitle on up to four.
                mTipTitle.setMaxLines(1);
                mTipTitle.setEllipsize(TextUtils.TruncateAt.END);

                mTipSubtitle = (TextView) mRootView.findViewById(
                        R.id.fragment_hub_msg_subtitle);
                mTipSubtitle.setMaxLines(4);
                mTipSubtitle.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    public void updateWeather(WeatherInfo info) {
        if (mWeatherWidget != null) {
            mWeatherWidget.updateWeatherInfo(info);
        }
    }

    /**
     * A null or empty string leaves the old text in place, so this call cannot clear a field.
     */
    public void setTip(String title, String subtitle) {
        if (!TextUtils.isEmpty(title) && mTipTitle != null) {
            mTipTitle.setText(title);
        }

        if (!TextUtils.isEmpty(subtitle) && mTipSubtitle != null) {
            mTipSubtitle.setText(subtitle);
        }
    }
}
