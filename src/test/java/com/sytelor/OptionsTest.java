/*
 * Checks the Init/Options screen. Date/time is sent in the controller's time zone. Park, unpark,
 * set park, home and reset each enable and disable the buttons that follow them. Park can pause at
 * home and then continue. The screen also sets reticle brightness, polar-alignment refine, the
 * buzzer, pause-at-home, auto flip, flip-now and mount type. Slews are made near-instant, so each
 * press can be checked after a short sleep and three idle seconds for the screen poll.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends AppTest {
    private OptionsActivity openInit() {
        controller.maxRateUs = 0.01;  // slews end at once
        OptionsActivity init = click(launchMain(1), R.id.buttonInit, OptionsActivity.class);
        idle(3);
        return init;
    }

    /** Clicks, lets the stand-in's slews end (they take milliseconds here), then the screen poll. */
    private void press(OptionsActivity init, int button) throws InterruptedException {
        init.findViewById(button).performClick();
        Thread.sleep(100);
        idle(3);
    }

    @Test
    public void setDateTimeSendsThePhonesTimeInTheControllersZone() {
        // The controller's clock starts 3 days and 2 hours ahead (266400000 ms). Setting the time
        // must bring the offset back to zero.
        controller.clockOffset = 3 * 86400000L + 7200000L;
        OptionsActivity init = openInit();
        long start = System.currentTimeMillis();  // whole seconds are sent: 2 s, plus the time the click took
        init.findViewById(R.id.buttonTime).performClick();
        assertTrue(toast(), toast().startsWith("Set ("));
        // The controller's default offset shows as GMT-05 in the toast's zone label.
        assertTrue(toast(), toast().endsWith("[GMT-05] )"));
        // The tolerance is 2000 ms plus however long the click took, since only whole seconds are
        // sent.
        assertEquals(0, controller.clockOffset, 2000 + System.currentTimeMillis() - start);

        // The offset is in minutes, with the sign opposite to GMT: -330 must show as GMT+05:30.
        controller.utcOffset[0] = -330;
        start = System.currentTimeMillis();
        init.findViewById(R.id.buttonTime).performClick();
        assertTrue(toast(), toast().endsWith("[GMT+05:30] )"));
        assertEquals(0, controller.clockOffset, 2000 + System.currentTimeMillis() - start);
    }

    @Test
    public void setDateTimeWithoutTimeZoneReplyIsRefused() throws Exception {
        OptionsActivity init = openInit();
        // Once the link is closed, the time-zone query gets no reply, and the time must not be
        // set.
        controller.close();
        init.findViewById(R.id.buttonTime).performClick();
        assertEquals("Get Time Zone no reply, can't set date/time", toast());
    }

    @Test
    public void parkUnparkSetParkHomeAndResetWithTheButtonsFollowing() throws Exception {
        OptionsActivity init = openInit();
        // An unparked mount starts with Park enabled and Unpark disabled. Each press must swap the
        // pair.
        assertTrue(enabled(init, R.id.buttonPark));
        assertFalse(enabled(init, R.id.buttonUnPark));

        press(init, R.id.buttonPark);
        assertTrue(controller.parked);
        assertFalse(enabled(init, R.id.buttonPark));
        assertTrue(enabled(init, R.id.buttonUnPark));
        // Home is unavailable while parked.
        assertFalse(enabled(init, R.id.buttonHome));

        press(init, R.id.buttonUnPark);
        assertFalse(controller.parked);
        assertTrue(enabled(init, R.id.buttonPark));

        // Set Park saves the current position. Dec is set to 33 first so that the saved park Dec
        // can be checked.
        controller.dec = 33;
        init.findViewById(R.id.buttonSetPark).performClick();
        confirm();
        assertEquals(33, controller.parkDec, 1e-9);

        init.findViewById(R.id.buttonHome).performClick();
        confirm();
        Thread.sleep(100);
        idle(3);
        assertTrue(controller.atHome);
        // Going home leaves Dec at 90. While at home, Park and Set Park stay disabled.
        assertEquals(90, controller.dec, 1e-9);
        assertFalse(enabled(init, R.id.buttonPark));
        assertFalse(enabled(init, R.id.buttonSetPark));

        // MS starts a slew, so the mount is away from home before Reset is tested.
        controller.reply("MS");
        init.findViewById(R.id.buttonReset).performClick();
        confirm();
        // A confirmed Reset must end at home with tracking off.
        assertTrue(controller.atHome);
        assertFalse(controller.tracking);
    }

    @Test
    public void parkPausedAtHomeContinues() throws Exception {
        controller.pauseAtHome = true;
        controller.pierSide = 'W';  // the park position is on the other side: a flip on the way
        OptionsActivity init = openInit();
        press(init, R.id.buttonPark);
        assertTrue(controller.waitingHome);
        // While paused at home, the Park button becomes the Continue action and Unpark is hidden.
        // A second press finishes the park, and the label returns to Park.
        assertEquals("-> Continue Park", text(init, R.id.buttonPark));
        assertFalse(shown(init, R.id.buttonUnPark));
        press(init, R.id.buttonPark);
        assertTrue(controller.parked);
        assertEquals("Park", text(init, R.id.buttonPark));
    }

    @Test
    public void reticleBuzzerPauseFlipRefineAndMountType() throws Exception {
        controller.ra = controller.lst() - 2;  // two hours west of the meridian
        OptionsActivity init = openInit();
        press(init, R.id.buttonBrighter);
        assertEquals(144, controller.reticle);
        press(init, R.id.buttonDimmer);
        assertEquals(128, controller.reticle);

        // An align error of 1800" on axis 2 is 0.5°, so Refine PA must move Dec by exactly +0.5°.
        controller.alignErrorAxis2 = 1800;
        double dec = controller.dec;
        init.findViewById(R.id.buttonRefinePA).performClick();
        confirm();
        assertEquals("Moving to where the star should be", toast());
        // The refine slew is near-instant, so after the sleep GU reads its end position.
        Thread.sleep(100);
        controller.reply("GU");
        assertEquals(dec + 0.5, controller.dec, 1e-6);

        press(init, R.id.buttonABOn);
        assertTrue(controller.buzzer);
        // Alarm buzzer On must disable itself and enable Off. The other option pairs follow the
        // same rule.
        assertFalse(enabled(init, R.id.buttonABOn));
        assertTrue(enabled(init, R.id.buttonABOff));
        press(init, R.id.buttonMPOn);
        assertTrue(controller.pauseAtHome);
        press(init, R.id.buttonMFOff);
        assertFalse(controller.autoFlip);
        assertTrue(enabled(init, R.id.buttonMFOn));

        char side = controller.pierSide;
        // Flip-now is a goto. It must end on the other pier side, which needs the position two
        // hours west set earlier.
        press(init, R.id.buttonMFNow);
        assertEquals("Goto started", toast());
        assertFalse(side == controller.pierSide);

        // GEM is the current type, so its button is disabled. FORK needs the confirm dialog and is
        // then stored as mount type 2.
        assertFalse(enabled(init, R.id.buttonMTGEM));
        init.findViewById(R.id.buttonMTFORK).performClick();
        confirm();
        assertEquals(2, controller.mountType);
    }
}
