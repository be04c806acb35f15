/*
 * Robolectric tests of catalog lists and object screens. They cover the row count and text of each
 * asset catalog, the Sol Sys list with its warning before a goto to the Sun, and a user catalog
 * read from the controller. Arrival is checked against the controller's final RA and Dec.
 * AlignTest reuses pick and rows.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatalogTest extends AppTest {
    /** Opens row `row` of the list and returns the object screen. */
    static GotoObjectActivity pick(GotoActivity list, int row) {
        // The click fires GotoActivity's listener, which records the intent that next takes.
        shadowOf((ListView) list.findViewById(R.id.listObjects)).performItemClick(row);
        return next(list, GotoObjectActivity.class);
    }

    static ListAdapter rows(GotoActivity list) {
        return ((ListView) list.findViewById(R.id.listObjects)).getAdapter();
    }

    /** Presses Goto and lets the stand-in's slew finish. */
    void gotoAndArrive(GotoObjectActivity object) throws InterruptedException {
        // The Goto button must be enabled first, and the 100 ms sleep gives the controller's slew
        // time to finish in real time.
        controller.maxRateUs = 0.01;
        assertTrue(enabled(object, R.id.buttonGoto));
        object.findViewById(R.id.buttonGoto).performClick();
        Thread.sleep(100);
        controller.reply("GU");
        assertFalse(controller.slewing);
    }

    @Test
    public void messierObjectPrecessedToNowAndSentTo() throws Exception {
        // Culminating at 5.57 h puts M1, at 05h 34.5m, near the meridian.
        culminate(5.57);
        GotoActivity list = click(launchMain(1), R.id.buttonMessier, GotoActivity.class);
        assertEquals(13, rows(list).getCount());
        assertEquals("M1  Supernova Remnant", rows(list).getItem(0));

        GotoObjectActivity m1 = pick(list, 0);
        assertEquals("Messier# 1", text(m1, R.id.textViewCatalogId1));
        assertEquals("Supernova Remnant in Taurus", text(m1, R.id.textViewType));
        // The shown RA is the precessed value between 05h 35m and 05h 37m, with the J2000 value in
        // parentheses. A tolerance of 0.05 h, or 3 minutes, on the target below covers either
        // value.
        assertTrue(text(m1, R.id.textViewRA), text(m1, R.id.textViewRA).matches("RA = 05h 3[5-7]\\.\\dm  \\(05h 34\\.5m\\)"));
        assertFalse(text(m1, R.id.textViewRA).startsWith("RA = 05h 34.5m"));
        assertEquals(5 + 34.5 / 60, controller.targetRa, 0.05);

        gotoAndArrive(m1);
        // The tolerance of 1/3600 means one second of RA in hours and one arcsecond of Dec in
        // degrees.
        assertEquals(GotoObjectActivity.CA.getRA(), controller.ra, 1 / 3600.0);
        assertEquals(GotoObjectActivity.CA.getDec(), controller.dec, 1 / 3600.0);
    }

    @Test
    public void ngcHerschelAndNamedStarsListTheirFiles() {
        MainActivity main = launchMain(1);
        GotoActivity ngc = click(main, R.id.buttonNGC, GotoActivity.class);
        assertEquals(12, rows(ngc).getCount());
        // An IC entry is listed as it stands, with no NGC prefix.
        assertEquals("IC434  Diffuse Nebula", rows(ngc).getItem(5));
        GotoObjectActivity ic434 = pick(ngc, 5);
        assertEquals("NGC/IC# IC434", text(ic434, R.id.textViewCatalogId2));
        assertEquals("Diffuse Nebula in Orion", text(ic434, R.id.textViewType));

        GotoActivity herschel = click(main, R.id.buttonHerschel, GotoActivity.class);
        assertEquals(13, rows(herschel).getCount());
        assertEquals("NGC 40  Planetary Nebula", rows(herschel).getItem(0));

        GotoActivity stars = click(main, R.id.buttonStars, GotoActivity.class);
        assertEquals(20, rows(stars).getCount());
        GotoObjectActivity sirius = pick(stars, 8);
        assertEquals("SAO 151881", text(sirius, R.id.textViewCatalogId1));
        assertEquals("HD 48915", text(sirius, R.id.textViewCatalogId2));
        assertEquals("Sirius", text(sirius, R.id.textViewType));
        assertEquals("Alp CMa", text(sirius, R.id.textViewMagSize));
        assertEquals("Mv = -1.46", text(sirius, R.id.textViewDist));
    }

    @Test
    public void solarSystemPlanetsAndTheSunsWarning() throws Exception {
        GotoActivity list = click(launchMain(1), R.id.buttonSolSys, GotoActivity.class);
        String[] names = {"Sun", "Our Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune"};
        assertEquals(names.length, rows(list).getCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], rows(list).getItem(i));

        // Row i is planet id i - 1, so the Jupiter row 5 is compared with getPlanet(4), whose
        // fields 4 and 5 hold the RA hours and minutes.
        GotoObjectActivity jupiter = pick(list, 5);
        assertEquals("The Planet Jupiter", text(jupiter, R.id.textViewType));
        String[] computed = GotoObjectActivity.CA.getPlanet(4).split(",");
        assertEquals(String.format(java.util.Locale.US, "RA = %02dh %04.1fm", Integer.parseInt(computed[4]), Double.parseDouble(computed[5])),
                text(jupiter, R.id.textViewRA));

        GotoObjectActivity sun = pick(list, 0);
        // The Sun's screen set targetRa on opening, so culminating on it puts the Sun up before
        // Goto is pressed.
        culminate(controller.targetRa);
        sun.findViewById(R.id.buttonGoto).performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("WARNING!!!", shadowOf(warning).getTitle().toString());
        // No slew starts until the warning's positive button is pressed.
        assertFalse(controller.slewing);
        controller.maxRateUs = 0.01;
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Thread.sleep(100);
        controller.reply("GU");
        assertEquals(controller.targetRa, controller.ra, 1e-9);
    }

    @Test
    public void userCatalogFromTheControllerIsListedAndSentTo() throws Exception {
        UserGotoActivity catalogs = click(launchMain(1), R.id.buttonUser, UserGotoActivity.class);
        ListView lv = catalogs.findViewById(R.id.listObjectsUser);
        // One row per catalog number from 1 to 15, so row 0 opens catalog 1.
        assertEquals(15, lv.getAdapter().getCount());
        assertEquals("Catalog Favorites", lv.getAdapter().getItem(0));
        shadowOf(lv).performItemClick(0);
        GotoActivity list = next(catalogs, GotoActivity.class);
        assertEquals(3, rows(list).getCount());
        assertEquals("M42", rows(list).getItem(0));

        culminate(5.59);
        GotoObjectActivity m42 = pick(list, 0);
        assertEquals("M42", text(m42, R.id.textViewCatalogId1));
        assertEquals("Diffuse Nebula", text(m42, R.id.textViewType));
        assertEquals("RA = 05h 35.3m", text(m42, R.id.textViewRA));
        assertEquals("Dec = -5\u00b0 23'", text(m42, R.id.textViewDec));
        gotoAndArrive(m42);
        // The tolerance is 2 seconds for RA and 2 arcseconds for Dec.
        assertEquals(5 + 35 / 60.0 + 17 / 3600.0, controller.ra, 2 / 3600.0);  // the app truncates to whole seconds
        assertEquals(-5 - 23 / 60.0 - 28 / 3600.0, controller.dec, 2 / 3600.0);
    }
}
