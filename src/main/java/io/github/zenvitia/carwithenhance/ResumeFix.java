/*
 * During a short window that opens when the host's auto-play entry fires for the QQ package, play
 * commands sent to that package are blocked. The first blocked command starts a background thread.
 * It polls the package's media session until a non-empty title appears, then resumes through
 * MediaController's play(); if that fails, it replays the original command. After a successful
 * resume, a guard period skips back to the captured target's queue item (or re-sends play() when
 * the queue lacks it) whenever the session title drifts from that target. install must run first,
 * because it stores the Context that every session query uses.
 */
package io.github.zenvitia.carwithenhance;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CarWith 播放恢复。
 * 在上车自动播放窗口内拦截 CarWith 发给 QQ 音乐的播歌单命令（play* / playSong），
 * 轮询 QQ 音乐媒体会话直到 title 非空，再通过 MediaController 发 play() 续播；
 * 续播失败则放行原始命令。续播成功后进入短时守护期，title 被顶成别的歌时纠正回目标。
 */
public final class ResumeFix {
    /**
     * Compared against the entry hook's first argument and against each MediaController's package
     * name.
     */
    public static final String QQ = "com.tencent.qqmusic";

    // 辅助类候选：未命中则惰性扫描 loadClass 按结构匹配兜底（应对类名变化）。
    private static final String[] HELPER_CANDIDATES = { "ra.a" };
    // 上车自动播放后的拦截窗口。
    private static final long AUTO_WINDOW_MS = 20_000L;
    // 拦截后轮询 QQ 会话就绪的上限。
    private static final long WAIT_MS = 8_000L;
    /**
     * Sleep between session polls in waitForTitle; with WAIT_MS of 8000 this allows about 21
     * polls, because the deadline is checked after each poll.
     */
    private static final long POLL_MS = 400L;
    // 续播成功后的守护期：期间 title 被顶成别的立刻纠正回目标。
    private static final long GUARD_MS = 12_000L;
    /**
     * Caps corrections in one guard period; a fourth drift ends the guard instead of correcting
     * it.
     */
    private static final int MAX_RECOVER = 3;

    /**
     * Set by install; startIntercept does nothing while it is null, and every session helper
     * depends on it.
     */
    private static volatile Context sApp;
    /**
     * Zero means no window has opened yet, which inAutoWindow treats as closed; onCommand also
     * moves it forward on the first intercepted command.
     */
    private static volatile long sAutoCtxAt = 0;   // 上车自动播放开始时间（窗口起点）
    /**
     * Epoch milliseconds; play commands before this time are still blocked after the auto window
     * has closed, and guard's loop runs until it.
     */
    private static volatile long sGuardUntil = 0;  // 守护期截止
    private static volatile String sTargetTitle = null; // 本次恢复的目标歌曲 title（守护期用）
    /**
     * Keeps the entry method hooked at most once and makes the loadClass scan stop doing work once
     * a helper is found.
     */
    private static volatile boolean sEntryHooked = false;
    private static volatile boolean sCmdHooked = false;
    /**
     * Stops installLazyScan from registering a second loadClass hook.
     */
    private static volatile boolean sScanning = false;
    /**
     * Allows at most one resume thread at a time.
     */
    private static volatile boolean sIntercepting = false;
    /**
     * Counts only classes that passed the loader and name-length filters.
     */
    private static volatile int sScanCount = 0;
    /**
     * The entry hook resets it each round; value 1 marks the command that triggers the resume, and
     * higher values are dropped.
     */
    private static volatile int sInterceptCount = 0; // 本轮上车已拦截的播歌条数
    // 窗口内出现过的"非播歌"命令及次数：诊断用。
    private static final Map<String, Integer> sOtherCmds = new ConcurrentHashMap<>();

    private ResumeFix() {}

    /** 安装播放命令拦截与自动播放入口 hook */
    static void install(ClassLoader cl, Context app) {
        // Stored before any hook is installed, so callbacks that fire right away already see the
        // context.
        sApp = app;
        try {
            // Each hook has its own try, so a failure in one still lets the other install.
            hookPlayCommand(cl);
        } catch (Throwable t) {
            L.e("安装播放命令拦截失败", t);
        }
        try {
            hookAutoPlayEntry(cl);
        } catch (Throwable t) {
            L.e("安装自动播放入口 hook 失败", t);
        }
    }

    // ---- 自动播放入口 hook：识别 CarWith 上车自动播放的起点 ----

    private static void hookAutoPlayEntry(final ClassLoader cl) {
        // The lazy scan is used only when no candidate name exists and also passes the structural
        // check.
        Class<?> cls = findHelper(cl);
        if (cls != null) {
            doHookEntry(cls);
        } else {
            L.w("候选类名未命中，启用惰性扫描（应对 CarWith 大版本更新后的类名变化）");
            installLazyScan(cl);
        }
    }

    /** 按候选名查找自动播放辅助类，结构匹配失败视为不命中 */
    private static Class<?> findHelper(ClassLoader cl) {
        for (String name : HELPER_CANDIDATES) {
            // A failure on one candidate is caught here, so the next name is still tried.
            try {
                // findClassIfExists 类不存在时返回 null
                Class<?> c = XposedHelpers.findClassIfExists(name, cl);
                if (c == null) {
                    L.w("候选 " + name + " 不存在");
                    continue;
                }
                if (looksLikeHelper(c)) {
                    L.i("候选类命中: " + name);
                    return c;
                }
                L.w("候选 " + name + " 存在但结构不符");
            } catch (Throwable t) {
                L.w("试 " + name + " 出错: " + t);
            }
        }
        return null;
    }

    /** 结构匹配：自动播放辅助类的三个方法特征（类名无关） */
    private static boolean looksLikeHelper(Class<?> c) {
        try {
            // The class must declare all three shapes: a (String, boolean) method returning void,
            // a (String) method returning boolean, and a static no-argument method returning the
            // class itself. For example, a class with only the first two is rejected.
            boolean entry = false, find = false, self = false;
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 2 && p[0] == String.class && p[1] == boolean.class
                        && m.getReturnType() == void.class) {
                    entry = true;
                } else if (p.length == 1 && p[0] == String.class
                        && m.getReturnType() == boolean.class) {
                    find = true;
                } else if (p.length == 0 && Modifier.isStatic(m.getModifiers())
                        && c.equals(m.getReturnType())) {
                    self = true;
                }
            }
            return entry && find && self;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 锁定上车自动播放入口方法并安装窗口起点捕获 hook。 */
    private static void doHookEntry(Class<?> cls) {
        // The lazy scan calls this under the class lock, so the flag is checked again there before
        // this point is reached.
        if (sEntryHooked) return;
        Method entry = null;
        for (Method m : cls.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // Takes the first (String, boolean) void method returned by getDeclaredMethods; that
            // order is unspecified, so with several such methods any one of them may be chosen.
            if (p.length == 2 && p[0] == String.class && p[1] == boolean.class
                    && m.getReturnType() == void.class) { entry = m; break; }
        }
        if (entry == null) {
            L.e("结构匹配到类但找不到入口方法: " + cls.getName());
            return;
        }
        // Set before hookMethod runs; if hooking throws, the flag still reads true and no further
        // attempt is made.
        sEntryHooked = true;

        final Method entryRef = entry;
        XposedBridge.hookMethod(entry, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    String pkg = (String) param.args[0];
                    // Entry calls for other packages leave the window state untouched.
                    if (!QQ.equals(pkg)) return;
                    // Opens a new round: the window starts now, the counter is zeroed so the next
                    // play command becomes number 1, the old target is cleared and the diagnostic
                    // counts are emptied.
                    sAutoCtxAt = System.currentTimeMillis();
                    sInterceptCount = 0;
                    sTargetTitle = null;
                    sOtherCmds.clear();
                    L.i("上车自动播放开始（" + cls.getName() + "#" + entryRef.getName() + "），开启接管窗口 " + AUTO_WINDOW_MS + "ms");
                } catch (Throwable e) {
                    L.e("入口 hook 异常", e);
                }
            }
        });
        L.i("已 hook 自动播放入口: " + cls.getName() + "#" + entry.getName());
    }

    // ---- 惰性扫描：候选类名都没命中时兜底，从 CarWith 加载的类里找辅助类 ----

    private static void installLazyScan(final ClassLoader cl) {
        if (sScanning) return;
        sScanning = true;
        try {
            // Hooks every loadClass overload on ClassLoader, so every class lookup in the process
            // passes through here; the filters below keep the cost down.
            XposedBridge.hookAllMethods(ClassLoader.class, "loadClass",
                    new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam param) {
                            if (sEntryHooked) return;
                            // Once 8000 classes have been examined, each call returns here
                            // immediately.
                            if (sScanCount > 8000) return; // 软上限，避免常驻扫描开销
                            try {
                                Object r = param.getResult();
                                if (!(r instanceof Class)) return;
                                Class<?> c = (Class<?>) r;
                                // Only classes defined by the host's own loader are examined.
                                if (c.getClassLoader() != cl) return;
                                String n = c.getName();
                                // Names longer than 16 characters are skipped before counting, so
                                // they do not use up the 8000 budget.
                                if (n == null || n.length() > 16) return; // 混淆短名
                                sScanCount++;
                                if (looksLikeHelper(c)) {
                                    // The flag is read again under the lock, so two loader threads
                                    // that match at once hook the entry only once.
                                    synchronized (ResumeFix.class) {
                                        if (sEntryHooked) return;
                                        L.i("惰性扫描命中: " + n);
                                        doHookEntry(c);
                                    }
                                }
                            } catch (Throwable ignored) {
                                // 扫描失败静默跳过
                            }
                        }
                    });
            L.i("惰性扫描已安装");
        } catch (Throwable t) {
            L.e("惰性扫描安装失败", t);
        }
    }

    // ---- 播放命令拦截 ----

    private static void hookPlayCommand(final ClassLoader cl) {
        Class<?> cmdProxy = XposedHelpers.findClassIfExists(
                "com.tencent.qqmusic.third.api.contract.IQQMusicApi$Stub$Proxy", cl);
        if (cmdProxy == null) {
            L.e("找不到 IQQMusicApi$Stub$Proxy，播放命令拦截未安装（功能退化为原样）");
            return;
        }
        int n = 0;
        for (Method m : cmdProxy.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // Every declared method whose first two parameters are String and Bundle is hooked;
            // the String argument is treated as the command name.
            if (p.length >= 2 && p[0] == String.class && p[1] == Bundle.class) {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    // A before-hook is needed so that setResult can stop the proxy call from
                    // running.
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        try { onCommand(param); }
                        catch (Throwable e) { L.e("播放命令 hook 异常", e); }
                    }
                });
                n++;
            }
        }
        if (n == 0) {
            L.e("IQQMusicApi$Stub$Proxy 里找不到 execute/executeAsync");
            return;
        }
        sCmdHooked = true;
        L.i("已 hook 播放命令: " + cmdProxy.getName() + " 共 " + n + " 个方法");
    }

    /** 命令到达：在自动播放窗口或守护期内拦截播歌命令；第 1 条启动续播流程，其余丢弃。
     *  非播歌命令只做计数。 */
    private static void onCommand(XC_MethodHook.MethodHookParam param) {
        String cmd = (String) param.args[0];
        if (cmd == null) return;
        // Any name starting with "play" counts, as does a name containing "playSong" anywhere, for
        // example one that starts with another word.
        boolean isPlay = cmd.startsWith("play") || cmd.contains("playSong");
        boolean auto = inAutoWindow();
        boolean guard = System.currentTimeMillis() < sGuardUntil; // 守护期内
        if (!isPlay) {
            // 诊断：记录窗口内的非播歌命令
            if (auto || guard) {
                // Counts each non-play name per round, starting at 1.
                Integer c = sOtherCmds.get(cmd);
                sOtherCmds.put(cmd, (c == null ? 0 : c) + 1);
            }
            return;
        }
        // Outside both periods, play commands go through untouched.
        if (!auto && !guard) return;

        // Setting a result in a before-hook skips the original method; the caller receives null.
        param.setResult(null); // 阻断原命令
        sInterceptCount++;
        // Captured once, so the branch and the log use the same number.
        int idx = sInterceptCount;
        Bundle b = (param.args.length > 1) ? (Bundle) param.args[1] : null;
        if (idx == 1) {
            L.i("★ 拦截播歌单命令 [" + cmd + "] 第 1 条，等 QQ 音乐恢复会话（上限 " + WAIT_MS + "ms）");
            L.i("  参数: " + brief(b));
            L.i("  期间其他命令: " + otherCmdsBrief());
            dumpCurrentSession("  拦截时会话", sApp);
            // Restarting the window here keeps later play commands blocked for 20 s from this one,
            // which covers the up to 8 s wait on the worker thread.
            sAutoCtxAt = System.currentTimeMillis(); // 窗口起点重置，保持拦其余命令
            // The arguments are cloned so that the fallback replays the values this call received.
            startIntercept(param.method, param.thisObject, param.args.clone(), cmd);
        } else {
            L.i("★ 追加拦截 CarWith 补发命令 [" + cmd + "] 第 " + idx + " 条 —— 已丢弃");
            L.i("  参数: " + brief(b));
        }
    }

    /** 后台线程：等待 QQ 会话 title 非空（上限 WAIT_MS）→ play() → guard() 守护。
     *  未拿到 title 或 play() 失败时放行原始命令。 */
    private static void startIntercept(final Member orig, final Object self,
                                        final Object[] args, final String cmd) {
        if (sIntercepting) return;
        sIntercepting = true;
        final Context ctx = sApp;
        // Without a context, the flag is cleared and the already-blocked command is neither
        // resumed nor replayed.
        if (ctx == null) { sIntercepting = false; return; }
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                try {
                    long t0 = System.currentTimeMillis();
                    // Blocks for up to WAIT_MS on this worker thread, not on the thread that sent
                    // the command.
                    String title = waitForTitle(ctx, QQ, WAIT_MS);
                    long dt = System.currentTimeMillis() - t0;
                    if (title == null) {
                        L.w("等待超时 " + dt + "ms，未拿到 title");
                    } else {
                        L.i("会话已恢复 title=" + title + "，耗时 " + dt + "ms");
                        // Stored before play() so that guard has a target to compare against.
                        sTargetTitle = title; // 守护期纠偏目标
                        ok = play(ctx, QQ);
                        L.i("续播 play() " + (ok ? "成功" : "失败"));
                    }
                } catch (Throwable e) {
                    L.e("等待/续播过程异常", e);
                } finally {
                    // Cleared before guard runs, so while the guard loop is running a later
                    // round's first command can start another thread.
                    sIntercepting = false;
                }
                if (ok) {
                    // The guard runs on this same worker thread, which stays alive for up to
                    // GUARD_MS more.
                    guard(ctx);
                } else {
                    // 续播失败：放行原命令保底
                    L.w("降级：执行原始播歌单命令");
                    try {
                        // invokeOriginalMethod bypasses the hooks, so the replayed command is not
                        // blocked again.
                        XposedBridge.invokeOriginalMethod(orig, self, args);
                        L.i("原始命令已放行");
                    } catch (Throwable e) {
                        L.e("放行原始命令失败", e);
                    }
                }
            }
        }, "cwe-resume").start();
    }

    /** 续播后的守护期：title 被顶成别的歌时切回目标曲目，最多纠正 MAX_RECOVER 次。 */
    private static void guard(Context ctx) {
        // The deadline is set before the target check, so onCommand treats the next 12 s as guard
        // time even when the target is null and the loop is skipped.
        sGuardUntil = System.currentTimeMillis() + GUARD_MS;
        String target = sTargetTitle;
        if (target == null) return;
        L.i("进入守护期 " + GUARD_MS + "ms，目标 title=" + target);
        int fixes = 0;
        while (System.currentTimeMillis() < sGuardUntil) {
            // Checks every 500 ms; an interrupt ends the guard without the closing check.
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            String cur = currentTitle(ctx, QQ);
            // A missing session or title counts as no drift.
            if (cur == null || target.equals(cur)) continue;
            // With MAX_RECOVER at 3, the first three drifts each trigger a correction; the fourth
            // returns here.
            if (fixes >= MAX_RECOVER) {
                L.w("已被顶成 " + cur + "，纠正次数达上限，放弃守护");
                return;
            }
            fixes++;
            L.w("⚠ 被顶成 " + cur + "，第 " + fixes + " 次纠回 " + target);
            // The next tick compares the title again.
            playTitle(ctx, QQ, target);
        }
        L.i("守护期结束，最终 title=" + currentTitle(ctx, QQ));
    }

    // ---- 工具 ----

    /** 通过 getSystemService 获取 MediaSessionManager */
    private static MediaSessionManager msm(Context ctx) {
        return (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    /** 窗口内出现过的非播歌命令摘要 */
    private static String otherCmdsBrief() {
        // Otherwise the result joins entries as name×count separated by commas, in the map's
        // iteration order.
        if (sOtherCmds.isEmpty()) return "无";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : sOtherCmds.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append("×").append(e.getValue());
        }
        return sb.toString();
    }

    /** 当前是否位于上车自动播放窗口内（有起点且未超窗口） */
    private static boolean inAutoWindow() {
        long at = sAutoCtxAt;
        // For example, with a start at 1000, a check at 21000 gives 20000 ≤ 20000 and is inside
        // the window, while a check at 21001 is outside.
        return at > 0 && (System.currentTimeMillis() - at) <= AUTO_WINDOW_MS;
    }

    /** Bundle 摘要（排障用） */
    private static String brief(Bundle b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder();
        try {
            for (String k : b.keySet()) {
                String v = String.valueOf(b.get(k));
                // Values are cut to 120 characters plus an ellipsis, so large payloads do not
                // flood the output.
                if (v.length() > 120) v = v.substring(0, 120) + "...";
                sb.append(k).append("=").append(v).append(" | ");
            }
        } catch (Throwable e) {
            sb.append("读取异常:").append(e);
        }
        return sb.toString();
    }

    /** 打印 QQ 音乐会话快照，便于排障 */
    private static void dumpCurrentSession(String label, Context ctx) {
        if (ctx == null) return;
        try {
            MediaSessionManager msm = msm(ctx);
            if (msm == null) { L.i(label + ": MediaSessionManager null"); return; }
            // A null listener component asks for all active sessions; any SecurityException or
            // other error is caught below.
            List<MediaController> sessions = msm.getActiveSessions(null);
            if (sessions == null || sessions.isEmpty()) {
                L.i(label + ": 当前无任何媒体会话"); return;
            }
            boolean any = false;
            for (MediaController c : sessions) {
                if (!QQ.equals(c.getPackageName())) continue;
                any = true;
                MediaMetadata md = c.getMetadata();
                CharSequence title = md == null ? null : md.getText(MediaMetadata.METADATA_KEY_TITLE);
                CharSequence artist = md == null ? null : md.getText(MediaMetadata.METADATA_KEY_ARTIST);
                // -1 in place of state and position means the session reports no playback state.
                int ps = c.getPlaybackState() == null ? -1 : c.getPlaybackState().getState();
                long pos = c.getPlaybackState() == null ? -1 : c.getPlaybackState().getPosition();
                L.i(label + ": title=" + title + " artist=" + artist
                        + " state=" + ps + " pos=" + pos);
            }
            if (!any) L.i(label + ": 会话列表里没有 QQ 音乐（进程可能还没起来）");
        } catch (Throwable t) {
            L.e(label + " 失败", t);
        }
    }

    /** 返回指定包第一个 title 非空的会话 title，没有则返回 null。 */
    private static String currentTitle(Context ctx, String pkg) {
        try {
            MediaSessionManager msm = msm(ctx);
            if (msm == null) return null;
            List<MediaController> sessions = msm.getActiveSessions(null);
            // Any failure below also yields null, which guard treats as no drift.
            if (sessions == null) return null;
            for (MediaController c : sessions) {
                if (!pkg.equals(c.getPackageName())) continue;
                MediaMetadata md = c.getMetadata();
                CharSequence t = md == null ? null : md.getText(MediaMetadata.METADATA_KEY_TITLE);
                if (t != null && t.length() > 0) return t.toString();
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * 轮询指定包的媒体会话，直到其 metadata.title 非空或超时。
     * 命中返回 title；超时、被中断或获取会话失败返回 null。
     */
    private static String waitForTitle(Context ctx, String pkg, long timeout) {
        MediaSessionManager msm = msm(ctx);
        if (msm == null) { L.e("MediaSessionManager 为 null"); return null; }
        // deadline - timeout recovers the start time for the elapsed figure in the hit log.
        long deadline = System.currentTimeMillis() + timeout;
        int round = 0;

        while (true) {
            round++;
            List<MediaController> sessions;
            try {
                // A failure here ends polling at once instead of retrying until the deadline.
                sessions = msm.getActiveSessions(null);
            } catch (Throwable t) {
                L.e("getActiveSessions 失败（可能缺 MEDIA_CONTENT_CONTROL 权限）", t);
                return null;
            }
            if (sessions != null) {
                for (MediaController c : sessions) {
                    if (!pkg.equals(c.getPackageName())) continue;
                    MediaMetadata md = c.getMetadata();
                    CharSequence title = md == null ? null : md.getText(MediaMetadata.METADATA_KEY_TITLE);
                    if (title != null && title.length() > 0) {
                        L.i("  第 " + round + " 轮命中 title=" + title
                                + "（" + (System.currentTimeMillis() - (deadline - timeout)) + "ms）");
                        return title.toString();
                    }
                }
            }
            // The check comes after the poll, so even a zero timeout polls once.
            if (System.currentTimeMillis() >= deadline) break;
            // An interrupt ends the wait the same way a timeout does.
            try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { break; }
        }
        L.w("共扫 " + round + " 轮未拿到 title");
        return null;
    }

    /** 在指定包的播放队列里找到该 title 的曲目并切过去；队列里没有时退回 play()。 */
    private static void playTitle(Context ctx, String pkg, String title) {
        try {
            MediaSessionManager msm = msm(ctx);
            List<MediaController> sessions = msm == null ? null : msm.getActiveSessions(null);
            if (sessions != null) {
                for (MediaController c : sessions) {
                    if (!pkg.equals(c.getPackageName())) continue;
                    List<MediaSession.QueueItem> queue = c.getQueue();
                    if (queue == null) continue;
                    for (MediaSession.QueueItem q : queue) {
                        CharSequence t = q.getDescription().getTitle();
                        if (t != null && title.contentEquals(t)) {
                            c.getTransportControls().skipToQueueItem(q.getQueueId());
                            return;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            L.e("skipToQueueItem 异常", t);
        }
        play(ctx, pkg);
    }

    private static boolean play(Context ctx, String pkg) {
        try {
            MediaSessionManager msm = msm(ctx);
            if (msm == null) {
                return false;
            }
            List<MediaController> sessions = msm.getActiveSessions(null);
            if (sessions == null) {
                return false;
            }
            MediaController target = null;
            // Prefers the first controller of the package whose metadata has a title; only the
            // title's presence is checked here, not whether it is empty. Otherwise it falls back
            // to the first controller of that package.
            for (MediaController c : sessions) {
                if (!pkg.equals(c.getPackageName())) continue;
                MediaMetadata md = c.getMetadata();
                if (md != null && md.getText(MediaMetadata.METADATA_KEY_TITLE) != null) {
                    target = c; break;
                }
                if (target == null) target = c;
            }
            if (target == null) {
                L.w("找不到 QQ 音乐的 MediaController");
                return false;
            }
            // A true result means only that the play command was sent, not that playback started.
            target.getTransportControls().play();
            return true;
        } catch (Throwable t) {
            L.e("play() 异常", t);
            return false;
        }
    }
}
