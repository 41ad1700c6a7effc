/*
 * Stand-in for the Xposed framework's bridge, on the JVM. It keeps the callbacks of each hooked
 * member. dispatch is where a host call of a hooked member lands, as the framework's native hook
 * does on a phone: the host stand-ins, the start and the tests call hooked members through it.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private XposedBridge() {}

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    /** The framework's log; here standard output. */
    public static void log(String text) {
        System.out.println(text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Hooks each method of that name that the class itself declares. */
    public static void hookAllMethods(Class<?> cls, String methodName, XC_MethodHook callback) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) hookMethod(m, callback);
        }
    }

    /** Calls the member itself, without its callbacks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        Method m = (Method) method;
        m.setAccessible(true);
        return m.invoke(thisObject, args);
    }

    /**
     * A call of a hooked member: the before-callbacks, then the original unless one of them set a
     * result, then the after-callbacks; returns the result. A callback that throws is logged and
     * the call goes on, as on a phone.
     */
    public static Object dispatch(Member method, Object thisObject, Object... args) {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, Collections.emptyList());
        for (XC_MethodHook hook : hooks) {
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                log("before " + method.getName() + " failed: " + t);
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                param.setResult(invokeOriginalMethod(method, thisObject, param.args));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        for (XC_MethodHook hook : hooks) {
            try {
                hook.afterHookedMethod(param);
            } catch (Throwable t) {
                log("after " + method.getName() + " failed: " + t);
            }
        }
        return param.getResult();
    }
}
