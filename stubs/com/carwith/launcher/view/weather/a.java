/*
 * Stand-in for the car link app's weather helper: e reads the weather app's provider.
 */
package com.carwith.launcher.view.weather;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class a {
    private a() {}

    /** The city and temperature the weather app has, or null when it has none. */
    public static String e(Context context) {
        try (Cursor c = context.getContentResolver().query(
                Uri.parse("content://weather/actualWeatherData"), null, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            return c.getString(c.getColumnIndexOrThrow("city_name")) + " "
                    + c.getString(c.getColumnIndexOrThrow("temperature"));
        }
    }
}
