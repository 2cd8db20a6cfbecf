/*
 * Starts Crashlytics crash reporting as soon as the application process is created.
 */
package cz.evnovex.bokehwatchface;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

public class WatchApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Crashlytics.start(this);
	}
}
