/*
 * Runs the guide pad, where four direction buttons each get a MoveListener that sends a start
 * command on press and a stop on release. The rate spinner sends R plus the chosen index and
 * records that index in MyApplication.lastSlewSpeed. The spinner opens on currentGuideRate when it
 * is known, meaning zero or more; otherwise it opens on lastSlewSpeed. Orientation and
 * keep-screen-on follow the application's settings.
 */
package com.sytelor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide pad: the mount moves north, south, east or west while a direction button is held, at the
 * rate chosen in the spinner (R0 to R9), which opens on the rate the controller reports.
 */
public class GuideActivity extends Activity {
	/**
	 * An entry's index is the digit sent after R, so this order must stay R0 to R9 for spinner
	 * positions to match the commands.
	 */
	private static final int[] GUIDE_RATES = {R.string.GUIDE0, R.string.GUIDE1, R.string.GUIDE2, R.string.GUIDE3, R.string.GUIDE4,
			R.string.GUIDE5, R.string.GUIDE6, R.string.GUIDE7, R.string.GUIDE8, R.string.GUIDE9};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		// Values 0 to 3 fix the orientation. Any other value lets the device decide, using
		// FULL_USER from API 18 and FULL_SENSOR below it.
		if (MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else
		if (MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); else
		if (MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); else
		if (MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); else
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		if (((MyApplication)getApplication()).getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViewById(R.id.buttonGuideN).setOnTouchListener(new MoveListener("n"));
		findViewById(R.id.buttonGuideS).setOnTouchListener(new MoveListener("s"));
		findViewById(R.id.buttonGuideE).setOnTouchListener(new MoveListener("e"));
		findViewById(R.id.buttonGuideW).setOnTouchListener(new MoveListener("w"));

		List<String> rates = new ArrayList<String>();
		for (int rate : GUIDE_RATES) rates.add(getResources().getString(rate));
		Spinner spinner = (Spinner) findViewById(R.id.spinnerGuideRate);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rates);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// With currentGuideRate at -1 and lastSlewSpeed at 2, the spinner opens on the third rate.
		// The false argument turns off the selection animation.
		spinner.setSelection(MyApplication.currentGuideRate >= 0 ? MyApplication.currentGuideRate : MyApplication.lastSlewSpeed, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((MyApplication)getApplication()).commandBlind("R"+position);
				MyApplication.lastSlewSpeed = position;
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	/**
	 * Sends M plus the direction when the button is pressed and Q plus the direction when it is
	 * released.
	 */
	private class MoveListener implements View.OnTouchListener {
		/**
		 * The letter n, s, e or w, appended to both the start and the stop command.
		 */
		private final String direction;

		private MoveListener(String direction) {
			this.direction = direction;
		}

		@Override
		public boolean onTouch(View v, MotionEvent m) {
			// Only press and release are consumed. Any other action returns false and sends
			// nothing, so movement between them never resends M.
			if (m.getAction() == MotionEvent.ACTION_DOWN) ((MyApplication)getApplication()).commandBlind("M"+direction);
			else if (m.getAction() == MotionEvent.ACTION_UP) ((MyApplication)getApplication()).commandBlind("Q"+direction);
			else return false;
			return true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((MyApplication)getApplication()).activityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MyApplication)getApplication()).activityResumed();
	}
}
