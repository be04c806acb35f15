/*
 * Shows the tracking controls for the mount and, while the screen is in the foreground, refreshes
 * their enabled states once a second. Each button sends a fixed command string through the
 * application object and ignores the result. onResume sets backgroundProcessing and schedules
 * Updater after 1000 ms. Updater posts statusRefresher to the same handler. statusRefresher reads
 * MyApplication's static tracking, slewing, versionOnStep and rateCompensation fields to enable or
 * disable buttons, then schedules Updater again while the flag is still set. onPause clears the
 * flag and removes any pending Updater, which ends the loop.
 */
package com.sytelor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

public class TrackingActivity extends Activity
{
	/**
	 * Static, so it is shared by every instance of this screen; statusRefresher reschedules itself
	 * only while it is true.
	 */
	static boolean backgroundProcessing;
	private Button TrackStart, TrackStop, RefrFull, RefrOnly, DualAxis, SnglAxis, RefrOff;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking);
		// Values 0 to 3 pick a fixed orientation. Any other value falls through to a free
		// orientation: FULL_USER on API 18 (JELLY_BEAN_MR2) and later, FULL_SENSOR on older
		// devices.
		if (MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else
		if (MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); else
		if (MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); else
		if (MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); else
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		// This window flag applies only while this activity is showing and needs no clearing.
		if (((MyApplication)getApplication()).getKeepScreenOn()) getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		((MyApplication)getApplication()).commandString("");

		((MyApplication)getApplication()).UpdateStatusInfo();
		
	    TableRow tableRowRR1=(TableRow)findViewById(R.id.tableRowRR1);
	    TableRow tableRowRR2=(TableRow)findViewById(R.id.tableRowRR2);
	    TableRow tableRowRR3=(TableRow)findViewById(R.id.tableRowRR3);
	    TableRow tableRowRR4=(TableRow)findViewById(R.id.tableRowRR4);
	    // The four rows are hidden only for an Alt/Azm mount. Visibility is set both ways, so a
	    // reused layout never keeps a stale state.
	    if (MyApplication.mountType==MyApplication.MT_ALTAZM) tableRowRR1.setVisibility(View.GONE); else tableRowRR1.setVisibility(View.VISIBLE);
	    if (MyApplication.mountType==MyApplication.MT_ALTAZM) tableRowRR2.setVisibility(View.GONE); else tableRowRR2.setVisibility(View.VISIBLE);
	    if (MyApplication.mountType==MyApplication.MT_ALTAZM) tableRowRR3.setVisibility(View.GONE); else tableRowRR3.setVisibility(View.VISIBLE);
	    if (MyApplication.mountType==MyApplication.MT_ALTAZM) tableRowRR4.setVisibility(View.GONE); else tableRowRR4.setVisibility(View.VISIBLE);

		// Only the buttons whose enabled state statusRefresher changes are kept in fields; the
		// rest are needed only to attach listeners here.
		Button TrackSidereal = (Button) findViewById(R.id.buttonSidereal);
		Button TrackLunar = (Button) findViewById(R.id.buttonLunar);
		Button TrackSolar = (Button) findViewById(R.id.buttonSolar);
		RefrFull = (Button) findViewById(R.id.buttonRefrFull);
		RefrOnly = (Button) findViewById(R.id.buttonRefrOnly);
		DualAxis = (Button) findViewById(R.id.buttonDualAxis);
		SnglAxis = (Button) findViewById(R.id.buttonSingleAxis);
		RefrOff = (Button) findViewById(R.id.buttonRefrOff);
		Button TrackSlower = (Button) findViewById(R.id.buttonSlower);
		Button TrackFaster = (Button) findViewById(R.id.buttonFaster);
		Button TrackReset = (Button) findViewById(R.id.buttonResetRate);
		TrackStop = (Button) findViewById(R.id.buttonTrackStop);
		TrackStart = (Button) findViewById(R.id.buttonTrackStart);

		// Rate commands go through commandBlind; compensation, start and stop go through
		// commandBool. Every result is discarded, so the screen reflects the outcome only on the
		// next refresh.
		TrackSidereal.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBlind("TQ"); }});
		TrackLunar.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBlind("TL"); }});
		TrackSolar.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBlind("TS"); }});
		// The two commands are sent in order, and the second is sent even if the first fails.
		RefrFull.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBool("T1"); ((MyApplication)getApplication()).commandBool("To");} });
		RefrOnly.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBool("T1"); ((MyApplication)getApplication()).commandBool("Tr");} });
		DualAxis.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBool("T2");} });
		SnglAxis.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBool("T1");} });
		RefrOff.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBool("Tn");} });
		TrackReset.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBlind("TR");} });
		TrackSlower.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBlind("T-");} });
		TrackFaster.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBlind("T+"); }});
		TrackStart.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBool("Te");}});
		TrackStop.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { ((MyApplication)getApplication()).commandBool("Td");      }});
	}

	@Override
	public void onPause() { backgroundProcessing=false; mHandler.removeCallbacks(Updater); super.onPause(); ((MyApplication)getApplication()).activityPaused(); }
	@Override
	public void onResume() { super.onResume(); ((MyApplication)getApplication()).activityResumed(); backgroundProcessing=true; mHandler.postDelayed(Updater, 1000); }
	
	/**
	 * Rebuilds the rate label, refreshes status, then sets button states. It always runs on the
	 * handler's thread, so it may touch views.
	 */
	Runnable statusRefresher = new Runnable() {
	    public void run() {
	    	TextView trackingRate = (TextView) findViewById(R.id.trackingRateTextView);
	    	// If GetRateInfo succeeds and trackingRateStr is "60.0", the label reads "Tracking
	    	// Rate (60.0Hz:)". Otherwise the label has no rate.
	    	if (((MyApplication)getApplication()).GetRateInfo()) 
	    		trackingRate.setText("Tracking Rate ("+MyApplication.trackingRateStr+"Hz:)"); else trackingRate.setText("Tracking Rate:");
	    	((MyApplication)getApplication()).UpdateStatusInfo();
			// Both buttons are disabled during a slew. If tracking is true and slewing is false,
			// Start is disabled and Stop is enabled.
			TrackStart.setEnabled(!(MyApplication.tracking || MyApplication.slewing));
			TrackStop.setEnabled(MyApplication.tracking && !MyApplication.slewing);
			// Below 108 all five compensation buttons stay enabled. From 108 on, the buttons for
			// the current mode are disabled. For example, RC_FULL_BOTH disables RefrFull and
			// DualAxis, and RC_NONE disables RefrOff and both axis buttons. A value matching no
			// branch leaves the previous states unchanged.
			if (MyApplication.versionOnStep<108) {
			  RefrFull.setEnabled(true); RefrOnly.setEnabled(true); DualAxis.setEnabled(true); SnglAxis.setEnabled(true); RefrOff.setEnabled(true);
			} else 
			if (MyApplication.rateCompensation==MyApplication.RC_FULL_BOTH) {
			  RefrFull.setEnabled(false); RefrOnly.setEnabled(true); DualAxis.setEnabled(false); SnglAxis.setEnabled(true); RefrOff.setEnabled(true);
			} else
			if (MyApplication.rateCompensation==MyApplication.RC_FULL_RA) {
			  RefrFull.setEnabled(false); RefrOnly.setEnabled(true); DualAxis.setEnabled(true); SnglAxis.setEnabled(false); RefrOff.setEnabled(true);
			} else
			if (MyApplication.rateCompensation==MyApplication.RC_REFR_BOTH) {
			  RefrFull.setEnabled(true); RefrOnly.setEnabled(false); DualAxis.setEnabled(false); SnglAxis.setEnabled(true); RefrOff.setEnabled(true);
			} else
			if (MyApplication.rateCompensation==MyApplication.RC_REFR_RA) {
			  RefrFull.setEnabled(true); RefrOnly.setEnabled(false); DualAxis.setEnabled(true); SnglAxis.setEnabled(false); RefrOff.setEnabled(true);
			} else
			if (MyApplication.rateCompensation==MyApplication.RC_NONE) {
			  RefrFull.setEnabled(true); RefrOnly.setEnabled(true); DualAxis.setEnabled(false); SnglAxis.setEnabled(false); RefrOff.setEnabled(false);
			} else
			if (MyApplication.rateCompensation==MyApplication.RC_UNKNOWN) {
			  RefrFull.setEnabled(true); RefrOnly.setEnabled(true); DualAxis.setEnabled(true); SnglAxis.setEnabled(true); RefrOff.setEnabled(true);
			}
		    if (backgroundProcessing) mHandler.postDelayed(Updater, 1000); // 1 second
	    }
	};
	
	/**
	 * Built without a Looper argument during construction, so it posts to the thread that creates
	 * the activity, the main thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The indirection means onPause only has to remove Updater; a statusRefresher that is already
	 * posted finishes but stops the loop through the flag.
	 */
	private Runnable Updater = new Runnable() {
	    public void run() {
	        mHandler.post(statusRefresher);
	    }
	};
}
