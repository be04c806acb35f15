/*
 * Checks a cold start with no controller reachable. The launcher intent must resolve to
 * MainActivity, and the application must be MyApplication. The main screen then shows the
 * no-connection status. Guide only warns with a toast, Site selection opens nothing, and the
 * Configure menu still opens.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {
    @Test
    public void launcherStartsMainScreenWithoutControllerAndItsMenuOpensConfigure() throws Exception {
        // Closing the controller before the activity is built means the first connection attempt
        // fails. The status lines therefore show the disconnected text from the start.
        controller.close();
        app.saveConnectionAddress("00:00:00:00:00:00");
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.sytelor");
        // Resolving through the package manager proves the manifest marks MainActivity as the
        // launcher entry, not just that the class can be built.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof MyApplication);

        // The launch intent itself is passed to the builder, so the activity starts as the
        // launcher would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("No Connection", text(main, R.id.StatusGeneral));
        assertEquals("Check Wifi/Bluetooth", text(main, R.id.StatusPos));

        shadowOf(main).clearNextStartedActivities();  // no address yet: the app asks for Bluetooth and offers Configure
        main.findViewById(R.id.buttonGuide).performClick();
        assertEquals("No connection to the controller", toast());
        // With no connection, Site selection must start nothing; the null check on the next
        // started activity proves it.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_siteSelection));
        assertNull(shadowOf(main).getNextStartedActivity());
        menu(main, R.id.menu_configure, ConfigureActivity.class);
    }
}
