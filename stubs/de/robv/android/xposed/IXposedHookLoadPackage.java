/*
 * Stand-in for the Xposed framework API's load-package hook: the framework creates the class that
 * assets/xposed_init names and calls handleLoadPackage once for each app in the module's scope.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
