/*
 * Follows the linked refresh from the car link app. The view model's d asks the weather app to
 * refresh. When the provider's publish time changes, the module logs the result and reloads the
 * card 500 ms later. A second request within 60 s is skipped. A request that sees no change for 25
 * s fails and reloads nothing. An ACTION_DONE broadcast from the weather app is handled the same
 * way.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.carwith.launcher.card.v2.viewmodel.WeatherViewModel;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LinkedRefreshTest {

    private static final String RELOAD = "天气已更新，立即让 CarWith 重读一次";

    @Test
    public void newDataMakesTheCardReloadOnceAndRequestsKeepTheirLimits() throws Throwable {
        Application app = Host.start(HookEntry.PKG);
        Host.weather(app, 1000);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A phone has been up for more than a minute.
        looper.idleFor(Duration.ofSeconds(61));
        WeatherViewModel vm = new WeatherViewModel(app);

        // Queues a row published at 2000, which the provider hands out on its next
        // actualWeatherData/3 query.
        Host.fetched(app, 2000);
        XposedHelpers.callMethod(vm, "d");
        // The request runs on its own thread; joining it makes sure the sent intent and result
        // line are in place.
        Host.join("cwe-weather-request");
        assertEquals(HookEntry.WEATHER_PKG, Host.sent(app, WeatherAppFix.ACTION_REFRESH).getPackage());
        assertEquals(1, Host.count("收到小米天气刷新结果 success=true detail=北京 (101010100) publish=2000"));
        // At 499 ms the reload has not run; at 500 ms it has, so it is posted 500 ms after the
        // result.
        looper.idleFor(Duration.ofMillis(499));
        assertEquals(0, Host.count(RELOAD));
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, Host.count(RELOAD));
        // The reload is the second fetch; d itself made the first.
        assertEquals(1, Host.count("天气拉取（第 2 次）"));
        assertEquals(1, Host.count("请求小米天气联动刷新"));

        // Once the reload's 10 s are over, d() within 60 s of the request starts none.
        looper.idleFor(Duration.ofSeconds(10));
        // About 10.5 s after the request, so inside the 60 s window.
        XposedHelpers.callMethod(vm, "d");
        assertEquals(1, Host.count("天气联动刷新距离上次不足 60 秒，跳过"));

        // With no change in 25 s the request fails and nothing reloads.
        looper.idleFor(Duration.ofSeconds(50));
        XposedHelpers.callMethod(vm, "d");
        Host.join("cwe-weather-request");
        // Lets the main looper run what the failed request posted.
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(1, Host.count("success=false detail=刷新后 25 秒无变化，最后=北京 (101010100) publish=2000"));
        // Still one reload: a failed result reloads nothing.
        assertEquals(1, Host.count(RELOAD));

        // The weather app's answer is taken the same way.
        app.sendBroadcast(new Intent(WeatherAppFix.ACTION_DONE).setPackage(HookEntry.PKG)
                .putExtra("success", true).putExtra("detail", "北京"));
        looper.idleFor(Duration.ofMillis(500));
        // The expected line shows -1 for the sender's uid and package.
        assertEquals(1, Host.count("success=true detail=from[uid=-1 pkg=-1] 北京"));
        assertEquals(2, Host.count(RELOAD));
    }
}
