/*
 * Shows a control panel for eight auxiliary feature slots whose kinds, names and values are held
 * in arrays on the application object. onCreate looks at each slot with a nonzero featureType and
 * reveals its title row plus the button and seek-bar rows that type uses, then attaches listeners
 * that know their slot index. Button presses and finished seek-bar drags each build a command
 * string of the form SXX<slot>,<letter><value> and pass it to commandBool with BM_QUIET. While the
 * activity is resumed, a Handler loop calls UpdateFeatureInfo, first after three seconds and then
 * about every second, and copies the values back into the controls. That copy is skipped while the
 * Adjusting flag marks a drag. timeToByte and byteToTime convert between seconds and the 0 to 255
 * slider positions used for intervalometer times.
 */
package com.sytelor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class AuxActivity extends Activity {

	/**
	 * Type codes compared against featureType. A slot with code 0 gets no rows revealed. ANALOG is
	 * the only type without the on/off button pair.
	 */
	final int SWITCH = 1;
	final int ANALOG = 2;
	final int DEW_HEATER = 3;
	final int INTERVALOMETER = 4;

	/**
	 * True from onStartTrackingTouch to onStopTrackingTouch of any seek bar. It is one flag for
	 * all bars. featureRefresher skips every control update while it is set, so polled values do
	 * not move a bar the user is dragging.
	 */
	private boolean Adjusting = false;
	
	/**
	 * Lets featureRefresher reschedule itself. onResume sets it and onPause clears it. Because it
	 * is static, all instances of this activity share one value.
	 */
	static boolean backgroundProcessing;

	/**
	 * Per-slot views, indexed 0 to 7 for slots 1 to 8 (commands use index+1). Entries stay null
	 * until onCreate looks them up. Only slots whose rows are revealed get listeners.
	 */
	private TextView TitleTextAux[] = {null,null,null,null,null,null,null,null};
	private Button buttonOnAux[] = {null,null,null,null,null,null,null,null};
	private Button buttonOffAux[] = {null,null,null,null,null,null,null,null};
	private TextView TitleSeek1Aux[] = {null,null,null,null,null,null,null,null};
	SeekBar SeekBar1Aux[] = {null,null,null,null,null,null,null,null};
	private TextView TitleSeek2Aux[] = {null,null,null,null,null,null,null,null};
	SeekBar SeekBar2Aux[] = {null,null,null,null,null,null,null,null};
	private TextView TitleSeek3Aux[] = {null,null,null,null,null,null,null,null};
	SeekBar SeekBar3Aux[] = {null,null,null,null,null,null,null,null};

    @Override
    public void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aux);

		// screenOrientation values 0 to 3 pin a fixed orientation. Any other value lets the device
		// rotate, using FULL_USER on API 18 and later and FULL_SENSOR before that.
		if (MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else if (MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else if (Build.VERSION.SDK_INT>=18) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

        // getKeepScreenOn is read only here, so changing it does not affect an activity that
        // already exists.
        if (((MyApplication)getApplication()).getKeepScreenOn()) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The row arrays are local because only their visibility is set. The title, button and
		// seek-bar views are kept in fields for the listeners and the refresher.
		TableRow[] row1 = {null,null,null,null,null,null,null,null};
		row1[0] = (TableRow) findViewById(R.id.tableRowTitleAux1);
		row1[1] = (TableRow) findViewById(R.id.tableRowTitleAux2);
		row1[2] = (TableRow) findViewById(R.id.tableRowTitleAux3);
		row1[3] = (TableRow) findViewById(R.id.tableRowTitleAux4);
		row1[4] = (TableRow) findViewById(R.id.tableRowTitleAux5);
		row1[5] = (TableRow) findViewById(R.id.tableRowTitleAux6);
		row1[6] = (TableRow) findViewById(R.id.tableRowTitleAux7);
		row1[7] = (TableRow) findViewById(R.id.tableRowTitleAux8);

		TitleTextAux[0] = (TextView) findViewById(R.id.textViewTitleAux1);
		TitleTextAux[1] = (TextView) findViewById(R.id.textViewTitleAux2);
		TitleTextAux[2] = (TextView) findViewById(R.id.textViewTitleAux3);
		TitleTextAux[3] = (TextView) findViewById(R.id.textViewTitleAux4);
		TitleTextAux[4] = (TextView) findViewById(R.id.textViewTitleAux5);
		TitleTextAux[5] = (TextView) findViewById(R.id.textViewTitleAux6);
		TitleTextAux[6] = (TextView) findViewById(R.id.textViewTitleAux7);
		TitleTextAux[7] = (TextView) findViewById(R.id.textViewTitleAux8);

		// Any nonzero type reveals the title row and names it from featureName. Rows are only ever
		// made VISIBLE here, never hidden, so unused slots keep whatever visibility the layout
		// gives them.
		for (int i = 0; i < 8; i++) {
			if (((MyApplication)getApplication()).featureType[i]!=0) {
				row1[i].setVisibility(View.VISIBLE);
				TitleTextAux[i].setText(((MyApplication) AuxActivity.this.getApplication()).featureName[i]);
			}
		}

		TableRow[] row2 = {null,null,null,null,null,null,null,null};
		row2[0] = (TableRow) findViewById(R.id.tableRowSwitchAux1);
		row2[1] = (TableRow) findViewById(R.id.tableRowSwitchAux2);
		row2[2] = (TableRow) findViewById(R.id.tableRowSwitchAux3);
		row2[3] = (TableRow) findViewById(R.id.tableRowSwitchAux4);
		row2[4] = (TableRow) findViewById(R.id.tableRowSwitchAux5);
		row2[5] = (TableRow) findViewById(R.id.tableRowSwitchAux6);
		row2[6] = (TableRow) findViewById(R.id.tableRowSwitchAux7);
		row2[7] = (TableRow) findViewById(R.id.tableRowSwitchAux8);

		buttonOnAux[0] = (Button) findViewById(R.id.buttonOnAux1);
		buttonOnAux[1] = (Button) findViewById(R.id.buttonOnAux2);
		buttonOnAux[2] = (Button) findViewById(R.id.buttonOnAux3);
		buttonOnAux[3] = (Button) findViewById(R.id.buttonOnAux4);
		buttonOnAux[4] = (Button) findViewById(R.id.buttonOnAux5);
		buttonOnAux[5] = (Button) findViewById(R.id.buttonOnAux6);
		buttonOnAux[6] = (Button) findViewById(R.id.buttonOnAux7);
		buttonOnAux[7] = (Button) findViewById(R.id.buttonOnAux8);

		buttonOffAux[0] = (Button) findViewById(R.id.buttonOffAux1);
		buttonOffAux[1] = (Button) findViewById(R.id.buttonOffAux2);
		buttonOffAux[2] = (Button) findViewById(R.id.buttonOffAux3);
		buttonOffAux[3] = (Button) findViewById(R.id.buttonOffAux4);
		buttonOffAux[4] = (Button) findViewById(R.id.buttonOffAux5);
		buttonOffAux[5] = (Button) findViewById(R.id.buttonOffAux6);
		buttonOffAux[6] = (Button) findViewById(R.id.buttonOffAux7);
		buttonOffAux[7] = (Button) findViewById(R.id.buttonOffAux8);

		// Button rows are shown for every type except ANALOG.
		for (int i = 0; i < 8; i++) {
			int t = ((MyApplication) AuxActivity.this.getApplication()).featureType[i];
			if (t==SWITCH || t==DEW_HEATER || t==INTERVALOMETER) {
				row2[i].setVisibility(View.VISIBLE);
				// The intervalometer relabels the same pair as Start and Stop, but the commands
				// they send are still V1 and V0.
				if (t==INTERVALOMETER) {
					buttonOnAux[i].setText(getResources().getString(R.string.BTN_START));
					buttonOffAux[i].setText(getResources().getString(R.string.BTN_STOP));
				}
				// Each button stores its slot index and the value it sends: the on button sends 1
				// and the off button sends 0.
				buttonOnAux[i].setOnClickListener(new IndexedOnClickListener(i, 1));
				buttonOffAux[i].setOnClickListener(new IndexedOnClickListener(i, 0));
			}
		}

		TableRow[] row3 = {null,null,null,null,null,null,null,null};
		row3[0] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux1);
		row3[1] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux2);
		row3[2] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux3);
		row3[3] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux4);
		row3[4] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux5);
		row3[5] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux6);
		row3[6] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux7);
		row3[7] = (TableRow) findViewById(R.id.tableRowSeekBar1Aux8);

		TitleSeek1Aux[0] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux1);
		TitleSeek1Aux[1] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux2);
		TitleSeek1Aux[2] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux3);
		TitleSeek1Aux[3] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux4);
		TitleSeek1Aux[4] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux5);
		TitleSeek1Aux[5] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux6);
		TitleSeek1Aux[6] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux7);
		TitleSeek1Aux[7] = (TextView) findViewById(R.id.textViewSeekBar1TitleAux8);

		SeekBar1Aux[0] = (SeekBar) findViewById(R.id.seekBar1Aux1);
		SeekBar1Aux[1] = (SeekBar) findViewById(R.id.seekBar1Aux2);
		SeekBar1Aux[2] = (SeekBar) findViewById(R.id.seekBar1Aux3);
		SeekBar1Aux[3] = (SeekBar) findViewById(R.id.seekBar1Aux4);
		SeekBar1Aux[4] = (SeekBar) findViewById(R.id.seekBar1Aux5);
		SeekBar1Aux[5] = (SeekBar) findViewById(R.id.seekBar1Aux6);
		SeekBar1Aux[6] = (SeekBar) findViewById(R.id.seekBar1Aux7);
		SeekBar1Aux[7] = (SeekBar) findViewById(R.id.seekBar1Aux8);

		// First bar: ANALOG power uses 0..255, DEW_HEATER zero offset uses 0..250, and
		// INTERVALOMETER count uses 0..255. The titles set here are later replaced by
		// onProgressChanged and featureRefresher.
		for (int i = 0; i < 8; i++) {
			int t = ((MyApplication) AuxActivity.this.getApplication()).featureType[i];
			if (t==ANALOG || t==DEW_HEATER || t==INTERVALOMETER) {
				row3[i].setVisibility(View.VISIBLE);
				if (t==ANALOG) {
					SeekBar1Aux[i].setMax(255);
					TitleSeek1Aux[i].setText("Power (0%)");
				}
				if (t==DEW_HEATER) {
					// The scale is 250 steps of 0.1 °C, offset by 50 steps, giving -5.0 to +20.0
					// °C. For example, position 50 reads 0.0.
					SeekBar1Aux[i].setMax(250);
					TitleSeek1Aux[i].setText("Zero (\u0394 0°C)");
				}
				if (t==INTERVALOMETER) {
					SeekBar1Aux[i].setMax(255);
					TitleSeek1Aux[i].setText("Count (0)");
				}
				SeekBar1Aux[i].setOnSeekBarChangeListener(new IndexedOnSeekBar1ChangeListener(i));
			}
		}

		TableRow[] row4 = {null,null,null,null,null,null,null,null};
		row4[0] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux1);
		row4[1] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux2);
		row4[2] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux3);
		row4[3] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux4);
		row4[4] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux5);
		row4[5] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux6);
		row4[6] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux7);
		row4[7] = (TableRow) findViewById(R.id.tableRowSeekBar2Aux8);

		TitleSeek2Aux[0] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux1);
		TitleSeek2Aux[1] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux2);
		TitleSeek2Aux[2] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux3);
		TitleSeek2Aux[3] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux4);
		TitleSeek2Aux[4] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux5);
		TitleSeek2Aux[5] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux6);
		TitleSeek2Aux[6] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux7);
		TitleSeek2Aux[7] = (TextView) findViewById(R.id.textViewSeekBar2TitleAux8);

		SeekBar2Aux[0] = (SeekBar) findViewById(R.id.seekBar2Aux1);
		SeekBar2Aux[1] = (SeekBar) findViewById(R.id.seekBar2Aux2);
		SeekBar2Aux[2] = (SeekBar) findViewById(R.id.seekBar2Aux3);
		SeekBar2Aux[3] = (SeekBar) findViewById(R.id.seekBar2Aux4);
		SeekBar2Aux[4] = (SeekBar) findViewById(R.id.seekBar2Aux5);
		SeekBar2Aux[5] = (SeekBar) findViewById(R.id.seekBar2Aux6);
		SeekBar2Aux[6] = (SeekBar) findViewById(R.id.seekBar2Aux7);
		SeekBar2Aux[7] = (SeekBar) findViewById(R.id.seekBar2Aux8);

		// Second bar: DEW_HEATER span uses the same -5.0..20.0 °C scale. INTERVALOMETER exposure
		// is a byte code decoded by byteToTime.
		for (int i = 0; i < 8; i++) {
			int t = ((MyApplication) AuxActivity.this.getApplication()).featureType[i];
			if (t==DEW_HEATER || t==INTERVALOMETER) {
				row4[i].setVisibility(View.VISIBLE);
				if (t==DEW_HEATER) {
					SeekBar2Aux[i].setMax(250);
					TitleSeek2Aux[i].setText("Span (\u0394 0°C)");
				}
				if (t==INTERVALOMETER) {
					// Exposure positions 0..255 decode to times from 0.016125 s up to 3600 s.
					SeekBar2Aux[i].setMax(255);
					TitleSeek2Aux[i].setText("Exp. (0s)");
				}
				SeekBar2Aux[i].setOnSeekBarChangeListener(new IndexedOnSeekBar2ChangeListener(i));
			}
		}

		TableRow[] row5 = {null,null,null,null,null,null,null,null};
		row5[0] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux1);
		row5[1] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux2);
		row5[2] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux3);
		row5[3] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux4);
		row5[4] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux5);
		row5[5] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux6);
		row5[6] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux7);
		row5[7] = (TableRow) findViewById(R.id.tableRowSeekBar3Aux8);

		TitleSeek3Aux[0] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux1);
		TitleSeek3Aux[1] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux2);
		TitleSeek3Aux[2] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux3);
		TitleSeek3Aux[3] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux4);
		TitleSeek3Aux[4] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux5);
		TitleSeek3Aux[5] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux6);
		TitleSeek3Aux[6] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux7);
		TitleSeek3Aux[7] = (TextView) findViewById(R.id.textViewSeekBar3TitleAux8);

		SeekBar3Aux[0] = (SeekBar) findViewById(R.id.seekBar3Aux1);
		SeekBar3Aux[1] = (SeekBar) findViewById(R.id.seekBar3Aux2);
		SeekBar3Aux[2] = (SeekBar) findViewById(R.id.seekBar3Aux3);
		SeekBar3Aux[3] = (SeekBar) findViewById(R.id.seekBar3Aux4);
		SeekBar3Aux[4] = (SeekBar) findViewById(R.id.seekBar3Aux5);
		SeekBar3Aux[5] = (SeekBar) findViewById(R.id.seekBar3Aux6);
		SeekBar3Aux[6] = (SeekBar) findViewById(R.id.seekBar3Aux7);
		SeekBar3Aux[7] = (SeekBar) findViewById(R.id.seekBar3Aux8);

		// The third bar exists only for the intervalometer delay.
		for (int i = 0; i < 8; i++) {
			if (((MyApplication) AuxActivity.this.getApplication()).featureType[i]==INTERVALOMETER) {
				row5[i].setVisibility(View.VISIBLE);
				// Max is 245 because positions are shifted up by 10 before decoding. The bar
				// therefore covers byte codes 10..255, which is 1 s to 3600 s.
				SeekBar3Aux[i].setMax(245);
				TitleSeek3Aux[i].setText("Delay (0s)");
				SeekBar3Aux[i].setOnSeekBarChangeListener(new IndexedOnSeekBar3ChangeListener(i));
			}
		}
	}

	/**
	 * Listener for one slot's first bar. startMillis and lastProgress drive the slow-start rule in
	 * onProgressChanged. The command is sent once, when the drag ends, not on every step.
	 */
	private class IndexedOnSeekBar1ChangeListener implements SeekBar.OnSeekBarChangeListener {
		int index;
		long startMillis;
		int lastProgress;

		private IndexedOnSeekBar1ChangeListener(int index) {
			this.index = index;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Adjusting = true;
			startMillis = System.currentTimeMillis();
			lastProgress = seekBar.getProgress();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int t = ((MyApplication)AuxActivity.this.getApplication()).featureType[index];
            // ANALOG sends the raw position as V. DEW_HEATER sends (position-50)/10 as Z, so
            // position 73 gives Z2.3 and position 50 gives Z0.0. INTERVALOMETER sends the count as
            // C.
            if (t==ANALOG) ((MyApplication)AuxActivity.this.getApplication()).commandBool("SXX"+(index+1)+",V"+seekBar.getProgress(),MyApplication.BM_QUIET);
			if (t==DEW_HEATER) ((MyApplication)AuxActivity.this.getApplication()).commandBool("SXX"+(index+1)+",Z"+(seekBar.getProgress()-50.0)/10.0,MyApplication.BM_QUIET);
            if (t==INTERVALOMETER) ((MyApplication)AuxActivity.this.getApplication()).commandBool("SXX"+(index+1)+",C"+seekBar.getProgress(),MyApplication.BM_QUIET);
			Adjusting = false;
        }

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int t = ((MyApplication)AuxActivity.this.getApplication()).featureType[index];
			// The label shows percent of full scale. For example, position 128 gives round(50.196)
			// = 50%.
			if (t==ANALOG) TitleSeek1Aux[index].setText(getResources().getString(R.string.AUX_POWER)+" ("+Math.round((progress/255.0)*100)+"%)");
			if (t==DEW_HEATER) TitleSeek1Aux[index].setText(getResources().getString(R.string.AUX_ZERO)+" ( "+((progress-50.0)/10.0)+"°C)");
			if (t==INTERVALOMETER) TitleSeek1Aux[index].setText(getResources().getString(R.string.AUX_COUNT)+" ("+progress+"X)");

			// For the first 500 ms after touch-down, each change moves the bar at most one step
			// from lastProgress, so a touch far along the track cannot jump the value. For
			// example, lastProgress 100 and a touch at 180 gives 101. The title above was set from
			// the unclamped value. If setProgress calls back into this method, the nested call
			// sees progress equal to lastProgress and relabels with the clamped value.
			if ((System.currentTimeMillis()-startMillis)<500) {
				if (progress>lastProgress) progress = lastProgress + 1;
				if (progress<lastProgress) progress = lastProgress - 1;
				lastProgress = progress;
				seekBar.setProgress(progress);
			}
		}
	}

	/**
	 * Uses the same drag, slow-start and send-on-release pattern as the first-bar listener,
	 * applied to the span or exposure bar.
	 */
	public class IndexedOnSeekBar2ChangeListener implements SeekBar.OnSeekBarChangeListener {
		int index;
		long startMillis;
		int lastProgress;

		private IndexedOnSeekBar2ChangeListener(int index) {
			this.index = index;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Adjusting = true;
			startMillis = System.currentTimeMillis();
			lastProgress = seekBar.getProgress();
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Adjusting = false;
			int t = ((MyApplication)AuxActivity.this.getApplication()).featureType[index];
			// The span uses the same (position-50)/10 scale as the zero bar and is sent as S.
			// Exposure is sent as E in seconds, decoded by byteToTime and formatted by
			// timeToString; for example, position 46 sends E10.
			if (t==DEW_HEATER) ((MyApplication)AuxActivity.this.getApplication()).commandBool("SXX"+(index+1)+",S"+(seekBar.getProgress()-50.0)/10.0,MyApplication.BM_QUIET);
			if (t==INTERVALOMETER) ((MyApplication)AuxActivity.this.getApplication()).commandBool("SXX"+(index+1)+",E"+timeToString(byteToTime(seekBar.getProgress()),5),MyApplication.BM_QUIET);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int t = ((MyApplication)AuxActivity.this.getApplication()).featureType[index];
			// Math.round yields a whole number of tenths before the division, so this label gives
			// the same -5.0..20.0 reading as the zero label.
			if (t==DEW_HEATER) TitleSeek2Aux[index].setText(getResources().getString(R.string.AUX_SPAN)+" ("+Math.round(progress-50.0)/10.0+"°C)");
			// For example, position 6 decodes to (6-2)/8 = 0.5 s and shows as 0.5s.
			if (t==INTERVALOMETER) TitleSeek2Aux[index].setText(getResources().getString(R.string.AUX_EXP)+" ("+timeToString(byteToTime(progress),3)+"s)");

			if ((System.currentTimeMillis()-startMillis)<500) {
				if (progress>lastProgress) progress = lastProgress + 1;
				if (progress<lastProgress) progress = lastProgress - 1;
				lastProgress = progress;
				seekBar.setProgress(progress);
			}
		}
	}

	/**
	 * Listener for the delay bar. Its positions are offset by 10 before decoding, so position 0
	 * means byte code 10.
	 */
	public class IndexedOnSeekBar3ChangeListener implements SeekBar.OnSeekBarChangeListener {
		int index;
		long startMillis;
		int lastProgress;

		private IndexedOnSeekBar3ChangeListener(int index) {
			this.index = index;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Adjusting = true;
			startMillis = System.currentTimeMillis();
			lastProgress = seekBar.getProgress();
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Adjusting = false;
			int t = ((MyApplication) AuxActivity.this.getApplication()).featureType[index];
			// Position 0 sends D1 because byteToTime(10) = (10-2)/8 = 1.0. Position 245 sends
			// D3600.
			if (t==INTERVALOMETER) ((MyApplication)AuxActivity.this.getApplication()).commandBool("SXX"+(index+1)+",D"+timeToString(byteToTime(seekBar.getProgress()+10),5),MyApplication.BM_QUIET);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int t = ((MyApplication) AuxActivity.this.getApplication()).featureType[index];
			if (t==INTERVALOMETER) TitleSeek3Aux[index].setText(getResources().getString(R.string.AUX_DELAY)+" ("+timeToString(byteToTime(progress+10),3)+"s)");

			if ((System.currentTimeMillis()-startMillis)<500) {
				if (progress>lastProgress) progress = lastProgress + 1;
				if (progress<lastProgress) progress = lastProgress - 1;
				lastProgress = progress;
				seekBar.setProgress(progress);
			}
		}
	}

	/**
	 * Click listener for an on or off button. value is sent unchanged after V, so slot 3's off
	 * button sends SXX3,V0.
	 */
	private class IndexedOnClickListener implements View.OnClickListener {

		int index;
		int value;
		
		private IndexedOnClickListener(int index, int value) {
			this.index = index;
			this.value = value;
		}

		@Override
		public void onClick(View v) {
            ((MyApplication)AuxActivity.this.getApplication()).commandBool("SXX"+(index+1)+",V"+value,MyApplication.BM_QUIET);
        }
	}

	@Override
	public void onPause() {
		// The flag is cleared before the pending Updater is removed, so a featureRefresher that is
		// already queued still runs once but will not post another Updater.
		backgroundProcessing = false;
		mHandler.removeCallbacks(Updater);
		super.onPause();
		
		((MyApplication)AuxActivity.this.getApplication()).activityPaused();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		((MyApplication)AuxActivity.this.getApplication()).activityResumed();
		
		// The flag must be set before the first post so that the cycle started here keeps
		// rescheduling itself.
		backgroundProcessing = true;
		mHandler.postDelayed(Updater,3000L);   // wait 3 seconds before the first screen update
	}
	
	// maps a time in seconds to the byte encoding used by the intervalometer
	int timeToByte(double seconds) {
		// Piecewise-linear encoding with fine steps for short times and coarse steps for long
		// ones. Examples: 0.5 s gives 2+4 = 6, 10 s gives 6+40 = 46, 30 s gives 86, 120 s gives
		// 176, 600 s gives 168+40 = 208, and 3360 s gives 198+56 = 254. From 1 s upward,
		// neighbouring formulas give the same code at each boundary, and within each segment this
		// inverts byteToTime.
		double r = 0;
		if (seconds<=0.0162) r = 0; else
		if (seconds<=0.0313) r = 1; else
		if (seconds<=0.0625) r = 2; else
		if (seconds<=1.0) r = 2+(8.0*seconds); else
		if (seconds<=10.0) r = 6+(4.0*seconds); else
		if (seconds<=30.0) r = 26+2.0*seconds; else
		if (seconds<=120.0) r = 56.0+seconds; else
		if (seconds<=600.0) r = 168+seconds/15.0; else
		if (seconds<=(3360.0)) r = 198+(seconds/60.0); else
		if (seconds<=3600.0) r = 255; else
		r = 10;

		if (r<0) r = 0;
		if (r>255) r = 255;

		// The result is rounded to the nearest code. For example, 0.55 s gives 2+4.4 = 6.4, which
		// becomes 6.
		return (int)Math.round(r);
	}

	/**
	 * Decodes a byte code to seconds using the segments of timeToByte. Step sizes are 1/8 s up to
	 * 1 s, 1/4 s up to 10 s, 1/2 s up to 30 s, 1 s up to 120 s, 15 s up to 600 s, and 60 s up to
	 * 3360 s. Examples: 100 gives 44 s, 200 gives (200-168)*15 = 480 s, and 230 gives 1920 s.
	 * Codes 0 to 2 are fixed short times.
	 */
	double byteToTime(int t) {
		double r;
		if (t==0) r = 0.016125; else
		if (t==1) r = 0.03125; else
		if (t==2) r = 0.0625; else
		if (t<=10) r = (t-2.0)/8; else
		if (t<=46) r = (t-6.0)/4.0; else
		if (t<=86) r = (t-26.0)/2.0; else
		if (t<=176) r = (t-56.0); else
		if (t<=208) r = (t-168.0)*15.0; else
		if (t<=254) r = (t-198.0)*60.0; else
		if (t==255) r = 3600; else
		r = 1;

		return r;
	}

	/**
	 * Rounds to whole milliseconds first, so a precision above 3 shows no extra digits. Locale.US
	 * makes the decimal mark a dot, grouping is off, and trailing zeros are dropped. For example,
	 * 0.0625 becomes 0.063 and 1.0 becomes 1.
	 */
	String timeToString(Double seconds, int precision) {
		Double v = Math.round(seconds*1000)/1000.0;
		NumberFormat df = NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(precision);
		df.setMinimumFractionDigits(0);
		df.setGroupingUsed(false);
		return df.format(v);
	}

	/**
	 * Created while the activity is constructed on the UI thread, so Updater and featureRefresher
	 * run on that thread and can change views directly.
	 */
	private Handler mHandler = new Handler();
	
	private Runnable Updater = new Runnable()
	{
		public void run()
		{
			// Updater only forwards to featureRefresher, which schedules the next Updater. The two
			// hand off in a loop.
			mHandler.post(featureRefresher);
		}
	};

	/**
	 * Runs one refresh: it asks the application to update its feature arrays and, unless a drag is
	 * in progress, mirrors them into the controls. As used here, featureValue1 is the on/off or
	 * exposure state. value2 and value3 are the zero and span offsets in °C, or the exposure and
	 * delay in seconds. value4 is the shown DPT difference or the count.
	 */
	Runnable featureRefresher = new Runnable() {
		@Override
		public void run()
		{
			((MyApplication) AuxActivity.this.getApplication()).UpdateFeatureInfo();

			if (!Adjusting) {
				for (int i = 0; i < 8; i++) {
					int t = ((MyApplication) AuxActivity.this.getApplication()).featureType[i];
					int v1 = ((MyApplication) AuxActivity.this.getApplication()).featureValue1[i];
					Double v2 = ((MyApplication) AuxActivity.this.getApplication()).featureValue2[i];
					Double v3 = ((MyApplication) AuxActivity.this.getApplication()).featureValue3[i];
					Double v4 = ((MyApplication) AuxActivity.this.getApplication()).featureValue4[i];
					if (t == SWITCH || t == DEW_HEATER || t == INTERVALOMETER) {
						// Exactly one button of the pair is enabled: On while the reported state
						// is 0, Off otherwise.
						buttonOnAux[i].setEnabled(v1 == 0);
						buttonOffAux[i].setEnabled(v1 != 0);
					}
					if (t == ANALOG) {
						int value = SeekBar1Aux[i].getProgress();
						// setProgress is called only when the value differs. It may trigger the
						// listener's label, which the next line then overwrites.
						if (Math.round(v1) != value) SeekBar1Aux[i].setProgress(Math.round(v1));
						TitleSeek1Aux[i].setText("Power (" + Math.round((v1 / 255.0) * 100) + "%)");
					}
					if (t == DEW_HEATER) {

						TitleTextAux[i].setText(((MyApplication) AuxActivity.this.getApplication()).featureName[i]+"  \u0394 DPT "+v4+"°C");

						int value = SeekBar1Aux[i].getProgress();
						// This inverts the listener scale: v2 = 0.0 °C gives (0+5)*10 = 50, and v2
						// = 2.3 gives 73.
						int value2 = (int) Math.round((v2 + 5) * 10.0);
						if (value2 != value) SeekBar1Aux[i].setProgress(value2);
						TitleSeek1Aux[i].setText(getResources().getString(R.string.AUX_ZERO) + " (" + v2 + "°C)");

						value = SeekBar2Aux[i].getProgress();
						value2 = (int) Math.round((v3 + 5) * 10.0);
						if (value2 != value) SeekBar2Aux[i].setProgress(value2);
						TitleSeek2Aux[i].setText(getResources().getString(R.string.AUX_SPAN) + " (" + v3 + "°C)");
					}
					if (t == INTERVALOMETER) {
						// A reported state of 0 shows a dash; any other value is shown after Exp.
						if (v1 == 0)
							TitleTextAux[i].setText(((MyApplication) AuxActivity.this.getApplication()).featureName[i]+" Exp -"); else
							TitleTextAux[i].setText(((MyApplication) AuxActivity.this.getApplication()).featureName[i]+" Exp "+v1);

						int value = SeekBar1Aux[i].getProgress();
						int value2 = (int) Math.round(v4);
						if (value2 != value) SeekBar1Aux[i].setProgress(value2);
						TitleSeek1Aux[i].setText(getResources().getString(R.string.AUX_COUNT) + " (" + Math.round(v4) + "X)");

						value = SeekBar2Aux[i].getProgress();
						// Seconds are re-encoded with timeToByte so the bar lands on the nearest
						// code. For example, v2 = 10 s gives position 46.
						value2 = timeToByte(v2);
						if (value2 != value) SeekBar2Aux[i].setProgress(value2);
						TitleSeek2Aux[i].setText(getResources().getString(R.string.AUX_EXP) + " (" + timeToString(v2, 3) + "s)");

						value = SeekBar3Aux[i].getProgress();
						// The delay bar is offset by 10, so a 1 s delay (code 10) sits at position
						// 0. A shorter delay, such as 0.5 s, gives 6-10 = -4, which is held at 0.
						value2 = timeToByte(v3) - 10;
						if (value2 < 0) value2 = 0;
						if (value2 != value) SeekBar3Aux[i].setProgress(value2);
						TitleSeek3Aux[i].setText(getResources().getString(R.string.AUX_DELAY) + " (" + timeToString(v3, 3) + "s)");
					}
				}
			}

			// Only reschedules while resumed. onPause removes a pending Updater but not a posted
			// featureRefresher, which still runs once but does not reschedule.
			if (backgroundProcessing) {
				// repeat every 1 second
				mHandler.postDelayed(Updater,1000L);
			}
		}
	};
}
