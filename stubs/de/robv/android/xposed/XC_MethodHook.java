/*
 * Stand-in for the Xposed framework API's method hook: callbacks that XposedBridge.dispatch runs
 * before and after a hooked member.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        /** Set by setResult; a before-callback that sets it skips the original member. */
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }
}
