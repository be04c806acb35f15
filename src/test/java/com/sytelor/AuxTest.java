/*
 * Robolectric test of the auxiliary screen against MountController's four features. The first is a
 * switch titled Camera, the second a one-slider power output, the third a dew heater with zero and
 * span sliders, and the fourth an intervalometer with count, exposure and delay sliders. It checks
 * what each row shows, and that the buttons and sliders write the controller's featureValue.
 */
package com.sytelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;

public class AuxTest extends AppTest {
    private static int progress(AuxActivity aux, int id) {
        return ((SeekBar) aux.findViewById(id)).getProgress();
    }

    /** Drags the slider to the value and lets it go. */
    private static void slide(AuxActivity aux, int id, int value) throws InterruptedException {
        SeekBar bar = aux.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        Thread.sleep(600);  // past the slider's slow start
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void switchAnalogDewHeaterAndIntervalometerShownAndSet() throws Exception {
        MainActivity main = launchMain(1);
        AuxActivity aux = click(main, R.id.buttonAux, AuxActivity.class);
        idle(3);
        assertEquals("Camera", text(aux, R.id.textViewTitleAux1));
        assertTrue(shown(aux, R.id.tableRowSwitchAux1));
        assertFalse(shown(aux, R.id.tableRowSeekBar1Aux1));
        assertTrue(enabled(aux, R.id.buttonOnAux1));
        assertFalse(enabled(aux, R.id.buttonOffAux1));

        assertFalse(shown(aux, R.id.tableRowSwitchAux2));
        // Progress 128 reads as 50% because 128/255 ≈ 50.2. After sliding to 200, it reads 78%
        // because 200/255 ≈ 78.4.
        assertEquals(128, progress(aux, R.id.seekBar1Aux2));
        assertEquals("Power (50%)", text(aux, R.id.textViewSeekBar1TitleAux2));

        // The title shows the controller's temperature minus its dew point, to one decimal.
        assertEquals(String.format(java.util.Locale.US, "Dew  \u0394 DPT %.1f\u00b0C", controller.temperature - controller.dewPoint()),
                text(aux, R.id.textViewTitleAux3));
        // Progress 40 reads -1.0°C here, and progress 100 later stores 5.0, so both points fit
        // (progress - 50) / 10.
        assertEquals(40, progress(aux, R.id.seekBar1Aux3));
        assertEquals("Zero (-1.0\u00b0C)", text(aux, R.id.textViewSeekBar1TitleAux3));
        assertEquals("Span (3.0\u00b0C)", text(aux, R.id.textViewSeekBar2TitleAux3));
        assertTrue(enabled(aux, R.id.buttonOffAux3));

        assertEquals("Frames Exp -", text(aux, R.id.textViewTitleAux4));
        assertEquals("Start", text(aux, R.id.buttonOnAux4));
        assertEquals("Count (10X)", text(aux, R.id.textViewSeekBar1TitleAux4));
        assertEquals("Exp. (30s)", text(aux, R.id.textViewSeekBar2TitleAux4));
        assertEquals("Delay (5s)", text(aux, R.id.textViewSeekBar3TitleAux4));
        assertFalse(shown(aux, R.id.tableRowTitleAux5));

        aux.findViewById(R.id.buttonOnAux1).performClick();
        // The first index is the feature's slot from 0 to 3, and the second is which of its
        // values.
        assertEquals(1, controller.featureValue[0][0], 0);
        slide(aux, R.id.seekBar1Aux2, 200);
        assertEquals(200, controller.featureValue[1][0], 0);
        slide(aux, R.id.seekBar1Aux3, 100);
        assertEquals(5.0, controller.featureValue[2][1], 0);
        aux.findViewById(R.id.buttonOnAux4).performClick();
        // After a second of looper time the refreshed screen shows the running frame count and the
        // switch's On button disabled.
        idle(1);
        assertEquals("Frames Exp 10", text(aux, R.id.textViewTitleAux4));
        assertFalse(enabled(aux, R.id.buttonOnAux1));
        assertEquals("Power (78%)", text(aux, R.id.textViewSeekBar1TitleAux2));
    }
}
