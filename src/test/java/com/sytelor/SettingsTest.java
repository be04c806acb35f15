/*
 * Checks the Limits, Backlash and Max rate screens from the main menu. Each reads the controller's
 * current values into its fields. On Accept it sends new values, or refuses bad input with a toast
 * and leaves the controller's stored value unchanged.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

/** The main menu's Limits, Backlash and Max rate screens. */
public class SettingsTest extends AppTest {
    /**
     * Sets a field's text only; nothing is sent until the screen's Accept button is clicked.
     */
    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void limitsAreReadAndSet() {
        LimitsActivity limits = menu(launchMain(1), R.id.menu_limits, LimitsActivity.class);
        assertEquals("90", text(limits, R.id.editOverheadLimit));
        assertEquals("-10", text(limits, R.id.editHorizonLimit));
        assertEquals("15", text(limits, R.id.editMeridianLimitE));  // 60 minutes of time
        assertEquals("15", text(limits, R.id.editMeridianLimitW));
        assertTrue(enabled(limits, R.id.buttonLimitsAccept));

        set(limits, R.id.editOverheadLimit, "85");
        set(limits, R.id.editHorizonLimit, "-5");
        set(limits, R.id.editMeridianLimitE, "10");
        set(limits, R.id.editMeridianLimitW, "20");
        limits.findViewById(R.id.buttonLimitsAccept).performClick();
        assertEquals("Limits set", toast());
        assertEquals(85, controller.overheadLimit);
        assertEquals(-5, controller.horizonLimit);
        // Meridian limits are typed in degrees and stored as minutes of time, at 4 min per degree:
        // 10° gives 40 and 20° gives 80.
        assertEquals(40, controller.meridianLimitE);
        assertEquals(80, controller.meridianLimitW);

        set(limits, R.id.editMeridianLimitE, "ten");
        limits.findViewById(R.id.buttonLimitsAccept).performClick();
        // A non-numeric value is refused by name, and the earlier value of 40 stays.
        assertEquals("Invalid value meridian limit E", toast());
        assertEquals(40, controller.meridianLimitE);
    }

    @Test
    public void backlashIsReadAndSetAndOutOfRangeRefused() {
        BacklashActivity backlash = menu(launchMain(1), R.id.menu_backlash, BacklashActivity.class);
        assertEquals("20", text(backlash, R.id.editBacklashRA));
        assertEquals("20", text(backlash, R.id.editBacklashDec));
        set(backlash, R.id.editBacklashRA, "100");
        set(backlash, R.id.editBacklashDec, "5");
        backlash.findViewById(R.id.buttonBacklashAccept).performClick();
        assertEquals("Backlash set", toast());
        assertEquals(100, controller.backlashRa);
        assertEquals(5, controller.backlashDec);

        set(backlash, R.id.editBacklashRA, "4000");
        backlash.findViewById(R.id.buttonBacklashAccept).performClick();
        // RA backlash must be between 0 and 3600, so 4000 is refused and the stored 100 is kept.
        assertEquals("RA backlash invalid, 0 to 3600", toast());
        assertEquals(100, controller.backlashRa);
    }

    @Test
    public void maxRateShownInDegreesPerSecondAndPresetsSet() {
        MaxRateActivity rate = menu(launchMain(1), R.id.menu_maxrate, MaxRateActivity.class);
        // Half an idle second lets the rate be read from the controller before the text is
        // checked.
        idle(0.5);
        assertEquals(" 3.5 deg./sec", text(rate, R.id.maxRateTextView));  // 1e6 / 20 us / 60 steps/s / 240
        int[] buttons = {R.id.button20xFasterGoto, R.id.button15xFasterGoto, R.id.buttonDefaultGoto, R.id.button15xSlowerGoto, R.id.button20xSlowerGoto};
        // The step times match the buttons in order, from twice as fast (10 µs) down to twice as
        // slow (40 µs).
        double[] us = {10, 13.333, 20, 30, 40};
        for (int i = 0; i < buttons.length; i++) {
            rate.findViewById(buttons[i]).performClick();
            assertEquals(us[i], controller.maxRateUs, 1e-9);
        }
        idle(0.5);
        // The last preset is 40 µs, so the rate is 1e6 / 40 / 60 / 240 ≈ 1.74, shown as 1.7.
        assertEquals(" 1.7 deg./sec", text(rate, R.id.maxRateTextView));
    }
}
