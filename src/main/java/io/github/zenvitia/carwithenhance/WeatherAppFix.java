/*
 * Registers a receiver that, on a refresh broadcast, starts a background thread to refresh the
 * weather data. The thread snapshots the weather provider's first row, nudges the weather app with
 * a broadcast and a query on its network URI, then polls the normal URI every 500 ms. It stops
 * when city, city id or publish time differ from the first snapshot, or after 20 s. Either way it
 * zeroes two location timestamps in the weather app's device-protected preferences and broadcasts
 * the outcome to a fixed package. Static volatile fields guard against double registration and
 * against requests closer than 3 s apart.
 */
package io.github.zenvitia.carwithenhance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

/**
 * 小米天气联动刷新：收到 REFRESH_WEATHER 广播后触发小米天气重新定位并刷新，
 * 轮询天气 Provider 直到数据变化或超时，然后把结果通过 WEATHER_REFRESH_DONE 广播回传车联。
 */
public final class WeatherAppFix {

    private static final String PREFS = "com.miui.weather2_preferences";
    private static final String URI_NORMAL = "content://weather/actualWeatherData";

    public static final String ACTION_REFRESH = "io.github.zenvitia.carwithenhance.action.REFRESH_WEATHER";
    public static final String ACTION_DONE = "io.github.zenvitia.carwithenhance.action.WEATHER_REFRESH_DONE";
    private static final String URI_NETWORK = "content://weather/actualWeatherData/3";
    /**
     * Together with POLL_MS this allows roughly 20000 / 500 = 40 provider reads before giving up.
     */
    private static final long TIMEOUT_MS = 20_000L;
    private static final long POLL_MS = 500L;

    /**
     * Set only after registration succeeds, so a failed attempt lets a later install call try
     * again.
     */
    private static volatile boolean sInstalled;
    /**
     * Elapsed-realtime milliseconds of the last accepted request, read and written in onReceive
     * for the 3 s debounce.
     */
    private static volatile long sLastRequestAt;

    private WeatherAppFix() {}

    /**
     * Repeated calls return early once one registration has succeeded.
     */
    static void install(final Context context) {
        if (sInstalled)
            return;
        try {
            context.registerReceiver(new RefreshReceiver(), new IntentFilter(ACTION_REFRESH));
            sInstalled = true;
            L.i("小米天气联动刷新入口已注册");
        } catch (Throwable throwable) {
            L.e("注册天气联动刷新入口失败", throwable);
        }
    }

    /**
     * Runs on its own thread, and every exit path, whether success, timeout or exception, sends
     * exactly one completion broadcast through notifyDone.
     */
    private static void refresh(final Context context) {
        Cursor probe = null;
        try {
            // The baseline every poll is compared against; it is null when the provider has no row
            // or the query fails, and then the first readable row counts as changed.
            final Snapshot oldSnapshot = readSnapshot(context, URI_NORMAL);
            L.i("小米天气联动刷新开始，当前=" + (oldSnapshot == null ? "无数据" : oldSnapshot.shortText()));

            // 模拟地铁到站广播，尝试让小米天气在后台重新定位
            try {
                // A failure here is only logged, so the refresh still goes on to the provider
                // query.
                final Intent intent = new Intent("com.miui.stationarrive");
                intent.setPackage("com.miui.weather2");
                context.sendBroadcast(intent);
                L.i("已自发地铁到站广播（尝试触发后台重定位）");
            } catch (Throwable t) {
                L.w("自发到站广播失败: " + t.getMessage());
            }

            // 查询网络数据 URI 仅用于触发刷新，结果不读取
            probe = context.getContentResolver()
                    .query(Uri.parse(URI_NETWORK), null, null, null, null);
            // Closed and nulled at once, so the finally block only closes it if closing here
            // threw.
            if (probe != null) {
                probe.close();
                probe = null;
            }

            // 轮询直到数据相对刷新前发生变化或超时
            final long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
            Snapshot lastSnapshot = oldSnapshot;
            while (SystemClock.elapsedRealtime() < deadline) {
                // Sleeping before the first read gives the weather app at least 500 ms to react.
                SystemClock.sleep(POLL_MS);
                final Snapshot current = readSnapshot(context, URI_NORMAL);
                // Null reads are skipped without touching lastSnapshot, so the timeout message
                // keeps the last good row.
                if (current == null)
                    continue;
                // Each poll is compared with the pre-refresh baseline, not with the previous poll.
                if (changed(oldSnapshot, current)) {
                    L.i("小米天气联动刷新完成=" + current.shortText());
                    // The cache is cleared on both success and timeout, but not when an exception
                    // reaches the outer catch.
                    zeroLocationCache(context);
                    notifyDone(context, true, current.shortText());
                    return;
                }
                lastSnapshot = current;
            }
            L.w("小米天气联动刷新超时，最后=" + (lastSnapshot == null ? "无数据" : lastSnapshot.shortText()));
            zeroLocationCache(context);
            notifyDone(context, false, lastSnapshot != null ? lastSnapshot.shortText() : "无数据");
        } catch (Throwable t) {
            L.e("小米天气联动刷新异常", t);
            notifyDone(context, false, t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            if (probe != null) {
                try {
                    probe.close();
                } catch (Throwable ignored) {}
            }
        }
    }

    /** 清零小米天气的定位时间缓存，使下次刷新重新定位 */
    private static void zeroLocationCache(final Context context) {
        try {
            L.i("已清零定位缓存=" + context.createDeviceProtectedStorageContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong("last_location_time", 0L)
                    .putLong("location_success_time", 0L)
                    .commit());
        } catch (Throwable t) {
            L.w("清零定位缓存失败: " + t.getMessage());
        }
    }

    private static void notifyDone(final Context context, final boolean success, final String detail) {
        try {
            final Intent intent = new Intent(ACTION_DONE);
            intent.setPackage("com.miui.carlink");
            intent.putExtra("success", success);
            intent.putExtra("detail", detail);
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            L.e("回传天气刷新结果失败", t);
        }
    }

    /**
     * Temperature is not compared, so with publish time 100 on both sides and the same city and
     * id, a changed temperature still returns false.
     */
    private static boolean changed(Snapshot oldSnapshot, Snapshot newSnapshot) {
        if (oldSnapshot == null)
            return true;
        return oldSnapshot.publishTime != newSnapshot.publishTime
                || !oldSnapshot.city.equals(newSnapshot.city)
                || !oldSnapshot.cityId.equals(newSnapshot.cityId);
    }

    /**
     * Only the first row is read; a null cursor, an empty result or any thrown error all give
     * null.
     */
    private static Snapshot readSnapshot(Context context, String uriText) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(Uri.parse(uriText), null, null, null, null);
            if (cursor == null || !cursor.moveToFirst())
                return null;
            return new Snapshot(
                    value(cursor, "city_name", ""),
                    value(cursor, "city_id", ""),
                    value(cursor, "publish_time", "0"),
                    value(cursor, "temperature", ""));
        } catch (Throwable t) {
            L.w("天气联动读取 Provider 失败: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Returns the fallback when the column is absent, its value is null or reading throws, so
     * Snapshot fields are never null.
     */
    private static String value(Cursor cursor, String columnName, String fallback) {
        try {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0) {
                String value = cursor.getString(index);
                return value != null ? value : fallback;
            }
        } catch (Throwable ignored) {}
        return fallback;
    }

    private static final class Snapshot {
        final String city;
        final String cityId;
        final long publishTime;
        final String temperature;

        /**
         * publishTime arrives as text and is parsed here, so non-numeric text such as "abc"
         * becomes 0.
         */
        Snapshot(String city, String cityId, String publishTime, String temperature) {
            this.city = city;
            this.cityId = cityId;
            this.publishTime = parseLong(publishTime);
            this.temperature = temperature;
        }

        String shortText() {
            return city + " (" + cityId + ") " + temperature + " publish=" + publishTime;
        }

        private static long parseLong(String text) {
            try {
                return Long.parseLong(text);
            } catch (Throwable t) {
                return 0L;
            }
        }
    }

    private static final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || !ACTION_REFRESH.equals(intent.getAction()))
                return;
            final long now = SystemClock.elapsedRealtime();
            // For example, after a request accepted at 10000 ms, one at 12000 ms is ignored and
            // one at 13000 ms proceeds, since the gap must reach 3000.
            if (now - sLastRequestAt < 3000L) {
                L.i("天气刷新请求过于频繁，忽略");
                return;
            }
            sLastRequestAt = now;
            // Polling can sleep for up to 20 s, so it runs outside the receiver callback; each
            // accepted request starts its own thread, so requests 3 s apart can run at the same
            // time.
            new Thread(() -> refresh(context), "cwe-weather-refresh").start();
        }
    }
}
