/*
 * Logging helper that sends each message to Logcat, to the Xposed log and, once init has bound a
 * file, to an appended text file. init uses the external files directory, falls back to the
 * internal one, and only its first successful call with a non-null Context takes effect. write
 * rolls the file over to carwith_enhance.log.1 and replaces any earlier copy, so at most two log
 * files exist.
 */
package io.github.zenvitia.carwithenhance;

import android.content.Context;
import android.util.Log;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 简易日志工具。日志写到应用外部文件目录（不可用时退回内部文件目录）下的 carwith_enhance.log，
 * 同时也打到 Logcat 和 XposedBridge.log（LSPosed 日志）。
 */
public final class L {
    private L() {}

    private static final String TAG = "CarWithEnhance";
    private static final String NAME = "carwith_enhance.log";
    /**
     * 512 * 1024 = 524288 bytes. The size is checked before each append, so the file can exceed
     * this by one line.
     */
    private static final long MAX_SIZE = 512 * 1024; // 512KB 滚动
    /**
     * Used only inside the synchronized write, since SimpleDateFormat keeps mutable state.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * volatile so a file set by init is seen by writers on other threads; null means file logging
     * is off.
     */
    private static volatile File sFile;

    /** 注入后绑定 Context，确定日志文件位置。 */
    static void init(Context ctx) {
        if (ctx == null || sFile != null) return;
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) dir = ctx.getFilesDir();
            sFile = new File(dir, NAME);
            // Logged after sFile is set, so this line also reaches the file.
            i("日志文件: " + sFile.getAbsolutePath());
        } catch (Throwable t) {
            Log.e(TAG, "日志初始化失败", t);
        }
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
        xlog(msg);
        write("I", msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
        xlog(msg);
        write("W", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        xlog(msg);
        write("E", msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
        // Unlike the other methods, this skips the Xposed log and records only the throwable's
        // class and message in the file, not its stack trace.
        write("E", msg + " :: " + (t == null ? "null" : t.getClass().getSimpleName() + ": " + t.getMessage()));
    }

    private static void xlog(String msg) {
        try { XposedBridge.log("[CarWithEnhance] " + msg); } catch (Throwable ignored) {}
    }

    private static synchronized void write(String level, String msg) {
        File f = sFile;
        if (f == null) return;
        // Any I/O error drops the line silently, so logging never throws into the hooked app.
        try {
            // Example: a 600 KB file is renamed to .1, and the FileWriter below then starts a
            // fresh file.
            if (f.length() > MAX_SIZE) {
                File old = new File(f.getParentFile(), NAME + ".1");
                if (old.exists()) old.delete();
                f.renameTo(old);
            }
            try (FileWriter w = new FileWriter(f, true)) {
                w.write(FMT.format(new Date()) + " " + level + " " + msg + "\n");
            }
        } catch (Throwable ignored) {}
    }
}
