/*
 * Stand-in for crash reporting (Crashlytics), a service that is not rebuilt here: start only logs
 * that reporting would begin, and nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting started for " + context.getPackageName());
    }
}
