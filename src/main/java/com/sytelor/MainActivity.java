/*
 * Shows a home screen that opens the mount-control screens and, every two seconds, polls the mount
 * through the shared application object to fill a status area. onResume calls attemptConnect,
 * which checks a stored Wi-Fi address with a short socket probe and otherwise falls back to
 * Bluetooth set-up, then schedules Updater. Updater posts statusPoller, which rewrites the labels
 * and schedules Updater again; onPause removes both, so the loop stops while the screen is hidden.
 * Connection flags, mount state and settings are static fields and methods on MyApplication and
 * are read here. Each button that opens another screen, and each such menu item except the
 * configuration one, first passes unhealthyConnection.
 */
package com.sytelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

///////////////////////////////////////
// Top view with 'splash' screen and menu buttons
///////////////////////////////////////
public class MainActivity extends Activity{

	/**
	 * Request code sent with the Bluetooth enable intent; onActivityResult acts only on results
	 * carrying this code and ignores the code 0 used by the goto screens.
	 */
	private static final int REQUEST_BLUETOOTH_ACTIVATE = 1;
	/**
	 * Set true in onResume and false in onPause; this file only writes it.
	 */
	static boolean backgroundProcessing = false;

	/**
	 * Display modes for the first status line. The cycle button steps from OD_EQ through OD_GI and
	 * wraps, so OD_ENV is reached only by a long press.
	 */
	private static final int OD_ENV = -1;							// Environment status
	private static final int OD_EQ = 0;								// mount coordinates in Equatorial
	private static final int OD_HOR = 1;							// coordinates in Horizon
	private static final int OD_SDT = 2;							// UTC date and time
	private static final int OD_LST = 3;							// LST
	private static final int OD_ALIGN = 4;						// last align error
	private static final int OD_GI = 5;								// General Information

	/**
	 * statusPoller returns to OD_EQ once elapsedRealtime passes OptionsDisplayEndTime. Any other
	 * mode therefore lasts 15 s after a click or 25 s after a long press.
	 */
	private int OptionsDisplayed = OD_EQ;							// Controls what info is presented in the splash screen
	private long OptionsDisplayEndTime = 0;						// Controls when the info page is restored

	/**
	 * SocketTestDone is written by the probe thread and read by the main thread's wait loop, so it
	 * is volatile to make the write visible across threads.
	 */
	private static volatile boolean validIP, SocketTestDone;

	/**
	 * Countdown of good polls during which the first line shows the firmware "Ready" text; it is
	 * reset to 7 after a connection timeout. Because it is decremented before the test, 7 gives
	 * six polls of splash, about 12 s at the 2 s cadence.
	 */
	static int splashActive = 7;

	// these are the splash screen labels
	private TextView
			StatusGeneral, StatusGuide, StatusTrack, StatusPEC, StatusPos;
	private TableRow RowAux;

	/**
	 * Counts consecutive polls with no link or no status reply, and is reset to 0 after a good
	 * poll. Above 2 it both blocks navigation and triggers the status reset in statusPoller.
	 */
	int statusFailureCount = 0;
	/**
	 * Poll counter for the rate refresh. Starting at 10 makes the first good poll exceed 5 and
	 * fetch the rate at once; after that the refresh runs on every sixth good poll.
	 */
	int passR = 10;

	// Called when the activity is first created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		// read our saved settings
		((MyApplication) getApplication()).loadBluetoothSecure();
		((MyApplication) getApplication()).loadCksumIP();

		// screenOrientation is 0..3 for a fixed orientation; -1, or any other value, leaves the
		// screen free to rotate.
		if (MyApplication.screenOrientation == 0) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (MyApplication.screenOrientation == 1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (MyApplication.screenOrientation == 2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else if (MyApplication.screenOrientation == 3) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		// The keep-screen-on setting applied here is also toggled and saved from the menu, and
		// onPrepareOptionsMenu reads it back to set the check mark.
		if (((MyApplication) getApplication()).loadKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Button button_aux=(Button)findViewById(R.id.buttonAux);

		Button button_guide=(Button)findViewById(R.id.buttonGuide);
		Button button_manual=(Button)findViewById(R.id.buttonManual);
		Button button_solsys=(Button)findViewById(R.id.buttonSolSys);
		Button button_messier=(Button)findViewById(R.id.buttonMessier);
		Button button_ngc=(Button)findViewById(R.id.buttonNGC);
		Button button_hershel=(Button)findViewById(R.id.buttonHerschel);
		Button button_stars=(Button)findViewById(R.id.buttonStars);
		Button button_user=(Button)findViewById(R.id.buttonUser);
		Button button_pec=(Button)findViewById(R.id.buttonPEC);
		Button button_tracking=(Button)findViewById(R.id.buttonTracking);
		Button button_init=(Button)findViewById(R.id.buttonInit);
		Button button_cycle=(Button)findViewById(R.id.buttonCycle);

		// initialize the status labels
		StatusGeneral=(TextView)findViewById(R.id.StatusGeneral);
		StatusGuide=(TextView)findViewById(R.id.StatusGuide);
		StatusTrack=(TextView)findViewById(R.id.StatusTrack);
		StatusPEC =(TextView)findViewById(R.id.StatusPEC);
		StatusPos =(TextView)findViewById(R.id.StatusPos);
		RowAux =(TableRow)findViewById(R.id.tableRowAux);

		// These starting labels reflect only the static connection flags; statusPoller overwrites
		// them once polling starts.
		if (MyApplication.connectedBT || MyApplication.connectedIP) {
			StatusGeneral.setText("");
			StatusPos.setText("");
		} else {
			StatusGeneral.setText("No Connection");
			StatusPos.setText("Check Wifi/Bluetooth");
		}

		// Each navigation listener returns early when unhealthyConnection is true. That method has
		// already shown a toast, so the click simply does nothing more.
		button_aux.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, AuxActivity.class);
				startActivity(intent);
			}
		});

		button_guide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, GuideActivity.class);
				startActivity(intent);
			}
		});

		// Goto screens are started for a result with request code 0. onActivityResult acts only on
		// REQUEST_BLUETOOTH_ACTIVATE, so their results are ignored here.
		button_manual.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, ManualGotoActivity.class);
				startActivityForResult(intent, 0);
			}
		});

		// GotoActivity receives a display name and a catalog file name as extras; the five catalog
		// buttons differ only in these two values.
		button_solsys.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, GotoActivity.class);
				intent.putExtra("catalog_name","Sol Sys");
				intent.putExtra("catalog_file","p.csv");
				startActivityForResult(intent, 0);
			}
		});

		// Messier
		button_messier.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, GotoActivity.class);
				intent.putExtra("catalog_name","Messier");
				intent.putExtra("catalog_file","m.csv");
				startActivityForResult(intent, 0);
			}
		});

		// NGC
		button_ngc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, GotoActivity.class);
				intent.putExtra("catalog_name","NGC/IC");
				intent.putExtra("catalog_file","n.csv");
				startActivityForResult(intent, 0);
			}
		});

		// Hershel
		button_hershel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, GotoActivity.class);
				intent.putExtra("catalog_name","Herschel 400");
				intent.putExtra("catalog_file","h.csv");
				startActivityForResult(intent, 0);
			}
		});		
		
		// Named Stars
		button_stars.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, GotoActivity.class);
				intent.putExtra("catalog_name","Named Stars");
				intent.putExtra("catalog_file","s.csv");
				startActivityForResult(intent, 0);
			}
		});
		
		// User Defined
        button_user.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
            	   if (unhealthyConnection()) return;
            	   Intent intent=new Intent(MainActivity.this, UserGotoActivity.class);
            	   intent.putExtra("catalog_name","User Catalog");
            	   // The user catalog passes an empty file name to its own screen,
            	   // UserGotoActivity.
            	   intent.putExtra("catalog_file","");
            	   startActivityForResult(intent, 0);
               }
           });

        button_pec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (unhealthyConnection()) return;
                Intent intent=new Intent(MainActivity.this, PecControlActivity.class);
                startActivity(intent);
            }
        });

        button_tracking.setOnClickListener(new View.OnClickListener() {
         	public void onClick(View v) {
	            if (unhealthyConnection()) return;
	            Intent intent=new Intent(MainActivity.this, TrackingActivity.class);
	            startActivity(intent);
	        }
	    });


		button_init.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unhealthyConnection()) return;
				Intent intent=new Intent(MainActivity.this, OptionsActivity.class);
				startActivity(intent);
			}
		});

		// Each click advances one mode and wraps from OD_GI back to OD_EQ, for example 4 → 5 → 0,
		// so OD_ENV is skipped. The 15 s deadline restarts on every click.
		button_cycle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OptionsDisplayed++;
				if (OptionsDisplayed > OD_GI) OptionsDisplayed = OD_EQ;
				OptionsDisplayEndTime = SystemClock.elapsedRealtime() + 15000L;
			}
		});

		// Returning true consumes the long press, so Android does not also deliver the click that
		// would advance the mode.
		button_cycle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				OptionsDisplayed = OD_ENV;
				OptionsDisplayEndTime = SystemClock.elapsedRealtime() + 25000L;
				return true;
			}
		});


	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// We receive a result code of 0 if user cancelled BT bring-up; -1 otherwise

		if (requestCode == REQUEST_BLUETOOTH_ACTIVATE) {
			// Schedules finish 2 s later when the user declined the prompt, or accepted it while
			// BTactive still reports false. Any other result leaves the screen open.
			boolean restart = false;
			if (resultCode == RESULT_OK && ! ((MyApplication) getApplication()).BTactive()) restart = true;
			if (resultCode == RESULT_CANCELED) restart = true;
			if (restart) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 2000);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.menu_siteSelection) {
			if (unhealthyConnection()) return true;
			Intent intent = new Intent(MainActivity.this, SiteSelectActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.menu_limits) {
			if (unhealthyConnection()) return true;
			Intent intent = new Intent(MainActivity.this, LimitsActivity.class);
			startActivity(intent);
			return true;
	    } else if (id == R.id.menu_backlash) {
			if (unhealthyConnection()) return true;
			Intent intent = new Intent(MainActivity.this, BacklashActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.menu_maxrate) {
			if (unhealthyConnection()) return true;
			Intent intent = new Intent(MainActivity.this, MaxRateActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.menu_configure) {
			Intent intent = new Intent(MainActivity.this, ConfigureActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.menu_stopSleep) {
			// Checkable menu items do not toggle themselves, so the check mark is flipped here,
			// then saved and applied to the window flag.
			if (item.isChecked()) item.setChecked(false);
			else item.setChecked(true);
			if (item.isChecked()) {
				((MyApplication) getApplication()).saveKeepScreenOn(true);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				((MyApplication) getApplication()).saveKeepScreenOn(false);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			return true;
		}  else if (id == R.id.menu_flipLockOn) {
			// Toggles the lock: when unlocked, lock to the current corrected rotation; otherwise
			// unlock and set screenOrientation back to -1.
			if (MyApplication.screenOrientation == -1) {
				item.setChecked(true);
				// Locking stores the current quadrant from getCorrectedRotation, and the same 0..3
				// mapping used in onCreate turns it into a fixed orientation.
				MyApplication.screenOrientation = getCorrectedRotation();
				if (MyApplication.screenOrientation == 0) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if (MyApplication.screenOrientation == 1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (MyApplication.screenOrientation == 2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else if (MyApplication.screenOrientation == 3) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				item.setChecked(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
				else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				MyApplication.screenOrientation = -1;
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs each time the menu is shown, so both check marks are rebuilt from the saved
	 * keep-screen-on setting and from screenOrientation, not from earlier item state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean keepscreenon = ((MyApplication) getApplication()).loadKeepScreenOn();
		MenuItem item;
		item = menu.findItem(R.id.menu_stopSleep);

		item.setChecked(keepscreenon);

		// -1 means unlocked; any other value shows the lock as on.
		if (MyApplication.screenOrientation == -1 ) menu.findItem(R.id.menu_flipLockOn).setChecked(false);
		else menu.findItem(R.id.menu_flipLockOn).setChecked(true);

		return true;
	}

	// Attempt connection with OnStep
	public void attemptConnect() {
		// The Wi-Fi test runs only when neither link is up. Setting activateBluetooth here arms
		// the Bluetooth stage below so that it may ask once to enable the adapter.
		if (!MyApplication.connectedIP && !MyApplication.connectedBT) {
			MyApplication.activateBluetooth = true;

			// 1. On entry, check first for Wifi/IP connection...
			String ipString = ((MyApplication) getApplication()).loadConnectionAddress();
			validIP = true;

			// The stored address may end with a colon and a port; without a colon the port
			// defaults to 9999. A port that does not parse, or lies outside 0–65535, marks the
			// address invalid and leaves ipPort unchanged.
			int j = ipString.indexOf(':');
			if (j < 0) {
				MyApplication.ipPort = 9999;
			} else { // extract port number if present
				// For example, a stored string ending in ":4030" splits into the host part and
				// port 4030.
				String ipPortString = ipString.substring(j + 1);
				ipString = ipString.substring(0, j);
				int k = 0;
				try {
					k = Integer.parseInt(ipPortString);
				} catch (NumberFormatException nfe) {
					validIP = false;
				}
				if (k < 0 || k > 65535) {
					validIP = false;
				}
				if (validIP) {
					MyApplication.ipPort = k;
				}
			}

			// The host must have exactly four dot-separated parts, each an integer from 0 to 255.
			// The loop still checks every part after a failure; a part that does not parse leaves
			// octet at 0, but validIP is already false.
			List<String> ipOctets = Arrays.asList(ipString.split("\\."));
			if (ipOctets.size() != 4) {
				validIP = false;
			}
			for (int i = 0; i < ipOctets.size(); i++) {
				int octet = 0;
				try {
					octet = Integer.parseInt(ipOctets.get(i));
				} catch (NumberFormatException nfe) {
					validIP = false;
				}
				if (octet < 0 || octet > 255) {
					validIP = false;
				}
			}
			// ipAddress is overwritten only by a valid host, and the probe thread below reads it.
			if (validIP) MyApplication.ipAddress = ipString;

			// try to connect. If successful skip setup for Bluetooth just below
			if (validIP) {
				// Cleared before the thread starts, so the wait loop cannot see the result of an
				// earlier probe.
				SocketTestDone = false;
				// The probe opens and at once closes a TCP socket on its own thread, because
				// Android does not allow network I/O on the main thread. Success sets connectedIP;
				// success or failure then sets SocketTestDone.
				new Thread(new Runnable() {
					public void run() {
						try {
							// ipAddress and ipPort are set on the main thread before start(), so
							// this thread reads the freshly parsed values.
							Socket socket = new Socket(MyApplication.ipAddress, MyApplication.ipPort);
							socket.close();
							MyApplication.connectedIP = true;
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						SocketTestDone = true;
					}
				}).start();

				// Waits at most 4 × 50 ms = 200 ms on the main thread for the socket test. If the
				// test is still running, connectedIP may turn true later and a later poll will see it.
				for (int i = 0; i < 4; i++) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
					if (SocketTestDone) break;
				}
			}
		}

		// Bluetooth is tried only when no IP link exists, the stored address did not parse as an
		// IP address, and no earlier attempt found the device without an adapter.
		if (!MyApplication.connectedIP && !validIP && !MyApplication.noBluetoothAdapter) {
			// 2. Then try for Bluetooth connection...
			if (MyApplication.activateBluetooth) { // request BT enable if not active
				((MyApplication) getApplication()).loadBluetoothSecure();
				// A false BTget_adapter is treated as no adapter: a toast asks for IP, and
				// noBluetoothAdapter blocks later Bluetooth attempts. Clearing activateBluetooth
				// afterwards means this block runs once each time the IP stage re-arms it.
				if (((MyApplication) getApplication()).BTget_adapter()) {
					if (!((MyApplication) getApplication()).BTactive()) {
						Intent enableIntent = ((MyApplication) getApplication()).BTenableIntent();
						// The user's answer returns through onActivityResult with
						// REQUEST_BLUETOOTH_ACTIVATE.
						startActivityForResult(enableIntent, REQUEST_BLUETOOTH_ACTIVATE);
					}
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_IP_SELECT), Toast.LENGTH_SHORT).show();
					MyApplication.noBluetoothAdapter = true;
				}
				MyApplication.activateBluetooth = false;
			}

			((MyApplication) getApplication()).activityResumed();

			if (!MyApplication.connectedBT) {
				String connectionAddress;
				connectionAddress = ((MyApplication) getApplication()).loadConnectionAddress();
				// Unless fromConfigure is set, a stored address equal to one of the values tested
				// below opens ConfigureActivity; every other case shows only a toast asking for a
				// selection.
				if (!MyApplication.fromConfigure) {
					if (connectionAddress.contentEquals("00:00:00:00:00:00") || connectionAddress.contentEquals("") || connectionAddress.isEmpty()) {
						Intent intent = new Intent(MainActivity.this, ConfigureActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_IP_BT_SELECT), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_IP_BT_SELECT), Toast.LENGTH_LONG).show();
				}
				// Cleared here, so a true fromConfigure affects a single attempt.
				MyApplication.fromConfigure = false;
			}
		}
	}

	/**
	 * Precedence groups this as (no BT and no IP) or more than two failed polls, so a link that is
	 * up but has not answered for three polls still counts as unhealthy. It shows the toast
	 * itself, so callers only need to return.
	 */
	boolean unhealthyConnection() {
		if (!MyApplication.connectedBT && !MyApplication.connectedIP || statusFailureCount > 2) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.ERR_NO_CONNECTION), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		backgroundProcessing = false;
		// Removes a pending Updater and a statusPoller it has already queued.
		mHandler.removeCallbacks(Updater);
		mHandler.removeCallbacks(statusPoller);
		super.onPause();
		((MyApplication) getApplication()).activityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		// attemptConnect runs before the first poll is scheduled. The first poll waits 2 s, which
		// gives the probe thread more time than the 200 ms it is waited for.
		attemptConnect();
		backgroundProcessing = true;
		mHandler.postDelayed(Updater, 2000); // 2 sec
	}

	/**
	 * Created with the activity on the main thread, so every Runnable posted through it, including
	 * the Thread.sleep pauses inside statusPoller, runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Updater only re-posts statusPoller, and every delay in the loop is applied to Updater.
	 * Removing both in onPause stops the loop whether the next poll is still waiting or already
	 * queued.
	 */
	private Runnable Updater = new Runnable() {
		public void run() {
			mHandler.post(statusPoller);
		}
	};


	// ////////////////////////////////////////////
	// Status screen polling
	// ////////////////////////////////////////////

	Runnable statusPoller = new Runnable() {
		public void run() {
			// With no link, the poller retries attemptConnect every 5 s instead of every 2 s. It
			// also clears wasConnected, so the next link runs the reconnect sequence.
			if (!MyApplication.connectedBT && !MyApplication.connectedIP) {
				StatusGeneral.setText("No Connection");
				StatusPos.setText("Check Wifi/Bluetooth");
				MainActivity.this.attemptConnect();
				wasConnected = false;
				mHandler.postDelayed(Updater, 5000);
				return;
			}
			else if (MyApplication.connectedBT || MyApplication.connectedIP) {
				// The first poll after a link appears sends three empty commands, 100 ms apart,
				// before reading status. wasConnected then stops this from repeating until the
				// link drops.
				if (!wasConnected) {
					wasConnected = true;
					MyApplication globalVariable = (MyApplication)getApplication();
					globalVariable.commandString("");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {e.printStackTrace();}
					globalVariable.commandString("");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {e.printStackTrace();}
					globalVariable.commandString("");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				((MyApplication) getApplication()).UpdateStatusInfo();
			}
			// statusInfoReady is read right after UpdateStatusInfo, and false counts as a failed
			// poll. The third failure in a row reinitialises the status info, restarts the splash
			// countdown and backs off to 5 s. The first two failures fall through to the normal 2
			// s reschedule and leave the labels unchanged.
			if ((!MyApplication.connectedBT && !MyApplication.connectedIP) || !MyApplication.statusInfoReady) {
				statusFailureCount++;
				if (statusFailureCount > 2) {
					((MyApplication) getApplication()).InitStatusInfo();  // Reset after timeout failure

					splashActive = 7; // resume splash screen after OnStep is reset
					StatusGeneral.setText("No Connection");
					StatusPos.setText("Waiting Reply");
					StatusGuide.setText("•");
					StatusTrack.setText("•");
					StatusPEC.setText("•");
					mHandler.postDelayed(Updater, 5000);
					return;
				}
			} else {
			
				// Features are scanned only while featuresScanned is false, after one empty
				// command and a 100 ms pause. featuresPresent then shows the auxiliary row;
				// nothing here hides it again.
				if (!((MyApplication) getApplication()).featuresScanned) {
					((MyApplication) getApplication()).commandString("");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {e.printStackTrace();}
					((MyApplication) getApplication()).ScanFeatureInfo();
				}

				if (((MyApplication) getApplication()).featuresPresent) RowAux.setVisibility(View.VISIBLE);

				// Timed modes expire here. With a deadline of click time plus 15000 ms, the first
				// poll after that moment resets the mode to OD_EQ.
				if ((OptionsDisplayed != OD_EQ) && ((SystemClock.elapsedRealtime() - OptionsDisplayEndTime) > 0)) OptionsDisplayed = OD_EQ;

				// Clamped at 0, so after the splash ends the counter stays at 0 instead of falling
				// further.
				splashActive--;
				if (splashActive < 0) splashActive = 0;

				// done lets at most one display mode write the first line per poll. While the
				// splash is active, no display-mode command is sent to the mount.
				boolean done = false;
				if (splashActive > 0) {
					StatusGeneral.setText("OnStep " + MyApplication.versionOnStepMajor + "." + MyApplication.versionOnStepMinor + MyApplication.versionOnStepPatch + " Ready");
					done = true;
				}
				if (!done && OptionsDisplayed == OD_ENV) {

					// The environment line needs all four replies non-empty, and each later
					// command is sent only after a non-empty reply. A complete, parseable set
					// returns early with a 5 s reschedule, so that poll skips the tracking, PEC,
					// guide and error labels and does not reset statusFailureCount. A missing
					// reply leaves the previous text.
					String T = ((MyApplication) getApplication()).commandString("GX9A");     // value as signed float, degrees C

					if (T.length() > 0) {
						String P = ((MyApplication) getApplication()).commandString("GX9B");   // value as float, mb
						if (P.length() > 0) {
							String H = ((MyApplication) getApplication()).commandString("GX9C");  // value as %RH
							if (H.length() > 0) {
								String DP = ((MyApplication) getApplication()).commandString("GX9E"); // value as signed float, degrees C
								if (DP.length() > 0) {
									try {
										Double temperature = Double.valueOf(T);
										Double pressure = Double.valueOf(P);
										Double humidity = Double.valueOf(H);
										Double dewPoint = Double.valueOf(DP);

										// For example, replies "21.5", "1013.2", "45" and "9.3"
										// show as T21.5C P1013mb H45% DP9.3C; the width of 2 pads
										// nothing here because each value is already longer.
										StatusGeneral.setText("T" + String.format("%02.1f", temperature) + "C " + "P" + String.format("%1.0f", pressure) + "mb " + "H" + String.format("%02.0f", humidity) + "% " + "DP" + String.format("%02.1f", dewPoint) + "C");
										mHandler.postDelayed(Updater, 5000);
										return;
									} catch (NumberFormatException e) {
										StatusGeneral.setText("T, P, H ?");
									}
								}
							}
						}
					}
					done = true;
				}

				// RA and Dec are reformatted only when both replies have at least five characters.
				// Shorter non-empty replies leave the previous line in place.
				if (!done && OptionsDisplayed == OD_EQ) {
					// ############  left or top line   ##############
					String RA = ((MyApplication) getApplication()).commandString("GR");	// RA
					if (RA.length() > 0) {
						// ############  right or bottom line   ########
						String Dec = ((MyApplication) getApplication()).commandString("GD");	// Dec
						if (Dec.length() > 0) {
							if ((RA.length() >= 5) && (Dec.length() >= 5)) {
								// ############  normalize display
								Dec = Dec.replace('*','\u00B0');
								Dec = Dec.replace(":","'");
								Dec = Dec + "\"";
								// RA is split after its first colon: "05:34:32" gives "05:" →
								// "05h" and "34:32" → "34m32", then "s" is added, giving
								// 05h34m32s. Dec "+22*00:52" has already become +22°00'52".
								String RA_H = RA.substring(0, (RA.indexOf(":")+1));
								String RA_L = RA.substring(RA.indexOf(":")+1);
								RA_H = RA_H.replace(":","h");
								RA_L = RA_L.replace(":","m");
								RA = RA_H + RA_L;
								RA = RA + "s";
								StatusGeneral.setText("\u03b1" + RA + " " + "\u03B4" + Dec);
							}
						}
					}
					done = true;
				}
				else if (!done && OptionsDisplayed == OD_HOR) {
					// ############  left or top line   ##############
					String Az = ((MyApplication) getApplication()).commandString("GZ");	// Az
					if (Az.length() > 0) {
						// ############  right or bottom line   ########
						String Alt = ((MyApplication) getApplication()).commandString("GA");	// Alt
						if (Alt.length() > 0) {
							// An azimuth of exactly 360*00:00 is rewritten as 000*00:00 before
							// formatting, so the display wraps to zero.
							if (Az.contentEquals("360*00:00")) {
								Az = "000*00:00"; // handle 360.00 --> 0.00
							}
							if ((Az.length() >= 5) && (Alt.length() >= 5)) {
								// ############  normalize display
								Az = Az.replace('*','\u00B0');
								Az = Az.replace(":","'");
								Az = Az + "\"";
								Alt = Alt.replace('*','\u00B0');
								Alt = Alt.replace(":","'");
								Alt = Alt + "\"";
								StatusGeneral.setText("A" + Alt + " " + "Z" + Az);
							}
						}
					}
					done = true;
				}
				else if (!done && OptionsDisplayed == OD_SDT) {
					// ############  left or top line   ##############
					String Date = ((MyApplication) getApplication()).commandString("GX81");	// UTC date
					if (Date.length() > 0) {
						// Only an eight-character reply is reformatted; any other length, or one
						// that fails the check, is shown as received. Characters 0–1 pick a month
						// string, and an unknown pair gives an empty name. fail checks for two
						// slashes and four digits.
						if (Date.length() == 8) {
							String month;
							if (Date.charAt(0) == '0' && Date.charAt(1) == '1') month = getResources().getString(R.string.MO1);		// "Jan"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '2') month = getResources().getString(R.string.MO2);	// "Feb"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '3') month = getResources().getString(R.string.MO3);	// "Mar"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '4') month = getResources().getString(R.string.MO4);	// "Apr"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '5') month = getResources().getString(R.string.MO5);	// "May"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '6') month = getResources().getString(R.string.MO6);	// "Jun"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '7') month = getResources().getString(R.string.MO7);	// "Jul"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '8') month = getResources().getString(R.string.MO8);	// "Aug"
							else if (Date.charAt(0) == '0' && Date.charAt(1) == '9') month = getResources().getString(R.string.MO9);	// "Sep"
							else if (Date.charAt(0) == '1' && Date.charAt(1) == '0') month = getResources().getString(R.string.MO10);	// "Oct"
							else if (Date.charAt(0) == '1' && Date.charAt(1) == '1') month = getResources().getString(R.string.MO11);	// "Nov"
							else if (Date.charAt(0) == '1' && Date.charAt(1) == '2') month = getResources().getString(R.string.MO12);	// "Dec"
							else month = "";
							boolean fail = Date.charAt(2) != '/' || Date.charAt(3) < '0' || Date.charAt(3) > '9' || Date.charAt(4) < '0' || Date.charAt(4) > '9' || Date.charAt(5) != '/' || Date.charAt(6) < '0' || Date.charAt(6) > '9' || Date.charAt(7) < '0' || Date.charAt(7) > '9';
							// ############  normalize display
							if (!fail) {
								// Rebuilt from characters 6–7, the month name and characters 3–4.
								// The century prefix comes from the device's current year, so only
								// the two-digit year comes from the mount.
								Date =  "" + Date.charAt(6) + Date.charAt(7) + "-" + month + "-" + Date.charAt(3) + Date.charAt(4);
								int y = Calendar.getInstance().get(Calendar.YEAR);
								if (y < 2100) Date = "20" + Date;
								else if (y < 2200) Date = "21" + Date;
								else if (y < 2300) Date = "22" + Date;
								else if (y < 2400) Date = "23" + Date;
							}
						}
						// ############  right or bottom line   ########
						String UT = ((MyApplication) getApplication()).commandString("GX80");	// UTC time
						if (UT.length() > 0) {
							StatusGeneral.setText("UT " + Date + " " + UT);
						}
					}
					done = true;
				}
				else if (!done && OptionsDisplayed == OD_LST) {
					// ############  top line   ##############
					String LST = ((MyApplication) getApplication()).commandString("GS");	// LST
					if (LST.length() > 0) {
						StatusGeneral.setText("LST " + LST);
					}
					done = true;
				}
				else if (!done && OptionsDisplayed == OD_ALIGN) {
					// we overwrite the normal display with the alignment error
					final String deltaEast;
					final String deltaWest;
					// Newer Android versions get filled arrow glyphs for east and west; older ones
					// get plain < and >.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
						deltaEast = "\u25C4";
						deltaWest = "\u25BA";
					} else {
						deltaEast = "<";
						deltaWest = ">";
					}

					String latitudeString = ((MyApplication) getApplication()).commandString("Gt");
					// The latitude reply must be exactly six characters, and only whole degrees
					// are used. "+45*30" gives substring(1,3) = 45, and "-33*52" gives
					// substring(0,3) = -33; other lengths leave the line unchanged.
					if (latitudeString.length() == 6) {
						try {
							double mountLatitude;
							if (latitudeString.substring(0,1).contentEquals("+")) {
								mountLatitude=Integer.parseInt(latitudeString.substring(1, 3));		// set Latitude in units of degrees
							} else {
								mountLatitude=Integer.parseInt(latitudeString.substring(0, 3));							// handles negative latitudes for us
							}

							String axis1String = ((MyApplication) getApplication()).commandString("GX03");
							if (axis1String.length() > 0) {
								String axis2String = ((MyApplication) getApplication()).commandString("GX02");
								if (axis2String.length() > 0) {
									// the east/west error is scaled by the cosine of the latitude
									double axis1ErrorD = Integer.parseInt(axis1String);
									// 57.295 converts degrees to radians. At latitude 45, an
									// axis-1 reply of 100 becomes round(100 / 0.707) = 141; at
									// latitude 0 it is unchanged.
									Integer axis1Error = (int) Math.round(axis1ErrorD / Math.cos(mountLatitude / 57.295));
									Integer axis2Error = Integer.parseInt(axis2String);
									// Integer division truncates toward zero, so -150 / 60 gives
									// -2. Math.abs drops the sign later, and the arrows carry the
									// direction.
									Integer axis1ErrorMinutes = axis1Error / 60;
									Integer axis2ErrorMinutes = axis2Error / 60;

									String deltaVertical;
									// Precedence makes this (southern latitude and not Alt/Azm) ?
									// axis2Error >= 0 : axis2Error < 0, so the meaning of a
									// positive vertical error flips in the south unless the
									// mount is Alt/Azm.
									if (latitudeString.startsWith("-") && MyApplication.mountType != MyApplication.MT_ALTAZM ? axis2Error >= 0 : axis2Error < 0) deltaVertical = "\u25BC";
									else deltaVertical = "\u25B2";
									// A negative axis-1 error shows the west arrow; zero or
									// positive shows the east arrow.
									String deltaHorizontal = axis1Error < 0 ? deltaWest : deltaEast;

									Integer axis2ErrorAbs = Math.abs(axis2Error);
									Integer axis1ErrorAbs = Math.abs(axis1Error);
									Integer axis2ErrorMinutesAbs = Math.abs(axis2ErrorMinutes);
									Integer axis1ErrorMinutesAbs = Math.abs(axis1ErrorMinutes);

									// When both absolute errors are at most 300, they are shown as
									// received with a double-quote mark. Otherwise both are
									// divided by 60 and shown with a single quote; for example,
									// 141 and 400 become 2' and 6'.
									if (axis2ErrorAbs <= 300 && axis1ErrorAbs <= 300) {
										StatusGeneral.setText(getResources().getString(R.string.LAST_ALIGN) + " " + deltaHorizontal + axis1ErrorAbs.toString() + "\" " + deltaVertical + axis2ErrorAbs.toString() + "\"");
									} else {
										StatusGeneral.setText(getResources().getString(R.string.LAST_ALIGN) + " " + deltaHorizontal + axis1ErrorMinutesAbs.toString() + "' " + deltaVertical + axis2ErrorMinutesAbs.toString() + "'");
									}
								}
							}
						} catch (NumberFormatException e) {
							StatusGeneral.setText(getResources().getString(R.string.LAST_ALIGN) + " ?");
						}
					}
					done = true;
				} else if (!done && OptionsDisplayed == OD_GI) {
					// Shows the app version with the firmware build reply, or with the cached
					// version numbers when the reply is empty.
					String GVM = ((MyApplication) getApplication()).commandString("GVM");				 // firmware build
					if (GVM.length() > 0) {
							StatusGeneral.setText("App " + getResources().getString(R.string.VERSION) + ", " + GVM);
					} else {
						StatusGeneral.setText("App " + getResources().getString(R.string.VERSION) + ", OnStep " + MyApplication.versionOnStepMajor + "." + MyApplication.versionOnStepMinor + MyApplication.versionOnStepPatch);
					}
				}
				
				// periodically update the mount rate
				passR++;
				// passR reaches 6 five polls after being reset, so the rate is fetched on every
				// sixth good poll, about every 12 s.
				if (passR > 5) {
					if (MyApplication.connectedBT || MyApplication.connectedIP) {
						passR=0;
						((MyApplication) getApplication()).GetRateInfo();
					}
				}

				// Rate glyph: solar, lunar and King rates each have their own glyph, and any other
				// rate shows the sidereal star.
				String r = MyApplication.trackingRate == MyApplication.TR_SOLAR ? "\u2609" : MyApplication.trackingRate == MyApplication.TR_LUNAR ? "\u263E" : MyApplication.trackingRate == MyApplication.TR_KING ? "K" : "\u2605";  // Solar, Lunar, King, or Sidereal

				// Parking and tracking blink by alternating with "•" on each 2 s poll. The tests
				// run in order, so parking outranks park failure, parked, at home, tracking and
				// slewing.
				if (MyApplication.parking) { // flash P
					if (StatusTrack.getText() == "•") StatusTrack.setText("\uD83C\uDD7F");
					else StatusTrack.setText("•");
				} else if (MyApplication.parkFail) { // park failed
					StatusTrack.setText("F");
				} else if (MyApplication.parked) {
					StatusTrack.setText("\uD83C\uDD7F");
				} else if (MyApplication.atHome) {
					StatusTrack.setText("\u2302");
				} else if (MyApplication.tracking) {
					if (StatusTrack.getText() == "•") StatusTrack.setText(r);
					else StatusTrack.setText("•");
				}
				else if (MyApplication.slewing) StatusTrack.setText("\u27A6");  // slewing
				else StatusTrack.setText("•");

				// Uppercase letters mean play or record and lowercase the waiting states; idle and
				// unknown show "•". Any other value leaves the label unchanged.
				if (MyApplication.pecStatus == MyApplication.PS_IDLE) StatusPEC.setText("•");
				else if (MyApplication.pecStatus == MyApplication.PS_PLAY) StatusPEC.setText("P");
				else if (MyApplication.pecStatus == MyApplication.PS_PLAY_WAIT) StatusPEC.setText("p");
				else if (MyApplication.pecStatus == MyApplication.PS_REC) StatusPEC.setText("R");
				else if (MyApplication.pecStatus == MyApplication.PS_REC_WAIT) StatusPEC.setText("r");
				else if (MyApplication.pecStatus == MyApplication.PS_UNKNOWN) StatusPEC.setText("•");

				if (MyApplication.guiding) StatusGuide.setText("\u2295");
				else StatusGuide.setText("•");

				// status starts as the unknown-error text, which stays when lastError, or the
				// guide rate when there is no error, matches none of the listed values.
				String status=getResources().getString(R.string.ERR_UNK);
				if (MyApplication.lastError == MyApplication.ERR_NONE) {
					if (MyApplication.currentGuideRate < 0) status=getResources().getString(R.string.ERR0);
					else {
						if (MyApplication.currentGuideRate == 0) status=getResources().getString(R.string.GUIDE0);
						else if (MyApplication.currentGuideRate == 1) status=getResources().getString(R.string.GUIDE1);
						else if (MyApplication.currentGuideRate == 2) status=getResources().getString(R.string.GUIDE2);
						else if (MyApplication.currentGuideRate == 3) status=getResources().getString(R.string.GUIDE3);
						else if (MyApplication.currentGuideRate == 4) status=getResources().getString(R.string.GUIDE4);
						else if (MyApplication.currentGuideRate == 5) status=getResources().getString(R.string.GUIDE5);
						else if (MyApplication.currentGuideRate == 6) status=getResources().getString(R.string.GUIDE6);
						else if (MyApplication.currentGuideRate == 7) status=getResources().getString(R.string.GUIDE7);
						else if (MyApplication.currentGuideRate == 8) status=getResources().getString(R.string.GUIDE8);
						else if (MyApplication.currentGuideRate == 9) status=getResources().getString(R.string.GUIDE9);
						// When the pulse-guide rate differs from the guide rate, rates 0–2 append
						// ¼x, ½x or 1x; other values append nothing.
						if (MyApplication.currentPulseGuideRate != MyApplication.currentGuideRate) {
							if (MyApplication.currentPulseGuideRate == 0) {
								status+=" (" + "\u00BCx)";
							} else if (MyApplication.currentPulseGuideRate == 1) {
								status+=" (" + "\u00BDx)";
							} else if (MyApplication.currentPulseGuideRate == 2) {
								status+=" (" + "1x)";
							}
						}
					}
				} else {
					// Error codes 1–15 map to their strings; any other code keeps the
					// unknown-error text.
					if (MyApplication.lastError == 1) status=getResources().getString(R.string.ERR1);
					else if (MyApplication.lastError == 2) status=getResources().getString(R.string.ERR2);
					else if (MyApplication.lastError == 3) status=getResources().getString(R.string.ERR3);
					else if (MyApplication.lastError == 4) status=getResources().getString(R.string.ERR4);
					else if (MyApplication.lastError == 5) status=getResources().getString(R.string.ERR5);
					else if (MyApplication.lastError == 6) status=getResources().getString(R.string.ERR6);
					else if (MyApplication.lastError == 7) status=getResources().getString(R.string.ERR7);
					else if (MyApplication.lastError == 8) status=getResources().getString(R.string.ERR8);
					else if (MyApplication.lastError == 9) status=getResources().getString(R.string.ERR9);
					else if (MyApplication.lastError == 10) status=getResources().getString(R.string.ERR10);
					else if (MyApplication.lastError == 11) status=getResources().getString(R.string.ERR11);
					else if (MyApplication.lastError == 12) status=getResources().getString(R.string.ERR12);
					else if (MyApplication.lastError == 13) status=getResources().getString(R.string.ERR13);
					else if (MyApplication.lastError == 14) status=getResources().getString(R.string.ERR14);
					else if (MyApplication.lastError == 15) status=getResources().getString(R.string.ERR15);
				}

				StatusPos.setText(status);
				// Reaching this line marks a good poll, and clearing the counter re-enables
				// navigation through unhealthyConnection.
				statusFailureCount = 0;
			}
			// run again in 2 seconds
			mHandler.postDelayed(Updater, 2000); // 2 sec
		}
	};

	/**
	 * Static, so it is shared by every MainActivity instance and survives recreation of the
	 * screen. It decides whether the three empty commands are sent after a new connection.
	 */
	static boolean wasConnected=false;

	/**
	 * On a device whose natural orientation is landscape, rotation and orientation disagree. The
	 * result is then shifted one quadrant so that 0..3 match the portrait, landscape, reverse
	 * portrait and reverse landscape order used by screenOrientation.
	 */
	public int getCorrectedRotation() { // Determine the correct rotation quadrant even given the screen lock rotation
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Configuration config = getResources().getConfiguration();
		// Falls back to rotation 0 when the window service is unavailable.
		int rotation = window != null ? window.getDefaultDisplay().getRotation() : 0;
		// Surface.ROTATION_0 to ROTATION_270 are the values 0..3. For example, rotation 0 with a
		// landscape configuration returns 1, which the flip-lock menu maps to
		// SCREEN_ORIENTATION_LANDSCAPE.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			if (rotation == Surface.ROTATION_0) return Surface.ROTATION_90;
			else if (rotation == Surface.ROTATION_90) return Surface.ROTATION_180;
			else if (rotation == Surface.ROTATION_180) return Surface.ROTATION_270;
			else return Surface.ROTATION_0;
		}
		return rotation;
	}
}
