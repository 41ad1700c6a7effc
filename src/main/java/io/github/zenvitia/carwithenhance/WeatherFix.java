/*
 * Shortens the host app's hourly weather refresh and, each time its weather view model refreshes,
 * prompts the weather content provider for new data, then reloads once more after that data
 * changes. install registers a completion broadcast receiver and three Xposed hooks: one on
 * Handler.postDelayed that rewrites the one-hour delay, one that logs a provider dump on each
 * fetch, and one on the view model's d method that calls requestWeatherRefresh. A background
 * thread runs a root relocation query, polls the provider every 500 ms for up to 25 s, and passes
 * the result to onWeatherUpdated, which calls d again on the main thread. Volatile static flags
 * shared across these threads throttle requests and stop that reload from starting another
 * refresh.
 */
package io.github.zenvitia.carwithenhance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

/**
 * CarWith 天气卡片刷新增强。
 *
 *  - Hook Handler.postDelayed：只在 delayMs==3600000（1 小时）且调用栈里有 WeatherViewModel 时，
 *    把间隔改为 180000（180 秒）。
 *  - Hook WeatherViewModel.d：刷新入口触发时先 root 触发一次重定位，再轮询小米天气 Provider，
 *    数据变化后让 CarWith 立即重读一次。
 *  - Hook WeatherHelper.e：每次拉取时记录一份天气 Provider 快照。
 */
public final class WeatherFix {
    private WeatherFix() {}

    private static final boolean DEV_FAST_REFRESH = false;

    private static final String WEATHER_PKG = "com.miui.weather2";
    private static final String VM_CLASS    = "com.carwith.launcher.card.v2.viewmodel.WeatherViewModel";
    private static final String HELPER_CLASS = "com.carwith.launcher.view.weather.a"; // WeatherHelper

    /**
     * The exact delay the view model posts; only a postDelayed call with this value (3,600,000 ms)
     * is rewritten, to NEW_INTERVAL (180,000 ms).
     */
    private static final long ORIG_INTERVAL = 60L * 60 * 1000; // 原生 1 小时
    private static final long NEW_INTERVAL  = 3L * 60 * 1000;  // 改为 3 分钟

    /**
     * Set only after every hook has been attempted, so a second install call in the same process
     * returns without hooking again.
     */
    private static volatile boolean sHooked = false;
    /** 拉取计数（仅内存）。 */
    private static volatile int sFetchCount = 0;

    /**
     * Read by readSnapshot and dumpWeatherProvider, which use only the first row.
     */
    private static final String URI_NORMAL = "content://weather/actualWeatherData";
    /** 刷新请求前后各查询一次的 URI。 */
    private static final String URI_NETWORK = URI_NORMAL + "/3";

    private static final long POLL_MS = 500L;
    /** 刷新请求后最多轮询 25 秒。 */
    private static final long WAKE_TIMEOUT_MS = 25_000L;
    /** 两次联动刷新请求的最小间隔。 */
    private static final long MIN_REQUEST_INTERVAL = 60_000L;
    /** 请求进行中的保护时长；超过后下一次请求会复位并重试。 */
    private static final long IN_FLIGHT_TIMEOUT_MS = WAKE_TIMEOUT_MS + 20_000L;
    /** 最近一次调用 d() 的 WeatherViewModel。 */
    private static volatile WeakReference<Object> sLastVm;
    /**
     * True while onWeatherUpdated's own call to d runs and for about 10 s after, so the d hook
     * records the view model but starts no new refresh.
     */
    private static volatile boolean sSuppressRefresh = false;
    /**
     * sRefreshInFlight and sRefreshStartedAt are set together in requestWeatherRefresh and cleared
     * together in onWeatherUpdated; all times come from elapsedRealtime.
     */
    private static volatile boolean sRefreshInFlight = false;
    private static volatile long sLastRefreshRequestAt = 0L;
    private static volatile long sRefreshStartedAt = 0L;

    /**
     * Identity of one provider row, used to detect new data; a publish time that is missing or not
     * numeric becomes 0, so comparisons still work.
     */
    private static final class Snapshot {
        final String city;
        final String cityId;
        final long publishTime;
        Snapshot(String city, String cityId, String publishTime) {
            this.city = city; this.cityId = cityId;
            long t = 0;
            try { t = Long.parseLong(publishTime); } catch (Throwable ignored) {}
            this.publishTime = t;
        }
        String shortText() { return city + " (" + cityId + ") publish=" + publishTime; }
    }

    static void install(ClassLoader cl, Context app) {
        // Returns quietly when the view model class is absent, so nothing is registered in a
        // process that lacks it.
        Class<?> vm = XposedHelpers.findClassIfExists(VM_CLASS, cl);
        if (vm == null) {
            return;
        }
        if (sHooked) {
            return;
        }
        // 注册刷新成功后的数据同步回传广播。
        try {
            // The receiver feeds onWeatherUpdated just as the polling thread does; if registration
            // fails, the error is logged and the hooks are still installed.
            app.registerReceiver(new RefreshDoneReceiver(),
                    new IntentFilter(WeatherAppFix.ACTION_DONE));
        } catch (Throwable t) {
            L.e("注册天气刷新回传失败", t);
        }
        // 1) Handler.postDelayed：把 WeatherViewModel 的 3600000 改 180000
        try { hookPostDelayed(app); } catch (Throwable t) { L.e("天气定时 hook 安装失败", t); }
        // 2) WeatherHelper.e 拉取时记录天气 Provider 快照
        try { hookFetch(app, cl); } catch (Throwable t) { L.e("天气拉取埋点安装失败", t); }
        // 3) 天气刷新入口：先强制重定位一次，然后等待 Cursor 变化后刷新界面
        try {
            hookViewModel(vm, app);
        } catch (Throwable t) {
            L.e("天气联动刷新 hook 安装失败", t);
        }
        sHooked = true;
    }

    private static void hookViewModel(Class<?> vm, Context app) {
        XposedBridge.hookAllMethods(vm, "d", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Recorded before the suppression check, so onWeatherUpdated always targets the
                // latest instance; the weak reference lets that instance be collected.
                sLastVm = new WeakReference<>(param.thisObject);
                if (sSuppressRefresh) {
                    return;
                }
                requestWeatherRefresh(app, "WeatherViewModel.d");
            }
        });
        L.i("已 hook 天气联动刷新入口: WeatherViewModel#d");
    }

    private static void requestWeatherRefresh(Context app, String source) {
        // Example: a request at 100,000 ms is accepted; a d call at 130,000 ms is skipped as in
        // flight; if the first never completes, a call at 146,000 ms is past 45 s and clears the
        // flag, but it still fails the 60 s gap; calls pass again only from 160,000 ms.
        long now = SystemClock.elapsedRealtime();
        if (sRefreshInFlight) {
            long started = sRefreshStartedAt;
            // A start time of 0 or less while in flight counts as still running, so only a
            // measured timeout resets the flag here.
            if (started <= 0 || now - started <= IN_FLIGHT_TIMEOUT_MS) {
                L.i("上一次联动刷新仍在进行，跳过本次请求");
                return;
            }
            L.w("上次联动刷新超过 45 秒无回音，复位后重试");
            sRefreshInFlight = false;
        }
        if (now - sLastRefreshRequestAt < MIN_REQUEST_INTERVAL) {
            L.i("天气联动刷新距离上次不足 60 秒，跳过");
            return;
        }
        // All three fields are written before the thread starts, so a d call that arrives
        // meanwhile sees the request as in flight.
        sLastRefreshRequestAt = now;
        sRefreshInFlight = true;
        sRefreshStartedAt = now;
        L.i("请求小米天气联动刷新，来源=" + source);

        new Thread(() -> {
            // The baseline is taken before relocating; if it is null, changed treats the first
            // readable snapshot as new, and the wait ends in success.
            Snapshot base = readSnapshot(app);
            // The cursor from this query is closed without being read, both before and after
            // relocation.
            queryUri(app, URI_NETWORK);
            app.sendBroadcast(new Intent(WeatherAppFix.ACTION_REFRESH).setPackage(WEATHER_PKG));
            // A failed relocation appears only in the detail text; polling runs either way.
            boolean relocateOk = rootRelocate();
            queryUri(app, URI_NETWORK);

            long deadline = SystemClock.elapsedRealtime() + WAKE_TIMEOUT_MS;
            Snapshot last = base;
            // At most about 50 polls of 500 ms each; null reads are skipped but do not extend the
            // deadline.
            while (SystemClock.elapsedRealtime() < deadline) {
                SystemClock.sleep(POLL_MS);
                Snapshot cur = readSnapshot(app);
                if (cur == null) continue;
                last = cur;
                if (changed(base, cur)) {
                    String detail = cur.shortText() + (relocateOk ? " [已重定位]" : " [未重定位]");
                    onWeatherUpdated(true, detail);
                    return;
                }
            }
            String tail = "刷新后 " + (WAKE_TIMEOUT_MS / 1000) + " 秒无变化，最后="
                    + (last == null ? "无数据" : last.shortText());
            // Reported as a failure, which clears the in-flight state but triggers no reload.
            onWeatherUpdated(false, tail);
        }, "cwe-weather-request").start();
    }

    /**
     * 刷新前先通过 root 查询一次 weather.location Provider 触发重定位。
     * 返回是否 shell 退出成功；失败不阻塞 Cursor 轮询。
     */
    private static boolean rootRelocate() {
        Process p = null;
        try {
            // Runs through su, so it needs a root grant; stderr is merged into stdout, and only
            // the first line starting with Row: is kept for the log.
            ProcessBuilder pb = new ProcessBuilder("su", "-c",
                    "content query --uri content://weather.location/");
            pb.redirectErrorStream(true);
            p = pb.start();
            // Waits before reading, so a pending root prompt or a command that never ends can't
            // block the read; one still running after 20 s is destroyed, which ends the read.
            boolean ended = p.waitFor(20_000L, TimeUnit.MILLISECONDS);
            if (!ended) p.destroy();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            String snap = null;
            while ((line = r.readLine()) != null) {
                if (snap == null && line.startsWith("Row:")) snap = line;
            }
            // Success requires the process to finish within 20 s and exit with status 0.
            boolean ok = ended && p.exitValue() == 0;
            if (ok) {
                L.i("root 重定位成功" + (snap == null ? "" : " " + snap));
            } else {
                L.w("root 重定位失败 exit=" + p.exitValue()
                        + "（请确认已在 SukiSU 授权 com.miui.carlink）");
            }
            return ok;
        } catch (Throwable t) {
            L.w("root 重定位异常: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return false;
        } finally {
            // destroy runs on every path, including after an exception.
            if (p != null) try { p.destroy(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Any exception is swallowed, so the refresh thread always continues to the next step.
     */
    private static void queryUri(Context app, String uri) {
        try {
            Cursor c = app.getContentResolver().query(
                    Uri.parse(uri), null, null, null, null);
            if (c != null) c.close();
        } catch (Throwable ignored) {}
    }

    private static void onWeatherUpdated(boolean ok, String detail) {
        // State is cleared first, so both success and failure free the next request, which is
        // still subject to the 60 s gap.
        sRefreshInFlight = false;
        sRefreshStartedAt = 0L;
        L.i("收到小米天气刷新结果 success=" + ok + " detail=" + detail);
        if (!ok) return;
        final Object vm = (sLastVm == null) ? null : sLastVm.get();
        if (vm == null) {
            L.w("天气已更新，但 WeatherViewModel 已失效，等待下次定时重读");
            return;
        }
        // The reload runs on the main looper 500 ms later; the d hook then sees sSuppressRefresh
        // and only updates sLastVm.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                sSuppressRefresh = true;
                L.i("天气已更新，立即让 CarWith 重读一次");
                XposedHelpers.callMethod(vm, "d");
                // Suppression lifts 10 s after this point, so d calls inside that window never
                // start a refresh; if d throws, it lifts at once.
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> sSuppressRefresh = false, 10_000L);
            } catch (Throwable t) {
                sSuppressRefresh = false;
                L.e("CarWith 重读天气失败", t);
            }
        }, 500L);
    }

    /** 没有基准快照时视为已变化；发布时间、城市、城市 ID 都相同时视为未变化。 */
    private static boolean changed(Snapshot base, Snapshot cur) {
        // col never returns null, so the equals calls cannot fail. Example: publish 1000 in both
        // snapshots with the same city and id gives false; a publish time of 2000 in the current
        // snapshot gives true.
        if (base == null) return true;
        return !(base.publishTime == cur.publishTime
                && base.city.equals(cur.city)
                && base.cityId.equals(cur.cityId));
    }

    private static Snapshot readSnapshot(Context app) {
        Cursor c = null;
        try {
            c = app.getContentResolver().query(
                    Uri.parse(URI_NORMAL), null, null, null, null);
            // An empty cursor is treated like a failed query and returns null, which the poll loop
            // skips.
            if (c == null || !c.moveToFirst()) return null;
            return new Snapshot(
                    col(c, "city_name", ""),
                    col(c, "city_id", ""),
                    col(c, "publish_time", "0"));
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns def when the column is missing, its value is null, or reading throws.
     */
    private static String col(Cursor c, String name, String def) {
        try {
            int i = c.getColumnIndex(name);
            if (i >= 0) {
                String v = c.getString(i);
                return v != null ? v : def;
            }
        } catch (Throwable ignored) {}
        return def;
    }

    private static void hookFetch(Context app, ClassLoader cl) {
        Class<?> helper = XposedHelpers.findClassIfExists(HELPER_CLASS, cl);
        if (helper == null) {
            L.w("找不到 WeatherHelper（com.carwith.launcher.view.weather.a），跳过天气快照埋点");
            return;
        }
        int count = 0;
        // Only static one-argument methods named e are hooked; each match is hooked and counted
        // separately, so every matching overload logs a dump.
        for (Method m : helper.getDeclaredMethods()) {
            if (!"e".equals(m.getName())) continue;
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterTypes().length != 1) continue;
            XposedBridge.hookMethod(m, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // The counter lives only in memory and restarts in each process, so the
                        // first fetch logs 1.
                        L.i("— 天气拉取（第 " + ++sFetchCount + " 次）");
                        dumpWeatherProvider(app);
                    } catch (Throwable t) {
                        L.e("天气快照异常", t);
                    }
                }
            });
            count++;
        }
        if (count > 0) {
            L.i("已 hook 天气拉取入口: com.carwith.launcher.view.weather.a#e 共 " + count + " 个");
        } else {
            L.w("WeatherHelper 里没找到静态 e(单参) 方法");
        }
    }

    private static void hookPostDelayed(Context app) {
        // Every Handler.postDelayed call in the process passes through this hook, so the cheap
        // argument checks run before the stack walk.
        XposedBridge.hookAllMethods(Handler.class, "postDelayed", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    Object[] args = param.args;
                    if (args.length != 2) return;
                    if (!(args[1] instanceof Long)) return;
                    // Requires both the two-argument form and an exact 3,600,000 ms delay; any
                    // other delay, even one from the view model, is left unchanged.
                    if ((Long) args[1] != ORIG_INTERVAL) return;          // 只截 1 小时定时
                    if (!fromWeatherViewModel()) return;                  // 只截 WeatherViewModel 自己的
                    // Replacing the argument before the original method runs schedules the
                    // callback 180 s out; each later hourly post from the view model is rewritten
                    // the same way.
                    param.args[1] = NEW_INTERVAL;                         // 1 小时 → 180 秒排期
                    L.i("天气定时 3600000 → 180000（1 小时改为 180 秒）");
                    dumpWeatherProvider(app);
                } catch (Throwable t) {
                    L.e("天气 postDelayed 处理异常", t);
                }
            }
        });
        L.i("已 hook 天气定时: Handler#postDelayed（仅 WeatherViewModel 的 1 小时档） → 间隔=180 秒 [正式模式]");
    }

    /**
     * Handler.postDelayed 会被所有定时调用到；只要调用栈里有 WeatherViewModel 的类，
     * 就认为是天气定时。
     */
    private static boolean fromWeatherViewModel() {
        // Matches any class name that contains WeatherViewModel anywhere in the stack, including
        // its inner and lambda classes.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement e : stack) {
            String n = e.getClassName();
            if (n != null && n.contains("WeatherViewModel")) return true;
        }
        return false;
    }

    /**
     * 读一条小米天气快照并写入日志（每个值最多 40 字符，整体约 400 字符截断）。
     * 异常（如无权限）只记录，不向外抛。
     */
    private static void dumpWeatherProvider(Context app) {
        // A null context skips the dump entirely.
        if (app == null) return;
        Cursor c = null;
        try {
            c = app.getContentResolver().query(
                    Uri.parse(URI_NORMAL),
                    null, null, null, null);
            if (c == null || !c.moveToFirst()) {
                L.i("天气 Provider: 无数据");
                return;
            }
            StringBuilder sb = new StringBuilder();
            int n = c.getColumnCount();
            for (int i = 0; i < n; i++) {
                String v;
                try { v = c.getString(i); } catch (Throwable t) { v = "<非文本>"; }
                if (v != null && v.length() > 40) v = v.substring(0, 40) + "...";
                sb.append(c.getColumnName(i)).append("=").append(v);
                if (i < n - 1) sb.append(", ");
                // Length is checked after each column, so the text can pass 400 characters by one
                // entry before ... is added and the loop stops.
                if (sb.length() > 400) { sb.append(" ..."); break; }
            }
            L.i("天气 Provider: " + sb);
            sProviderLogged = true;
        } catch (Throwable t) {
            L.w("读天气 Provider 失败（可能无权限）: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
    }
    private static volatile boolean sProviderLogged = false;

    /** 接收天气刷新完成的回传广播，记录发送方后交给 onWeatherUpdated。 */
    private static final class RefreshDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored.
            if (intent == null) return;
            if (!WeatherAppFix.ACTION_DONE.equals(intent.getAction())) return;
            String who;
            try {
                // The sender's uid and first package name only go into the log detail; if the
                // package lookup fails, the uid number is logged as the package.
                int uid = getSentFromUid();
                String pkg = String.valueOf(uid);
                try {
                    String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
                    if (pkgs != null && pkgs.length > 0) pkg = pkgs[0];
                } catch (Throwable ignored) {}
                who = "uid=" + uid + " pkg=" + pkg;
            } catch (Throwable t) {
                // 系统不支持 getSentFromUid 时会抛异常
                who = "unknown(" + t.getClass().getSimpleName() + ")";
            }
            // A missing success extra counts as failure, which still clears the in-flight state; a
            // missing detail appears as null in the log.
            onWeatherUpdated(
                    intent.getBooleanExtra("success", false),
                    "from[" + who + "] " + intent.getStringExtra("detail"));
        }
    }
}
