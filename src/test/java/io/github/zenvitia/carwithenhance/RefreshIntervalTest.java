/*
 * Checks that the view model's hourly refresh is shortened to 180 s while other hour-long posts
 * are not. The post made in d is logged as 3,600,000 → 180,000 ms, and its rerun fetches again at
 * 180 s. A Runnable posted with the same delay outside d has not run by then.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.carwith.launcher.card.v2.viewmodel.WeatherViewModel;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RefreshIntervalTest {

    @Test
    public void theModelsHourlyRefreshRuns180SecondsOutAndOtherPostsKeepTheirDelay() throws Throwable {
        Application app = Host.start(HookEntry.PKG);
        Host.weather(app, 1000);
        AtomicBoolean other = new AtomicBoolean();
        // Uses the same 3,600,000 ms delay as the model, so the delay alone cannot be what marks a
        // post for shortening.
        XposedBridge.dispatch(Handler.class.getMethod("postDelayed", Runnable.class, long.class),
                new Handler(Looper.getMainLooper()), (Runnable) () -> other.set(true), 3_600_000L);
        XposedHelpers.callMethod(new WeatherViewModel(app), "d");
        assertEquals(1, Host.count("天气定时 3600000 → 180000"));
        assertEquals(2, Host.count("天气 Provider: city_name=北京"));

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At 179 s no second fetch has run; one more second brings the rerun of d and its fetch.
        looper.idleFor(Duration.ofSeconds(179));
        assertEquals(0, Host.count("天气拉取（第 2 次）"));
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(1, Host.count("天气拉取（第 2 次）"));
        // The other post still waits the full hour.
        assertFalse(other.get());
    }
}
