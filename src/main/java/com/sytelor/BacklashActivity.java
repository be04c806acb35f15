/*
 * Lets the user view and change two backlash values on the connected device, one for RA and one
 * for Dec, through command strings sent by MyApplication. Each onResume clears both fields, reads
 * the RA value and then the Dec value, and puts each reply in its field with the text selected.
 * The Accept button, or Done on the Dec keyboard, checks and sends RA first and sends Dec only
 * after RA was accepted, with a toast for each failure. Every pause and resume is reported to the
 * application object.
 */
package com.sytelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class BacklashActivity extends Activity {

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// screen on
		if (((MyApplication) getApplication()).getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((MyApplication) getApplication()).commandString("");

		setContentView(R.layout.activity_backlash);
		
		// screenOrientation values 0 to 3 pin one orientation. Any other value follows the sensor,
		// using FULL_USER only on API 18 or later.
		if (MyApplication.screenOrientation == 0) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (MyApplication.screenOrientation == 1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (MyApplication.screenOrientation == 2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else if (MyApplication.screenOrientation == 3) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else if(Build.VERSION.SDK_INT >= 18) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		
		final Button Accept = (Button) findViewById(R.id.buttonBacklashAccept);
		final EditText decText = (EditText) findViewById(R.id.editBacklashDec);
		// Accept starts disabled, but onResume always follows onCreate and enables it, so it is
		// usable whenever the screen is showing.
		Accept.setEnabled(false);
		
		decText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the Dec field acts like pressing Accept. Returning true marks the action
				// as handled.
				if (actionId == EditorInfo.IME_ACTION_DONE) { Accept.performClick(); return true; }
				return false;
			}
		});

		Accept.setOnClickListener(new View.OnClickListener() {
			// When the button is clicked, call this method.
			@Override
			public void onClick(View v) {			
				
				// -1 marks a rejected entry. Text that is not an integer, or that lies outside 0
				// to 3600, becomes -1 and ends the click with a toast.
				Integer val = -1;
				EditText t = (EditText) findViewById(R.id.editBacklashRA);
				try { val = Integer.parseInt(t.getText().toString()); if (val < 0 || val > 3600) val = -1; } catch (Exception e) { val = -1; }
				if (val==-1) { Toast.makeText(getBaseContext(), getResources().getString(R.string.BL_INVALID_RA), Toast.LENGTH_SHORT).show(); return; }
				// The value is zero-padded to at least three digits, so 45 is sent as $BR045 and
				// 1200 as $BR1200. Dec is checked and sent only once this command reports success.
				if (!((MyApplication) getApplication()).commandBool("$BR"+String.format(Locale.US,"%03d",val))) { Toast.makeText(getBaseContext(), getResources().getString(R.string.BL_FAILED_SET_RA), Toast.LENGTH_SHORT).show(); } else {
					t = (EditText) findViewById(R.id.editBacklashDec);
					try { val = Integer.parseInt(t.getText().toString()); if (val < 0 || val > 3600) val = -1; } catch (Exception e) { val = -1; }
					// A bad Dec entry returns here after RA has already been sent and accepted, so
					// the RA value can change without the Dec value.
					if (val==-1) { Toast.makeText(getBaseContext(), getResources().getString(R.string.BL_INVALID_DEC), Toast.LENGTH_SHORT).show(); return; }
					if (!((MyApplication) getApplication()).commandBool("$BD"+String.format(Locale.US,"%03d",val))) { Toast.makeText(getBaseContext(), getResources().getString(R.string.BL_FAILED_SET_DEC), Toast.LENGTH_SHORT).show(); } else {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.BL_SET), Toast.LENGTH_SHORT).show();
						Button buttonBacklashAccept = (Button) findViewById(R.id.buttonBacklashAccept);
						buttonBacklashAccept.setEnabled(true);			
	}}}});
}

	@Override
	public void onPause() {
		super.onPause();
		((MyApplication) getApplication()).activityPaused();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MyApplication) getApplication()).activityResumed();

		Button buttonBacklashAccept = (Button) findViewById(R.id.buttonBacklashAccept);
		// Accept is enabled on every resume, whether or not the reads below succeed.
		buttonBacklashAccept.setEnabled(true);			

		// Both fields are cleared first, so a failed read leaves them empty rather than showing
		// old values.
		EditText t = (EditText) findViewById(R.id.editBacklashRA);
		t.setText("");
		t = (EditText) findViewById(R.id.editBacklashDec);
		t.setText("");
						
		String s = ((MyApplication) getApplication()).commandString("%BR");
		if (s.length() != 0) {
			// A reply that does not parse as an integer shows as 0. Only an empty reply counts as
			// a failed read.
			int val = 0; try { val = Integer.parseInt(s); } catch (Exception e) { }
			t = (EditText) findViewById(R.id.editBacklashRA);
			t.setText(Integer.valueOf(val).toString());
			t.setSelection(0, t.getText().length());
			// Dec is read only after RA gave a non-empty reply. An empty RA reply skips this read
			// and shows the RA failure toast.
			s = ((MyApplication) getApplication()).commandString("%BD");
			if (s.length() != 0) {
				val = 0; try { val = Integer.parseInt(s); } catch (Exception e) { }
				t = (EditText) findViewById(R.id.editBacklashDec);
				t.setText(Integer.valueOf(val).toString());
				t.setSelection(0, t.getText().length());
		} else Toast.makeText(getBaseContext(), getResources().getString(R.string.BL_FAILED_GET_DEC)+" ("+s+")", Toast.LENGTH_SHORT).show();
		} else Toast.makeText(getBaseContext(), getResources().getString(R.string.BL_FAILED_GET_RA)+" ("+s+")", Toast.LENGTH_SHORT).show();

	}
}
