/*
 * Runs the module in the weather app. An ACTION_REFRESH broadcast starts a refresh thread that
 * zeroes two location timestamps in device-protected preferences. It then waits for a new provider
 * row and answers with ACTION_DONE addressed to the car link app, carrying success and a detail of
 * city, id, temperature and publish time. A request within 3 s of the last is ignored; one that
 * sees no change for 20 s answers with failure.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeatherAppRefreshTest {

    @Test
    public void aRefreshRequestIsAnsweredWithTheNewRowAndZeroedLocationTimes() throws Throwable {
        Application app = Host.start(HookEntry.WEATHER_PKG);
        Host.weather(app, 1000);
        SharedPreferences prefs = app.createDeviceProtectedStorageContext()
                .getSharedPreferences("com.miui.weather2_preferences", Context.MODE_PRIVATE);
        // Nonzero values, read back later with default -1, show that the refresh wrote zero.
        prefs.edit().putLong("last_location_time", 5L).putLong("location_success_time", 5L).commit();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The first request comes 5 s into the clock, past the 3 s spacing between requests.
        looper.idleFor(Duration.ofSeconds(5));

        Host.fetched(app, 2000);
        app.sendBroadcast(new Intent(WeatherAppFix.ACTION_REFRESH));
        // Delivers the broadcast to the module's receiver on the main looper.
        looper.idle();
        Host.join("cwe-weather-refresh");
        Intent done = Host.sent(app, WeatherAppFix.ACTION_DONE);
        assertEquals(HookEntry.PKG, done.getPackage());
        assertTrue(done.getBooleanExtra("success", false));
        // The detail is built from the row published at 2000.
        assertEquals("北京 (101010100) 3 publish=2000", done.getStringExtra("detail"));
        assertEquals(0L, prefs.getLong("last_location_time", -1L));
        assertEquals(0L, prefs.getLong("location_success_time", -1L));

        // A second request within 3 s is ignored.
        app.sendBroadcast(new Intent(WeatherAppFix.ACTION_REFRESH));
        looper.idle();
        assertEquals(1, Host.count("天气刷新请求过于频繁，忽略"));

        // With no change in 20 s the answer is a failure.
        looper.idleFor(Duration.ofSeconds(3));
        app.sendBroadcast(new Intent(WeatherAppFix.ACTION_REFRESH));
        looper.idle();
        Host.join("cwe-weather-refresh");
        done = Host.sent(app, WeatherAppFix.ACTION_DONE);
        assertFalse(done.getBooleanExtra("success", true));
        // Nothing new was queued, so the detail still shows the row published at 2000.
        assertEquals("北京 (101010100) 3 publish=2000", done.getStringExtra("detail"));
    }
}
