/*
 * Each call of the weather helper's e through dispatch must log a numbered fetch line and a dump
 * of the provider row.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.carwith.launcher.view.weather.a;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FetchSnapshotTest {

    @Test
    public void eachFetchLogsItsCountAndAProviderDump() throws Throwable {
        Application app = Host.start(HookEntry.PKG);
        // Publishes the row with publish_time 1000 that the expected dump shows.
        Host.weather(app, 1000);
        Method fetch = a.class.getMethod("e", Context.class);

        XposedBridge.dispatch(fetch, null, app);
        XposedBridge.dispatch(fetch, null, app);

        assertEquals(1, Host.count("天气拉取（第 1 次）"));
        assertEquals(1, Host.count("天气拉取（第 2 次）"));
        // Two dumps, one for each of the two fetches.
        assertEquals(2, Host.count(
                "天气 Provider: city_name=北京, city_id=101010100, publish_time=1000, temperature=3"));
    }
}
