/*
 * Converts a distance in meters to kilometers or miles, truncated to a caller's pattern, and picks
 * the matching unit label; it also reports the default locale's decimal separator. Unit 1 selects
 * miles, and any other value falls through to kilometers in both switches.
 */
package com.teltario.wellness.activity;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WellnessUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class MetricUnitConvertHelper {
    private static final String TAG = MetricUnitConvertHelper.class.getSimpleName() ;

    /**
     * Formats with FLOOR rounding and parses the text back, so the result is cut to the pattern's
     * digits: if mToKm gave 1.2399, pattern "0.00" yields 1.23. Double.parseDouble accepts only a
     * '.' separator and no grouping, so other symbols make it throw NumberFormatException.
     */
    public static double getDistanceValue(float distanceInM, int unit, String pattern, DecimalFormatSymbols symbols) {
        DecimalFormat df = new DecimalFormat(pattern, symbols);
        df.setRoundingMode(RoundingMode.FLOOR);
        double value = 0 ;
        switch (unit)
        {
            case 1:     // miles
                value = Double.parseDouble(df.format(WellnessUtils.mToMiles(distanceInM)));
                break;
            default:
                value = Double.parseDouble(df.format(WellnessUtils.mToKm(distanceInM)));
                break;
        }
        return value ;
    }

    public static int getDistanceUnitResId(int unit) {
        int resId = 0 ;
        switch (unit)
        {
            case 1:     // miles
                resId = R.string.activity_distance_miles_info_unit;
                break;
            default:
                resId = R.string.activity_distance_km_info_unit;
                break;
        }
        return resId ;
    }

    /**
     * Falls back to '.' when the default locale's NumberFormat is not a DecimalFormat.
     */
    public static char getDecimalFormatSymbols() {
        char decSymbols = '.' ;
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        if(nf instanceof DecimalFormat) {
            DecimalFormatSymbols sym = ((DecimalFormat)nf).getDecimalFormatSymbols() ;
            decSymbols = sym.getDecimalSeparator() ;
        }
        return decSymbols ;
    }
}
