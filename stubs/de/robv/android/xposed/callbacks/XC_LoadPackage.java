/*
 * Stand-in for the Xposed framework API's load-package callback types: what the framework tells a
 * module about the app it is loaded into.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        /** The host app's own class loader, which finds its classes by name. */
        public ClassLoader classLoader;
    }
}
