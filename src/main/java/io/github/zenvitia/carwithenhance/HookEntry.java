/*
 * Xposed entry point that acts only in the carlink and weather2 processes. In those processes it
 * hooks Application.onCreate, and after the app's own onCreate has run it binds the L log file to
 * the app Context. It then installs ResumeFix and WeatherFix with the target's class loader in
 * carlink, or WeatherAppFix in weather2. Logging is initialised first because L writes nothing to
 * the file until init has run.
 */
package io.github.zenvitia.carwithenhance;

import android.app.Application;
import android.content.Context;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** 模块入口：hook com.miui.carlink / com.miui.weather2 的 Application.onCreate。 */
public class HookEntry implements IXposedHookLoadPackage {

    public static final String PKG = "com.miui.carlink";
    public static final String WEATHER_PKG = "com.miui.weather2";

    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        // Any other package returns at once, so no hook is placed in its process.
        if (!PKG.equals(lp.packageName) && !WEATHER_PKG.equals(lp.packageName)) return;
        XposedBridge.log("[CarWithEnhance] 注入进程 " + lp.processName);
        try {
            XposedBridge.hookAllMethods(Application.class, "onCreate", new XC_MethodHook() {
                // Runs after the app's own onCreate, when thisObject is the Application and can
                // serve as the Context.
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Context app = (Context) param.thisObject;
                        // Must come before every L call below, or those lines reach only Logcat
                        // and the Xposed log.
                        L.init(app);
                        L.i("==================== CarWithEnhance 启动 ====================");
                        L.i("进程=" + lp.processName
                                + " pid=" + android.os.Process.myPid() + " 包名=" + lp.packageName);
                        if (PKG.equals(lp.packageName)) {
                            ResumeFix.install(lp.classLoader, app);
                            WeatherFix.install(lp.classLoader, app);
                        } else {
                            // com.miui.weather2 进程
                            WeatherAppFix.install(app);
                        }
                        L.i("安装流程结束");
                    } catch (Throwable err) {
                        // Catching here lets the host app's startup go on when an install fails.
                        // L.e with a Throwable writes to Logcat and the file but not to the Xposed
                        // log.
                        L.e("初始化失败", err);
                    }
                }
            });
        } catch (Throwable e) {
            // L is not bound yet at this point, so the failure goes straight to the Xposed log.
            XposedBridge.log("[CarWithEnhance] hook Application.onCreate 失败: " + e);
        }
    }
}
