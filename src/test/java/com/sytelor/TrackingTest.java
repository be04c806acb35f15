package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackingTest extends AppTest {
    /**
     * Idling after the click lets the command's reply and the screen refresh arrive before the
     * caller asserts.
     */
    private void press(TrackingActivity t, int button) {
        t.findViewById(button).performClick();
        idle(2);
    }

    @Test
    public void ratesStartStopAndCompensation() {
        TrackingActivity t = click(launchMain(1), R.id.buttonTracking, TrackingActivity.class);
        idle(1);
        // The order of presses matters. Faster adds 0.1 to the current rate, so after Solar's
        // 60.000 it must show 60.100. Sidereal then restores 60.164.
        assertEquals("Tracking Rate (60.164Hz:)", text(t, R.id.trackingRateTextView));
        press(t, R.id.buttonLunar);
        assertEquals("Tracking Rate (57.900Hz:)", text(t, R.id.trackingRateTextView));
        press(t, R.id.buttonSolar);
        assertEquals("Tracking Rate (60.000Hz:)", text(t, R.id.trackingRateTextView));
        press(t, R.id.buttonFaster);
        assertEquals("Tracking Rate (60.100Hz:)", text(t, R.id.trackingRateTextView));
        press(t, R.id.buttonSidereal);
        assertEquals("Tracking Rate (60.164Hz:)", text(t, R.id.trackingRateTextView));

        assertFalse(enabled(t, R.id.buttonTrackStart));
        press(t, R.id.buttonTrackStop);
        assertFalse(controller.tracking);
        assertTrue(enabled(t, R.id.buttonTrackStart));
        assertFalse(enabled(t, R.id.buttonTrackStop));
        press(t, R.id.buttonTrackStart);
        assertTrue(controller.tracking);

        // One press of full compensation must leave both rate compensation 't' and single-axis
        // mode set. It must also disable its own button and Single while enabling Dual.
        press(t, R.id.buttonRefrFull);
        assertEquals('t', controller.rateCompensation);
        assertTrue(controller.singleAxis);
        assertFalse(enabled(t, R.id.buttonRefrFull));
        assertFalse(enabled(t, R.id.buttonSingleAxis));
        assertTrue(enabled(t, R.id.buttonDualAxis));
        // Dual is pressed only so that the later states start from dual-axis mode; it has no
        // assertion of its own.
        press(t, R.id.buttonDualAxis);
        press(t, R.id.buttonRefrOnly);
        assertEquals('r', controller.rateCompensation);
        assertFalse(enabled(t, R.id.buttonRefrOnly));
        press(t, R.id.buttonRefrOff);
        assertEquals('n', controller.rateCompensation);
        assertFalse(enabled(t, R.id.buttonRefrOff));
    }

    @Test
    public void startingTrackingWhileParkedIsRefused() {
        // These are set before launch so the screen's first poll already sees a parked mount.
        controller.parked = true;
        controller.tracking = false;
        TrackingActivity t = click(launchMain(1), R.id.buttonTracking, TrackingActivity.class);
        t.findViewById(R.id.buttonTrackStart).performClick();
        assertEquals("Command failed", toast());
        assertFalse(controller.tracking);
    }
}
