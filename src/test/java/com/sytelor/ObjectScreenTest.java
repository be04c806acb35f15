/*
 * Checks the controls of the object screen reached from the Messier list. The arrows step through
 * catalogue entries, with each step sending a new target. Held N/S buttons nudge Dec, and the
 * reverse toggle flips their direction. A confirmed long-press Sync sets the position to the
 * target. Abort stops a slew, and a slew paused at home resumes when the same button reads
 * Continue. The menu locks browsing, starts a spiral search and sets guide rates.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** The object screen's controls: browse, nudge, reverse, Sync, Abort/Continue and its menu. */
public class ObjectScreenTest extends AppTest {
    /**
     * One idle second after picking a row lets the object screen load its target and the first
     * status.
     */
    private GotoObjectActivity openMessier(int row) {
        GotoActivity list = click(launchMain(1), R.id.buttonMessier, GotoActivity.class);
        GotoObjectActivity object = CatalogTest.pick(list, row);
        idle(1);
        return object;
    }

    /** Holds the button for half a second; returns how far the stand-in's Dec moved. */
    private double hold(GotoObjectActivity object, int button) throws InterruptedException {
        // Dec is read before and after, and GU brings the controller's position up to date before
        // the difference is taken. The sign of the result gives the direction of motion.
        double before = controller.dec;
        GuideTest.touch(object.findViewById(button), MotionEvent.ACTION_DOWN);
        Thread.sleep(500);
        GuideTest.touch(object.findViewById(button), MotionEvent.ACTION_UP);
        controller.reply("GU");
        return controller.dec - before;
    }

    @Test
    public void browseNudgeReverseAndSync() throws Exception {
        GotoObjectActivity object = openMessier(0);
        object.findViewById(R.id.buttonGotoRight).performClick();
        assertEquals("Messier# 7", text(object, R.id.textViewCatalogId1));
        // A tolerance of 0.05 h, which is three minutes of RA, is allowed against the catalogue
        // position, since the sent target may be precessed.
        assertEquals(17 + 53.9 / 60, controller.targetRa, 0.05);
        object.findViewById(R.id.buttonGotoLeft).performClick();
        object.findViewById(R.id.buttonGotoLeft).performClick();
        assertEquals("Messier# 1", text(object, R.id.textViewCatalogId1));
        assertEquals(5 + 34.5 / 60, controller.targetRa, 0.05);

        // R5 gives the hold a rate fast enough that half a second moves Dec by a measurable
        // amount.
        controller.reply("R5");
        assertTrue(hold(object, R.id.buttonGoto1) > 0);
        object.findViewById(R.id.buttonGotoRevNS).performClick();
        assertEquals("S", text(object, R.id.buttonGoto1));
        // After the NS reverse, the same button, now labelled S, must move Dec the other way.
        assertTrue(hold(object, R.id.buttonGoto1) < 0);

        assertEquals("Sync", text(object, R.id.buttonGoto3));
        object.findViewById(R.id.buttonGoto3).performLongClick();
        confirm();
        // The long press needs the confirm dialog accepted before the sync is sent.
        assertEquals(controller.targetRa, controller.ra, 1e-9);
        assertEquals(controller.targetDec, controller.dec, 1e-9);
    }

    @Test
    public void abortStopsTheSlewAndContinueResumesFromHome() throws Exception {
        GotoObjectActivity object = openMessier(4);  // M31, far from where the mount points
        culminate(controller.targetRa + 1);  // an hour west of the meridian
        object.findViewById(R.id.buttonGoto).performClick();
        idle(2);
        // After two idle seconds the slew is still under way at the normal rate, so Abort is
        // enabled and has something to stop.
        assertTrue(controller.slewing);
        assertTrue(enabled(object, R.id.ButtonAbort));
        object.findViewById(R.id.ButtonAbort).performClick();
        assertFalse(controller.slewing);

        controller.maxRateUs = 0.01;
        controller.pauseAtHome = true;
        controller.pierSide = 'W';  // the target lies west of the meridian: a flip on the way
        // With pause-at-home on and a pier flip needed, the controller stops at home partway
        // through the slew. The Abort button then reads Continue.
        object.findViewById(R.id.buttonGoto).performClick();
        Thread.sleep(100);
        idle(3);
        assertTrue(controller.waitingHome);
        assertEquals("-> Continue", text(object, R.id.ButtonAbort));
        object.findViewById(R.id.ButtonAbort).performClick();
        Thread.sleep(100);
        // GU updates the controller's state after the quick resumed slew, so the final check sees
        // the finished position.
        controller.reply("GU");
        assertFalse(controller.slewing);
        assertEquals(controller.targetRa, controller.ra, 1e-9);
    }

    @Test
    public void menuLocksBrowsingStartsSpiralAndSetsRates() {
        GotoObjectActivity object = openMessier(1);
        RoboMenu menu = new RoboMenu(object);
        object.onCreateOptionsMenu(menu);
        // guide_locked toggles. The first selection disables both browsing and the EW reverse, and
        // the second enables them again.
        object.onOptionsItemSelected(menu.findItem(R.id.guide_locked));
        assertFalse(enabled(object, R.id.buttonGotoLeft));
        assertFalse(enabled(object, R.id.buttonGotoRevEW));
        object.onOptionsItemSelected(menu.findItem(R.id.guide_locked));
        assertTrue(enabled(object, R.id.buttonGotoRight));

        object.onOptionsItemSelected(menu.findItem(R.id.guide_spiral));
        assertTrue(controller.spiral);
        // Two idle seconds let the screen's poll see the spiral running, which enables Abort.
        // Abort must also stop the spiral.
        idle(2);
        assertTrue(enabled(object, R.id.ButtonAbort));
        object.findViewById(R.id.ButtonAbort).performClick();
        assertFalse(controller.spiral);
        object.onOptionsItemSelected(menu.findItem(R.id.guide_rate7));
        // Guide rate 7 is sent to the controller and also kept as the app's last slew speed.
        assertEquals(7, controller.guideRate);
        assertEquals(7, MyApplication.lastSlewSpeed);
    }
}
