package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class UserCatalogTest extends AppTest {
    @Test
    public void hidingUnnamedCatalogsIsSavedAndEachRowOpensItsOwnCatalog() {
        // Slot 0 loses its name while slot 2 is named and given one record (name, type, RA, Dec,
        // magnitude). Slot 1 keeps its record but has no name.
        controller.catalogName[0] = null;
        controller.catalogName[2] = "Deep sky";
        controller.catalogs.get(2).add("M13,GC,16:41:41,+36*27:37,5.8");
        UserGotoActivity user = click(launchMain(1), R.id.buttonUser, UserGotoActivity.class);
        ListView lv = user.findViewById(R.id.listObjectsUser);
        // Before hiding, all 15 slots are listed. An unnamed slot shows its 1-based number, so
        // slot 0 appears as "Catalog 1".
        assertEquals(15, lv.getAdapter().getCount());
        assertEquals("Catalog 1", lv.getAdapter().getItem(0));
        assertEquals("Catalog Deep sky", lv.getAdapter().getItem(2));

        RoboMenu menu = new RoboMenu(user);
        user.onCreateOptionsMenu(menu);
        user.onOptionsItemSelected(menu.findItem(R.id.menu_hide_catalogs));
        assertTrue(app.loadHideCatalogs());
        // Only slot 2 has a name, so hiding leaves one row even though slot 1 still holds a
        // record.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Catalog Deep sky", lv.getAdapter().getItem(0));

        shadowOf(lv).performItemClick(0);
        GotoActivity list = next(user, GotoActivity.class);
        assertEquals("User Catalog Deep sky", list.getIntent().getStringExtra("catalog_name"));
        // The row shows only the record's first field.
        assertEquals("M13", CatalogTest.rows(list).getItem(0));
    }

    @Test
    public void withoutUserCatalogsTheScreenClosesEachTimeItOpens() throws Exception {
        answering("Lo", "0");
        MainActivity main = launchMain(1);
        // Opening twice checks that the screen closes on a second visit too, not just the first.
        assertTrue(click(main, R.id.buttonUser, UserGotoActivity.class).isFinishing());
        assertTrue(click(main, R.id.buttonUser, UserGotoActivity.class).isFinishing());
    }
}
