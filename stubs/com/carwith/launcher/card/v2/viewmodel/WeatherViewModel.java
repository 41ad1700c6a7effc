/*
 * Stand-in for the car link app's weather card view model. d, its refresh entry, reads the weather
 * through the weather helper and posts its next refresh an hour out on the main looper. Its calls
 * of hooked members go through XposedBridge.dispatch, where the framework's hook lands on a phone.
 */
package com.carwith.launcher.card.v2.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.carwith.launcher.view.weather.a;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public class WeatherViewModel {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** What the card shows. */
    private String weather;

    public WeatherViewModel(Context context) {
        this.context = context;
    }

    public void d() throws NoSuchMethodException {
        weather = (String) XposedBridge.dispatch(a.class.getMethod("e", Context.class), null, context);
        Runnable next = () -> XposedHelpers.callMethod(this, "d");
        XposedBridge.dispatch(Handler.class.getMethod("postDelayed", Runnable.class, long.class),
                handler, next, 3_600_000L);
    }
}
