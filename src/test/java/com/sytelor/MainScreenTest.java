/*
 * Checks the main screen as it follows the controller. The cycle button pages through alt/azimuth,
 * UT date and time, LST, last alignment error, versions and back to RA/Dec. A long press shows the
 * environment line. Status icons follow park, PEC, guiding and limit errors, and a lost link must
 * show no connection. Keep-screen-on and orientation lock are handled through the options menu.
 * Each expected value is built from the controller's own replies, so the checks hold at any clock
 * time.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MainScreenTest extends AppTest {
    /**
     * Two idle seconds after the click give the next poll time to fill the status line before it
     * is read.
     */
    private String cycle(MainActivity main) {
        main.findViewById(R.id.buttonCycle).performClick();
        idle(2);
        return text(main, R.id.StatusGeneral);
    }

    @Test
    public void cycleButtonPagesAndLongPressEnvironment() {
        controller.alignErrorAxis1 = 100;
        controller.alignErrorAxis2 = -50;
        controller.heldAt = System.currentTimeMillis();  // the sky stands still between the app's poll and ours
        MainActivity main = launchMain(7);

        // The controller's alt/azimuth replies mark degrees, minutes and seconds with *, : and #.
        // They are mapped to °, ' and " to match the screen.
        String alt = controller.reply("GA").replace('*', '\u00b0').replace(":", "'").replace("#", "\"");
        String azm = controller.reply("GZ").replace('*', '\u00b0').replace(":", "'").replace("#", "\"");
        assertEquals("A" + alt + " Z" + azm, cycle(main));
        String date = controller.reply("GX81");
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String ut = cycle(main);
        // The GX81 reply is read as MM/DD/YY by position. For example, 03/14/24 must give a line
        // starting with "UT 2024-Mar-14 ".
        assertTrue(ut, ut.startsWith("UT 20" + date.substring(6, 8) + "-" + months[Integer.parseInt(date.substring(0, 2)) - 1] + "-" + date.substring(3, 5) + " "));
        assertTrue(ut, ut.matches("UT .* \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(cycle(main).matches("LST \\d\\d:\\d\\d:\\d\\d"));
        // latitude +45*30 is read as 45: 100" / cos 45 = 141" east, -50" shown as a downward 50"
        assertEquals("Last align: \u25C4141\" \u25BC50\"", cycle(main));
        assertEquals("App 1.0, Mount stand-in 5.1a", cycle(main));
        assertTrue(cycle(main).startsWith("\u03b1"));

        // A long press leaves the paging order and shows the environment line. Five idle seconds
        // let that reply arrive.
        main.findViewById(R.id.buttonCycle).performLongClick();
        idle(5);
        // %% escapes the percent sign. The dew point is formatted with Locale.US, so the decimal
        // point does not depend on the JVM's locale.
        assertEquals(String.format(java.util.Locale.US, "T12.5C P1013mb H55%% DP%.1fC", controller.dewPoint()), text(main, R.id.StatusGeneral));
    }

    @Test
    public void indicatorsFollowTheControllerAndAuxRowOpensAux() {
        controller.pec = 'P';
        controller.parked = true;
        controller.tracking = false;
        controller.guiding = true;
        // The horizon error on the Pos line takes priority over the other status text while it
        // lasts.
        controller.dec = -80;  // below the horizon at the site: error 1
        culminate(controller.ra);  // at any hour, so that dec 20 below is well up
        MainActivity main = launchMain(7);
        // The parked icon replaces the tracking star. PEC shows P and guiding shows ⊕.
        assertEquals("\uD83C\uDD7F", text(main, R.id.StatusTrack));
        assertEquals("P", text(main, R.id.StatusPEC));
        assertEquals("\u2295", text(main, R.id.StatusGuide));
        assertEquals("Below horizon limit", text(main, R.id.StatusPos));

        controller.parked = false;
        controller.tracking = true;
        controller.guiding = false;
        controller.dec = 20;
        // Guide rate 1 from R1 must show as "Guide 0.5x" once the error is cleared and four idle
        // seconds have passed.
        controller.reply("R1");
        idle(4);
        // Either the star or the dot is accepted, since tracking may be shown in either form at
        // the moment of the poll.
        assertTrue(text(main, R.id.StatusTrack).matches("[\u2605\u2022]"));
        assertEquals("\u2022", text(main, R.id.StatusGuide));
        assertEquals("Guide 0.5x", text(main, R.id.StatusPos));

        assertTrue(shown(main, R.id.tableRowAux));
        click(main, R.id.buttonAux, AuxActivity.class);
    }

    @Test
    public void aFeatureReplyWithoutItsTypeLeavesTheOtherFeatures() throws Exception {
        // A feature reply that lacks its type field must not stop the Aux row from showing.
        answering("GXY1", "Camera#");
        assertTrue(shown(launchMain(1), R.id.tableRowAux));
    }

    @Test
    public void losingTheControllerShowsNoConnection() throws Exception {
        MainActivity main = launchMain(1);
        // After the controller closes, four idle seconds let the next poll notice the link has
        // gone.
        controller.close();
        idle(4);
        assertFalse(MyApplication.connectedIP);
        assertEquals("No Connection", text(main, R.id.StatusGeneral));
        assertEquals("Check Wifi/Bluetooth", text(main, R.id.StatusPos));
    }

    @Test
    public void keepScreenOnIsSavedAndOrientationLocks() {
        MainActivity main = launchMain(0);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // A fresh install starts with keep-screen-on off. Selecting the item must persist it
        // through loadKeepScreenOn.
        assertFalse(menu.findItem(R.id.menu_stopSleep).isChecked());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_stopSleep));
        assertTrue(app.loadKeepScreenOn());

        // A second activity must read the saved setting back, both as the window flag and as the
        // checked menu item.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        RoboMenu menu2 = new RoboMenu(again);
        again.onCreateOptionsMenu(menu2);
        again.onPrepareOptionsMenu(menu2);
        assertTrue(menu2.findItem(R.id.menu_stopSleep).isChecked());

        // The flip-lock item toggles. The first selection locks portrait with the value 0, and the
        // second unlocks with -1 and full-user rotation.
        again.onOptionsItemSelected(menu2.findItem(R.id.menu_flipLockOn));
        assertEquals(0, MyApplication.screenOrientation);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
        again.onOptionsItemSelected(menu2.findItem(R.id.menu_flipLockOn));
        assertEquals(-1, MyApplication.screenOrientation);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER, again.getRequestedOrientation());
    }
}
