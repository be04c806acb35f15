/*
 * Checks the Site selection screen. Sites are read from the controller into seven fields (name,
 * latitude, longitude and UTC offset as signed degrees or hours plus minutes). Accepting uploads
 * the fields, or refuses bad values with a toast. The location button fills latitude and longitude
 * from the phone's last known fix and the offset from the JVM's zone. Signed fields must keep a
 * minus sign when the degrees are zero, and minutes that round to 60 must carry into the degrees.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Test;

import java.util.TimeZone;

public class SiteTest extends AppTest {
    private SiteSelectActivity open() {
        SiteSelectActivity site = menu(launchMain(1), R.id.menu_siteSelection, SiteSelectActivity.class);
        idle(0.5);
        return site;
    }

    /**
     * Joins the seven fields with single spaces in a fixed order, so a whole site can be compared
     * as one string.
     */
    private static String fields(SiteSelectActivity s) {
        String all = "";
        for (int id : new int[] {R.id.editSiteName, R.id.editLatDeg, R.id.editLatMin, R.id.editLongDeg, R.id.editLongMin, R.id.editTZ, R.id.editTZMin})
            all += text(s, id) + " ";
        return all.trim();
    }

    /**
     * values must hold at least seven entries, in the same order as fields(). Accept is clicked at
     * once, which sends the site.
     */
    private static void fill(SiteSelectActivity s, String... values) {
        int[] ids = {R.id.editSiteName, R.id.editLatDeg, R.id.editLatMin, R.id.editLongDeg, R.id.editLongMin, R.id.editTZ, R.id.editTZMin};
        for (int i = 0; i < ids.length; i++) ((EditText) s.findViewById(ids[i])).setText(values[i]);
        s.findViewById(R.id.buttonLimitsAccept).performClick();
    }

    @Test
    public void sitesAreLoadedEditedAndUploaded() {
        SiteSelectActivity site = open();
        assertEquals("Site 1 Selected:", text(site, R.id.textViewSiteId));
        assertEquals("Home +45 30 +073 34 +05 00", fields(site));

        site.findViewById(R.id.buttonSite2).performClick();
        assertEquals("Observatory -33 52 -151 13 -10 00", fields(site));
        // Choosing the second site also makes it active on the controller, which numbers it 1.
        assertEquals(1, controller.site);

        fill(site, "Dark sky", "+50", "15", "-010", "05", "-1", "30");
        assertEquals("Success", toast());
        // A space in the name is sent as an underscore. Latitude +50 15 gives 50.25, longitude
        // -010 05 gives -10.0833, and offset -1 30 gives -90 minutes.
        assertEquals("Dark_sky", controller.siteName[1]);
        assertEquals(50.25, controller.latitude[1], 1e-9);
        assertEquals(-10 - 5 / 60.0, controller.longitude[1], 1e-9);
        assertEquals(-90, controller.utcOffset[1]);

        // A latitude of 95 is refused, and the stored 50.25 stays.
        fill(site, "Dark sky", "95", "00", "-010", "05", "-1", "30");
        assertEquals("Latitude invalid, -90 to +90", toast());
        assertEquals(50.25, controller.latitude[1], 1e-9);
    }

    @Test
    public void aRefusedUploadLeavesTheButtonsWorking() throws Exception {
        // The controller answers 0 to SG, so the upload fails partway. The buttons must still be
        // enabled afterward.
        answering("SG", "0");
        SiteSelectActivity site = open();
        fill(site, "Dark sky", "+50", "15", "-010", "05", "-1", "30");
        assertEquals("Set UTC offset failed", toast());
        assertTrue(enabled(site, R.id.buttonLimitsAccept));
        assertTrue(enabled(site, R.id.buttonSite2));
    }

    @Test
    public void locationButtonFillsTheFieldsFromThePhonesLastLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6062);
        here.setLongitude(-122.3321);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SiteSelectActivity site = open();
        site.findViewById(R.id.buttonLocationServices).performClick();
        // The raw offset is negated and turned into minutes, matching the controller's sign, which
        // is opposite to GMT. It is then printed as signed hours and absolute minutes.
        int zone = -TimeZone.getDefault().getRawOffset() / 60000;
        // Longitude is shown positive for west: -122.3321 becomes +122 20, since 0.3321 × 60 =
        // 19.9 rounds to 20. Latitude 47.6062 gives 47 36.
        assertEquals(String.format("Home +47 36 +122 20 %+03d %02d", zone / 60, Math.abs(zone % 60)), fields(site));
    }

    @Test
    public void anglesJustSouthOfZeroKeepTheirSignAndRoundedMinutesCarry() {
        culminate(12);
        ManualGotoActivity manual = click(launchMain(1), R.id.buttonManual, ManualGotoActivity.class);
        manual.findViewById(R.id.radioButtonJ2000).performClick();
        ((EditText) manual.findViewById(R.id.editRA)).setText("120000");
        ((EditText) manual.findViewById(R.id.editDec)).setText("-003000");
        manual.findViewById(R.id.buttonCoordsAccept).performClick();
        GotoObjectActivity target = next(manual, GotoObjectActivity.class);
        // -003000 is -0.5°. The minus must survive a zero degree part, so the text must read -0°
        // and not 0°.
        assertTrue(text(target, R.id.textViewDec), text(target, R.id.textViewDec).matches("Dec = -0\u00b0 \\d\\d'  \\(-00\u00b0 30\\.00'\\)"));
        target.findViewById(R.id.buttonGoto).performClick();
        assertEquals(GotoObjectActivity.CA.getDec(), controller.targetDec, 1 / 3600.0);
        // The sent target must stay south of -0.5°. A lost sign would send a positive Dec instead.
        assertTrue("sent " + controller.targetDec, controller.targetDec < -0.5);

        SiteSelectActivity site = open();
        // "-00" degrees with 11 minutes must still give -11/60, and "-000" with 20 gives -20/60.
        fill(site, "Quito", "-00", "11", "-000", "20", "+05", "00");
        assertEquals(-11 / 60.0, controller.latitude[0], 1e-9);
        assertEquals(-20 / 60.0, controller.longitude[0], 1e-9);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 27.998° is 27°59.88', which rounds to 60 minutes and must carry to 28 00. Likewise,
        // -122.9999 must show as +123 00.
        here.setLatitude(27.998);
        here.setLongitude(-122.9999);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        site.findViewById(R.id.buttonLocationServices).performClick();
        assertTrue(fields(site), fields(site).startsWith("Quito +28 00 +123 00 "));
        site.findViewById(R.id.buttonLimitsAccept).performClick();
        assertEquals("Success", toast());
        // The carried value must also be what is uploaded: exactly 28°, not 27° 60'.
        assertEquals(28, controller.latitude[0], 1e-9);
    }
}
