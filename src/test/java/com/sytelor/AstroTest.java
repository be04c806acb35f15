/*
 * Plain JUnit tests of Astro. Precessing by 24 must not carry a declination within half a degree
 * of either pole across it. The Sun just south of the equator must keep its minus sign when
 * getPlanet(-1) splits its declination into separate degree and minute fields.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** Rules of the sky calculator that the catalog and manual gotos rest on. */
public class AstroTest {
    @Test
    public void precessionKeepsATargetNearTheSouthPoleSouth() {
        Astro a = new Astro();
        a.setRA(6);
        a.setDec(-89.5);
        a.Precess(24);
        assertTrue(String.valueOf(a.getDec()), a.getDec() < -89);
        a.setDec(89.5);
        a.Precess(24);
        assertTrue(a.getDec() > 89);
    }

    @Test
    public void sunJustSouthOfTheEquatorKeepsItsSign() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear zeroes every field, including milliseconds, so the Julian date comes from exactly
        // midnight UTC.
        c.clear();
        c.set(2024, Calendar.MARCH, 18, 0, 0, 0);
        Astro a = new Astro();
        a.SetJD(c);
        a.JDToLST();
        a.Sun();
        String[] sun = a.getPlanet(-1).split(",");
        // The degree field is "-0", so the sign rides on the degrees even when they are zero,
        // while the minutes field carries none.
        assertEquals("-0", sun[6]);
        assertEquals("50", sun[7]);
    }
}
