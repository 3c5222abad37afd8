/*
 * A single test builds the information panel, checks that the temperature shows "--" before any
 * weather arrives, then sets the user's temperature unit to 1 and pushes a reading of 21.5 into
 * the panel. It expects the temperature to be rounded and labelled in Fahrenheit.
 */
package com.teltario.wellness.hub;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.hub.weather.WeatherInfo;
import com.teltario.wellness.hub.weather.WeatherPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weatherCardShowsTemperatureInChosenUnit() {
        Information information = new Information();
        View panel = information.getView(context, new FrameLayout(context));
        TextView temperature = panel.findViewById(R.id.text_temperature);
        TextView unit = panel.findViewById(R.id.text_temperature_unit);
        assertEquals("--", temperature.getText().toString());

        // As the assertions below show, unit 1 makes the panel show Fahrenheit.
        WeatherPreference.writeUserUnit(context, 1);
        WeatherInfo info = new WeatherInfo();
        info.mTemperature = 21.5f;
        information.updateWeather(info);

        // 21.5 * 9 / 5 + 32 = 70.7, which rounds to 71.
        assertEquals("71", temperature.getText().toString());
        assertEquals("°F", unit.getText().toString());
    }
}
