/*
 * Tests alignment from the Init screen against MountController: a full two-star alignment,
 * pressing Align while an alignment is running, and a refusal when the controller offers no star
 * count. alignOn chains CatalogTest.pick, the Goto button, the long-pressed Align button and the
 * confirm dialog. The controller's A? reply is read after each step to follow its progress.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

public class AlignTest extends AppTest {
    /** Picks the star, slews to it and accepts it with a long press on Align. */
    private GotoObjectActivity alignOn(GotoActivity stars, int row) throws InterruptedException {
        GotoObjectActivity star = CatalogTest.pick(stars, row);
        star.findViewById(R.id.buttonGoto).performClick();
        // The sleep lets the controller's slew run in real time. idle then runs the app's looper
        // long enough to relabel the third button as Align.
        Thread.sleep(100);
        idle(1);
        assertEquals("Align", text(star, R.id.buttonGoto3));
        star.findViewById(R.id.buttonGoto3).performLongClick();
        confirm();
        return star;
    }

    @Test
    public void twoStarAlignmentFromInit() throws Exception {
        // This is the same setting gotoAndArrive uses before a slew.
        controller.maxRateUs = 0.01;
        culminate(6.75);  // Sirius and Procyon well up
        OptionsActivity init = click(launchMain(1), R.id.buttonInit, OptionsActivity.class);
        ((Spinner) init.findViewById(R.id.spinnerAlignStars)).setSelection(1);
        init.findViewById(R.id.buttonAlign).performClick();
        confirm();
        assertEquals("Align, 2-star: select 1st star", toast());
        idle(2);
        GotoActivity stars = next(init, GotoActivity.class);
        assertEquals("Sirius (Alp CMa)", CatalogTest.rows(stars).getItem(8));

        // Accepting the first star closes its object screen, and the star list stays open for the
        // second one.
        assertTrue(alignOn(stars, 8).isFinishing());
        assertEquals("Align, 2-star: select 2nd star", toast());
        assertEquals("922#", controller.reply("A?"));

        alignOn(stars, 9);
        assertEquals("Alignment done", toast());
        assertEquals("932#", controller.reply("A?"));
    }

    @Test
    public void alignPressedDuringAnAlignmentReopensTheStars() {
        // Starting an alignment on the controller before the app connects makes the app find one
        // already in progress.
        controller.reply("A3");
        OptionsActivity init = click(launchMain(1), R.id.buttonInit, OptionsActivity.class);
        init.findViewById(R.id.buttonAlign).performClick();
        assertEquals("Align already in progress...", toast());
        assertEquals("913#", controller.reply("A?"));
        idle(2);
        assertEquals("Named Stars", next(init, GotoActivity.class).getIntent().getStringExtra("catalog_name"));
    }

    @Test
    public void alignWithNoStarsOnOfferIsRefused() throws Exception {
        // From here on, every A? reply is "000#".
        answering("A?", "000#");
        OptionsActivity init = click(launchMain(1), R.id.buttonInit, OptionsActivity.class);
        init.findViewById(R.id.buttonAlign).performClick();
        assertEquals("# of stars unknown", toast());
    }
}
