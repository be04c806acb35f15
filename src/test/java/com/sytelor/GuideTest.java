/*
 * Tests the guide pad. The spinner opens on the controller's guide rate, and a new choice is sent
 * to the controller and kept in lastSlewSpeed. Holding North moves the declination only while the
 * button is held.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

public class GuideTest extends AppTest {
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are both now, at point (1, 1), with no meta keys.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void holdingNorthMovesNorthUntilReleasedAtTheChosenRate() throws Exception {
        controller.guideRate = 5;
        GuideActivity pad = click(launchMain(1), R.id.buttonGuide, GuideActivity.class);
        idle(0.5);
        assertEquals(5, ((Spinner) pad.findViewById(R.id.spinnerGuideRate)).getSelectedItemPosition());
        assertEquals(5, controller.guideRate);
        ((Spinner) pad.findViewById(R.id.spinnerGuideRate)).setSelection(6);
        idle(0.5);
        assertEquals(6, controller.guideRate);
        assertEquals(6, MyApplication.lastSlewSpeed);

        double before = controller.dec;
        long start = System.currentTimeMillis();
        touch(pad.findViewById(R.id.buttonGuideN), MotionEvent.ACTION_DOWN);
        assertTrue(controller.guiding);
        Thread.sleep(500);
        touch(pad.findViewById(R.id.buttonGuideN), MotionEvent.ACTION_UP);
        double held = (System.currentTimeMillis() - start) / 1000.0;
        controller.reply("GU");
        double moved = controller.dec - before;
        // 20 × sidereal is 20/240 degrees per second. Half a second held gives more than about
        // 0.042 degrees, and the real hold time from wall-clock start to release bounds the move
        // from above.
        assertTrue("moved " + moved, moved > 20 / 240.0 * 0.5 && moved <= 20 / 240.0 * held);  // 20x sidereal while held
        Thread.sleep(200);
        controller.reply("GU");
        // After release, another 200 ms adds no movement, which shows the stop took effect.
        assertEquals(before + moved, controller.dec, 1e-9);
    }
}
