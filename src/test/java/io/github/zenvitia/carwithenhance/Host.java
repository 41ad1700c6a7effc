/*
 * Does the framework's part for the tests: hands HookEntry a LoadPackageParam for each package and
 * starts the app through the hooks; makes QQ Music's media session and the weather app's data;
 * reads what L sent to Logcat.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Process;

import com.miui.weather2.WeatherProvider;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

final class Host {
    private Host() {}

    /** Loads HookEntry for each package with the host's class loader, then runs Application.onCreate. */
    static Application start(ClassLoader hostLoader, String... packages) throws Throwable {
        for (String pkg : packages) {
            XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
            lp.packageName = pkg;
            lp.processName = pkg;
            lp.classLoader = hostLoader;
            new HookEntry().handleLoadPackage(lp);
        }
        Application app = RuntimeEnvironment.getApplication();
        XposedBridge.dispatch(Application.class.getMethod("onCreate"), app);
        return app;
    }

    static Application start(String... packages) throws Throwable {
        return start(Host.class.getClassLoader(), packages);
    }

    /**
     * QQ Music's media session, playing the given title, with a play queue of those titles;
     * skipping to a queue item plays it.
     */
    static MediaController qqSession(Application app, String title, String... queue) {
        List<MediaSession.QueueItem> items = new ArrayList<>();
        for (String t : queue) {
            items.add(new MediaSession.QueueItem(
                    new MediaDescription.Builder().setTitle(t).build(), items.size()));
        }
        MediaController[] qq = new MediaController[1];
        ISessionController session = (ISessionController) Proxy.newProxyInstance(
                Host.class.getClassLoader(), new Class<?>[] { ISessionController.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getQueue": return new ParceledListSlice<>(items);
                        case "skipToQueueItem": play(qq[0], queue[(int) (long) args[1]]); return null;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return null;
                    }
                });
        qq[0] = new MediaController(app, new MediaSession.Token(Process.myUid(), session));
        shadowOf(qq[0]).setPackageName(ResumeFix.QQ);
        play(qq[0], title);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(qq[0]);
        return qq[0];
    }

    static void play(MediaController session, String title) {
        shadowOf(session).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
    }

    /** Registers the weather app's provider, showing a row published at publishTime. */
    static void weather(Application app, long publishTime) {
        Robolectric.setupContentProvider(WeatherProvider.class, "weather");
        fetched(app, publishTime);
        app.getContentResolver().query(Uri.parse("content://weather/actualWeatherData/3"),
                null, null, null, null).close();
    }

    /** Hands the provider a row published at publishTime, for its next network refresh. */
    static void fetched(Application app, long publishTime) {
        ContentValues row = new ContentValues();
        row.put("city_name", "北京");
        row.put("city_id", "101010100");
        row.put("publish_time", publishTime);
        row.put("temperature", "3");
        app.getContentResolver().insert(Uri.parse("content://weather/actualWeatherData"), row);
    }

    /** The last broadcast the app sent with that action, or null. */
    static Intent sent(Application app, String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) last = i;
        }
        return last;
    }

    /** L's Logcat lines so far. */
    static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CarWithEnhance")) lines.add(item.msg);
        return lines;
    }

    static int count(String part) {
        int n = 0;
        for (String line : log()) if (line.contains(part)) n++;
        return n;
    }

    /** Waits up to 15 s for the module's background threads to log a line containing part. */
    static void await(String part) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (count(part) > 0) return;
            Thread.sleep(50);
        }
        fail("no log line with " + part + " in " + log());
    }

    /** Waits for the module's background thread of that name to end. */
    static void join(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) t.join(30_000);
        }
    }
}
