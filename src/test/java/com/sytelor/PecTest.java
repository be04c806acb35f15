/*
 * Checks the PEC screen through a full record, write, play, stop and clear cycle against the
 * controller's worm. The worm turns only when the test moves the controller's clock offset on. The
 * status text and the enabled buttons must follow each stage. An alt-azimuth mount gets no PEC at
 * all.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PecTest extends AppTest {
    /** The screen polls every second and reads the status line (GU) every two. */
    private String press(PecControlActivity pec, int button) {
        // Three idle seconds cover more than one GU read, so the status reflects the press.
        pec.findViewById(button).performClick();
        idle(3);
        return text(pec, R.id.textViewPecStatus);
    }

    /** Moves the stand-in's clock on, as if its worm (480 s a turn) had turned for that long. */
    private String turn(PecControlActivity pec, long seconds) {
        // The offset is added to whatever earlier turns left, so worm positions build up over the
        // test. For example, after 60 s the index is 60 s into a turn.
        controller.clockOffset += seconds * 1000;
        idle(3);
        return text(pec, R.id.textViewPecStatus);
    }

    @Test
    public void recordWriteClearPlayAndStop() {
        controller.heldAt = System.currentTimeMillis();  // the worm turns only as the test turns it
        controller.clockOffset = -(controller.now() % 480000);  // the worm's index is at 0 now
        PecControlActivity pec = click(launchMain(1), R.id.buttonPEC, PecControlActivity.class);
        assertEquals("PEC Idle", turn(pec, 60));
        assertFalse(enabled(pec, R.id.buttonPECPlay));

        assertEquals("PEC Rec waiting Idx", press(pec, R.id.ButtonPECRecord));
        assertEquals("PEC Recording (25%)", turn(pec, 420 + 180));  // 120 s of the 480 s since Record
        // Recording stops at the end of a full worm turn. The status must return to Idle, with
        // Play and Write enabled.
        assertEquals("PEC Idle", turn(pec, 300));
        assertTrue(controller.pecRecorded);
        assertTrue(enabled(pec, R.id.buttonPECPlay));
        assertTrue(enabled(pec, R.id.buttonPECWrite));

        pec.findViewById(R.id.buttonPECWrite).performClick();
        // Write needs the confirm dialog before the recorded curve is saved.
        confirm();
        assertTrue(controller.pecSaved);

        assertEquals("PEC Play waiting Idx", press(pec, R.id.buttonPECPlay));
        // Playback waits for the index like recording does. One full turn must reach Playing.
        assertEquals("PEC Playing", turn(pec, 480));
        assertEquals("PEC Idle", press(pec, R.id.buttonPECStop));
        press(pec, R.id.buttonPECClear);
        // Clear must remove the recording and disable Play again.
        assertFalse(controller.pecRecorded);
        assertFalse(enabled(pec, R.id.buttonPECPlay));
    }

    @Test
    public void altAzmMountHasNoPec() {
        // Mount type 3 must make the screen report that PEC is not available.
        controller.mountType = 3;
        PecControlActivity pec = click(launchMain(1), R.id.buttonPEC, PecControlActivity.class);
        idle(1);
        assertEquals("PEC not available", text(pec, R.id.textViewPecStatus));
    }
}
