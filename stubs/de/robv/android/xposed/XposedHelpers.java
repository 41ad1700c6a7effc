/*
 * Stand-in for the Xposed framework API's reflection helpers.
 */
package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public final class XposedHelpers {
    private XposedHelpers() {}

    /** The class by name in that loader, or null when the loader has none. */
    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Calls the first method of that name, in the object's class or above, that takes these
     * arguments; the call goes through the hooks, as a reflective call of a hooked method does.
     */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && takes(m.getParameterTypes(), args)) {
                    return XposedBridge.dispatch(m, obj, args);
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }

    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> boxed = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] == null ? types[i].isPrimitive() : !boxed.isInstance(args[i])) return false;
        }
        return true;
    }
}
