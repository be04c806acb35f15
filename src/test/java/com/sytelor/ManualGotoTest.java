/*
 * Checks the manual goto screen. Typed RA/Dec are parsed and validated. A J2000 entry is shown
 * both as precessed coordinates and as the original in brackets, alongside alt/azimuth. Pressing
 * Goto moves the controller to the coordinates held in GotoObjectActivity.CA. Invalid input only
 * raises a toast and starts no activity.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;

public class ManualGotoTest extends AppTest {
    /**
     * Half an idle second after opening lets the screen's first controller reads finish before
     * fields are typed.
     */
    private ManualGotoActivity open() {
        ManualGotoActivity manual = click(launchMain(1), R.id.buttonManual, ManualGotoActivity.class);
        idle(0.5);
        return manual;
    }

    private void enter(ManualGotoActivity manual, String ra, String dec) {
        ((EditText) manual.findViewById(R.id.editRA)).setText(ra);
        ((EditText) manual.findViewById(R.id.editDec)).setText(dec);
        manual.findViewById(R.id.buttonCoordsAccept).performClick();
    }

    @Test
    public void typedJ2000TargetIsPrecessedShownAndSentTo() throws Exception {
        culminate(5.58);
        ManualGotoActivity manual = open();
        manual.findViewById(R.id.radioButtonJ2000).performClick();
        // Here 053432 means 05h34m32s, which is 34.53 minutes, and -052300 means -05°23'00". These
        // are the values that must appear in brackets.
        enter(manual, "053432", "-052300");
        GotoObjectActivity target = next(manual, GotoObjectActivity.class);
        assertEquals("Manual Goto", text(target, R.id.textViewCatalogId1));
        // The precessed RA may land anywhere from 35 to 37 minutes, so the regex does not depend
        // on the current date.
        assertTrue(text(target, R.id.textViewRA), text(target, R.id.textViewRA).matches("RA = 05h 3[5-7]\\.\\dm  \\(05h 34\\.53m\\)"));
        assertTrue(text(target, R.id.textViewDec), text(target, R.id.textViewDec).matches("Dec = -5\u00b0 2\\d'  \\(-05\u00b0 23\\.00'\\)"));
        // The expected alt/azimuth come from the controller's own conversion of the J2000
        // position. The tolerances of 0.5° and 1° absorb precession and timing.
        double[] horizon = controller.horizon(5 + 34.53 / 60, -5 - 23 / 60.0);
        // Everything except digits, signs and points becomes a space, which leaves the altitude
        // and the azimuth as the first two numbers.
        String[] altAzm = text(target, R.id.textViewAltAzm).replaceAll("[^0-9.+-]+", " ").trim().split(" ");
        assertEquals(horizon[0], Double.parseDouble(altAzm[0]), 0.5);
        assertEquals(horizon[1], Double.parseDouble(altAzm[1]), 1.0);

        // A step time this small makes the controller's slew end almost at once. The 100 ms sleep
        // then lets it finish before GU reads the position.
        controller.maxRateUs = 0.01;
        target.findViewById(R.id.buttonGoto).performClick();
        Thread.sleep(100);
        controller.reply("GU");
        // 1/3600 allows one second of RA and one arcsecond of Dec between what was sent and where
        // the controller ended.
        assertEquals(GotoObjectActivity.CA.getRA(), controller.ra, 1 / 3600.0);
        assertEquals(GotoObjectActivity.CA.getDec(), controller.dec, 1 / 3600.0);
    }

    @Test
    public void raInHoursAndTenthsOfMinutesIsRead() {
        ManualGotoActivity manual = open();
        // The form hhmm.m is accepted for RA: "1230.5" is 12 h 30.5 min, passed on in the
        // manual_RAM extra.
        enter(manual, "1230.5", "+4500");
        assertEquals(30.5, shadowOf(manual).getNextStartedActivity().getDoubleExtra("manual_RAM", 0), 1e-9);
    }

    @Test
    public void badRaAndEmptyDecAreRefused() {
        ManualGotoActivity manual = open();
        // 2561 fails the 0 to 23:59:59 range. The Dec check is tested separately, with a valid RA
        // and an empty Dec.
        enter(manual, "2561", "-052300");
        assertEquals("RA invalid, 00:00:00 to 23:59:59", toast());
        enter(manual, "053432", "");
        assertEquals("Dec invalid, use [-]ddmmss or [-]ddmm", toast());
        assertEquals(null, shadowOf(manual).getNextStartedActivity());
    }
}
