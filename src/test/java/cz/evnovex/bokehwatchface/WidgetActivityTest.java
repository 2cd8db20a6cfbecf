/*
 * Checks which of the single-widget screen's install, activate and configure panels are visible as
 * the widget's installed and active state changes. The activity is launched with the Intent that
 * WidgetActivity.startActivity built, as a real caller would. After the activity is stopped, the
 * test clears the service's widget package and reports a connection failure, and asserts that the
 * panels and finishing state stay as they were.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {
    /**
     * Lists the visible panels in a fixed order by resource entry name, space-separated, e.g.
     * "panelActivate panelConfig"; returns an empty string if none is visible.
     */
    private static String panels(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.panelInstall, R.id.panelActivate, R.id.panelConfig})
            if (activity.findViewById(id).getVisibility() == View.VISIBLE)
                shown.append(activity.getResources().getResourceEntryName(id)).append(' ');
        return shown.toString().trim();
    }

    @Test
    public void singleWidgetScreenOffersInstallActivateAndConfigure() throws Exception {
        Host host = new Host();
        // Installed with the face's certificate, so the screen offers Activate rather than
        // Install.
        host.installPackage("com.example.a", Host.APP_CERTIFICATE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WidgetActivity.startActivity(caller, "com.example.a", "Alpha", "About Alpha", true);
        ActivityController<WidgetActivity> controller = Robolectric.buildActivity(WidgetActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        Activity activity = controller.get();
        Host.idle();

        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("About Alpha", ((TextView) activity.findViewById(R.id.descriptionInfo)).getText().toString());
        assertEquals("panelActivate panelConfig", panels(activity));

        activity.findViewById(R.id.buttonActivate).performClick();
        Host.idle();
        // Activate stores the package in the service's extension settings, and the activate panel
        // then hides.
        assertEquals("com.example.a", host.watchInterfaceService.getExtensionSettings().getWidgetPackage());
        assertEquals("panelConfig", panels(activity));

        // a stopped screen hears nothing more from the service
        controller.pause().stop();
        host.watchInterfaceService.getExtensionSettings().setWidgetPackage(null);
        // Neither the cleared package nor the failure changes the stopped screen, and the screen
        // does not finish.
        host.watchInterfaceService.onConnectionFailed(new ConnectionResult(null));
        Host.idle();
        assertEquals("panelConfig", panels(activity));
        assertFalse(activity.isFinishing());

        WidgetActivity.startActivity(caller, "com.example.b", "Beta", "About Beta", false);
        Activity notInstalled = Robolectric.buildActivity(WidgetActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        Host.idle();
        // com.example.b is never installed, so only the install panel shows.
        assertEquals("panelInstall", panels(notInstalled));
    }
}
