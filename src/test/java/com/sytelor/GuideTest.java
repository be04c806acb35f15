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
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void holdingNorthMovesNorthUntilReleasedAtTheChosenRate() throws Exception {
        GuideActivity pad = click(launchMain(1), R.id.buttonGuide, GuideActivity.class);
        ((Spinner) pad.findViewById(R.id.spinnerGuideRate)).setSelection(6);
        idle(0.5);
        assertEquals(6, controller.guideRate);
        assertEquals(6, MyApplication.lastSlewSpeed);

        double before = controller.dec;
        touch(pad.findViewById(R.id.buttonGuideN), MotionEvent.ACTION_DOWN);
        assertTrue(controller.guiding);
        Thread.sleep(500);
        touch(pad.findViewById(R.id.buttonGuideN), MotionEvent.ACTION_UP);
        controller.reply("GU");
        double moved = controller.dec - before;
        assertTrue("moved " + moved, moved > 20 / 240.0 * 0.5 && moved < 20 / 240.0 * 3);  // 20x sidereal for about a second
        Thread.sleep(200);
        controller.reply("GU");
        assertEquals(before + moved, controller.dec, 1e-9);
    }
}
