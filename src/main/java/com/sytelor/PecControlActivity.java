/*
 * Shows a PEC control screen: five buttons send single commands through
 * MyApplication.commandBlind, and a status line and the buttons' enabled states are refreshed
 * about once a second from static fields in MyApplication. onResume starts the refresh loop by
 * posting Updater after one second. Updater posts statusRunnable, which queries status, updates
 * the view and posts Updater again. onPause removes both callbacks. The record button also stores
 * the starting worm index in pecIndexStart, so recording progress can be shown as a percentage;
 * the idle and play states reset it to -1.
 */
package com.sytelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class PecControlActivity extends Activity {
	private Button PECPlayBtn;
	private Button PECStopBtn;
	private Button PECClearBtn;
	private Button PECRecordBtn;
	private Button PECWriteBtn;
	/**
	 * Set true in onResume and false in onPause; nothing in this class reads it.
	 */
	static boolean backgroundProcessing;
	/**
	 * Worm index in seconds captured when recording is requested. -1 means no usable start is
	 * known, and then the percentage is left off.
	 */
	private static int pecIndexStart = -1;

	/**
	 * Each run refreshes MyApplication's status and PEC fields first, so the checks below read
	 * current values.
	 */
	Runnable statusRunnable = new Runnable() {
		public void run() {
			((MyApplication) getApplication()).UpdateStatusInfo();
			((MyApplication) getApplication()).UpdatePECInfo(true);
			// stays null for unknown status codes so the current text is left as is
			String displayStatusStr = null;
			TextView statusText = (TextView) findViewById(R.id.textViewPecStatus);

			// Returning here skips the repost at the end, so on this mount type no further polls
			// are scheduled until the next onResume.
			if (MyApplication.mountType == MyApplication.MT_ALTAZM) {
				displayStatusStr = "PEC not available";
				statusText.setText(displayStatusStr);
				return;
			}

			if (MyApplication.pecStatus == MyApplication.PS_IDLE) {
                PECPlayBtn.setEnabled(MyApplication.pecRecorded);
                PECRecordBtn.setEnabled(MyApplication.pecReadyToRecord);
                PECStopBtn.setEnabled(false);
                PECClearBtn.setEnabled(MyApplication.pecRecorded);
            } else if ((MyApplication.pecStatus == MyApplication.PS_PLAY) || (MyApplication.pecStatus == MyApplication.PS_PLAY_WAIT)) {
                // Playback initiated or in-progress
				PECPlayBtn.setEnabled(false);
				PECRecordBtn.setEnabled(false);
				PECStopBtn.setEnabled(true);
				PECClearBtn.setEnabled(MyApplication.pecRecorded);
			} else if (MyApplication.pecStatus == MyApplication.PS_REC ||
					MyApplication.pecStatus == MyApplication.PS_REC_WAIT) {
				// Waiting to record, or recording
				PECPlayBtn.setEnabled(false);
				PECRecordBtn.setEnabled(false);
				PECStopBtn.setEnabled(true);
				PECClearBtn.setEnabled(MyApplication.pecRecorded);
			} else if (MyApplication.pecStatus == MyApplication.PS_UNKNOWN) {
				PECPlayBtn.setEnabled(true);
				PECRecordBtn.setEnabled(true);
				PECStopBtn.setEnabled(true);
				PECClearBtn.setEnabled(true);
			}
            // Writing to non-volatile memory only makes sense with recorded data, so this is
            // decided the same way in every state.
            PECWriteBtn.setEnabled(MyApplication.pecRecorded);
			if (MyApplication.pecStatus == MyApplication.PS_UNKNOWN) {
				displayStatusStr = "PEC Status Unknown";
			}
			if (MyApplication.pecStatus == MyApplication.PS_IDLE) {
				displayStatusStr = "PEC Idle";
				pecIndexStart = -1;
			}
			if (MyApplication.pecStatus == MyApplication.PS_PLAY_WAIT) {
				displayStatusStr = "PEC Play waiting Idx";
				pecIndexStart = -1;
			}
			if (MyApplication.pecStatus == MyApplication.PS_PLAY) {
				displayStatusStr = "PEC Playing";
				pecIndexStart = -1;
			}
			if (MyApplication.pecStatus == MyApplication.PS_REC_WAIT) {
				// pecIndexStart is kept while waiting for the index, so the start captured by the
				// record button survives into the recording state.
				displayStatusStr = "PEC Rec waiting Idx";
			}
			if (MyApplication.pecStatus == MyApplication.PS_REC) {
				String displayPercent = "";
				// All three checks are needed: both indexes must be valid and the rotation length
				// must be positive, or the division below would be meaningless or divide by zero.
				if (pecIndexStart >= 0 &&
					MyApplication.pecIndexSeconds >= 0 &&
					MyApplication.secondsPerWormRotation > 0) {
					int indexSeconds = MyApplication.pecIndexSeconds;
					indexSeconds = indexSeconds - pecIndexStart;
					// The worm index wraps once per rotation. For example, with 480 seconds per
					// rotation, a start of 400 and a current index of 40: 40-400=-360, and
					// -360+480=120, so 120/480 gives 25%.
					if (indexSeconds < 0) {
						indexSeconds = (int) (indexSeconds + MyApplication.secondsPerWormRotation);
					}
					// The rotation length is cast to int above, so it isn't an int, and this
					// division is not integer division.
					double percentComplete = indexSeconds / MyApplication.secondsPerWormRotation;
					percentComplete = percentComplete * 100.0d;
					long roundedPct = Math.round(percentComplete);
					String pctStr = String.valueOf(roundedPct);
					displayPercent = " (" + pctStr + "%)";
				}
				displayStatusStr = "PEC Recording" + displayPercent;
			}
			if (displayStatusStr != null) {
				statusText.setText(displayStatusStr);
			}
			// Reposting here, rather than from Updater, means the next poll is counted from the
			// end of this one.
			mHandler.postDelayed(Updater, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pec_control);

		MyApplication app = ((MyApplication) getApplication());

		// Values 0 to 3 pick a fixed orientation. Any other value lets the device rotate, using
		// FULL_USER where the API level has it and FULL_SENSOR otherwise.
		if (MyApplication.screenOrientation == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (MyApplication.screenOrientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (MyApplication.screenOrientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else if (MyApplication.screenOrientation == 3) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}

		if (app.getKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		app.commandString("");

		PECPlayBtn = (Button) findViewById(R.id.buttonPECPlay);
		PECStopBtn = (Button) findViewById(R.id.buttonPECStop);
		PECClearBtn = (Button) findViewById(R.id.buttonPECClear);
		PECRecordBtn = (Button) findViewById(R.id.ButtonPECRecord);
		PECWriteBtn = (Button) findViewById(R.id.buttonPECWrite);

		PECPlayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((MyApplication) getApplication()).commandBlind("$QZ+");
			}
		});

		PECStopBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((MyApplication) getApplication()).commandBlind("$QZ-");
			}
		});

		PECRecordBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((MyApplication) getApplication()).commandBlind("$QZ/");
				// The pause gives the mount time to act on the record command before PEC info is
				// read back for the starting index.
				MyApplication.sleepFor(250);
				((MyApplication) getApplication()).UpdatePECInfo(true);
				// A negative index means none is available, so pecIndexStart is cleared and
				// recording shows no percentage.
				if (MyApplication.pecIndexSeconds >= 0) {
					pecIndexStart = MyApplication.pecIndexSeconds;
				} else {
					pecIndexStart = -1;
				}
			}
		});

		PECClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getBaseContext(), "Clear PEC data", Toast.LENGTH_SHORT).show();
				((MyApplication) getApplication()).commandBlind("$QZZ");
			}
		});

		PECWriteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Writing overwrites stored data, so the command is sent only from the dialog's
				// positive button.
				new AlertDialog.Builder(PecControlActivity.this, AlertDialog.THEME_HOLO_DARK)
						.setTitle("Save PEC Data")
						.setMessage("This will overwrite any existing PEC data in non-volatile memory.  This " +
								" Are you sure?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Toast.makeText(getBaseContext(), "Copying to non-volatile memory", Toast.LENGTH_SHORT).show();
								((MyApplication) getApplication()).commandBlind("$QZ!");
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Toast.makeText(getBaseContext(), "Aborted", Toast.LENGTH_SHORT).show();
							}
						}).show();
			}
		});
	}

	@Override
	public void onPause() {
		backgroundProcessing = false;
		// The pending poll, and a statusRunnable it has already queued, are removed so the loop
		// doesn't run while paused.
		mHandler.removeCallbacks(Updater);
		// A poll already queued by Updater would otherwise still run after the pause.
		mHandler.removeCallbacks(statusRunnable);
		super.onPause();
		((MyApplication) getApplication()).activityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MyApplication) getApplication()).activityResumed();
		backgroundProcessing = true;
		// The first refresh is delayed one second, like every later one.
		mHandler.postDelayed(Updater, 1000);
	}

	private Handler mHandler = new Handler();
	private Runnable Updater = new Runnable() {
		@Override
		public void run() {
			// Updater only forwards to statusRunnable, so a single delayed callback is pending
			// between polls and onPause can cancel it.
			mHandler.post(statusRunnable);
		}
	};
}
