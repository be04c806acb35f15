/*
 * Lets the user pick the Bluetooth address the application connects to, and set two saved options:
 * Bluetooth security and error recovery. onCreate checks the adapter through MyApplication, asks
 * the system to turn Bluetooth on when it is off, and wires the two check boxes so each click is
 * saved at once. populateControls runs on each onResume. It shows the saved address, lists bonded
 * devices so that a tap fills the address field, and wires Accept to save the address, restart
 * Bluetooth and close the screen. onPause resets a group of static connection fields in
 * MyApplication.
 */
package com.sytelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class ConfigureActivity extends Activity {
							
	/**
	 * True only when the list shows real bonded devices. While it is false, taps on the single
	 * placeholder row are ignored.
	 */
	boolean ValidDevices;
	/**
	 * Rows the list shows, each a device name, a newline, then its address. The list adapter is
	 * built on this same list.
	 */
	ArrayList<String> pairedDeviceRows = new ArrayList<String>();	

	private final static int REQUEST_BLUETOOTH_ACTIVATE = 1;

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        
    	if (MyApplication.screenOrientation == 0) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	else if (MyApplication.screenOrientation == 1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	else if (MyApplication.screenOrientation == 2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    	else if (MyApplication.screenOrientation == 3) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else if(Build.VERSION.SDK_INT >= 18) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        if (((MyApplication) getApplication()).getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    
    	((MyApplication) getApplication()).loadBluetoothSecure();
    	
		// Without an adapter, only a toast is shown. With an inactive adapter, the system enable
		// request is started using REQUEST_BLUETOOTH_ACTIVATE as its request code. The rest of the
		// screen is built in either case.
		if (!((MyApplication) getApplication()).BTget_adapter()) { Toast.makeText(getBaseContext(), "Bluetooth Adapter not found", Toast.LENGTH_SHORT).show();
        } else if (!((MyApplication) getApplication()).BTactive()) {
			Intent enableBTIntent = ((MyApplication) getApplication()).BTenableIntent();
			startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH_ACTIVATE);
		}
    	
    	final CheckBox BTsec = (CheckBox) findViewById(R.id.BluetoothSecureCheckBox);
        // Both check boxes start from the saved setting and write back on every click, so they
        // need no Accept.
        BTsec.setChecked(((MyApplication) getApplication()).loadBluetoothSecure());
		BTsec.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) { ((MyApplication) getApplication()).saveBluetoothSecure(BTsec.isChecked());  }
		});
		
		final CheckBox ERRrec = (CheckBox) findViewById(R.id.ErrorRecoveryCheckBox);
        ERRrec.setChecked(((MyApplication) getApplication()).loadCksumIP());
		ERRrec.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) { ((MyApplication) getApplication()).saveCksumIP(ERRrec.isChecked());  }
		});
	}
	
	public void populateControls() {
		final EditText editAddress = (EditText) findViewById(R.id.editAddress);
        final Button Accept = (Button) findViewById(R.id.buttonAddressAccept);

        ListView lv=(ListView) findViewById(R.id.BTAddresslistView1);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth. The address field and
		// Accept still work, but no bonded devices are listed.
		boolean bluetoothFound = mBluetoothAdapter != null;
		editAddress.setEnabled(true);
    	editAddress.setClickable(true);
    	Accept.setEnabled(true);
    	// Cleared because this method runs on every resume; without the clear, the rows would be
    	// added again each time.
    	pairedDeviceRows.clear();
		
		// scan the paired address list
       	String s = ((MyApplication) getApplication()).loadConnectionAddress();
// The all-zero address that Accept saves for an empty field is shown here as an empty field.
if (s.contentEquals("00:00:00:00:00:00")) s=""; 		
       	editAddress.setText(s);

       	Accept.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			String s=editAddress.getText().toString();
    			// An empty field is stored as the all-zero address, which populateControls turns
    			// back into empty text.
    			if (s.contentEquals("") || s.isEmpty()) s="00:00:00:00:00:00"; 		
    			((MyApplication) getApplication()).saveConnectionAddress(s);
    			((MyApplication) getApplication()).restartBT();
    			// Static flag set before finishing. onPause also sets it true.
    			MyApplication.fromConfigure = true;
    			finish();
    		}
       	});
		
		editAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) { Accept.performClick(); return true; }
				return false;
			}
       	 });
       			
       	if (!bluetoothFound) return;
       		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
       	
       		BluetoothDevice[] pairedDevicesArray=null;
       		int n;
       	   	if (pairedDevices.size() > 0) {
       	            pairedDevicesArray = new BluetoothDevice[pairedDevices.size()];
       	            pairedDevices.toArray(pairedDevicesArray);
       	            // Name and address are joined with a newline, which is the split point the
       	            // item listener relies on.
       	            for (n=0;n<pairedDevicesArray.length;n++) pairedDeviceRows.add(pairedDevicesArray[n].getName()+"\n"+pairedDevicesArray[n].getAddress());
       	            ValidDevices=true;
       	    } else { ValidDevices=false; pairedDeviceRows.add("No devices found\n"); }
       	    lv.setAdapter(new ArrayAdapter<String>(this, R.layout.bt_lv_rows, pairedDeviceRows));
       	    
       	    ListView bt_lv=(ListView) findViewById(R.id.BTAddresslistView1);
       	    bt_lv.setOnItemClickListener(new OnItemClickListener() {
       	    	@Override
       	        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
       	    		if (ValidDevices) {
       	    			String s=pairedDeviceRows.get(i);
       	    			// Keeps only the text after the first newline, so a row holding a name, a
       	    			// newline and an address puts just the address in the field.
       	    			s=s.substring(s.indexOf("\n")+1);
       	    			EditText e = (EditText) findViewById(R.id.editAddress);
       	    			e.setText(s);
       	    		}
       	        }
       	    });
    }

	@Override
	public void onPause() {
		// Resets the static connection state before the base pause: the IP address to empty, the
		// port to -1, and the flags to false. fromConfigure is set true however the screen was
		// left.
		MyApplication.ipAddress="";
		MyApplication.ipPort=-1;
		MyApplication.connectedIP=false;
		MyApplication.noBluetoothAdapter=false;				
		MyApplication.connectedBT=false;
		MyApplication.activeBT=false;
		MyApplication.activateBluetooth=false;
		MyApplication.fromConfigure=true;
		super.onPause();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the list reflects any bonds changed while the screen was
		// away.
		populateControls();
	}
}
