/*
 * Starts the module for three packages and checks the log: the car link app installs its hooks,
 * and the weather app registers a receiver for ACTION_REFRESH. A loader that throws on every
 * lookup must make initialisation fail with one logged line while startup still completes.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class HookEntryTest {

    @Test
    public void installsTheFixesOfEachScopedPackageOnly() throws Throwable {
        Application app = Host.start("com.android.settings", HookEntry.PKG, HookEntry.WEATHER_PKG);

        assertEquals(1, Host.count("包名=com.miui.carlink"));
        assertEquals(1, Host.count("已 hook 自动播放入口: ra.a#d"));
        assertEquals(1, Host.count("已 hook 播放命令"));
        assertEquals(1, Host.count("已 hook 天气联动刷新入口"));
        assertEquals(1, Host.count("包名=com.miui.weather2"));
        // Two, not three: com.android.settings gets no install flow.
        assertEquals(2, Host.count("安装流程结束"));
        boolean registered = false;
        // All three packages share one Robolectric Application, so the weather app's receiver is
        // found among its receivers.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            registered |= w.intentFilter.hasAction(WeatherAppFix.ACTION_REFRESH);
        }
        assertTrue(registered);
    }

    @Test
    public void anInstallThatThrowsIsLoggedAndTheAppGoesOn() throws Throwable {
        ClassLoader broken = new ClassLoader(getClass().getClassLoader()) {
            // Every lookup throws an unchecked exception, not ClassNotFoundException.
            @Override protected Class<?> loadClass(String name, boolean resolve) {
                throw new IllegalStateException("broken loader");
            }
        };
        Host.start(broken, HookEntry.PKG);

        assertEquals(1, Host.count("初始化失败"));
    }
}
