/*
 * On a fresh start (not a restore), takes the notificationTimestamp extra from the launching
 * intent and, if present and non-negative, saves it as lastTimestamp in the private
 * "notifications" preferences, but only when the stored value is older.
 */
package cz.evnovex.bokehwatchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BWFFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            long notificationTimestamp = getIntent().getLongExtra("notificationTimestamp", -1);
            if (notificationTimestamp >= 0) {
                SharedPreferences prefs = getSharedPreferences("notifications", Context.MODE_PRIVATE);
                if (prefs.getLong("lastTimestamp", 0) < notificationTimestamp) {
                    prefs.edit().putLong("lastTimestamp", notificationTimestamp).apply();
                }
            }
        }

    }

}
