/*
 * Receives a broadcast whose data URI names a package and passes that package name to
 * BokehWatchFaceService.notifyPackageAdded.
 */
package cz.evnovex.bokehwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallationListener extends BroadcastReceiver
{
    private static final String TAG = "InstallationListener";

    public InstallationListener()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v(TAG, "onReceive received");
        // The scheme-specific part is the text after the URI scheme, which the code treats as the
        // package name; an intent without data would throw here.
        final String packageName =
                intent.getData().getSchemeSpecificPart();

        Log.d(TAG, "Package name is: "+packageName);
        BokehWatchFaceService.notifyPackageAdded(context, packageName);
    }
}
