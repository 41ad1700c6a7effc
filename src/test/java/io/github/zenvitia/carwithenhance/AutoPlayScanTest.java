/*
 * Checks that the module still finds the car link app's auto-play helper when it appears under a
 * different short name. The host loader hides ra.a and defines rb.a itself. Loading rb.a through
 * that loader must log exactly one scan hit for rb.a. A later d call for QQ Music through the
 * found class must then log the auto-play start once, naming rb.a#d.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AutoPlayScanTest {

    /** The car link app after an update: no ra.a, the helper is rb.a, defined by the app's loader. */
    private final ClassLoader host = new ClassLoader(getClass().getClassLoader()) {
        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // With ra.a unloadable, the helper can only be reached under its new name.
            if (name.equals("ra.a")) throw new ClassNotFoundException(name);
            if (!name.equals("rb.a")) return super.loadClass(name, resolve);
            // Defining rb.a here, not in the parent, makes this loader its defining loader;
            // reusing an earlier definition avoids a second defineClass for the same name, which
            // the JVM rejects.
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            try (InputStream in = getParent().getResourceAsStream("rb/a.class")) {
                byte[] code = in.readAllBytes();
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    };

    @Test
    public void theLoadClassScanHooksAHelperFoundUnderAnotherName() throws Throwable {
        Host.start(host, HookEntry.PKG);
        // Loading goes through the host loader's loadClass, so the scan sees the name being
        // loaded.
        Class<?> helper = (Class<?>) XposedHelpers.callMethod(host, "loadClass", "rb.a");
        assertEquals(1, Host.count("惰性扫描命中: rb.a"));

        XposedHelpers.callMethod(helper.getMethod("b").invoke(null), "d", ResumeFix.QQ, true);
        assertEquals(1, Host.count("上车自动播放开始（rb.a#d）"));
    }
}
