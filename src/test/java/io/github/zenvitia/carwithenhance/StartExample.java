/*
 * The start: does the framework's part, under Robolectric. Reads assets/xposed_init and the
 * manifest's xposedscope array, loads the named entry class for each scoped package with the
 * host's class loader, then starts the app through the hooks, as the host app does. The weather
 * app's provider stand-in is registered first.
 * Run: mvn test -Dtest=StartExample
 */
package io.github.zenvitia.carwithenhance;

import android.app.Application;
import android.content.pm.PackageManager;

import com.miui.weather2.WeatherProvider;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(WeatherProvider.class, "weather");
        String entry = new BufferedReader(new InputStreamReader(
                app.getAssets().open("xposed_init"))).readLine().trim();
        int scope = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getInt("xposedscope");
        for (String pkg : app.getResources().getStringArray(scope)) {
            XposedBridge.log("load " + entry + " into " + pkg);
            XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
            lp.packageName = pkg;
            lp.processName = pkg;
            lp.classLoader = StartExample.class.getClassLoader();
            ((IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance())
                    .handleLoadPackage(lp);
        }
        XposedBridge.dispatch(Application.class.getMethod("onCreate"), app);
    }
}
